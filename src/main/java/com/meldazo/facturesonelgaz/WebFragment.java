/*
 * Shows one web page in a WebView, with back, forward and reload buttons, a load progress bar and
 * a banner ad. The host calls setPageData with an address and a title, and onCreateView then sets
 * up the WebView and loads the address. onResume passes the title to the host, which must
 * implement WebListener or onAttach throws. Links clicked in the page load inside the same
 * WebView.
 */
package com.meldazo.facturesonelgaz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * A fragment for displaying webpages.
 */


public class WebFragment extends Fragment implements View.OnClickListener{

    /**
     * Host activity cast in onAttach; onResume uses it to show pageTitle.
     */
    private WebListener listener;
    private String pageTitle;
    /**
     * Both are set only by setPageData; a null title is passed to setTitle as it is.
     */
    private String pageUrl;
    private WebView webView;
    private ProgressBar progressBar;

    AdView adView;

    View rootView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_web, container, false);

        MobileAds.initialize(getActivity(),
                "ca-app-pub-0000000000000000~0000000000");

        adView = rootView.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        ImageView webviewBack = rootView.findViewById(R.id.webviewBack);
        ImageView webviewForward = rootView.findViewById(R.id.webviewForward);
        ImageView webviewReload = rootView.findViewById(R.id.webviewReload);
        webviewBack.setOnClickListener(this);
        webviewForward.setOnClickListener(this);
        webviewReload.setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.pb);
        // setPageData must be called before the view is created; without a URL the WebView is
        // never configured, and the buttons act on an empty page.
        webView = rootView.findViewById(R.id.webpage);
        if (pageUrl != null) {
            // The chrome client sends load progress, from 0 to 100, straight to the bar.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                }
            });
            WebSettings webSettings = webView.getSettings();
            // JavaScript is enabled for the loaded pages; the lint warning for this is suppressed
            // on the method.
            webSettings.setJavaScriptEnabled(true);

            // Without a client, WebView hands link clicks to an outside app; this one keeps them
            // here.
            webView.setWebViewClient(new PageWebViewClient());
            webView.loadUrl(pageUrl);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WebListener) {
            listener = (WebListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " " + getString(R.string.msg2));
        }

    }

    public void setPageData(String pageUrl, String pageTitle) {
        this.pageUrl = pageUrl;
        this.pageTitle = pageTitle;
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * Asks ConnectivityManager for the active network; with no network it gets null, and the
     * method returns false.
     */
    public boolean isNetworkAvailable() {
        FragmentActivity activity = getActivity();
        assert activity != null;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onClick(View view) {
        // Back and forward act only when the WebView has history in that direction; reload is
        // skipped when offline, which leaves the current page as it is.
        switch (view.getId()) {
            case R.id.webviewBack:
                if (webView.canGoBack())
                    webView.goBack();
                break;
            case R.id.webviewForward:
                if (webView.canGoForward())
                    webView.goForward();
                break;
            case R.id.webviewReload:
                if (isNetworkAvailable())
                    webView.reload();
                break;
        }
    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every requested URL itself.
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, and the banner follows the fragment's pause and
        // resume.
        listener.setTitle(pageTitle);
        if (adView != null)
            adView.resume();
    }

    public interface WebListener{
        void setTitle(String s);
    }
}
