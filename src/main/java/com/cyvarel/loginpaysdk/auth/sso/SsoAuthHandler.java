/*
 * Runs a login authorization inside a Dialog that holds a WebView. authorize builds the authorize
 * URL from ApiEndpoints.BASE_URL and AuthInfo, loads it, and watches every navigation. Pages
 * outside the redirect URL load normally. The first navigation to the redirect URL closes the
 * dialog and turns its query string into one LoginCallback call. A page-load error or the user
 * cancelling the dialog also ends the flow through the same listener. BASE_URL has to be set
 * before authorize is called.
 */
package com.cyvarel.loginpaysdk.auth.sso;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.exception.PicoDialogException;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.utils.SdkLog;

/**
 * 网页授权：在对话框的 WebView 中打开帐号服务器的授权页，跳转到 redirect URL 时结束
 */
public class SsoAuthHandler {

    private static final String TAG = "SsoAuthHandler";

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;

    public SsoAuthHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public AuthInfo getAuthInfo() {
        return mAuthInfo;
    }

    /**
     * 打开授权页。跳转到 redirect URL 时：带 access_token 等参数则 onComplete，
     * 带 error=access_denied 则 onCancel，其他 error 则 onPicoException；用户关闭页面则 onCancel
     */
    public void authorize(final LoginCallback listener) {
        // appendQueryParameter percent-encodes each value. For example, app id 42 with scope base
        // gives BASE_URL/authorize?app_id=42&redirect_uri=…&scope=base&response_type=token.
        String url = Uri.parse(ApiEndpoints.BASE_URL + "/authorize").buildUpon()
                .appendQueryParameter("app_id", mAuthInfo.getAppId())
                .appendQueryParameter("redirect_uri", mAuthInfo.getRedirectUrl())
                .appendQueryParameter("scope", mAuthInfo.getScope())
                .appendQueryParameter("response_type", "token")
                .build().toString();

        final Dialog dialog = new Dialog(mActivity);
        WebView webView = new WebView(mActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is a prefix match: any URL that starts with the redirect URL ends the flow,
                // whatever its query. Returning false lets the WebView load every other URL
                // itself.
                if (!url.startsWith(mAuthInfo.getRedirectUrl())) {
                    return false;
                }
                // dismiss does not fire the OnCancelListener, so this redirect produces only the
                // single result chosen below.
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String error = uri.getQueryParameter("error");
                // access_denied is reported as a cancellation rather than as an error.
                if ("access_denied".equals(error)) {
                    listener.onCancel();
                } else if (error != null) {
                    listener.onPicoException(new PicoDialogException(error, -1, url));
                } else {
                    // Every query parameter is copied as a string, so callers read keys such as
                    // access_token or expires_in. When a name repeats, getQueryParameter keeps its
                    // first value.
                    Bundle values = new Bundle();
                    for (String name : uri.getQueryParameterNames()) {
                        values.putString(name, uri.getQueryParameter(name));
                    }
                    listener.onComplete(values);
                }
                // Returning true stops the WebView from loading the redirect URL itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed page load closes the dialog and passes the WebView's description and
                // error code on to the listener.
                dialog.dismiss();
                listener.onPicoException(new PicoDialogException(description, errorCode, failingUrl));
            }
        });
        dialog.setContentView(webView);
        // Cancelling the dialog, for example with Back, reports onCancel to the listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onCancel();
            }
        });
        SdkLog.debug(TAG, "open " + url);
        webView.loadUrl(url);
        dialog.show();
    }
}
