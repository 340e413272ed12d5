/*
 * Popup activity that loads one URL, passed as an Intent extra, in a WebView with JavaScript, DOM
 * storage and zoom enabled. It finishes with RESULT_OK or RESULT_CANCELED depending on which
 * button was tapped. An optional extra labels the OK button, and another names the screen for
 * analytics. Only the first page loads inside the WebView; once it has finished, any further
 * navigation goes to an external app through ACTION_VIEW. For http and https URLs, a progress HUD
 * is hidden when loading completes or the activity pauses.
 */
package com.veltarex.shopandgive.ui.custom;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.util.Util;

public class WebviewPopupActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in onCreate and configureUI; callers set them when starting this
     * activity.
     */
    public static final String ARG_URL = "ARG_URL";
    public static final String ARG_OK_BUTTON_LBL = "ARG_OK_BUTTON_LBL";
    public static final String ARG_TAG_NAME = "ARG_TAG_NAME";

    private String logTag = getClass().getSimpleName();

    private WebView webView;
    private ImageButton btnClose;
    private Button btnOk;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview_popup);
        // Slides the popup in from the bottom while the previous screen holds its position.
        overridePendingTransition(R.anim.slide_bottom_enter, R.anim.hold_position_500);

        configureUI(savedInstanceState);

        // Analytics screen tracking is skipped when the caller gives no tag name.
        if(getIntent().hasExtra(ARG_TAG_NAME)) {
            TGMApplication.analytics.setCurrentScreen(this, getIntent().getStringExtra(ARG_TAG_NAME), getClass().getSimpleName());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void configureUI(Bundle state) {
        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing counts as cancelling, and the keyboard is hidden before finishing so it
                // does not stay open over the previous screen.
                WebviewPopupActivity.this.setResult(RESULT_CANCELED);
                Util.hideKeyboard(WebviewPopupActivity.this);
                finish();
            }
        });

        btnOk = findViewById(R.id.btnOk);
        String okButtonLbl = getIntent().getStringExtra(ARG_OK_BUTTON_LBL);
        // The OK button appears only with a non-empty label; null or "" hides it, so its listener
        // is never reached.
        if(okButtonLbl != null && okButtonLbl.length() != 0) {
            btnOk.setText(okButtonLbl);
        } else {
            btnOk.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewPopupActivity.this.setResult(RESULT_OK);
                Util.hideKeyboard(WebviewPopupActivity.this);
                finish();
            }
        });

        webView = findViewById(R.id.webview);

        // Enable the use of cookies within the view
        CookieManager.getInstance().setAcceptCookie(true);

        // Choose how we will load content
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Need JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setWebViewClient(new InternalWebViewClient());

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // On API 11 and above, pinch zoom stays available while the on-screen zoom buttons are
        // hidden, and the view renders in a software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.getSettings().setUseWideViewPort(false);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        // The URL comes only from the Intent; it is kept in a field because onPause and the chrome
        // client check its scheme.
        url = getIntent().getStringExtra(ARG_URL);
        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing webView makes this block run only on the first pause; later pauses skip it.
        if(webView != null) {
            webView.stopLoading();
            webView = null;

            // startsWith("http") matches both the http and https schemes.
            if(url.startsWith("http")) {
                Util.hideProgressHUD();
            }
        }
    }

    //region Inner Classes

    private class InternalWebViewClient extends WebViewClient {
        /**
         * Stays false until the first page finishes loading and is never reset afterwards.
         */
        private boolean firstPageLoaded;

        @Override
        public void onPageFinished(WebView view, String url) {
            firstPageLoaded = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Once the first page has loaded, open any further url in an external app
            if(firstPageLoaded) {
                // Returning true stops the WebView from loading the URL itself; before the first
                // page finishes, false is returned, so redirects of the initial URL load in place.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                WebviewPopupActivity.this.startActivity(intent);

                return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Any Throwable is logged rather than thrown, so a failure here never propagates out
            // of the WebView callback.
            try {
                // Only the 100 percent callback acts; intermediate progress values are ignored.
                if (progress == 100) {
                    if (url.startsWith("http")) {
                        Util.hideProgressHUD();
                    }
                }
            } catch(Throwable t) {
                Log.e(logTag, "Error updating progress", t);
            }
        }
    }

    //endregion
}
