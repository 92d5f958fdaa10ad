/*
 * Checks the UnityInterface route, where the sign-in result arrives as a JSON string through
 * authCallback instead of an Intent, while the answers still reach the engine as messages that
 * reply reads.
 */
package com.cyvarel.loginpaysdk;

import static org.junit.Assert.assertEquals;

import com.LorlaDor.Wands.Host;
import com.cyvarel.usercenter.OauthActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The engine's plain-object route: the sign-in result handed back as JSON, a refresh. */
public class UnityInterfaceTest extends LoginPayHost {

    @Test
    public void signInResultHandedBackAsJsonOrDeniedAndARefreshWithoutJson() throws Exception {
        // Binding is refused so authSSO waits for a result, which the test builds from
        // OauthActivity's SSO token, split at the ampersand into token and scope.
        Host.refuseBinding(app, true);
        UnityInterface unity = new UnityInterface();
        unity.init(engine);
        unity.authSSO();
        String[] tokenAndScope = OauthActivity.sSso.getUserToken().split("&");
        unity.authCallback("{\"requestCode\":32973,\"resultCode\":-1,\"user_token\":\"" + tokenAndScope[0]
                + "\",\"scope\":\"" + tokenAndScope[1] + "\"}");
        JSONObject login = reply("LoginCallback");
        assertEquals(Host.account.openIdOf(login.getString("access_token")), login.getString("open_id"));

        // An error field in place of a user token is answered as a cancel.
        unity.authCallback("{\"requestCode\":32973,\"resultCode\":-1,\"error\":\"access_denied\"}");
        assertEquals("cancel", reply("LoginCallback").getString("cancel"));

        unity.refreshTokeAPI(login.getString("refresh_token"), "");
        assertEquals("accessTokenInfoJson is exception", reply("LoginCallback").getString("exception"));
    }
}
