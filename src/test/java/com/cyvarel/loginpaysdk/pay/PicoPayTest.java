/*
 * Tests PicoPay's native calls, whose codes arrive through PaySdkCallBack into mCodes, and the
 * engine calls whose answers come back as messages. The native route takes the token and open id
 * from the login that Login stored, while the engine route passes them in each call, and several
 * cases are answered before the pay server is reached.
 */
package com.cyvarel.loginpaysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.LorlaDor.Wands.Host;
import com.cyvarel.loginpaysdk.LoginPayHost;
import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** PicoPay's answers that stop a payment before the pay server, and its native routes. */
public class PicoPayTest extends LoginPayHost {

    /**
     * Order C3 costs 8, so a credit of exactly 8 pays it.
     */
    private static final String ORDER = "{\"order_no\":\"C3\",\"subject\":\"Cloak\",\"total_fee\":8,\"fee_type\":\"PIC\"}";

    private final List<String> mCodes = new ArrayList<>();

    /**
     * Keeps only the code of each answer, or the word exception, in arrival order.
     */
    private final PaySdkCallBack mRecorder = new PaySdkCallBack() {
        @Override
        public void callback(String code, String msg) {
            mCodes.add(code);
        }

        @Override
        public void exceptionCallBack(String errMsg) {
            mCodes.add("exception");
        }
    };

    /**
     * Signs in through Login so the token keeper holds the access token that the native pay calls
     * read.
     */
    private void nativeLogin() {
        boolean[] done = new boolean[1];
        new Login(engine).login((success, message) -> done[0] = success);
        Host.idleUntil(() -> done[0]);
    }

    @Test
    public void nativePayAndQueryRunOnTheStoredLogin() {
        nativeLogin();
        Host.pay.credit(Host.account.openIdOf(
                PicoAccessTokenKeeper.readAccessToken(app).getAccessToken()), 8);
        // The payment succeeds with 14000, and queryOrders then uses the prepay id that payment
        // left on the singleton, answering 16000.
        PicoPay.getInstance(engine).pay(PayOrder.parse(ORDER), mRecorder);
        Host.idleUntil(() -> mCodes.contains("14000"));
        PicoPay.getInstance(engine).queryOrders(PicoPay.getInstance(engine).getPrepayId(), mRecorder);
        Host.idleUntil(() -> mCodes.contains("16000"));
        assertEquals(List.of("14000", "16000"), mCodes);
    }

    @Test
    public void noLoginGives10001AndAnOldRefreshToken10003() {
        // Without a stored login the answer 10001 comes at once, so mCodes is read without idling;
        // later a refresh token just over ten days old gives 10003.
        PicoPay.getInstance(engine).pay(PayOrder.parse(ORDER), mRecorder);
        assertEquals("10001", mCodes.get(0));

        nativeLogin();
        app.getSharedPreferences("com_cyvarel_loginpaysdk", Context.MODE_PRIVATE).edit()
                .putLong("refresh_token_time", System.currentTimeMillis() - 864000001L).commit();
        mCodes.clear();
        PicoPay.getInstance(engine).pay(PayOrder.parse(ORDER), mRecorder);
        assertEquals("10003", mCodes.get(0));
    }

    @Test
    public void unverifiedMerchantGives11003() throws Exception {
        // Without the merchant id initPay reports 11001, and payOrder is then refused with 11003
        // whatever token it gets.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("pico_merchant_id");
        engine.initPay();
        assertEquals("11001", reply("QueryOrPayCallback").getString("code"));
        engine.payOrder("at", "o", ORDER);
        assertEquals("11003", reply("QueryOrPayCallback").getString("code"));
    }

    @Test
    public void missingOrderPrepayIdOrTokenStopBeforeTheServer() throws Exception {
        engine.initPay();
        // Checks on the arguments: an order that is not JSON gives 15000 for both payOrder and
        // pay, an empty prepay id gives 15001 and an empty access token gives 10001.
        engine.payOrder("at", "o", "not json");
        assertEquals("15000", reply("QueryOrPayCallback").getString("code"));
        engine.pay("at", "o", "not json");
        assertEquals("15000", reply("QueryOrPayCallback").getString("code"));
        engine.paySingle("at", "o", "");
        assertEquals("15001", reply("QueryOrPayCallback").getString("code"));
        engine.payOrder("", "o", ORDER);
        assertEquals("10001", reply("QueryOrPayCallback").getString("code"));
    }

    @Test
    public void failedRequestReachesTheExceptionCallback() throws Exception {
        engine.initPay();
        // With the pay server stopped the request fails, and the engine gets exception as its code
        // instead of a number.
        Host.pay.stop();
        engine.getBalance("at", "o", "PIC", 1);
        JSONObject reply = reply("QueryOrPayCallback");
        assertEquals("exception", reply.getString("code"));
    }
}
