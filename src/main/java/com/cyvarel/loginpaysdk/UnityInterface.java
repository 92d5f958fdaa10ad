/*
 * Serves as the same Unity bridge as the activity class, but as a plain object: Unity hands in its
 * activity through init, and every SDK call uses that activity as its context, so init must come
 * first. Auth, refresh, user info and pay outcomes are turned into JSON and sent with
 * UnityPlayer.UnitySendMessage to the PicoPayment object's LoginCallback, UserInfoCallback and
 * QueryOrPayCallback methods. The keys "exception" and "cancel" mark failures. This class gets no
 * onActivityResult, so Unity must serialise the activity result to JSON and pass it to
 * authCallback. authCallback rebuilds an Intent from it and feeds it to the Login made by the
 * latest auth call. initPay must run before payments so that PicoPay holds the callback that
 * reports back.
 */
package com.cyvarel.loginpaysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Unity interface.
 */
public class UnityInterface {

    /**
     * Rebuilt on each initAuthConfig call and null until an auth method runs. authCallback does
     * nothing while it is null.
     */
    private Login mSSoHandler;

    /**
     * Created once by initPay and reused on later calls.
     */
    private PayCallback mMyPaySdkCallBack;

    /**
     * Set only by init. Every AuthInfo, Login, PicoPay, RefreshTokenApi and UsersAPI use here is
     * built with this context.
     */
    private Activity mUnityPlayerActivity;

    private AuthListener mAuthListener;

    private AuthInfo mAuthInfo;

    /**
     * 初始化授权所需服务器配置
     */
    public void initAuthConfig() {
        // Relies on init having run. A second call replaces the handler, so a later authCallback
        // goes to the newest one.
        this.mAuthInfo = new AuthInfo(mUnityPlayerActivity);
        mSSoHandler = new Login(mUnityPlayerActivity, this.mAuthInfo);

    }

    /**
     * 初始化支付配置
     */
    public void initPay() {
        if (null == this.mMyPaySdkCallBack) {
            this.mMyPaySdkCallBack = new PayCallback();
        }
        // Turns auto pay on and installs the callback that turns each PicoPay outcome into a
        // QueryOrPayCallback message.
        PicoPay.getInstance(mUnityPlayerActivity)
                .setAutoPay(true)
                .setCallBackUnity(this.mMyPaySdkCallBack);
    }

    /**
     * Activity for result.
     *
     * @param activityForResultData Intent to json
     */
    public void authCallback(String activityForResultData) {
        // The raw data carries the user token, so only its length is logged.
        SdkLog.debug("UnityInterface", "activityForResultData : " + (activityForResultData == null ? 0 : activityForResultData.length()));
        // Skips the work when no auth method has run yet, or when the string is null or empty.
        if (null != mSSoHandler && !TextUtils.isEmpty(activityForResultData)) {
            Intent intent = parseActivityJsonData(activityForResultData);
            SdkLog.debug("UnityInterface", "Intent data : " + intent.toString());
            // The codes are read back from the rebuilt Intent. When the JSON was malformed the
            // Intent has no extras, so getIntExtra falls back to 0 for both.
            mSSoHandler.authorizeCallBack(intent.getIntExtra("requestCode", 0), intent.getIntExtra("resultCode", 0), intent);
        }
    }

