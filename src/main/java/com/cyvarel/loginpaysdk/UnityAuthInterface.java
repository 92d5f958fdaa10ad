/*
 * Bridges a Unity game to login, token refresh, user info and payment services by acting as the
 * game's Android activity. Unity calls the public methods, which hand the work to Login,
 * RefreshTokenApi, UsersAPI and the PicoPay singleton. Each outcome comes back as a JSON string
 * sent with UnityPlayer.UnitySendMessage to the PicoPayment object. Login, refresh and their
 * failures go to its LoginCallback method, user info goes to UserInfoCallback, and pay results go
 * to QueryOrPayCallback, so Unity tells success from failure by the keys present, such as
 * "exception" or "cancel". An auth method must run before the activity result arrives, and initPay
 * must run before any payment.
 */
package com.cyvarel.loginpaysdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.openapi.UsersAPI;
import com.cyvarel.loginpaysdk.pay.PaySdkCallBack;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.SdkLog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Unity auth interface.
 */
public class UnityAuthInterface extends UnityPlayerNativeActivityPico {

    /**
     * Rebuilt by every initAuthConfig call and null until one of the auth methods has run. While
     * it is null, activity results are not forwarded.
     */
    public Login mSSoHandler;

    /**
     * Created once by initPay and then reused, so repeated initPay calls register the same
     * instance with PicoPay.
     */
    private PayCallback mMyPaySdkCallBack;

    public static final String AUTH_FAILED_NOT_INSTALL_MSG = "Please install Pico Client";

    /**
     * Set to this activity in onCreate.
     */
    public UnityAuthInterface mUnityPlayerActivity;

    private AuthListener mAuthListener;

    /**
     * Replaced together with mSSoHandler on each initAuthConfig call and built from this activity.
     */
    public AuthInfo mAuthInfo;

    /**
     * 移动端app授权
     */
    public void authAll() {
        // A fresh AuthInfo and Login are made on every call, so a later activity result is routed
        // to the handler of the latest auth attempt.
        initAuthConfig();
        if (null == mAuthListener) {
            // Made lazily once and shared by authAll, authSSO and authWeb, because all three
            // report to the same Unity method in the same format.
            mAuthListener = new AuthListener();
        }
        mSSoHandler.authorize(mAuthListener);
    }

    /**
     * 客户端服务授权
     */
    public void authSSO() {
        initAuthConfig();
        if (null == mAuthListener) {
            mAuthListener = new AuthListener();
        }
        // Same setup as authAll, but Login is asked for the client SSO flow instead.
        mSSoHandler.authorizeClientSso(mAuthListener);
    }

    /**
     * 网页授权
     */
    public void authWeb() {
        initAuthConfig();
        if (null == mAuthListener) {
            mAuthListener = new AuthListener();
        }
        // Same setup again, with Login asked for the web flow.
        mSSoHandler.authorizeWeb(mAuthListener);
    }

    /**
     * Invokes when oauth control view and sdk close ,you should implement
     * this to handler result.
     *
     * @param requestCode SSO 请求码.
     * @param resultCode  SSO 结果码.
     * @param data        the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives before any auth method ran is dropped here because there is no
        // handler yet. The super call above runs either way.
        if (null != mSSoHandler) {
            Log.d("Pico_SSO_login", "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
            mSSoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 初始化授权所需服务器配置
     */
    public void initAuthConfig() {
        // Must run before authorizeCallBack can work. Calling it again drops the previous handler,
        // so a result from an earlier attempt is delivered to the new one.
        this.mAuthInfo = new AuthInfo(this);
        mSSoHandler = new Login(this, this.mAuthInfo);

    }

