/*
 * Runs an app login that first asks a separately installed user-center app for a user token and
 * turns it into an access token through two server calls. authorize() checks the app credentials,
 * then tries to bind the user-center remote service. If binding fails, it launches the user-center
 * activity for a result, and as a last resort hands off to the web handler. The token then arrives
 * either from SsoServiceConnection or from authorizeCallBack, which the host activity must call
 * from its onActivityResult. getAccessCode and getAccessToken then chain through AuthCodeListener
 * and AccessTokenListener to mAuthListener. getUserInfo reads the stored token and refreshes it
 * when needed.
 */
package com.cyvarel.loginpaysdk.auth.sso;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.aidl.RemoteSsoInterface;
import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.Callback;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.component.view.LoadingDialog;
import com.cyvarel.loginpaysdk.exception.PicoDialogException;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.utils.IntentVerifier;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.SdkLog;
import com.cyvarel.loginpaysdk.utils.UserCenterManager;
import com.cyvarel.loginpaysdk.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 授权API
 */
public class Login {

  private static final String TAG = Login.class.getSimpleName();
  private static final String TOKEN_EXPIRE =
      "User login is invalid, please login UserCenter of Pico again";
  /**
   * Action string for the bind intent; bindRemoteSSOService also pins the intent to the
   * user-center package, so only that app's service can match it.
   */
  private static final String DEFAULT_REMOTE_SSO_SERVICE_NAME =
      "pico.com.usercenter.service.SDKService";
  private static final String AUTH_FAILED_NOT_INSTALL_MSG = "Please install Pico Client";
  /**
   * Becomes mSSOAuthRequestCode in authorize and is passed to startActivityForResult;
   * authorizeCallBack drops any result whose request code differs.
   */
  private static final int REQUEST_CODE_SSO_AUTH = 32973;
  /**
   * A single connection object is shared, so each unbindService call in SsoServiceConnection
   * releases the binding made in bindRemoteSSOService.
   */
  private ServiceConnection mConnection = new SsoServiceConnection();
  private AuthInfo mAuthInfo;
  private Activity mAuthActivity;
  private SsoAuthHandler mPicoAuthHandler;
  /**
   * Set by authorize before any bind or launch, because the activity result and the service
   * callback both arrive later and depend on it.
   */
  private int mSSOAuthRequestCode;
  /**
   * Listener of the latest authorize call; each call overwrites it. Most later callbacks call it
   * without a null check.
   */
  private LoginCallback mAuthListener;
  /**
   * May be null when the user-center info is unavailable; isUserCenterAppInstalled checks for that
   * before any use.
   */
  private UserCenterManager.UserCenterInfo mUserCenterInfo;
  /**
   * With mSsoActivityName, filled from the remote service in onServiceConnected and used as the
   * target of startSingleSignOn.
   */
  private String mSsoPackageName;
  private String mSsoActivityName;
  private AccessInfo mAccessInfo;
  /**
   * Assigned only in getAccessCode, so getUserToken returns null until a token exchange has
   * started.
   */
  private String userToken;
  private LoadingViewListener loadingViewListener;
  private LoadingDialog mAppProgressDialog;
  /**
   * When true, the connected-service path skips reading the token and always opens the user-center
   * activity, so the user sees an authorization screen.
   */
  private boolean authorizationView = false;

  public void setLoadingViewListener(LoadingViewListener loadingViewListener) {
    this.loadingViewListener = loadingViewListener;
  }

  /**
   * 构造函数
   *
   * @param activity Activity.
   */
  public Login(Activity activity) {
    this.mAuthActivity = activity;
    // Builds AuthInfo from the activity itself; the second constructor takes one supplied by the
    // caller.
    this.mAuthInfo = new AuthInfo(this.mAuthActivity);
    this.mPicoAuthHandler = new SsoAuthHandler(activity, mAuthInfo);
    this.mUserCenterInfo = UserCenterManager.getInstance(mAuthActivity).getUserCenterInfo();
  }

