/*
 * Exercises Login directly with callbacks instead of engine messages: login, user info, token
 * refresh and expiry, decodeJson and authorizeCallBack's handling of activity results. Helpers
 * turn each asynchronous callback into a string by idling until a result arrives, and mRecorder
 * writes into mOutcome which LoginCallback method ran, so each branch can be compared as text.
 */
package com.cyvarel.loginpaysdk.auth.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.LorlaDor.Wands.Host;
import com.cyvarel.loginpaysdk.LoginPayHost;
import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;

import org.junit.Test;

/** Login for native callers, and the branches every sign-in rests on. */
public class LoginTest extends LoginPayHost {

    private final StringBuilder mOutcome = new StringBuilder();

    /**
     * Each outcome appends a word plus its detail, and tests clear mOutcome between steps so every
     * assertion sees one outcome.
     */
    private final LoginCallback mRecorder = new LoginCallback() {
        @Override
        public void onComplete(Bundle values) {
            mOutcome.append("complete ").append(values.getString("open_id"));
        }

        @Override
        public void onPicoException(PicoException e) {
            mOutcome.append("exception ").append(e.getMessage());
        }

        @Override
        public void onCancel() {
            mOutcome.append("cancel");
        }
    };

    /**
     * The one-element array lets the lambda store the result, and idleUntil runs queued work until
     * it is set, so the helper returns only after the callback has fired.
     */
    private String login(Login login) {
        String[] result = new String[1];
        login.login((success, message) -> result[0] = success + " " + message);
        Host.idleUntil(() -> result[0] != null);
        return result[0];
    }

    private String userInfo(Login login) {
        String[] result = new String[1];
        login.getUserInfo(new RequestListener() {
            @Override
            public void onComplete(String response) {
                result[0] = response;
            }

            @Override
            public void onException(PicoException e) {
                result[0] = "exception " + e.getMessage();
            }
        });
        Host.idleUntil(() -> result[0] != null);
        return result[0];
    }

    /**
     * Moves a stored timestamp back by ms so the token keeper sees the token as that old; commit
     * writes synchronously, so the next read already sees it.
     */
    private void age(String key, long ms) {
        app.getSharedPreferences("com_cyvarel_loginpaysdk", Context.MODE_PRIVATE).edit()
                .putLong(key, System.currentTimeMillis() - ms).commit();
    }

    @Test
    public void nativeLoginUserInfoAndLogOut() {
        Login login = new Login(engine);
        assertEquals("true SUCCESS", login(login));
        assertTrue(userInfo(login).contains("\"nickname\":\"Wand Player\""));
        // After logOut no token is stored, so getUserInfo reports that a login is needed.
        login.logOut(app, null);
        assertEquals("exception Please Login first", userInfo(login));
    }

    @Test
    public void expiredAccessTokenIsRefreshedButAnUnknownOrOldRefreshTokenIsNot() {
        Login login = new Login(engine);
        login(login);
        AccessInfo before = PicoAccessTokenKeeper.readAccessToken(app);
        // 7201 seconds is one past the 7200-second lifetime, so the access token counts as expired
        // and getUserInfo refreshes it before answering, which leaves a different stored token.
        age("access_time", 7201 * 1000L);
        assertTrue(PicoAccessTokenKeeper.isOverTime4AccessToken(app));
        assertTrue(userInfo(login).contains("\"nickname\":\"Wand Player\""));
        assertNotEquals(before.getAccessToken(), PicoAccessTokenKeeper.readAccessToken(app).getAccessToken());

        // A forged refresh token stored with the same expired access time makes the refresh itself
        // fail, and the server's error code and text pass through in the exception.
        PicoAccessTokenKeeper.writeAccessToken(app, new AccessInfo(before.getAccessToken(), before.getOpenId(),
                "rt-forged", 7200, System.currentTimeMillis() - 7201 * 1000L));
        assertEquals("exception refreshToken exception ：ErrorCode: 00062002,ErrorMsg: refresh token is invalid",
                userInfo(login));

        // At 864000001 ms, ten days plus one millisecond, getUserInfo asks for a new login instead
        // of refreshing.
        age("refresh_token_time", 864000001L);
        assertEquals("exception Login overtime,please try Login", userInfo(login));
    }

