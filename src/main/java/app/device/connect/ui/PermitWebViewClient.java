package app.device.connect.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.AppLog;

// Hands http, mailto and cleartext-blocked urls to the system browser; https urls load in the web view.
public class PermitWebViewClient extends WebViewClient {

    public final ReadyForWebViewFragment fragment;

    public PermitWebViewClient(ReadyForWebViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * When the url that was handed to the system browser commits here, pageUrl is cleared first so
     * this runs once, then the view steps back so it does not stay on that page.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        AppLog.debug("ReadyForWebViewFragment", "onPageCommitVisible. url : " + url);
        fragment.dismissProgressBar();
        super.onPageCommitVisible(view, url);

        // Leave the page that was handed to the system browser
        if ((!TextUtils.isEmpty(fragment.pageUrl)) && fragment.pageUrl.equals(url)) {
            AppLog.warn("ReadyForWebViewFragment", "onPageCommitVisible. go back from permit url: " + url);
            fragment.pageUrl = "";
            if (view != null && view.canGoBack()) {
                view.goBack();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AppLog.debug("ReadyForWebViewFragment", "onPageFinished. url : " + url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AppLog.debug("ReadyForWebViewFragment", "onPageStarted url : " + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Always returns true, so the web view never loads a request on its own. http and mailto urls
     * go to the system browser. https urls are reloaded here through loadUrl with the progress bar
     * shown; any other scheme is not loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String resultUrl = request.getUrl().toString();
        AppLog.debug("ReadyForWebViewFragment", "shouldOverrideUrlLoading url : " + resultUrl);
        if (URLUtil.isHttpUrl(resultUrl) || resultUrl.startsWith("mailto:")) {
            AppLog.warn("ReadyForWebViewFragment", "shouldOverrideUrlLoading browser handle http or mail");
            fragment.redirectToSystemBrowser(request.getUrl());
        } else if (URLUtil.isHttpsUrl(resultUrl)) {
            fragment.showProgressBar();
            view.loadUrl(resultUrl);
            return true;
        }

        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        AppLog.warn("ReadyForWebViewFragment", "onReceivedError. url : " + request.getUrl() + " error:" + error.getErrorCode() + " des:" + error.getDescription());
        // The progress bar is dismissed for every reported error, whether or not the url is then
        // redirected.
        fragment.dismissProgressBar();

        // A cleartext block arrives as ERROR_UNKNOWN, and only its description tells it apart.
        // Storing the url in pageUrl lets onPageCommitVisible go back once that url commits.
        if (error.getErrorCode() == WebViewClient.ERROR_UNKNOWN &&
                error.getDescription().toString().contains("ERR_CLEARTEXT_NOT_PERMITTED")) {
            fragment.pageUrl = request.getUrl().toString();
            AppLog.warn("ReadyForWebViewFragment", "onReceivedError CLEARTEXT_NOT_PERMITTED let system browser handle url:" + fragment.pageUrl);
            fragment.redirectToSystemBrowser(request.getUrl());
        }
        super.onReceivedError(view, request, error);
    }
}
