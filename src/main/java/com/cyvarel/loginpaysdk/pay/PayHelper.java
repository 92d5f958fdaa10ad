/*
 * Process-wide singleton that sends payment requests (balance, order creation, payment, order
 * query) as form POSTs to baseUrl. Each reply is routed to a matching PicoPay callback. The app id
 * and merchant id from setMerchantInfo are shared state placed in every request, so they need to
 * be set before the first one; until then they are sent as empty strings. Replies are read as JSON
 * with code and msg fields. Network failures and unreadable replies all go to
 * PicoPay.onExceptionCallBack. getMessage maps return codes to English text.
 */
package com.cyvarel.loginpaysdk.pay;

import android.content.Context;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 向支付服务器发出请求，应答交回 PicoPay
 */
public class PayHelper {

    /**
     * 支付服务器的地址，由 {@link PicoPay#getUrlWithSuffix()} 从系统的 URL provider 取得
     */
    public static String baseUrl = "";

    /**
     * Maps return codes to messages. It is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("00000", "Refresh token failed, please login again");
        MESSAGES.put("10001", "User is not login");
        MESSAGES.put("10002", "The amount must be greater than 0");
        MESSAGES.put("10003", "Login overtime, please login again");
        MESSAGES.put("10004", "Access token is invalid");
        MESSAGES.put("11001", "Missing merchant parameters");
        MESSAGES.put("11003", "Merchant is not verified");
        MESSAGES.put("12004", "Balance is enough");
        MESSAGES.put("12005", "Balance is not enough");
        MESSAGES.put("13000", "Order created");
        MESSAGES.put("13001", "Order creation failed");
        MESSAGES.put("14000", "Payment success");
        MESSAGES.put("14001", "Payment failed: balance is not enough");
        MESSAGES.put("14002", "Payment canceled by user");
        MESSAGES.put("14003", "Payment failed: order is unknown or paid");
        MESSAGES.put("15000", "Order is empty");
        MESSAGES.put("15001", "Prepay id is empty");
        MESSAGES.put("15002", "Order number is empty");
        MESSAGES.put("16000", "Order is paid");
        MESSAGES.put("16001", "Order is not paid");
        MESSAGES.put("16002", "Order is not found");
    }

    private static PayHelper instance;

    private final Context mContext;
    private String mAppId = "";
    private String mMerchantId = "";

    private PayHelper(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * synchronized, so concurrent first calls still create only one instance. Later calls ignore
     * their context argument.
     */
    public static synchronized PayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PayHelper(context);
        }
        return instance;
    }

    /**
     * @return 返回码的说明；未知的返回码为 "Unknown code " + code
     */
    public static String getMessage(String code) {
        String message = MESSAGES.get(code);
        // For example, "14000" gives "Payment success", "99999" gives "Unknown code 99999", and
        // null gives "Unknown code null".
        return message == null ? "Unknown code " + code : message;
    }

    /**
     * appSecret 只用于本地的商户验证，不随请求发送
     */
    public void setMerchantInfo(String appId, String merchantId, String appSecret) {
        // Overwrites the shared merchant fields that every later request reads.
        mAppId = appId;
        mMerchantId = merchantId;
    }

    public void requestBalance(String accessToken, String openId, String feeType, String totalFee) {
        // The merchant and user fields come first, then fee_type and total_fee.
        PicoParameters params = merchantParameters(accessToken, openId);
        params.put("fee_type", feeType);
        params.put("total_fee", totalFee);
        // The balance reply goes to onGetBalanceCallback.
        post("/balance", params, new ReplyListener() {
            @Override
            void onReply(String code, String msg) {
                PicoPay.getInstance(mContext).onGetBalanceCallback(code, msg);
            }
        });
    }

    public void createOrder(String accessToken, PayOrder order) {
        PicoParameters params = merchantParameters(accessToken, order.getOpenId());
        params.put("order_no", order.getOrderNo());
        params.put("subject", order.getSubject());
        params.put("total_fee", order.getTotalFree());
        params.put("fee_type", order.getFeeType());
        params.put("pay_code", order.getPayCode());
        // Order-creation and payment replies both go to onPayCallBack, so that callback sees codes
        // from both steps, for example 13000 after ordering and 14000 after paying.
        post("/order", params, new PayReplyListener());
    }

    /**
     * 支付预付单
     */
    public void payWithOpenId(String accessToken, String prepayId, String openId) {
        PicoParameters params = merchantParameters(accessToken, openId);
        params.put("prepay_id", prepayId);
        post("/pay", params, new PayReplyListener());
    }

    public void queryOrders(String transactionId, String outTradeNo) {
        // The query carries only the merchant fields and the two order numbers; it has no access
        // token, open id or timestamp.
        PicoParameters params = new PicoParameters(mAppId);
        params.put("app_id", mAppId);
        params.put("mch_id", mMerchantId);
        params.put("transaction_id", transactionId);
        params.put("out_trade_no", outTradeNo);
        post("/query", params, new ReplyListener() {
            @Override
            void onReply(String code, String msg) {
                PicoPay.getInstance(mContext).onQueryOrderCallback(code, msg);
            }
        });
    }

    /**
     * Shared prefix of the requests that act for a signed-in user. The timestamp is taken when the
     * parameters are built.
     */
    private PicoParameters merchantParameters(String accessToken, String openId) {
        PicoParameters params = new PicoParameters(mAppId);
        params.put("app_id", mAppId);
        params.put("mch_id", mMerchantId);
        params.put("access_token", accessToken);
        params.put("open_id", openId);
        params.put("timestamp", System.currentTimeMillis());
        return params;
    }

    private void post(String path, PicoParameters params, RequestListener listener) {
        // baseUrl is read on every call, so changing it affects later requests. If it is empty,
        // the URL is only the path; that throws MalformedURLException, which ends in
        // onExceptionCallBack.
        new AsyncPicoRunner(mContext).requestAsync(baseUrl + path, params, "POST", listener);
    }

    /**
     * Shared by createOrder and payWithOpenId, whose replies both go to onPayCallBack.
     */
    private class PayReplyListener extends ReplyListener {
        @Override
        void onReply(String code, String msg) {
            PicoPay.getInstance(mContext).onPayCallBack(code, msg);
        }
    }

    /**
     * 读取 {"code":..,"msg":..} 形式的应答；请求失败或应答无法读取时交给 onExceptionCallBack
     */
    private abstract class ReplyListener implements RequestListener {

        /**
         * Receives code and msg already taken out of the reply; it runs on the main thread.
         */
        abstract void onReply(String code, String msg);

        @Override
        public void onComplete(String response) {
            try {
                JSONObject reply = new JSONObject(response);
                // code is required: a reply without it throws JSONException and is reported as
                // unreadable. msg is optional and becomes an empty string when absent.
                onReply(reply.getString("code"), reply.optString("msg"));
            } catch (JSONException e) {
                PicoPay.getInstance(mContext).onExceptionCallBack("Pay reply is not readable: " + response);
            }
        }

        @Override
        public void onException(PicoException e) {
            // Only the failure's message text is passed on.
            PicoPay.getInstance(mContext).onExceptionCallBack(e.getMessage());
        }
    }
}
