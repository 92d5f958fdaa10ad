/*
 * Drives the engine interface through sign-in, token refresh, user info and each payment call, and
 * reads every answer as the one message the engine gets next, through reply. Each test starts from
 * the fresh launch in LoginPayHost, so the payment tests call login and then initPay before any
 * payment request. Host.pay.credit raises a user's balance, which is how the tests move a payment
 * from refused to paid.
 */
package com.cyvarel.loginpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.LorlaDor.Wands.Host;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.usercenter.SsoService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The engine's calls on the launcher activity. */
public class UnityAuthInterfaceTest extends LoginPayHost {

    /**
     * Order B7 costs 20, so a credit of 20 covers it exactly and a credit of 25 leaves 5.
     */
    private static final String ORDER = "{\"order_no\":\"B7\",\"subject\":\"Wand\",\"total_fee\":20,\"fee_type\":\"PIC\"}";

    @Test
    public void signInThroughTheUserCenterApp() throws Exception {
        JSONObject login = login();
        // The open id must be the one the account side links to the issued token, and the refresh
        // token must be non-empty.
        assertEquals(Host.account.openIdOf(login.getString("access_token")), login.getString("open_id"));
        assertFalse(login.getString("refresh_token").isEmpty());
        assertEquals(7200, login.getLong("expires_in"));

        // The user-center app holds a user token without a scope.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(SsoService.ACTION).setPackage(SsoService.PACKAGE),
                new ComponentName(SsoService.PACKAGE, SsoService.PACKAGE + ".SDKService"), new SsoService(Host.account, ""));
        // The bind now reaches an SsoService built with an empty scope, so this second login
        // checks that a token without a scope still yields a matching open id.
        JSONObject unscoped = login();
        assertEquals(Host.account.openIdOf(unscoped.getString("access_token")), unscoped.getString("open_id"));

