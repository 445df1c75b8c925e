/*
 * View binding for a layout whose root is a ConstraintLayout holding a WebView. bind casts the
 * given view, looks up the WebView by id and builds the binding. getRoot returns that same root
 * view.
 */
package app.ui.webview;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import ai.quavoria.android.sdk.R;

public final class WebViewBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final WebView webView;

    public WebViewBinding(@NonNull ConstraintLayout rootView,
                          @NonNull ConstraintLayout root,
                          @NonNull WebView webView) {
        this.root = rootView;
        this.webView = webView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return root;
    }

    /**
     * Binds the inflated fragment_web_view layout, whose root is the ConstraintLayout with id root.
     */
    @NonNull
    public static WebViewBinding bind(@NonNull View rootView) {
        ConstraintLayout root = (ConstraintLayout) rootView;
        // The cast throws ClassCastException unless rootView is a ConstraintLayout. findViewById
        // searches rootView and its descendants for the webView id.
        return new WebViewBinding(root, root, rootView.findViewById(R.id.webView));
    }
}