  /**
   * @param activity Activity.
   * @param authInfo AuthInfo.
   */
  public Login(Activity activity, AuthInfo authInfo) {
    this.mAuthActivity = activity;
    this.mAuthInfo = authInfo;
    this.mPicoAuthHandler = new SsoAuthHandler(activity, authInfo);
    this.mUserCenterInfo = UserCenterManager.getInstance(mAuthActivity).getUserCenterInfo();
  }

  /**
   * 通过Pico User Center客户端进行登入
   *
   * @param listener 登入结果回调
   */
  public void login(Callback listener) {
    // Stores the simple callback, then routes events through AuthResultListener, which turns
    // LoginCallback events into loginCallback(boolean, String) calls.
    callback = listener;
    authorizeClientSso(new AuthResultListener());
  }

  /**
   * 通过Pico User Center客户端进行登入
   *
   * @param listener 登入结果回调
   */
  public void login(LoginCallback listener) {

    // This overload leaves callback unchanged, so a callback kept from an earlier login(Callback)
    // still receives the missing-parameter report from authorize.
    authorizeClientSso(listener);
  }

  /**
   * 先尝试SSO登入，不可用时改用网页登入
   *
   * @param listener 登入结果回调
   */
  public void authorize(LoginCallback listener) {
    // ALL tries SSO first and falls back to the web handler only when both binding and the
    // activity launch fail.
    authorize(REQUEST_CODE_SSO_AUTH, listener, AuthType.ALL);
  }

  /**
   * 只通过客户端SSO登入
   *
   * @param listener 登入结果回调
   */
  public void authorizeClientSso(LoginCallback listener) {
    authorize(REQUEST_CODE_SSO_AUTH, listener, AuthType.SsoOnly);
  }

  /**
   * 只通过网页登入
   *
   * @param listener 登入结果回调
   */
  public void authorizeWeb(LoginCallback listener) {
    authorize(REQUEST_CODE_SSO_AUTH, listener, AuthType.WebOnly);
  }

  /**
   * Set only by login(Callback); read by AuthResultListener and by the missing-parameter branch of
   * authorize.
   */
  private Callback callback;

  public void setAuthorizationView(boolean authorizationView) {
    this.authorizationView = authorizationView;
  }

  /**
   * Adapter used by login(Callback): it stores a valid token and maps each outcome to a success
   * flag and a message.
   */
  private class AuthResultListener implements LoginCallback {

    @Override
    public void onComplete(Bundle values) {
      // values is the bundle that decodeJson builds in AccessTokenListener, so it holds
      // access_token, refresh_token, open_id and expires_in strings.
      mAccessInfo = AccessInfo.parseAccessToken(values);
      if (mAccessInfo.isSessionValid()) {
        // Saves the refresh time before the token, as refreshTokenAPI also does; getUserInfo later
        // reads both back through PicoAccessTokenKeeper.
        PicoAccessTokenKeeper.saveRefreshTokenTime(mAuthActivity);
        PicoAccessTokenKeeper.writeAccessToken(mAuthActivity, mAccessInfo);
        // Clears the pay start flag on each successful login; logOut clears it too.
        PicoPay.isStart = false;
        if (callback != null) {
          callback.loginCallback(true, "SUCCESS");
        }
      } else {
        // Only logged; the callback receives the fixed "System Error" text whatever the code is.
        String code = values.getString("code");
        if (!TextUtils.isEmpty(code)) {
          LogUtils.d("Login", code);
        }
        if (callback != null) {
          callback.loginCallback(false, "System Error");
        }
      }
    }

    @Override
    public void onCancel() {
      if (callback != null) {
        callback.loginCallback(false, "User cancel");
      }
    }

    @Override
    public void onPicoException(PicoException e) {
      if (callback != null) {
        callback.loginCallback(false, "Login exception : " + e.getMessage());
      }
    }
  }

