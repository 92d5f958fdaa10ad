/*
 * Stand-in for the account server (the sign-in service). It keeps one signed-in user and issues
 * and checks its own user tokens, codes, access tokens and refresh tokens. Replies have the shape
 * that Login.decodeJson reads: {"ret_code":"0000","ret_msg":..,"data":{..}}, another ret_code on
 * error.
 */
package com.cyvarel.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccountServer extends FormServer {

    private static final String EXPIRES_IN = "7200";

    private final String mOpenId = newId("o");
    private final String mNickname;
    private final Set<String> mUserTokens = new HashSet<>();
    private final Set<String> mCodes = new HashSet<>();
    private final Set<String> mRefreshTokens = new HashSet<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();

    public AccountServer(String nickname) throws IOException {
        mNickname = nickname;
    }

    /** A user token for the signed-in user, as the user-center app holds one. */
    public synchronized String issueUserToken() {
        String token = newId("ut");
        mUserTokens.add(token);
        return token;
    }

    /** The open id that this access token was issued for, or null. */
    public synchronized String openIdOf(String accessToken) {
        return mAccessTokens.get(accessToken);
    }

    @Override
    protected Reply answer(String path, Map<String, String> params) {
        try {
            switch (path) {
                case "/userTokenLogin":
                    if (!mUserTokens.contains(params.get("user_token"))) {
                        return Reply.ok(error("00061000", "user token is invalid"));
                    }
                    String code = newId("c");
                    mCodes.add(code);
                    return Reply.ok(success(new JSONObject().put("code", code).put("state", params.get("state"))));
                case "/accesstoken":
                    if (!mCodes.remove(params.get("code"))) {
                        return Reply.ok(error("00062001", "code is invalid"));
                    }
                    return Reply.ok(success(issueAccess(newId("rt"))));
                case "/refreshtoken":
                    if (!mRefreshTokens.contains(params.get("refresh_token"))) {
                        return Reply.ok(error("00062002", "refresh token is invalid"));
                    }
                    return Reply.ok(success(issueAccess(params.get("refresh_token"))));
                case "/userInfo":
                    String openId = mAccessTokens.get(params.get("access_token"));
                    if (openId == null || !openId.equals(params.get("open_id"))) {
                        return Reply.ok(error("00063001", "access token is invalid"));
                    }
                    return Reply.ok(success(new JSONObject().put("open_id", openId).put("nickname", mNickname)));
                case "/authorize":
                    return authorize(params);
                default:
                    return new Reply(404, error("00060404", "no such path " + path), null);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The web sign-in page: the signed-in user is sent on to the redirect URL with fresh tokens. */
    private Reply authorize(Map<String, String> params) throws JSONException {
        String redirect = params.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            return new Reply(400, error("00060001", "redirect_uri is missing"), null);
        }
        StringBuilder location = new StringBuilder(redirect).append('?');
        if (params.get("app_id") == null || params.get("app_id").isEmpty()) {
            location.append("error=invalid_request");
        } else {
            JSONObject access = issueAccess(newId("rt"));
            for (String key : new String[]{"access_token", "open_id", "refresh_token", "expires_in"}) {
                location.append(key).append('=')
                        .append(URLEncoder.encode(access.getString(key), StandardCharsets.UTF_8)).append('&');
            }
        }
        return new Reply(302, "", location.toString());
    }

    private JSONObject issueAccess(String refreshToken) throws JSONException {
        String accessToken = newId("at");
        mAccessTokens.put(accessToken, mOpenId);
        mRefreshTokens.add(refreshToken);
        return new JSONObject().put("access_token", accessToken).put("open_id", mOpenId)
                .put("refresh_token", refreshToken).put("expires_in", EXPIRES_IN);
    }

    private static String success(JSONObject data) throws JSONException {
        return new JSONObject().put("ret_code", "0000").put("ret_msg", "success").put("data", data).toString();
    }

    private static String error(String code, String message) {
        try {
            return new JSONObject().put("ret_code", code).put("ret_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
