// Stand-in for the ads SDK's MobileAds: no ad service can be reached here, so there is nothing to
// initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
