/*
 * Wraps a layout whose ConstraintLayout root holds a WebView; inflate builds it and checks that
 * the WebView is present.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class WebBinding {

    public final ConstraintLayout rootView;

    public final WebView webView;

    public WebBinding(ConstraintLayout rootView, WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    // Inflates the layout, optionally attaches it to the parent and binds the web view.
    public static WebBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attachToRoot false lets the inflater create layout params from
        // it without adding the view, so the addView below is the only place it gets attached;
        // attachToParent true with a null parent throws at addView.
        View view = inflater.inflate(2131558465, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        WebView content = (WebView) view.findViewById(2131362195);
        if (content == null) {
            String resourceName = view.getResources().getResourceName(2131362195);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return new WebBinding((ConstraintLayout) view, content);
    }

}
