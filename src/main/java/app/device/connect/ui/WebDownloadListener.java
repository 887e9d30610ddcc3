/*
 * Passes every download the WebView starts to the fragment's redirectToSystemBrowser, which
 * dismisses the progress dialog and opens the URL with a VIEW intent. User agent, disposition,
 * MIME type and length are ignored.
 */
package app.device.connect.ui;

import android.net.Uri;
import android.webkit.DownloadListener;

import app.util.AppLog;

public final class WebDownloadListener implements DownloadListener {
    public final ReadyForWebViewFragment fragment;

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                      String mimeType, long contentLength) {
        AppLog.debug("ReadyForWebViewFragment", "onDownloadStart let system browser handle url:" + url);
        fragment.redirectToSystemBrowser(Uri.parse(url));
    }

    public WebDownloadListener(ReadyForWebViewFragment fragment) {
        this.fragment = fragment;
    }
}