        // Once the user-center app is removed, authSSO has no service to bind and answers with an
        // exception text instead of a token.
        Host.removeUserCenter(app);
        engine.authSSO();
        assertEquals("Please install Pico Client", reply("LoginCallback").getString("exception"));
    }

    @Test
    public void signInOnTheWebPageOrCloseIt() throws Exception {
        // With no user-center app, authAll is answered through the web login page, which
        // answerWebLogin completes.
        Host.removeUserCenter(app);
        engine.authAll();
        Host.answerWebLogin();
        JSONObject login = reply("LoginCallback");
        assertEquals(Host.account.openIdOf(login.getString("access_token")), login.getString("open_id"));

        engine.authWeb();
        // Cancelling the dialog that authWeb opened sends a cancel reply rather than a token.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("cancel", reply("LoginCallback").getString("cancel"));
    }

    @Test
    public void signInResultHandedBackToTheActivity() throws Exception {
        // With binding refused, authSSO waits for the user-center activity's result, which
        // answerUserCenter hands back through the engine.
        Host.refuseBinding(app, true);
        engine.authSSO();
        Host.answerUserCenter(engine);
        JSONObject login = reply("LoginCallback");
        assertEquals(Host.account.openIdOf(login.getString("access_token")), login.getString("open_id"));
    }

    @Test
    public void refreshTokenGivesANewAccessTokenAnEmptyOneOrAnException() throws Exception {
        JSONObject login = login();
        // refreshTokeAPI takes the refresh token and the earlier login JSON, and a valid pair
        // gives a new access token that still maps to the same open id.
        engine.refreshTokeAPI(login.getString("refresh_token"), login.toString());
        JSONObject refreshed = reply("LoginCallback");
        assertNotEquals(login.getString("access_token"), refreshed.getString("access_token"));
        assertEquals(login.getString("open_id"), Host.account.openIdOf(refreshed.getString("access_token")));

        // An unknown refresh token is answered with an empty access token, while an empty login
        // JSON is reported as an exception.
        engine.refreshTokeAPI("rt-forged", "{\"refresh_token\":\"rt-forged\"}");
        assertEquals("", reply("LoginCallback").getString("access_token"));
        engine.refreshTokeAPI(login.getString("refresh_token"), "");
        assertEquals("accessTokenInfoJson is exception", reply("LoginCallback").getString("exception"));
    }

    @Test
    public void userInfoForALoginAnEmptyLoginAndText() throws Exception {
        JSONObject login = login();
        // A full login returns the profile under data, an object without a token reports that no
        // user is logged in, and text that is not JSON reports the parse failure.
        engine.getUserAPI(login.toString());
        assertEquals("Wand Player", reply("UserInfoCallback").getJSONObject("data").getString("nickname"));
        engine.getUserAPI("{}");
        assertEquals("user is not login", reply("UserInfoCallback").getString("exception"));
        engine.getUserAPI("not json");
        assertEquals("accessTokenInfoJson is exception", reply("UserInfoCallback").getString("exception"));
    }

    @Test
    public void initPayNeedsEveryMerchantKey() throws Exception {
        // With every merchant key in the app's metadata, initPay sends the engine nothing, so
        // awaitMessages(0) comes back empty.
        engine.initPay();
        assertTrue(Host.awaitMessages(0).isEmpty());

        // getInternalMutablePackageInfo exposes the metadata Robolectric serves to the app, so
        // removing the merchant id here changes what the next initPay reads.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.remove("pico_merchant_id");
        engine.initPay();
        assertEquals("11001", reply("QueryOrPayCallback").getString("code"));
    }

    @Test
    public void balanceIsCheckedAgainstTheAmount() throws Exception {
        JSONObject login = login();
        engine.initPay();
        String token = login.getString("access_token");
        String openId = login.getString("open_id");
        // The expected codes trace the comparison of balance with amount: 12005 with nothing
        // credited, 12004 once 20 is credited for an amount of 20, and 10002 for an amount of 0.
        engine.getBalance(token, openId, "PIC", 20);
        assertEquals("12005", reply("QueryOrPayCallback").getString("code"));
        Host.pay.credit(openId, 20);
        engine.getBalance(token, openId, "PIC", 20);
        assertEquals("12004", reply("QueryOrPayCallback").getString("code"));
        engine.getBalance(token, openId, "PIC", 0);
        assertEquals("10002", reply("QueryOrPayCallback").getString("code"));
    }

    @Test
    public void payStopsUnpaidAndGoesThroughOnceCredited() throws Exception {
        JSONObject login = login();
        engine.initPay();
        String token = login.getString("access_token");
        String openId = login.getString("open_id");
        // Before any credit the payment stops with 12005; after a credit of 25 the 20 fee goes
        // through with 14000, and the message shows 25 - 20 = 5 left.
        engine.pay(token, openId, ORDER);
        assertEquals("12005", reply("QueryOrPayCallback").getString("code"));

        Host.pay.credit(openId, 25);
        engine.pay(token, openId, ORDER);
        JSONObject paid = reply("QueryOrPayCallback");
        assertEquals("14000", paid.getString("code"));
        assertEquals("order B7 paid, balance 5", paid.getString("msg"));
    }

    @Test
    public void payOrderThenPaySingleOfItsPrepayId() throws Exception {
        JSONObject login = login();
        engine.initPay();
        String token = login.getString("access_token");
        String openId = login.getString("open_id");
        // payOrder only creates the order, and its 13000 reply carries in msg the prepay id that
        // paySingle pays, failing with 14001 before credit and giving 14000 after; querying B7
        // afterwards gives 16000.
        engine.payOrder(token, openId, ORDER);
        JSONObject order = reply("QueryOrPayCallback");
        assertEquals("13000", order.getString("code"));

        engine.paySingle(token, openId, order.getString("msg"));
        assertEquals("14001", reply("QueryOrPayCallback").getString("code"));
        Host.pay.credit(openId, 20);
        engine.paySingle(token, openId, order.getString("msg"));
        assertEquals("14000", reply("QueryOrPayCallback").getString("code"));
        engine.queryOrder("B7");
        assertEquals("16000", reply("QueryOrPayCallback").getString("code"));
    }

    @Test
    public void queryOrderByNumberOrNothing() throws Exception {
        JSONObject login = login();
        engine.initPay();
        engine.payOrder(login.getString("access_token"), login.getString("open_id"), ORDER);
        reply("QueryOrPayCallback");
        // An unpaid order reports its state in msg, an unknown number gives 16002 and an empty
        // number gives 15002.
        engine.queryOrder("B7");
        assertEquals("order B7 unpaid", reply("QueryOrPayCallback").getString("msg"));
        engine.queryOrder("B8");
        assertEquals("16002", reply("QueryOrPayCallback").getString("code"));
        engine.queryOrder("");
        assertEquals("15002", reply("QueryOrPayCallback").getString("code"));
    }

    @Test
    public void confirmationScreenShowsTheAmountAndCancelsOrGoesOn() throws Exception {
        JSONObject login = login();
        engine.initPay();
        // setShowUI(true) on the same singleton the engine uses makes payOrder show a confirmation
        // first; answerPayValidation returns its text and answers it.
        PicoPay.getInstance(engine).setShowUI(true);
        engine.payOrder(login.getString("access_token"), login.getString("open_id"), ORDER);
        // Declining gives 14002, while accepting below lets the order be created with 13000.
        assertEquals("Pay 20 PIC?", Host.answerPayValidation(app, false));
        assertEquals("14002", reply("QueryOrPayCallback").getString("code"));

        engine.payOrder(login.getString("access_token"), login.getString("open_id"), ORDER);
        Host.answerPayValidation(app, true);
        assertEquals("13000", reply("QueryOrPayCallback").getString("code"));
    }
}