  /**
   * 授权认证，先尝试通过Pico客户端进行SSO登入
   *
   * @param authType authType
   */
  private void authorize(int curRequestCode, LoginCallback authListener, AuthType authType) {
    boolean ssoOnly = false;
    // 判断参数合法性
    if (!TextUtils.isEmpty(mAuthInfo.getAppId())
        && !TextUtils.isEmpty(mAuthInfo.getAppKey())
        && !TextUtils.isEmpty(mAuthInfo.getScope())) {
      // Stored before binding, because SsoServiceConnection and authorizeCallBack read these
      // fields asynchronously.
      mSSOAuthRequestCode = curRequestCode;
      mAuthListener = authListener;

      if (authType == AuthType.SsoOnly) {
        ssoOnly = true;
        SdkLog.info(TAG, "AuthType:" + AuthType.SsoOnly);
      }

      if (authType == AuthType.WebOnly) {
        SdkLog.info(TAG, "AuthType :" + AuthType.WebOnly);
        if (mAuthListener != null) {
          // WebOnly with a null listener does nothing at all.
          mPicoAuthHandler.authorize(mAuthListener);
        }
      } else {
        // A true result means a bind or an activity launch has started, and the outcome arrives
        // later through SsoServiceConnection or authorizeCallBack.
        if (!bindRemoteSSOService(mAuthActivity.getApplicationContext())) {
          // SSO不可用
          if (ssoOnly) {
            if (mAuthListener != null) {
              // SsoOnly never falls back: the listener gets the install message as an exception.
              mAuthListener.onPicoException(new PicoException(AUTH_FAILED_NOT_INSTALL_MSG));
            }
          } else {
            // Reached only for ALL, which falls back to the web handler.
            mPicoAuthHandler.authorize(mAuthListener);
          }
        }
      }
    } else {
      if (callback != null) {
        callback.loginCallback(false,
            "Login exception : Missing parameter <appId> <appKey> <scope>");
      }
      LogUtils.d(TAG, "please input  'appKey','appId','scope' ");
    }
  }

  private enum AuthType {
    ALL,
    SsoOnly,
    WebOnly,
  }

