/*
 * Stand-in for the user-center app's sign-in activity: it answers at once with the signed-in
 * user's token and scope, from the same SSO stand-in, and finishes.
 */
package com.cyvarel.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OauthActivity extends Activity {

    /** The SSO stand-in that the host installed. */
    public static SsoService sSso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] tokenAndScope = sSso.getUserToken().split("&");
        setResult(RESULT_OK, new Intent().putExtra("user_token", tokenAndScope[0]).putExtra("scope", tokenAndScope[1]));
        finish();
    }
}
