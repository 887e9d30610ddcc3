/*
 * Shows the licenses page bundled in the app's assets in a WebView held by a view binding. The
 * binding is created in onCreateView, configured and loaded in onViewCreated, and dropped in
 * onDestroyView.
 */
package app.device.connect.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.fragment.app.Fragment;

import app.ui.binding.WebBinding;

public class LicensesFragment extends Fragment {
    public WebBinding binding;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        WebBinding inflate = WebBinding.inflate(layoutInflater, viewGroup, false);
        this.binding = inflate;
        return inflate.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any use of binding after this throws, so its users must run between onCreateView and
        // onDestroyView.
        this.binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        WebSettings settings = this.binding.webView.getSettings();
        settings.setAllowFileAccess(false);
        // Force dark keeps the page readable in night mode.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES) != 0) {
            this.binding.webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
        }
        this.binding.webView.setOnTouchListener(TouchDisallowInterceptListener.INSTANCE);
        this.binding.webView.loadUrl("file:///android_asset/licenses.html");
    }
}
