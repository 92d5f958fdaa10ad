package com.LorlaDor.Wands;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.cyvarel.loginpaysdk.UnityAuthInterface;
import com.cyvarel.loginpaysdk.UnityInterface;
import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.pay.PaySdkCallBack;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.usercenter.OauthActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app is launched from its manifest on the host, the stand-ins start, and the
 * engine's part is played here. Each call prints what the engine receives.
 * Run it with {@code mvn -B -q -Pstart test}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String ORDER_A1 = "{\"order_no\":\"A1\",\"subject\":\"Oak wand\",\"total_fee\":30,\"fee_type\":\"PIC\"}";
    private static final String ORDER_A2 = "{\"order_no\":\"A2\",\"subject\":\"Spell book\",\"total_fee\":12,\"fee_type\":\"\"}";

    private Application mApp;

    @After
    public void stop() {
        Host.tearDown();
    }

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUp(mApp);
        loginAndPay((UnityAuthInterface) Host.launch(mApp));
    }

    private void loginAndPay(UnityAuthInterface engine) throws Exception {
        say("1. sign in through the user-center app: authSSO(), authAll()");
        engine.authSSO();
        JSONObject login = new JSONObject(lastMessage(1));
        engine.authAll();
        lastMessage(1);
        say("1. authSSO() without the user-center app");
        Host.removeUserCenter(mApp);
        engine.authSSO();
        lastMessage(1);

        say("2. sign in on the web page: authWeb(), authAll() without the app, then the user closes the page");
        engine.authWeb();
        Host.answerWebLogin();
        lastMessage(1);
        engine.authAll();
        Host.answerWebLogin();
        lastMessage(1);
        engine.authWeb();
        ShadowDialog.getLatestDialog().cancel();
        lastMessage(1);

        say("3. the SSO service can't be bound: the user-center's sign-in activity answers");
        Host.installUserCenter(mApp);
        Host.refuseBinding(mApp, true);
        engine.authSSO();
        Host.answerUserCenter(engine);
        lastMessage(1);
        say("3. the same result handed back through UnityInterface.authCallback, then a denial");
        UnityInterface unity = new UnityInterface();
        unity.init(engine);
        unity.authSSO();
        String[] tokenAndScope = OauthActivity.sSso.getUserToken().split("&");
        unity.authCallback("{\"requestCode\":32973,\"resultCode\":-1,\"user_token\":\"" + tokenAndScope[0]
                + "\",\"scope\":\"" + tokenAndScope[1] + "\"}");
        lastMessage(1);
        unity.authSSO();
        unity.authCallback("{\"requestCode\":32973,\"resultCode\":-1,\"error\":\"access_denied\"}");
        lastMessage(1);
        Host.refuseBinding(mApp, false);

        String token = login.getString("access_token");
        String openId = login.getString("open_id");
        say("4. refreshTokeAPI with the login's refresh token, then with one the server didn't issue");
        engine.refreshTokeAPI(login.getString("refresh_token"), login.toString());
        lastMessage(1);
        engine.refreshTokeAPI("rt-unknown", "{\"refresh_token\":\"rt-unknown\"}");
        lastMessage(1);

        say("5. getUserAPI with the login, with {} and with text that is not JSON");
        engine.getUserAPI(login.toString());
        lastMessage(1);
        engine.getUserAPI("{}");
        lastMessage(1);
        engine.getUserAPI("not json");
        lastMessage(1);

        say("6. initPay() with the merchant id missing, then with the manifest's keys (no message: verified)");
        Bundle metaData = shadowOf(mApp.getPackageManager())
                .getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData;
        String merchantId = metaData.getString("pico_merchant_id");
        metaData.remove("pico_merchant_id");
        engine.initPay();
        lastMessage(1);
        metaData.putString("pico_merchant_id", merchantId);
        engine.initPay();
        System.out.println("initPay: " + Host.awaitMessages(0).size() + " messages");

        say("7. getBalance for 30 PIC (the balance is 0), then for 0");
        engine.getBalance(token, openId, "PIC", 30);
        lastMessage(1);
        engine.getBalance(token, openId, "PIC", 0);
        lastMessage(1);

        say("9. payOrder(A1), then paySingle of its prepay id");
        engine.payOrder(token, openId, ORDER_A1);
        String prepayId = new JSONObject(lastMessage(1)).getString("msg");
        engine.paySingle(token, openId, prepayId);
        lastMessage(1);

        say("10. queryOrder(A1), then queryOrder with an empty order number");
        engine.queryOrder("A1");
        lastMessage(1);
        engine.queryOrder("");
        lastMessage(1);

        say("11. setShowUI(true): payOrder(A2) cancelled on the confirmation screen, then confirmed");
        PicoPay.getInstance(engine).setShowUI(true);
        engine.payOrder(token, openId, ORDER_A2);
        System.out.println("confirmation screen: " + Host.answerPayValidation(mApp, false));
        lastMessage(1);
        engine.payOrder(token, openId, ORDER_A2);
        System.out.println("confirmation screen: " + Host.answerPayValidation(mApp, true));
        lastMessage(1);
        PicoPay.getInstance(engine).setShowUI(false);

        say("8. pay(A2): the balance check answers unpaid");
        engine.pay(token, openId, ORDER_A2);
        lastMessage(1);

        say("12. native callers: Login.login, getUserInfo, PicoPay.pay and queryOrders, logOut, getUserInfo");
        Login nativeLogin = new Login(engine);
        String[] result = new String[1];
        nativeLogin.login((success, message) -> result[0] = "login: " + success + " " + message);
        Host.idleUntil(() -> result[0] != null);
        System.out.println(result[0]);
        System.out.println(userInfo(nativeLogin));
        PaySdkCallBack payCallBack = new PaySdkCallBack() {
            @Override
            public void callback(String code, String msg) {
                result[0] = "pay callback: " + code + " " + msg;
            }

            @Override
            public void exceptionCallBack(String errMsg) {
                result[0] = "pay exception: " + errMsg;
            }
        };
        result[0] = null;
        PicoPay.getInstance(engine).pay(PayOrder.parse(ORDER_A1), payCallBack);
        Host.idleUntil(() -> result[0] != null);
        System.out.println(result[0]);
        result[0] = null;
        PicoPay.getInstance(engine).queryOrders(prepayId, payCallBack);
        Host.idleUntil(() -> result[0] != null);
        System.out.println(result[0]);
        nativeLogin.logOut(engine, (success, message) -> System.out.println("logOut: " + success + " " + message));
        System.out.println(userInfo(nativeLogin));
    }

    private static String userInfo(Login login) {
        String[] result = new String[1];
        login.getUserInfo(new RequestListener() {
            @Override
            public void onComplete(String response) {
                result[0] = "getUserInfo: " + response;
            }

            @Override
            public void onException(PicoException e) {
                result[0] = "getUserInfo exception: " + e.getMessage();
            }
        });
        Host.idleUntil(() -> result[0] != null);
        return result[0];
    }

    private static String lastMessage(int count) {
        List<String> messages = Host.awaitMessages(count);
        String line = messages.get(messages.size() - 1);
        return line.split(" ", 4)[3];
    }

    private static void say(String job) {
        System.out.println();
        System.out.println("== " + job);
    }
}