    /**
     * 初始化支付配置
     */
    public void initPay() {
        if (null == this.mMyPaySdkCallBack) {
            this.mMyPaySdkCallBack = new PayCallback();
        }
        // Turns auto pay on and installs the callback through which PicoPay's outcomes become
        // QueryOrPayCallback messages.
        PicoPay.getInstance(this)
                .setAutoPay(true)
                .setCallBackUnity(this.mMyPaySdkCallBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayerActivity = this;
    }

    /**
     * The type Auth listener.
     */
    public class AuthListener implements LoginCallback {

        @Override
        public void onComplete(Bundle bundle) {
            // Only the keys are logged; the values hold the tokens.
            SdkLog.debug("UnityAuthInterface-AuthListener", bundle.keySet().toString());
            // The bundle's token fields become a JSON object with four keys. If a put throws, the
            // exception is only printed, and the keys already added are still sent.
            AccessInfo accessInfo = AccessInfo.parseAccessToken(bundle);
            JSONObject authJsonData = new JSONObject();
            try {
                authJsonData.put("access_token", accessInfo.getAccessToken());
                authJsonData.put("open_id", accessInfo.getOpenId());
                authJsonData.put("refresh_token", accessInfo.getRefreshToken());
                authJsonData.put("expires_in", accessInfo.getExpiresTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Successful logins and token refreshes share this Unity method and key set, so Unity
            // can store a refreshed token the same way as a new one.
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", authJsonData.toString());


        }

        @Override
        public void onPicoException(PicoException e) {
            SdkLog.debug("UnityAuthInterface", "Exception:" + e.getMessage());
            JSONObject authJsonData = new JSONObject();
            try {
                // Failures are marked by an "exception" key holding the message. Unity must check
                // for it before it reads any token keys.
                authJsonData.put("exception", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", authJsonData.toString());
        }

        @Override
        public void onCancel() {
            SdkLog.debug("UnityAuthInterface", "onCancel");
            JSONObject authJsonData = new JSONObject();
            try {
                // A cancelled login reaches the same Unity method as {"cancel":"cancel"}.
                authJsonData.put("cancel", "cancel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", authJsonData.toString());
        }
    }

    /**
     * The type Pay callback.
     */
    public class PayCallback implements PaySdkCallBack {

        @Override
        public void callback(String code, String msg) {
            paySendMessage(code, msg);
        }

        @Override
        public void exceptionCallBack(String errMsg) {
            // Pay exceptions reuse the code/msg shape with the literal code "exception". For
            // example, errMsg "timeout" becomes {"code":"exception","msg":"timeout"}.
            paySendMessage("exception", errMsg);
        }
    }

    /**
     * 叫用unity回调
     *
     * @param code 返回码
     * @param msg  信息
     */
    public void paySendMessage(String code, String msg) {
        // Every pay outcome that PicoPay reports through PayCallback passes through this method to
        // a single Unity method. Unity must read "code" to tell the outcomes apart.
        JSONObject orderJson = new JSONObject();
        try {
            orderJson.put("code", code);
            orderJson.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("PicoPayment", "QueryOrPayCallback", orderJson.toString());
    }

    /**
     * 刷新Token到期时间
     */
    public void refreshTokeAPI(String refreshToken, String accessTokenJson) {
        // The token JSON from Unity must parse into an AccessInfo. If it does not, no request is
        // made, and the error reaches Unity as a LoginCallback with an "exception" key through the
        // same listener a real failure would use.
        AccessInfo accessInfo = AccessInfo.parseAccessTokenForUnity(accessTokenJson);
        if (null == accessInfo) {
            new RefreshTokenListener().onException(new PicoException("accessTokenInfoJson is exception"));
            return;
        }
        // Both the caller's refreshToken and the refresh token read from the JSON are passed on.
        // The reply comes back through a new RefreshTokenListener.
        RefreshTokenApi.create(this)
                .refreshToken(refreshToken, accessInfo.getRefreshToken(), new RefreshTokenListener());

    }

    /**
     * 获取用户信息
     *
     * @param accessTokenJson 密钥json
     */
    public void getUserAPI(String accessTokenJson) {
        // All three outcomes go to UserInfoCallback: the server reply, "user is not login" when
        // openId or accessToken is empty, and "accessTokenInfoJson is exception" when the JSON
        // gives no AccessInfo.
        AccessInfo accessInfo = AccessInfo.parseAccessTokenForUnity(accessTokenJson);
        if (null != accessInfo) {
            if (!TextUtils.isEmpty(accessInfo.getOpenId()) && !TextUtils.isEmpty(accessInfo.getAccessToken())) {
                UsersAPI usersAPI = new UsersAPI(this, accessInfo.getOpenId(), accessInfo.getAccessToken());
                usersAPI.getUserInfo(new UserInfoListener());
            } else {
                SdkLog.debug("UnityAuthInterface", "Exception: " + "OpenId and AccessToken is null or empty");
                JSONObject userAuthJsonData = new JSONObject();
                try {
                    userAuthJsonData.put("exception", "user is not login");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", userAuthJsonData.toString());
            }
        } else {
            SdkLog.debug("UnityAuthInterface", "Exception: " + "accessTokenInfoJson is null or empty");
            JSONObject userAuthJsonData = new JSONObject();
            try {
                userAuthJsonData.put("exception", "accessTokenInfoJson is exception");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", userAuthJsonData.toString());
        }

    }

    /**
     * The type Refresh token listener.
     */
    public class RefreshTokenListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            // The refresh reply is parsed into the same four keys that a login produces.
            AccessInfo refreshAccessInfo = AccessInfo.parseAccessToken(response);
            JSONObject authJsonData = new JSONObject();
            try {
                authJsonData.put("access_token", refreshAccessInfo.getAccessToken());
                authJsonData.put("open_id", refreshAccessInfo.getOpenId());
                authJsonData.put("refresh_token", refreshAccessInfo.getRefreshToken());
                authJsonData.put("expires_in", refreshAccessInfo.getExpiresTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", authJsonData.toString());
        }

        @Override
        public void onException(PicoException e) {
            SdkLog.debug("UnityAuthInterface", "Exception:" + e.getMessage());
            JSONObject authJsonData = new JSONObject();
            try {
                authJsonData.put("exception", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", authJsonData.toString());
        }
    }

    /**
     * The type User info listener.
     */
    public class UserInfoListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            try {
                // The server reply is passed on unchanged once it parses; a reply that is not JSON
                // is sent as an exception.
                JSONObject userAuthJsonData = new JSONObject(response);
                UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", userAuthJsonData.toString());
                SdkLog.info("UnityAuthInterface", userAuthJsonData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that fails to parse is routed to onException, so Unity sees one error
                // shape for network and parse failures alike.
                onException(new PicoException(e.getMessage()));
            }
        }

        @Override
        public void onException(PicoException e) {
            SdkLog.debug("UnityAuthInterface", "Exception:" + e.getMessage());
            JSONObject userAuthJsonData = new JSONObject();
            try {
                userAuthJsonData.put("exception", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", userAuthJsonData.toString());
        }
    }

    /**
     * 获取虚拟币余额
     */
    public void getBalance(String accessToken, String openId, String balanceType, int zoneId) {
        // Only forwards the arguments to the PicoPay singleton bound to this activity. Nothing is
        // returned or sent to Unity here.
        PicoPay.getInstance(this)
                .getBalance(accessToken, openId, balanceType, zoneId);
    }

    /**
     * 单一独立扣费
     */
    public void pay(String accessToken, String userChannelResId, String singlePayOrdersJson) {
        // The caller's JSON becomes a PayOrder before any charge. pay and payOrder differ only in
        // which PicoPay method receives it.
        PayOrder order = PayOrder.parse(singlePayOrdersJson);
        PicoPay.getInstance(this)
                .paySingle(accessToken, userChannelResId, order, 2);

    }

    /**
     * 订单扣费
     */
    public void payOrder(String accessToken, String userChannelResId, String singlePayOrdersJson) {
        PayOrder order = PayOrder.parse(singlePayOrdersJson);
        PicoPay.getInstance(this)
                .payOrder(accessToken, userChannelResId, order);
    }

    /**
     * 单一独立扣费
     */
    public void paySingle(String accessToken, String subId, String payAmount) {
        PicoPay.getInstance(this)
                .paySingle(accessToken, payAmount, subId);
    }

    /**
     * 查询支付状态
     *
     * @param orderId 订单号
     */
    public void queryOrder(String orderId) {
        PicoPay.getInstance(this)
                .queryOrders("", orderId);
    }
}
