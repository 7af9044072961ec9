// Stand-in for Android-AdvancedWebView: a plain WebView with the library's Listener interface and
// the lifecycle calls the app makes.
package im.delight.android.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Does nothing here, unlike the library, which uses this call to hand back files picked for a
     * page's file upload field.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
