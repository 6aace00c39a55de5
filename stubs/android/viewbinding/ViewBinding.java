// Stand-in: the one member of the view-binding interface that data binding's ViewDataBinding
// implements. No served artifact holds it, and javac needs it to compile against DataBinderMapper.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