  /**
   * 绑定远程Sso服务
   */
  private boolean bindRemoteSSOService(Context context) {
    boolean hasBindService = false;
    if (!isUserCenterAppInstalled()) {
      SdkLog.info(TAG, "UserCenterAppInstalled:false");
      SdkLog.debug(TAG, "UserCenterApp not Installed");
    } else {
      String usercenterPackage = mUserCenterInfo.getPackageName();
      // Targets the remote service by action within the user-center package; BIND_AUTO_CREATE
      // starts the service if it is not running.
      Intent intent = new Intent(DEFAULT_REMOTE_SSO_SERVICE_NAME);
      intent.setPackage(usercenterPackage);
      try {
        // Any exception from bindService leaves hasBindService false, so the activity fallback
        // below runs.
        hasBindService =
            context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (!hasBindService) {
        LogUtils.d(TAG, "remote bind service :" + hasBindService + "（与机型和Android版本有关）");
        SdkLog.debug(TAG, "remote bind service :" + hasBindService);
        // Fallback when binding fails. It passes -1, so no token_state extra is added, and the
        // result is whether the activity launch succeeded.
        hasBindService =
            startSingleSignOn("com.cyvarel.usercenter",
                "com.cyvarel.usercenter.OauthActivity",
                -1);
      }
    }
    return hasBindService;
  }

  /**
   * 检查是否安装了Pico User Center
   *
   * @return 安装结果
   */
  private boolean isUserCenterAppInstalled() {
    // Returns false when the info is null, which sends bindRemoteSSOService straight to returning
    // false.
    return mUserCenterInfo != null && mUserCenterInfo.isInstalled();
  }

  /**
   * 登入的结果回调
   *
   * @param requestCode requestCode
   * @param resultCode resultCode
   * @param data data
   */
  public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    SdkLog.debug(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
    // Results with other request codes are ignored, so the host can forward every activity result
    // here.
    if (requestCode == mSSOAuthRequestCode) {
      if (resultCode == Activity.RESULT_OK) {

        // If verification fails, the method returns quietly and no listener is notified.
        if (!IntentVerifier.verifyResponse(mAuthActivity, mUserCenterInfo, data)) {
          return;
        }

        // The error may come under either extra name; "error" is checked first.
        String error = data.getStringExtra("error");
        if (error == null) {
          error = data.getStringExtra("error_type");
        }
        SdkLog.debug(TAG, "error: " + error);
        if (error != null) {
          // Both values count as a user cancel and lead to onCancel instead of an exception.
          if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
            // 'access_denied' 取消登录或者授权
            SdkLog.debug(TAG, "Login canceled by user.");
            mAuthListener.onCancel();
          } else {
            String description = data.getStringExtra("error_description");
            if (description != null) {
              // With a description present, the reported text becomes, for example, "denied:User
              // cancel " while the description itself goes into the exception.
              error = error + ":User cancel ";
            }
            LogUtils.d(TAG, "Login failed message : " + error);
            mAuthListener.onPicoException(
                new PicoDialogException(error, resultCode, description));
          }
        } else {
          Bundle extras = data.getExtras();
          String user_token = extras.getString("user_token");
          String scope = extras.getString("scope");
          SdkLog.debug(TAG, "authorizeCallBack: " + user_token + ",scope: " + scope);
          // An empty token is only logged, so the listener gets no callback on this path.
          if (!TextUtils.isEmpty(user_token)) {
            if (loadingViewListener != null) {
              loadingViewListener.showLoading();
            }
            // Shows loading first; AuthCodeListener and AccessTokenListener hide it on their exit
            // paths.
            getAccessCode(user_token, scope);
          } else {
            LogUtils.d(TAG, "Failed to receive user token by SSO");
          }
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        // RESULT_CANCELED with data is an error built from the error, error_code (default -1) and
        // failing_url extras. Without data it counts as a user cancel. Other result codes are
        // ignored.
        if (data != null) {
          SdkLog.debug(TAG, "Login failed: " + data.getStringExtra("error"));
          mAuthListener.onPicoException(
              new PicoDialogException(data.getStringExtra("error"),
                  data.getIntExtra("error_code", -1),
                  data.getStringExtra("failing_url")));
        } else {
          LogUtils.d(TAG, "Login canceled by user.");
          mAuthListener.onCancel();
        }
      }
    }
  }

  /**
   * 启动单点登入，尝试通过主动调用Pico User Center登入返回userToken
   *
   * @param packageName packageName
   * @param className className
   * @param tokenState tokenState
   * @return 尝试结果
   */
  private boolean startSingleSignOn(String packageName, String className, int tokenState) {
    SdkLog.debug(TAG, "startSingleSignOn");
    boolean didSucceed = true;
    Intent intent = new Intent();
    // Only 0 adds the token_state extra; callers that pass -1 leave it out.
    if (tokenState == 0) {
      intent.putExtra("token_state", tokenState);
    }
    intent.setClassName(packageName, className);
    intent.putExtra("timestamp", String.valueOf(System.currentTimeMillis()));
    intent.putExtra("app_id", mPicoAuthHandler.getAuthInfo().getAppId());
    //签名
    if (!IntentVerifier.checkSignature(mAuthActivity, intent)) {
      SdkLog.debug(TAG, "App Signature : false");
      return false;
    }
    try {
      // The result comes back to the host activity's onActivityResult, which must forward it to
      // authorizeCallBack with this request code.
      mAuthActivity.startActivityForResult(intent, mSSOAuthRequestCode);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
      didSucceed = false;
    }
    return didSucceed;
  }

  /**
   * 获取用户Token
   *
   * @return UserToken
   */
  public String getUserToken() {
    return userToken;
  }

  /**
   * 获取用户基本信息，会先判断token是否过期，accessToken过期时先刷新
   *
   * @param mListener mListener.
   */
  public void getUserInfo(RequestListener mListener) {
    PicoParameters params = new PicoParameters("");
    AccessInfo readAccessInfo = PicoAccessTokenKeeper.readAccessToken(mAuthActivity);
    // Three outcomes: no valid session reports "Please Login first"; an expired refresh window
    // reports a timeout; an expired access token triggers a refresh; otherwise user info is
    // requested.
    if (readAccessInfo.isSessionValid()) {
      if (PicoAccessTokenKeeper.isOverTime4RefreshToken(mAuthActivity)) {
        if (mListener != null) {
          mListener.onException(new PicoException("Login overtime,please try Login"));
        }
      } else {
        if (PicoAccessTokenKeeper.isOverTime4AccessToken(mAuthActivity)) {
          String refreshToken = readAccessInfo.getRefreshToken();
          // On success, refreshTokenAPI calls getUserInfo again, which rereads the newly stored
          // token.
          refreshTokenAPI(mAuthActivity.getApplicationContext(), refreshToken, mListener);
        } else {
          params.put("open_id", readAccessInfo.getOpenId());
          params.put("timestamp", System.currentTimeMillis());
          params.put("access_token", readAccessInfo.getAccessToken());
          // The listener receives the raw response string of the userInfo POST.
          new AsyncPicoRunner(mAuthActivity).requestAsync(
              ApiEndpoints.BASE_URL
                  + "/userInfo", params, "POST",
              mListener);
        }
      }
    } else {
      if (mListener != null) {
        mListener.onException(new PicoException("Please Login first"));
      }
    }
  }

  /**
   * 用refreshToken刷新accessToken
   */
  private void refreshTokenAPI(Context context, String refreshToken,
      final RequestListener listener) {
    // 拿refreshToken请求，不做accessToken过期判断
    String appId = Utility.getAppKey(context, "pico_app_id");

    RefreshTokenApi.create(context).refreshToken(appId, refreshToken, new RequestListener() {
      @Override
      public void onComplete(String response) {
        // An empty response reaches neither branch, so the listener is not called.
        if (!TextUtils.isEmpty(response)) {
          Bundle bundle = decodeJson(response);
          // decodeJson puts access_token in the bundle only when ret_code is "0000", so this check
          // separates success from a server error bundle.
          if (!TextUtils.isEmpty(bundle.getString("access_token"))) {
            // Parses the raw response string rather than the bundle before storing it.
            AccessInfo readAccesstoken = AccessInfo.parseAccessToken(response);
            PicoAccessTokenKeeper.saveRefreshTokenTime(context);
            PicoAccessTokenKeeper.writeAccessToken(context, readAccesstoken);
            getUserInfo(listener);
            return;
          }
          String errorCode = bundle.getString("ret_code");
          String errorMsg = bundle.getString("ret_msg");
          if (listener != null) {
            listener.onException(
                new PicoException("refreshToken exception ：ErrorCode: " + errorCode + ",ErrorMsg: "
                    + errorMsg));
          }
        }
      }

      @Override
      public void onException(PicoException e) {
        if (listener != null) {
          // The original exception message is replaced by a generic network message.
          listener.onException(new PicoException("Network exception"));
        }
      }
    });
  }

  /**
   * 将json转换成bundle
   *
   * @param result json
   * @return bundle
   */
  public static Bundle decodeJson(String result) {
    Bundle bundle = new Bundle();
    // A null, empty or brace-free result returns an empty bundle, so every getString on it yields
    // null.
    if (!TextUtils.isEmpty(result) && result.indexOf("{") >= 0) {
      try {
        JSONObject total = new JSONObject(result);
        String ret_code = total.optString("ret_code");
        SdkLog.info(TAG, "code= " + ret_code);
        // Example: {"ret_code":"0000","data":{"code":"c1"}} gives code "c1" and "" for the other
        // six keys, since optString defaults to "". {"ret_code":"0001","ret_msg":"bad"} gives only
        // ret_code and ret_msg.
        if ("0000".equals(ret_code)) {
          //data 内容
          JSONObject data = total.optJSONObject("data");
          bundle.putString("state",
              data.optString("state"));
          bundle.putString("code",
              data.optString("code"));
          bundle.putString("signature",
              data.optString("signature"));
          bundle.putString("open_id",
              data.optString("open_id"));

          bundle.putString("expires_in",
              data.optString("expires_in"));
          bundle.putString("refresh_token",
              data.optString("refresh_token"));
          bundle.putString("access_token",
              data.optString("access_token"));
        } else {
          String ret_msg = total.optString("ret_msg");
          bundle.putString("ret_code", ret_code);
          bundle.putString("ret_msg", ret_msg);
        }
        LogUtils.d("Login Result message: ", bundle.toString());
      } catch (JSONException e) {
        e.printStackTrace();
        // On a parse failure, ret_code is a single space and ret_msg is a fixed message, so
        // callers still build an error text.
        bundle.putString("ret_code", " ");
        bundle.putString("ret_msg", "Parse Json  Exception ！");
      }
    }
    return bundle;
  }

  //===========================服务绑定===========================

  /**
   * 判断pico客户端进程是否存活
   *
   * @param context Context.
   * @param packageName packageName.
   *
   * @return ComponentName.
   */
  private ComponentName isServiceExisted(Context context, String packageName) {
    // 得到activity管理器
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    //取得所有正在运行的服务
    List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
    // Returns the first running service in the package whose class is the package name plus
    // ".business.RemoteSSOService", or null.
    for (ActivityManager.RunningServiceInfo ri : list) {
      ComponentName cn = ri.service;
      if (cn.getPackageName().equals(packageName) &&
          cn.getClassName().equals(packageName + ".business.RemoteSSOService")) {
        return cn;
      }
    }
    return null;
  }

  /**
   * 绑定远程Sso服务的回调
   */
  private class SsoServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName className, IBinder boundService) {
      SdkLog.debug(TAG, "绑定远程服务成功");
      // Wraps the binder so the remote methods below can be called; each may throw
      // RemoteException.
      RemoteSsoInterface ssoService = RemoteSsoInterface.Stub.asInterface(boundService);
      try {
        // All three remote reads happen before any unbind, which is why the catch below can still
        // unbind.
        int clientType = ssoService.getClientType();
        mSsoPackageName = ssoService.getPackageName();
        mSsoActivityName = ssoService.getActivityName();
        SdkLog.debug(TAG, "clientType :" + clientType);
        // Client type 1 may hand out a token directly; any other value always opens the
        // user-center activity.
        if (clientType == 1) {

          if (authorizationView) {
            // Unbinds before launching, since only the activity is needed on this path.
            mAuthActivity.getApplicationContext().unbindService(mConnection);
            boolean didSucceed =
                startSingleSignOn(mSsoPackageName, mSsoActivityName, -1);
            if (!didSucceed) {
              mPicoAuthHandler.authorize(mAuthListener);
            }
          } else {
            // The token is read before unbinding, because the service interface is unusable once
            // unbound.
            String originUserToken = ssoService.getUserToken();
            mAuthActivity.getApplicationContext().unbindService(mConnection);
            SdkLog.debug(TAG, "originUserToken : " + originUserToken);
            String userCenterInfo = originUserToken.trim();
            SdkLog.debug(TAG, "userCenterInfo trim : " + userCenterInfo);
            // An empty value or one starting with "&" carries no token, so the screen is opened
            // with token_state 0 instead.
            if (userCenterInfo.startsWith("&") || TextUtils.isEmpty(userCenterInfo)) {
              LogUtils.d(TAG, "Pico UserCenter Unknown Info");
              // The launch result is not checked here, so a failed launch adds no web fallback.
              startSingleSignOn(mSsoPackageName, mSsoActivityName, 0);
            } else {
              // The service value has the form token&scope. For example, "abc&read" gives token
              // "abc" and scope "read"; "abc" or "abc&" gives an empty scope.
              String[] tokenArray = userCenterInfo.split("&");
              String token = tokenArray[0];
              String scope = tokenArray.length > 1 ? tokenArray[1] : "";
              SdkLog.debug(TAG, "token&scope : " + userCenterInfo);
              // The token goes straight to the code exchange, skipping the activity.
              getAccessCode(token, scope);
            }
          }
        } else {
          mAuthActivity.getApplicationContext().unbindService(mConnection);
          boolean didSucceed = startSingleSignOn(mSsoPackageName, mSsoActivityName,
              -1);
          if (!didSucceed) {
            // Same fallback as the authorization-view path.
            mPicoAuthHandler.authorize(mAuthListener);
          }
        }
      } catch (RemoteException e) {
        e.printStackTrace();
        // Every remote call comes before the unbind, so the connection is still bound here.
        mAuthActivity.getApplicationContext().unbindService(mConnection);
        mAuthListener.onPicoException(new PicoException(e.getMessage()));
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // A disconnect is only logged; no listener is notified.
      SdkLog.debug(TAG, "绑定远程服务断开");
    }
  }