    /**
     * 解析json获取数据
     *
     * @param activityForResultData json格式字符串
     * @return intent 解析后的意图
     */
    private Intent parseActivityJsonData(String activityForResultData) {
        // The Intent is filled step by step. A JSONException stops the remaining steps, so a
        // malformed string returns an Intent with no extras rather than throwing.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        try {
            JSONObject activityForResultDataJson = new JSONObject(activityForResultData);
            // optInt gives 0 for a missing or non-numeric value. For example,
            // {"requestCode":100,"resultCode":-1} yields the extras 100 and -1, while {} yields 0
            // and 0.
            intent.putExtra("requestCode", activityForResultDataJson.optInt("requestCode"));
            intent.putExtra("resultCode", activityForResultDataJson.optInt("resultCode"));
            String errorString = activityForResultDataJson.optString("error");
            String errorTypeString = activityForResultDataJson.optString("error_type");
            String errorDescriptionString = activityForResultDataJson.optString("error_description");
            // The error fields are added only when they are non-empty, so an "error" extra on the
            // Intent means the JSON really carried one.
            if (!TextUtils.isEmpty(errorString)) {
                intent.putExtra("error", errorString);
            }
            if (!TextUtils.isEmpty(errorTypeString)) {
                intent.putExtra("error_type", errorTypeString);
            }
            if (!TextUtils.isEmpty(errorDescriptionString)) {
                intent.putExtra("error_description", errorDescriptionString);
            }
            // Unlike the error fields, these two are always put, as "" when absent. They sit in a
            // bundle that is merged into the Intent's extras.
            bundle.putString("user_token", activityForResultDataJson.optString("user_token"));
            bundle.putString("scope", activityForResultDataJson.optString("scope"));
            intent.putExtras(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * The type Auth listener.
     */
    public class AuthListener implements LoginCallback {

        @Override
        public void onComplete(Bundle bundle) {
            // Only the keys are logged; the values hold the tokens.
            SdkLog.debug("UnityInterface-AuthListener", bundle.keySet().toString());
            // The token fields become one JSON object with four keys. If a put throws, the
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
            // Logins and token refreshes both land on this Unity method with the same keys, so
            // Unity can store either one the same way.
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", authJsonData.toString());


        }

        @Override
        public void onPicoException(PicoException e) {
            SdkLog.debug("UnityInterface", "Exception:" + e.getMessage());
            JSONObject authJsonData = new JSONObject();
            try {
                // An error is sent as a lone "exception" key on the login method, which Unity must
                // check before reading token keys.
                authJsonData.put("exception", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", authJsonData.toString());
        }

        @Override
        public void onCancel() {
            SdkLog.debug("UnityInterface", "onCancel");
            JSONObject authJsonData = new JSONObject();
            try {
                // A cancelled login is reported as {"cancel":"cancel"} on the same Unity method.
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
            // Exceptions reuse the code/msg shape with the fixed code "exception". For example,
            // errMsg "timeout" becomes {"code":"exception","msg":"timeout"}.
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
        // All pay outcomes that PicoPay reports through PayCallback converge here on one Unity
        // method. Unity must tell them apart by "code".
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
        // If the JSON from Unity yields no AccessInfo, no request is made. The error is fed
        // through a RefreshTokenListener, so Unity sees it on LoginCallback like a real failure.
        AccessInfo accessInfo = AccessInfo.parseAccessTokenForUnity(accessTokenJson);
        if (null == accessInfo) {
            new RefreshTokenListener().onException(new PicoException("accessTokenInfoJson is exception"));
            return;
        }
        // Both the caller's refreshToken and the refresh token parsed from the JSON are handed on,
        // and the reply comes back through a new listener.
        RefreshTokenApi.create(mUnityPlayerActivity)
                .refreshToken(refreshToken, accessInfo.getRefreshToken(), new RefreshTokenListener());

    }

    /**
     * 获取用户信息
     *
     * @param accessTokenJson 密钥json
     */
    public void getUserAPI(String accessTokenJson) {
        // Three outcomes, all on UserInfoCallback: the server reply, "user is not login" when
        // openId or accessToken is empty, and "accessTokenInfoJson is exception" when the JSON
        // gives no AccessInfo.
        AccessInfo accessInfo = AccessInfo.parseAccessTokenForUnity(accessTokenJson);
        if (null != accessInfo) {
            if (!TextUtils.isEmpty(accessInfo.getOpenId()) && !TextUtils.isEmpty(accessInfo.getAccessToken())) {
                UsersAPI usersAPI = new UsersAPI(mUnityPlayerActivity, accessInfo.getOpenId(), accessInfo.getAccessToken());
                usersAPI.getUserInfo(new UserInfoListener());
            } else {
                SdkLog.debug("UnityInterface", "Exception: " + "OpenId and AccessToken is null or empty");
                JSONObject userAuthJsonData = new JSONObject();
                try {
                    userAuthJsonData.put("exception", "user is not login");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", userAuthJsonData.toString());
            }
        } else {
            SdkLog.debug("UnityInterface", "Exception: " + "accessTokenInfoJson is null or empty");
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
            // The refresh reply is parsed into the same four keys a login produces.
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
            SdkLog.debug("UnityInterface", "Exception:" + e.getMessage());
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
                // Passed on unchanged once it parses; a reply that is not JSON is sent as an
                // exception.
                JSONObject userAuthJsonData = new JSONObject(response);
                UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", userAuthJsonData.toString());
                SdkLog.info("UnityInterface", userAuthJsonData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that fails to parse is routed to onException, so Unity sees one error
                // shape for network and parse failures.
                onException(new PicoException(e.getMessage()));
            }
        }

        @Override
        public void onException(PicoException e) {
            SdkLog.debug("UnityInterface", "Exception:" + e.getMessage());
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
        // Only forwards the arguments to the PicoPay singleton bound to the stored activity.
        // Nothing is sent to Unity here.
        PicoPay.getInstance(mUnityPlayerActivity)
                .getBalance(accessToken, openId, balanceType, zoneId);
    }

    /**
     * 单一独立扣费
     */
    public void pay(String accessToken, String userChannelResId, String singlePayOrdersJson) {
        // The caller's JSON becomes a PayOrder before any charge. pay and payOrder differ only in
        // which PicoPay method receives it.
        PayOrder order = PayOrder.parse(singlePayOrdersJson);
        PicoPay.getInstance(mUnityPlayerActivity)
                .paySingle(accessToken, userChannelResId, order, 2);

    }

    /**
     * 订单扣费
     */
    public void payOrder(String accessToken, String userChannelResId, String singlePayOrdersJson) {
        PayOrder order = PayOrder.parse(singlePayOrdersJson);
        PicoPay.getInstance(mUnityPlayerActivity)
                .payOrder(accessToken, userChannelResId, order);
    }

    /**
     * 单一独立扣费
     */
    public void paySingle(String accessToken, String subId, String payAmount) {
        PicoPay.getInstance(mUnityPlayerActivity)
                .paySingle(accessToken, payAmount, subId);
    }

    /**
     * 查询支付状态
     *
     * @param orderId 订单号
     */
    public void queryOrder(String orderId) {
        PicoPay.getInstance(mUnityPlayerActivity)
                .queryOrders("", orderId);
    }

    /**
     * 设置当前上下文
     *
     * @param unityPlayerActivity UnityPlayActivity上下文
     */
    public void init(Activity unityPlayerActivity) {
        // Must be called before any other method here, because each of them passes this activity
        // to the SDK. Calling it again switches all later calls to the new activity.
        mUnityPlayerActivity = unityPlayerActivity;
    }

    /**
     * 移动端app授权
     */
    public void authAll() {
        // A new AuthInfo and Login are made on every call, so authCallback routes the result to
        // the latest attempt.
        initAuthConfig();
        if (null == mAuthListener) {
            // Made lazily once and shared by all three auth methods, since they report to the same
            // Unity method in the same format.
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
        // Same setup as authAll, with Login asked for the client SSO flow.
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

}
