/*
 * Shows one of two fixed web pages in a WebView, chosen by the integer stored under r4_web_type in
 * the fragment arguments. onCreate reads that type and installs a back handler that walks the
 * WebView history before it finishes the activity. onViewCreated configures the WebView, shows a
 * tagged progress dialog and loads the page. showProgressBar and dismissProgressBar find the
 * dialog by the same tag, so at most one is added. Downloads go to redirectToSystemBrowser, which
 * clears that dialog and opens the URL outside the app.
 */
package app.device.connect.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.common.text.util.StringUtils;
import app.ui.binding.WebBinding;
import app.util.AppLog;

import com.motorola.zenvetra.R;

public class ReadyForWebViewFragment extends Fragment {
    /**
     * A webType equal to this value loads the about page. Every other value loads the privacy
     * policy page, including the 0 that a missing argument yields.
     */
    private static final int DEFAULT_R4A = 1;
    private static final String LOG_PUBLISHING_CONSUMER = "ReadyForWebViewFragment";
    static final String PROGRESS_BAR_FRAGMENT_TAG = "ProgressBarFragment";
    static final String KEY_WEB_TYPE = "r4_web_type";
    /**
     * Set in onCreateView and cleared in onDestroyView. The back handler checks it for null
     * because it can run while the fragment has no view.
     */
    public WebBinding binding;
    public String pageUrl;
    public int webType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // getArguments must be non-null here or this throws NullPointerException; Bundle.getInt
        // returns 0 when the key is absent.
        this.webType = arguments.getInt(KEY_WEB_TYPE);
        // Registered with the fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed. It starts enabled and takes every back press until then.
        getActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (ReadyForWebViewFragment.this.binding != null && ReadyForWebViewFragment.this.binding.webView != null) {
                    if (ReadyForWebViewFragment.this.binding.webView.canGoBack()) {
                        ReadyForWebViewFragment.this.binding.webView.goBack();
                        return;
                    }
                    AppLog.debug("ReadyForWebViewFragment", StringUtils.newBuilder("CANNOT go back. Exiting. current url : ").append(ReadyForWebViewFragment.this.binding.webView.getUrl()).toString());
                }
                // Reached once history is exhausted or the view is gone. The progress dialog is
                // dismissed before finishing so it does not outlive the screen, and the zero
                // transition skips the exit animation.
                if (ReadyForWebViewFragment.this.getActivity() != null) {
                    ReadyForWebViewFragment.this.dismissProgressBar();
                    ReadyForWebViewFragment.this.getActivity().finish();
                    ReadyForWebViewFragment.this.getActivity().overridePendingTransition(0, 0);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.binding = WebBinding.inflate(inflater, container, false);
        return this.binding.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tests the night bit of uiMode. A nonzero result means the system is in dark mode, so the
        // page is forced dark to match.
        if ((this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES) != 0) {
            this.binding.webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
        }

        this.binding.webView.getSettings().setJavaScriptEnabled(true);
        this.binding.webView.getSettings().supportZoom();
        this.binding.webView.getSettings().setBuiltInZoomControls(true);
        this.binding.webView.getSettings().setDisplayZoomControls(false);
        this.binding.webView.getSettings().setEnableSmoothTransition(true);
        this.binding.webView.getSettings().setLoadWithOverviewMode(true);
        this.binding.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.binding.webView.setDownloadListener(new WebDownloadListener(this));
        this.binding.webView.setWebViewClient(new PermitWebViewClient(this));
        this.binding.webView.setOnTouchListener(WebViewTouchListener.INSTANCE);
        // Shown before loadUrl so the dialog is visible while the first page loads;
        // dismissProgressBar removes it.
        this.showProgressBar();
        this.binding.webView.loadUrl(this.getLoadUrl());
    }

    public final void showProgressBar() {
        if (this.getActivity() == null || this.getActivity().isDestroyed() || this.getActivity().isFinishing()) {
            AppLog.warn(LOG_PUBLISHING_CONSUMER, "showProgressBar invoked when activity is null, destroyed or finishing");
            return;
        }

        // The tag lookup keeps a second dialog from being stacked if this runs again while one is
        // still attached.
        if (this.getParentFragmentManager().findFragmentByTag(PROGRESS_BAR_FRAGMENT_TAG) == null) {
            InfoDialogFragment progressBar = new InfoDialogFragment();
            progressBar.setArguments(new Bundle());
            progressBar.show(this.getParentFragmentManager(), PROGRESS_BAR_FRAGMENT_TAG);
        }
    }

    public final void dismissProgressBar() {
        if (this.getActivity() == null || this.getActivity().isDestroyed() || this.getActivity().isFinishing()) {
            AppLog.warn(LOG_PUBLISHING_CONSUMER, "dismissProgressBar invoked when activity is null, destroyed or finishing");
            return;
        }

        // The tagged fragment must be a DialogFragment. State-loss dismissal avoids an
        // exception after onSaveInstanceState.
        DialogFragment progressBar = (DialogFragment) this.getParentFragmentManager().findFragmentByTag(PROGRESS_BAR_FRAGMENT_TAG);
        if (progressBar != null) {
            progressBar.dismissAllowingStateLoss();
        }

    }

    /**
     * The configured string is parsed and rebuilt through Uri.Builder without adding any parts,
     * then logged and returned for loading.
     */
    private String getLoadUrl() {
        String url = this.webType == DEFAULT_R4A
                ? this.getString(R.string.ui_activity_default_about_url)
                : this.getString(R.string.ui_activity_default_privacy_policy_url);
        Uri uri = Uri.parse(url);
        Uri cloudUri = uri.buildUpon().build();
        String loadUrl = cloudUri.toString();
        AppLog.debug(LOG_PUBLISHING_CONSUMER, "getLoadUrl:" + loadUrl);
        return loadUrl;
    }

    public final void redirectToSystemBrowser(Uri uri) {
        AppLog.debug("ReadyForWebViewFragment", "redirectToSystemBrowser");
        this.dismissProgressBar();
        Intent intent = new Intent("android.intent.action.VIEW", uri);

        // A failure to start, such as no app being able to handle the VIEW intent, is logged and
        // swallowed, so the web screen stays open.
        try {
            this.startActivity(intent);
        } catch (Exception throwable) {
            AppLog.warnWithThrowable(LOG_PUBLISHING_CONSUMER, "redirectToSystemBrowser error", throwable);
        }

    }
}