  /**
   * 用userToken获取code
   *
   * @param userToken userToken
   * @param scope scope.
   */
  private void getAccessCode(String userToken, String scope) {
    // Kept so getUserToken can return the token used in this exchange.
    this.userToken = userToken;
    // 请求code
    SdkLog.debug(TAG, "getAccessCode: 执行");
    PicoParameters params = new PicoParameters("");
    params.put("app_id", mAuthInfo.getAppId());
    params.put("redirect_uri", mAuthInfo.getRedirectUrl());
    params.put("response_type",
        "code");
    params.put("timestamp", System.currentTimeMillis());
    // State is the fixed "6", the same value getAccessToken sends.
    params.put("state", "6");
    params.put("user_token", userToken);
    params.put("scope", scope);
    // AuthCodeListener handles the reply and, on success, chains to getAccessToken.
    new AsyncPicoRunner(mAuthActivity).requestAsync(
        ApiEndpoints.BASE_URL +
            "/userTokenLogin", params, "POST",
        new AuthCodeListener());
  }

  /**
   * 获取code的请求回调
   */
  private class AuthCodeListener implements RequestListener {
    @Override
    public void onComplete(String response) {
      if (!TextUtils.isEmpty(response)) {
        Bundle bundle = decodeJson(response);
        String code = bundle.getString("code");
        if (!TextUtils.isEmpty(code)) {
          // The loading view stays shown, because the token request continues the flow.
          getAccessToken(code);
        } else {
          String errorCode = bundle.getString("ret_code");
          String errorMsg = bundle.getString("ret_msg");

          // These three codes are reported with the fixed TOKEN_EXPIRE text instead of the
          // server's ret_msg.
          if ("00061000".equals(errorCode)
              || "00061001".equals(errorCode)
              || "00061002".equals(errorCode)) {
            if (loadingViewListener != null) {
              loadingViewListener.hideLoading();
            }
            LogUtils.d(TAG, "Pico Login expire ");
            mAuthListener.onPicoException(
                new PicoException("ErrorCode: " + errorCode + ",ErrorMsg: " + TOKEN_EXPIRE));
          } else {
            mAuthListener.onPicoException(
                new PicoException("ErrorCode: " + errorCode + ",ErrorMsg: " + errorMsg));
            LogUtils.d(TAG, "request params for access is exception ");
            if (loadingViewListener != null) {
              loadingViewListener.hideLoading();
            }
          }
        }
      } else {
        // An empty response is reported as an exception and loading is hidden.
        mAuthListener.onPicoException(new PicoException("auth code of response is null"));
        LogUtils.d(TAG, "request params for access is exception ");
        if (loadingViewListener != null) {
          loadingViewListener.hideLoading();
        }
      }
    }

