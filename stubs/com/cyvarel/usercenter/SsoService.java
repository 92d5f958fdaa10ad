/*
 * Stand-in for the user-center app's SSO service: client type 1, the app's package and sign-in
 * activity, and the signed-in user's token as "token&scope", issued by the account stand-in.
 */
package com.cyvarel.usercenter;

import com.cyvarel.loginpaysdk.aidl.RemoteSsoInterface;
import com.cyvarel.server.AccountServer;

public class SsoService extends RemoteSsoInterface.Stub {

    public static final String ACTION = "pico.com.usercenter.service.SDKService";
    public static final String PACKAGE = "com.cyvarel.usercenter";

    private final AccountServer mAccount;
    private final String mScope;

    public SsoService(AccountServer account, String scope) {
        mAccount = account;
        mScope = scope;
    }

    @Override
    public int getClientType() {
        return 1;
    }

    @Override
    public String getPackageName() {
        return PACKAGE;
    }

    @Override
    public String getActivityName() {
        return OauthActivity.class.getName();
    }

    @Override
    public String getUserToken() {
        return mAccount.issueUserToken() + "&" + mScope;
    }
}
