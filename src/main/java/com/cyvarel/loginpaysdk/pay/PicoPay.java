/*
 * Drives payment for the SDK through one shared instance, which holds the merchant keys, the
 * signed-in user's stored token and the order in progress. setCallBack or setCallBackUnity runs
 * merchant verification and loads the token. pay then checks the token's age, refreshing it
 * through RefreshTokenApi when needed, and hands off to paySingle. paySingle either creates the
 * order straight away or queries the balance first, with both requests sent through PayHelper. The
 * protected on...Callback methods take the results and, when auto pay is on, chain the next step
 * using the flag, token, openId and order fields set by paySingle. Any other outcome goes to the
 * caller's PaySdkCallBack.
 */
package com.cyvarel.loginpaysdk.pay;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.component.view.LoadingDialog;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.SdkLog;
import com.cyvarel.loginpaysdk.utils.UrlProvider;
import com.cyvarel.loginpaysdk.utils.Utility;

/**
 * 支付服务类
 */
public class PicoPay {
    /**
     * paySingle takes this or PAYTYPE_ALL. PAYTYPE_PART goes straight to payOrder, while
     * PAYTYPE_ALL may query the balance first.
     */
    public static final int PAYTYPE_PART = 1;
    /**
     * 支付类型：支付全部
     */
    private static final int PAYTYPE_ALL = 2;
    /**
     * 游戏支付
     */
    public static final int TYPE_GAME = 10;
    /**
     * APP支付
     */
    public static final int TYPE_APP = 11;

    /**
     * Key names passed to Utility.getAppKey to read the merchant id, app id and app secret in
     * merchantVerification(Context).
     */
    private static final String Merchant_ID = "pico_merchant_id";

    private static final String APP_ID = "pico_app_id";

    private static final String USER_ID = "pico_pay_key";

    /**
     * 积分单位
     */
    private static final String FEE_TYPE = "PIC";


    /**
     * The context passed to the first getInstance call is kept for the life of the singleton, and
     * later contexts are ignored.
     */
    private Context mContext;
    private static PicoPay instance;


    /**
     * 是否显示自带的密码验证界面
     */
    private boolean showValidationUI = false;
    /**
     * 设置回调函数
     */
    private PaySdkCallBack callBack;

    /**
     * payOrder stores an implementation in innerCallBack, and getInnerCallBack hands it out so the
     * validation step can report its result.
     */
    public interface ValidationCallBack {
        void onValidated(boolean isValidated);
    }

    /**
     * 内部回调函数
     */
    private ValidationCallBack innerCallBack;

    // 商户信息验证
    private boolean mIsVerify = false;

    /**
     * Must be true for the four-argument paySingle to run, and also turns on result chaining in
     * onGetBalanceCallback and onPayCallBack.
     */
    private boolean isAuto = false;
    private String appName = "paymentsdk";
    private String refreshToken = "";
    private String accessToken = "";
    private String mMerchantId = "";
    private String mAppSecret = "";
    private String prepayId = "";

    /**
     * Static, so it is shared across instances. It is set once a stored session loads or
     * setCallBackUnity runs, and it is cleared when pay finds the token too old.
     */
    public static boolean isStart = false;
    /**
     * accessTokenTime and refreshTokenTime are compared with System.currentTimeMillis().
     * expiresTime is multiplied by 1000 before that comparison, so it is held in seconds.
     */
    private long accessTokenTime;
    private long refreshTokenTime;
    private long expiresTime;

    private String suffix = "pay";
    private String mUserId = "";
    private String openIds = "";
    private String openId = "";
    private String mAppId = "";
    // 用户登录token
    private String token = "";
    private PayOrder order;
    /**
     * Holds the payType of the payment in progress. The value -1 means none, and onPayCallBack
     * resets it to -1 after chaining.
     */
    private int flag = -1;
    private int type = -1;

    /**
     * 加载动画
     */
    private LoadingDialog mLoadingBar;