    @Override
    public void onException(PicoException e) {
      // Hides the loading view shown in authorizeCallBack, and mAppProgressDialog if one shows.
      if (mAppProgressDialog != null && mAppProgressDialog.isShowing()) {
        mAppProgressDialog.dismiss();
      }
      if (loadingViewListener != null) {
        loadingViewListener.hideLoading();
      }
      LogUtils.d(TAG, "request or net is exception ");

      mAuthListener.onPicoException(new PicoException(e.getMessage()));
    }
  }

  /**
   * 拿code向服务端换取Token
   *
   * @param code code
   */
  private void getAccessToken(String code) {

    SdkLog.debug(TAG, "getAccessToken: 执行");
    Log.i(TAG, "code值：" + code);
    // Unlike the other requests, which pass "", this one gives PicoParameters the app id.
    PicoParameters params = new PicoParameters(mAuthInfo.getAppId());
    params.put("code", code);
    params.put("state", "6");
    params.put("grant_type",
        "authorization_code");
    params.put("redirect_uri", mAuthInfo.getRedirectUrl());
    params.put("app_key", mAuthInfo.getAppKey());
    params.put("app_id", mAuthInfo.getAppId());
    params.put("timestamp", System.currentTimeMillis());
    // AccessTokenListener receives the result.
    new AsyncPicoRunner(mAuthActivity)
        .requestAsync(ApiEndpoints.BASE_URL + "/accesstoken",
            params,
            "POST",
            new AccessTokenListener());
  }

