/*
 * Builds in-app purchase and subscription requests and hands them off as messages. Most methods
 * put the app id and key from the shared Identity singleton, plus their own fields, into a JSON
 * object. Each then enqueues a Message with a fixed id, the content and the caller's callback, and
 * the outcome reaches the caller only through that callback. isReady is the only method here that
 * stores an app key, and every other request reads whatever key Identity holds, so calling it
 * first sets the key the later requests carry. The overlay methods near the end pass the caller's
 * string through unchanged instead of building JSON.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {
    // API
    private static final int MSG_IAP_INIT = 100000;
    /**
     * These ids tell the receiving side which operation the content belongs to; each method sends
     * exactly one of them.
     */
    private static final int MSG_IAP_QUERY = 100001;
    private static final int MSG_IAP_REQUEST = 100002;
    private static final int MSG_IAP_GET_BALANCE = 100011;
    private static final int MSG_IAP_PURCHASE = 100005;
    private static final int MSG_IAP_SUBSCRIBE = 100035;
    private static final int MSG_IAP_QUERY_SUBSCRIPTION = 100031;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION = 100032;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLANID = 100036;
    private static final int MSG_IAP_CANCEL_SUBSCRIPTION = 100034;

    // testing
    private static final int MSG_LAUNCH_OVERLAY = 100020;
    /**
     * These ids are used only by the overlay methods at the end of the class, and
     * MSG_LAUNCH_OVERLAY only by testLaunchOverlay.
     */
    private static final int MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE = 100500;
    private static final int MSG_ID_IAP_PURCHASE_END = 100504;
    private static final int MSG_ID_IAP_PURCHASE_ITEM = 100505;
    private static final int MSG_ID_IAP_LAUNCH_NOTIFY = 100506;

    public static void isReady(Context context, Api.StatusCallback callback, String apikey) {
        // The key is stored in the shared Identity before the payload is built, so this request
        // and every later one built here carry it; the app id is not set here and is taken from
        // Identity as it stands.
        Identity.getInstance().setAppKey(apikey);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey());
        } catch (JSONException e) {
            // If a put throws, the exception is only printed and the message is still enqueued
            // with whatever fields were added before the failure; the same holds in every method
            // below.
            e.printStackTrace();
        }
        // The content is the JSON text, shaped like {"app_id":...,"app_key":...}; nothing is
        // returned, and the result arrives only through the callback.
        Message.create().setId(MSG_IAP_INIT).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void purchase(Context context, Api.StatusCallback callback, String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            // purchase and query build the same body with the item under purchase_id, and only the
            // message id tells the two apart.
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("purchase_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_PURCHASE).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void query(Context context, Api.StatusCallback callback, String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("purchase_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_QUERY).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void request(Context context, Api.StatusCallback callback, String code) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The code argument travels under the key price, next to the app credentials.
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("price", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_REQUEST).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void getBalance(Context context, Api.StatusCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // No item is involved here, so only the app id and key are sent.
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_GET_BALANCE).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void subscribe(Context context, Api.StatusCallback callback, String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            // subscribe, querySubscription and cancelSubscription all put the id under
            // subscription_id and differ only in message id.
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_SUBSCRIBE).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void querySubscription(Context context, Api.StatusCallback callback, String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_QUERY_SUBSCRIPTION).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void requestSubscription(Context context,
                                           Api.StatusCallback callback,
                                           String code,
                                           String timeType,
                                           int value,
                                           String chargePeriodTimeType,
                                           int chargePeriodValue,
                                           int numberOfChargePeriod,
                                           String id){
        JSONObject jsonObject = new JSONObject();
        JSONObject option1 = new JSONObject();
        JSONObject option2 = new JSONObject();

        try {
            // Each period is a nested object of a time type plus a count, for example timeType t
            // and value 7 become {"time_type":t,"value":7}; option1 is sent as free_trial_period
            // and option2 as charge_period.
            option1.put("time_type", timeType)
                    .put("value", value);
            option2.put("time_type", chargePeriodTimeType)
                    .put("value", chargePeriodValue);

            // The id parameter lands under plan_id, not subscription_id, and the price, period
            // count and both nested objects sit at the top level beside it.
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("price", code)
                    .put("plan_id", id)
                    .put("free_trial_period", option1)
                    .put("charge_period", option2)
                    .put("number_of_charge_period", numberOfChargePeriod);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_REQUEST_SUBSCRIPTION).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }
    //Request a  predefined subscription
    public static void requestSubscriptionWithPlanId(Context context,
                                                     Api.StatusCallback callback,
                                                     String id){
        // Only the plan id is added, unlike requestSubscription, which also sends price and period
        // details.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("plan_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create().setId(MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLANID).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void cancelSubscription(Context context, Api.StatusCallback callback, String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_IAP_CANCEL_SUBSCRIPTION).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    // Testing for launching the overlay
    public static void testLaunchOverlay(Context context) {
        // The content is the literal text empty rather than JSON, and the result is only logged
        // under the TESTER tag.
        Message.create().setId(MSG_LAUNCH_OVERLAY).setContent("empty").setStatusCallback(new Api.StatusCallback() {
            @Override
            public void onResult(int status, String message) {
                Log.d("TESTER", "CALLBACK is coming:" + status + ":" + message);
            }
        }).enqueue(context);
    }

    // Testing
    public static void testOverlayMessage(Context context, Api.StatusCallback callback, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The text is wrapped as {"message": msg} and sent with the purchase-end id, the same
            // id sendOverlayMessagePurchaseEnd uses for unwrapped text.
            jsonObject.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(context);
    }

    public static void sendPrepareOverlaySceneChange(Context context, Api.StatusCallback callback, String msg)
    {
        // msg goes out exactly as given, and no app id or key is added, unlike the purchase and
        // subscription requests above.
        Message.create().setId(MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE).setContent(msg).setStatusCallback(callback).enqueue(context);
    }

    public static void sendOverlayMessagePurchaseEnd(Context context, Api.StatusCallback callback, String msg)
    {
        Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(msg).setStatusCallback(callback).enqueue(context);
    }
    public static void sendOverlayMessagePurchaseItem(Context context, Api.StatusCallback callback, String msg)
    {
        // Same pass-through as the other overlay senders; only the message id differs.
        Message.create().setId(MSG_ID_IAP_PURCHASE_ITEM).setContent(msg).setStatusCallback(callback).enqueue(context);
    }
    public static void sendOverlayMessageLaunchNotify(Context context, Api.StatusCallback callback, String msg)
    {
        Message.create().setId(MSG_ID_IAP_LAUNCH_NOTIFY).setContent(msg).setStatusCallback(callback).enqueue(context);
    }
}