    /**
     * Later calls return the existing instance whatever context they pass.
     */
    public static PicoPay getInstance(Context context) {
        if (instance == null) {
            synchronized (PicoPay.class) {
                if (instance == null) {
                    // The double check inside the lock stops two threads from each
                    // creating an instance.
                    instance = new PicoPay(context);
                }
            }
        }
        return instance;
    }

    private PicoPay(Context context) {
        mContext = context;
    }


    public void setType(int type){
        this.type = type;
    }

    public boolean getType(){

        if(type == TYPE_GAME){
            return true;
        }else {
            return true;
        }

    }


    /**
     * 设置是否自动支付
     *
     * @param b
     */
    public PicoPay setAutoPay(boolean b) {
        this.isAuto = b;
        return this;
    }

    /**
     * Builds a fresh LoadingDialog on each call, replacing any earlier one.
     */
    public PicoPay setShowUI(boolean isShowUI) {
        showValidationUI = isShowUI;
        // This replaces any existing dialog.
        mLoadingBar = new LoadingDialog(mContext);
        return this;
    }

    /**
     * 设置回调函数
     */
    public void setCallBack(PaySdkCallBack callBack) {
        // The callback is assigned first because merchant verification reports failures through
        // it. On the first start this verifies, forces auto pay and resolves the base URL; once
        // started it only reloads the stored token.
        this.callBack = callBack;
        if (!isStart) {
            merchantVerification(mContext);
            setAutoPay(true);
            initLoginParameter();
            getUrlWithSuffix();
        } else {
            initLoginParameter();
        }
    }

    public void setCallBackUnity(PaySdkCallBack callBack) {
        // Unlike setCallBack, this marks the SDK started without reading a stored token.
        this.callBack = callBack;
        merchantVerification(mContext);
        getUrlWithSuffix();
        setAutoPay(true);
        isStart = true;
    }


    public void setAppPayKey(Context context, String secret) {

        // merchantVerification(Context) reads the stored secret only when this field is empty, so
        // a secret set here first takes precedence.
        mAppSecret = secret;

    }