  /**
   * 换取Token的请求回调
   */
  private class AccessTokenListener implements RequestListener {
    @Override
    public void onComplete(String response) {
      SdkLog.debug(TAG, "AccessToken Success! " + response);
      if (!TextUtils.isEmpty(response)) {
        Bundle bundle = decodeJson(response);
        SdkLog.info("result data:", bundle.toString());
        // An error bundle from decodeJson has no access_token, so this branch reports its ret_code
        // and ret_msg and returns early after hiding loading.
        if (TextUtils.isEmpty(bundle.getString("access_token"))) {
          String errorCode = bundle.getString("ret_code");
          String errorMsg = bundle.getString("ret_msg");
          mAuthListener
              .onPicoException(
                  new PicoException("ErrorCode: " + errorCode + ",ErrorMsg: " + errorMsg));
          LogUtils.d(TAG, "AccessToken  is null ");
          if (loadingViewListener != null) {
            loadingViewListener.hideLoading();
          }
          return;
        } else {
          // Passes the decoded bundle on; for login(Callback), AuthResultListener parses and
          // stores it.
          mAuthListener.onComplete(bundle);
        }
      } else {
        // An empty response falls through to the shared hideLoading below.
        mAuthListener.onPicoException(new PicoException("AccessToken  is null"));
        LogUtils.d(TAG, "AccessToken  is null ");
      }
      if (loadingViewListener != null) {
        loadingViewListener.hideLoading();
      }
    }

    @Override
    public void onException(PicoException e) {
      if (loadingViewListener != null) {
        loadingViewListener.hideLoading();
      }
      LogUtils.d(TAG, "request or net is exception ");
      mAuthListener.onPicoException(new PicoException(e.getMessage()));
    }
  }

  /**
   * 退出登入
   *
   * @param context context
   * @param listener listener.
   */
  public void logOut(Context context, Callback listener) {
    // Clears the stored tokens and the pay flag only; this instance's fields and any service
    // binding stay as they are.
    PicoAccessTokenKeeper.clear(context);
    PicoPay.isStart = false;
    if (listener != null) {
      listener.loginCallback(true, "Logout success");
    }
    LogUtils.i(TAG, "logout success");
  }

  /**
   * 加载界面的显示与隐藏回调
   */
  public interface LoadingViewListener {

    /**
     * Called in authorizeCallBack before the code exchange starts.
     */
    void showLoading();

    /**
     * Called on each failure path of the code and token exchange and after the token result is
     * delivered.
     */
    void hideLoading();
  }
}