    @Test
    public void decodeJsonKeepsOnlyTheErrorOfAFailedReply() {
        // For this failed reply only ret_code and ret_msg come through, and the access_token
        // inside data is dropped.
        Bundle failed = Login.decodeJson("{\"ret_code\":\"00062001\",\"ret_msg\":\"code is invalid\",\"data\":{\"access_token\":\"x\"}}");
        assertEquals("00062001", failed.getString("ret_code"));
        assertEquals("code is invalid", failed.getString("ret_msg"));
        assertNull(failed.getString("access_token"));

        // Text that is not JSON still yields a Bundle, with a blank ret_code and a parse message,
        // so callers read the same keys either way.
        Bundle broken = Login.decodeJson("{not json");
        assertEquals(" ", broken.getString("ret_code"));
        assertEquals("Parse Json  Exception ！", broken.getString("ret_msg"));
    }

    /** A Login waiting for the user-center activity's result, as when its service can't be bound. */
    private Login waitingForResult() {
        Host.refuseBinding(app, true);
        Login login = new Login(engine);
        // mRecorder is registered here, so every later authorizeCallBack on this Login reports
        // into mOutcome.
        login.authorizeClientSso(mRecorder);
        return login;
    }

    @Test
    public void expiredUserTokenIsReportedAsLoginInvalidAndAFailedRequestHidesTheLoadingView() {
        Login login = waitingForResult();
        StringBuilder loading = new StringBuilder();
        login.setLoadingViewListener(new Login.LoadingViewListener() {
            @Override
            public void showLoading() {
                loading.append("show ");
            }

            @Override
            public void hideLoading() {
                loading.append("hide ");
            }
        });
        // An expired user token makes the token exchange fail with the server's login-invalid
        // error, which arrives through onPicoException.
        login.authorizeCallBack(32973, Activity.RESULT_OK,
                new Intent().putExtra("user_token", "ut-expired").putExtra("scope", "get_user_info"));
        Host.idleUntil(() -> mOutcome.length() > 0);
        assertEquals("exception ErrorCode: 00061000,ErrorMsg: User login is invalid, please login UserCenter of Pico again",
                mOutcome.toString());

        mOutcome.setLength(0);
        // Stopping the account side makes the second request fail, and each request still shows
        // and then hides the loading view once, giving two pairs.
        Host.account.stop();
        login.authorizeCallBack(32973, Activity.RESULT_OK,
                new Intent().putExtra("user_token", "ut-any").putExtra("scope", "get_user_info"));
        Host.idleUntil(() -> mOutcome.length() > 0);
        assertTrue(mOutcome.toString().startsWith("exception "));
        assertEquals("show hide show hide ", loading.toString());
    }

    @Test
    public void authorizeCallBackCancelErrorAndEmptyToken() {
        Login login = waitingForResult();
        // RESULT_CANCELED without data is a plain cancel, while the same result with an error
        // extra becomes an exception carrying that error.
        login.authorizeCallBack(32973, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", mOutcome.toString());

        mOutcome.setLength(0);
        login.authorizeCallBack(32973, Activity.RESULT_CANCELED, new Intent().putExtra("error", "network down"));
        assertEquals("exception network down", mOutcome.toString());

        mOutcome.setLength(0);
        // An error on RESULT_OK is reported with the error code and a fixed text, and the
        // description busy does not appear.
        login.authorizeCallBack(32973, Activity.RESULT_OK,
                new Intent().putExtra("error", "server_error").putExtra("error_description", "busy"));
        assertEquals("exception server_error:User cancel ", mOutcome.toString());

        mOutcome.setLength(0);
        // Neither an empty user token nor an unknown request code produces any callback.
        login.authorizeCallBack(32973, Activity.RESULT_OK, new Intent().putExtra("user_token", ""));
        login.authorizeCallBack(1, Activity.RESULT_CANCELED, null);
        assertEquals("", mOutcome.toString());
    }
}