    public void getUrlWithSuffix() {

        String url = UrlProvider.getUrl(appName, suffix, mContext.getContentResolver());
        // An empty result leaves PayHelper.baseUrl unchanged.
        if (!TextUtils.isEmpty(url)) {
            LogUtils.d("PicoPay", "GetUrlWithSuffix is success");
            PayHelper.baseUrl = url;
        }

    }


    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * 余额查询
     *
     * @param openId
     * @param feeType
     * @param totalFree
     */
    public void getBalance(String accessToken, String openId, String feeType, int totalFree) {
        // Validation errors go through onGetBalanceCallback only when the SDK is started;
        // otherwise the method returns silently. For example, totalFree 0 yields code 10002.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
            if (isStart) {
                PicoPay.getInstance(mContext).onGetBalanceCallback("10001", PayHelper.getMessage("10001"));
            }
            return;
        }
        if (totalFree <= 0) {
            if (isStart) {
                PicoPay.getInstance(mContext).onGetBalanceCallback("10002", PayHelper.getMessage("10002"));
            }
            return;
        }
        if (TextUtils.isEmpty(feeType)) {
            feeType = FEE_TYPE;
        }
        if (showValidationUI) {
            showLoading(true);
        }
        PayHelper.getInstance(mContext).requestBalance(accessToken, openId, feeType, Integer.toString(totalFree));
    }

    /**
     * 商户认证
     *
     * @param context
     */
    public void merchantVerification(Context context) {


        // On success, onVerifyCallback sets mIsVerify, which payOrder, the three-argument
        // paySingle and queryOrders require.
        mMerchantId = Utility.getAppKey(context, Merchant_ID);
        mAppId = Utility.getAppKey(context, APP_ID);
        if (("").equals(mAppSecret)) {
            mAppSecret = Utility.getAppKey(context, USER_ID);
        }

        if (!TextUtils.isEmpty(mMerchantId) && !TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppSecret)) {
            PayHelper.getInstance(context).setMerchantInfo(mAppId, mMerchantId, mAppSecret);
            onVerifyCallback("11000");
        } else {
            LogUtils.d("PicoPay", "缺少商户参数");
            onVerifyCallback("11001");
        }
    }


    /**
     * 商户认证
     */
    public void merchantVerification(String appid, String merchantId, String appSecret) {
        mMerchantId = merchantId;
        mAppId = appid;
        mAppSecret = appSecret;
        if (!TextUtils.isEmpty(mMerchantId) && !TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppSecret)) {
            PayHelper.getInstance(mContext).setMerchantInfo(mAppId, mMerchantId, mAppSecret);
            onVerifyCallback("11000");
        } else {
            LogUtils.d("PicoPay", "缺少商户参数");
            onVerifyCallback("11001");
        }
    }

    /**
     * 直接支付订单（不查询余额）
     *
     * @param code
     * @param order
     */
    public void payOrder(final String code, final String openId, final PayOrder order) {
        // The checks run in order (verification, code, order), and only the first failure is
        // reported.
        if (!mIsVerify) {
            if (callBack != null) {
                callBack.callback("11003", PayHelper.getMessage("11003"));
            }
            return;
        }

        if (TextUtils.isEmpty(code)) {
            if (callBack != null) {
                callBack.callback("10001", PayHelper.getMessage("10001"));
            }
            return;
        }

        if (order == null) {
            if (callBack != null) {
                callBack.callback("15000", PayHelper.getMessage("15000"));
            }
            return;
        }

        // The caller's openId overwrites any open id already on the order.
        order.setOpenId(openId);

        LogUtils.d("PicoPay", order.toString());

        // With the UI on, order creation waits for the validation screen. onValidated(true)
        // creates the order, and false reports 14002.
        if (showValidationUI) {
            innerCallBack = new ValidationCallBack() {
                @Override
                public void onValidated(boolean isValidated) {
                    if (isValidated) {
                        if (showValidationUI) {
                            showLoading(true);
                        }
                        PayHelper.getInstance(mContext).createOrder(code, order);
                    } else {
                        PicoPay.getInstance(mContext).onPayCallBack("14002", "");
                    }
                }
            };
            Intent intent = new Intent();
            intent.setClass(mContext.getApplicationContext(), PayValidationSingleActivity.class);
            // The total is sent as text, so a totalFree of 100 becomes "100".
            intent.putExtra("sum", "" + order.getTotalFree());
            mContext.startActivity(intent);
        } else {
            PayHelper.getInstance(mContext).createOrder(code, order);
        }
    }

    /**
     * 支付订单
     *
     * @param code
     */
    public void pay(String code, String openId, PayOrder order) {
        // Always uses PAYTYPE_ALL, so the balance route may be taken.
        paySingle(code, openId, order, PAYTYPE_ALL);
    }

    public void pay(PayOrder payOrder, PaySdkCallBack payCallBack) {
        setCallBack(payCallBack);
        order = payOrder;
        if (isStart) {
            long currentTime = System.currentTimeMillis();
            // expiresTime is turned into milliseconds. With expiresTime 7200, a token stamped at
            // time T is refreshed once more than 7,200,000 ms have passed. refreshTokenAPI then
            // re-enters pay after the refresh.
            if ((currentTime - accessTokenTime) > (expiresTime * 1000L)) {
                isStart = false;
                refreshTokenAPI();
            } else {
                // 864000000 ms is ten days. A refresh token stamped longer ago than that stops the
                // payment with 10003 and clears isStart.
                if (System.currentTimeMillis() - refreshTokenTime > 864000000L) {
                    isStart = false;
                    onPayCallBack("10003", "");
                    return;
                } else {
                    paySingle(token, openId, payOrder, PAYTYPE_ALL);
                }
            }
        } else {
        	// Reached when no valid stored session was loaded.
        	onPayCallBack("10001", "");
        }

    }

    //获取Token
    private void initLoginParameter() {

        AccessInfo accessInfo;
        // A valid session fills the token fields used by pay and sets isStart. An expired refresh
        // token or an invalid session reports an error instead and leaves isStart unchanged.
        accessInfo = PicoAccessTokenKeeper.readAccessToken(mContext);
        if (accessInfo.isSessionValid()) {
            if (PicoAccessTokenKeeper.isOverTime4RefreshToken(mContext)) {
                onPayCallBack("10003", "");
            } else {
                isStart = true;
                token = accessInfo.getAccessToken();
                refreshToken = accessInfo.getRefreshToken();
                openId = accessInfo.getOpenId();
                expiresTime = accessInfo.getExpiresTime();
                accessTokenTime = accessInfo.getAccessTIme();
                refreshTokenTime = PicoAccessTokenKeeper.getRefreshTokenTime(mContext);
            }
        } else {
        	 onPayCallBack("10001", "");
        }

    }

    public void paySingle(String code, String openId, PayOrder order, int payType) {


        // Without auto pay, nothing is sent. Code 10001 is reported only when the SDK is started.
        if (!isAuto) {

            SdkLog.log("PicoPay","请进行初始化设置");

            if (isStart) {
                PicoPay.getInstance(mContext).onGetBalanceCallback("10001", PayHelper.getMessage("10001"));
            }

            return;
        }
        if (order == null) {
            if (callBack != null) {
                callBack.callback("15000", PayHelper.getMessage("15000"));
            }
            return;
        }

        SdkLog.log("PicoPay","进行支付");

        // These fields feed the callbacks, which use them to chain the next request without the
        // caller passing them again.
        flag = payType;
        token = code;
        this.openId = openId;
        this.order = order;

        switch (payType) {
            // 支付部分
            case PAYTYPE_PART:
                payUniteOrderPay(code, openId, order);
                break;

            // 支付全部
            case PAYTYPE_ALL:
                payUniteBlanceOderPay(code, openId, order);
                break;

            default:
                break;
        }
    }

    /**
     * 支付
     *
     * @param accessToken
     * @param openId
     * @param feeType
     */
    public void paySingle(final String accessToken, final String openId, final String feeType) {
        // Sends the payment for a created order; onPayCallBack calls this after receiving a 13000
        // result.
        if (!mIsVerify) {
            if (callBack != null) {
                callBack.callback("11003", PayHelper.getMessage("11003"));
            }
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            if (callBack != null) {
                callBack.callback("10001", PayHelper.getMessage("10001"));
            }
            return;
        }
        if (TextUtils.isEmpty(openId)) {
            if (callBack != null) {
                callBack.callback("15001", PayHelper.getMessage("15001"));
            }
            return;
        }
        if (showValidationUI) {
            showLoading(true);
        }
        PayHelper.getInstance(mContext).payWithOpenId(accessToken, openId, feeType);
    }

    /**
     * Passes an empty transaction id and sends prepayId as out_trade_no. Nothing happens unless
     * the SDK is started.
     */
    public void queryOrders(String prepayId, PaySdkCallBack payCallBack) {
        setCallBack(payCallBack);
        if (isStart) {
            queryOrders("", prepayId);
        }

    }


    /**
     * @param transaction_id 预付单
     */
    public void queryOrders(String transaction_id, String out_trade_no) {
        if (!mIsVerify) {
            if (callBack != null) {
                callBack.callback("11003", PayHelper.getMessage("11003"));
            }
            return;
        }
        // At least one of the two ids must be given.
        if (TextUtils.isEmpty(transaction_id) && TextUtils.isEmpty(out_trade_no)) {
            if (callBack != null) {
                callBack.callback("15002", PayHelper.getMessage("15002"));
            }
            return;
        }

        if (showValidationUI) {
            showLoading(true);
        }
        PayHelper.getInstance(mContext).queryOrders(transaction_id, out_trade_no);
    }

    protected void onGetBalanceCallback(String code, String msg) {

        if (showValidationUI) {
            showLoading(false);
        }
        // During an auto PAYTYPE_ALL payment, code 12004 is not reported. Instead the order is
        // created directly with the stored token, openId and order.
        if (isAuto && flag == PAYTYPE_ALL && "12004".equals(code)) {
            payUniteOrderPay(token, openId, order);
        } else {
            if (callBack != null) {
                callBack.callback(code, TextUtils.isEmpty(msg) ? PayHelper.getMessage(code) : msg);
            }
        }
    }

    protected void onPayCallBack(String code, String msg) {
        if (showValidationUI) {
            showLoading(false);
        }
        if (isAuto) {
            // On code 13000 in auto mode, msg is kept as the prepay id and passed with the token
            // and openId to the three-argument paySingle. Clearing flag afterwards means a later
            // 13000 goes to the caller.
            if (flag == PAYTYPE_PART && "13000".equals(code) ||
                    flag == PAYTYPE_ALL && "13000".equals(code)) {
                prepayId = msg;
                paySingle(token, prepayId, openId);
                flag = -1;
                return;
            }
        }
        // Without chaining, the prepay id is still saved for getPrepayId.
        if ("13000".equals(code)) {
            prepayId = msg;
        }
        if (callBack != null) {
            callBack.callback(code, TextUtils.isEmpty(msg) ? PayHelper.getMessage(code) : msg);
        }
    }

    protected void onVerifyCallback(String code) {
        // Success only sets mIsVerify and sends nothing to the caller; any other code is reported.
        if (code.equals("11000")) {
            mIsVerify = true;
        } else {
            if (callBack != null) {
                callBack.callback(code, PayHelper.getMessage(code));
            }
        }
    }

    protected void onQueryOrderCallback(String code, String msg) {
        if (showValidationUI) {
            showLoading(false);
        }
        if (callBack != null) {
            callBack.callback(code, TextUtils.isEmpty(msg) ? PayHelper.getMessage(code) : msg);
        }
    }

    protected void onExceptionCallBack(String msg) {
        if (showValidationUI) {
            showLoading(false);
        }
        if (callBack != null) {
            callBack.exceptionCallBack(msg);
        }
    }

    public String getPrepayId() {
        return prepayId;
    }

    /**
     * 余额查询式支付
     *
     * @param accessToken
     * @param openId
     * @param payOrder
     */
    private void payUniteBlanceOderPay(final String accessToken, final String openId, final PayOrder payOrder) {
        // An order with a pay code (and getType() true) is created directly; otherwise the balance
        // is queried first using the order's fee type and total.
        if (!TextUtils.isEmpty(payOrder.getPayCode()) && getType()) {
            LogUtils.d("PicoPay","Pay by code");
            payOrder(accessToken, openId, payOrder);
        } else {
            LogUtils.d("PicoPay","Pay by totalFree");
            getBalance(accessToken, openId, payOrder.getFeeType(), payOrder.getTotalFree());
        }


    }

    private void payUniteOrderPay(String code, String openId, PayOrder payOrder) {
        payOrder(code, openId, payOrder);
    }

    private void refreshTokenAPI() {
        String appId = Utility.getAppKey(mContext, APP_ID);
        RefreshTokenApi api = RefreshTokenApi.create(mContext);
        api.refreshToken(appId, refreshToken, new RequestListener() {
            @Override
            public void onComplete(String result) {
                // The new token is saved before pay runs again. pay's setCallBack then sees
                // isStart false, re-verifies and reloads the saved token.
                AccessInfo info = AccessInfo.parseAccessToken(result);
                PicoAccessTokenKeeper.saveRefreshTokenTime(mContext);
                PicoAccessTokenKeeper.writeAccessToken(mContext, info);
                pay(order, callBack);
            }

            @Override
            public void onException(PicoException e) {
            	// Any refresh failure is reported as code 00000.
            	onPayCallBack("00000", "");
            }
        });

    }

    private void showLoading(boolean isShow) {
        if (isShow) {
            // Creates the dialog on first use if setShowUI never built one.
            if (mLoadingBar == null) {
                mLoadingBar = new LoadingDialog(mContext);
            }
            mLoadingBar.show();
        } else {
            if (mLoadingBar != null) {
                // Dismisses only a dialog that is showing.
                if (mLoadingBar.isShowing()) {
                    mLoadingBar.dismiss();
                }
            }
        }
    }

    public ValidationCallBack getInnerCallBack() {
        return innerCallBack;
    }
}
