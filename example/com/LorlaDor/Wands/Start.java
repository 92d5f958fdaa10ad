/*
 * Drives the launched app through the SDKs it bundles in one Robolectric test: sign-in and
 * payment, the store client, the controller client, then the platform service, in that order. The
 * test plays the engine's side by calling the SDK entry points directly, then waits with
 * Host.idleUntil or Host.awaitMessages while the main looper runs, and prints each engine message
 * or callback answer. Store and platform callbacks land in the shared mResults queue and are
 * printed in arrival order by printResults, so each step must drain as many answers as it queued
 * before the next step reads. Host.setUp must run before the launch, and each Host install call
 * before its section's calls.
 */
package com.LorlaDor.Wands;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cyvarel.loginpaysdk.UnityAuthInterface;
import com.cyvarel.loginpaysdk.UnityInterface;
import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.pay.PaySdkCallBack;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.usercenter.OauthActivity;
import com.htc.viveport.Api;
import com.htc.viveport.UserStats;
import com.htc.viveport.internal.IAPManager;
import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.LicenseManager;
import com.htc.viveport.internal.Service;
import com.htc.viveport.internal.UserProfileManager;
import com.htc.viveport.internal.UserStatsManager;
import com.htc.viveport.store.StoreService;
import com.lorletix.horizon.service.OVRService;
import com.lorletix.svclib.OVR;
import com.lorletix.svclib.OVREntitlementChecker;
import com.lorletix.svclib.OnCompleteListener;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.callback.OVROfferListCallback;
import com.lorletix.svclib.item.OVREntitlement;
import com.lorletix.svclib.item.OVROffer;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the app is launched from its manifest on the host, the stand-ins start, and the
 * engine's part is played here. Each call prints what the engine receives.
 * Run it with {@code mvn -B -q -Pstart test}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Order JSON as the pay calls take it: A1 goes through payOrder, paySingle and later the
     * native pay call, A2 through the confirmation screen and pay.
     */
    private static final String ORDER_A1 = "{\"order_no\":\"A1\",\"subject\":\"Oak wand\",\"total_fee\":30,\"fee_type\":\"PIC\"}";
    private static final String ORDER_A2 = "{\"order_no\":\"A2\",\"subject\":\"Spell book\",\"total_fee\":12,\"fee_type\":\"PIC\"}";

    /**
     * Set at the start of run; each section installs services, sends broadcasts and reads the
     * started activities and services through it.
     */
    private Application mApp;

    @After
    public void stop() {
        Host.tearDown();
    }

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUp(mApp);
        // The launcher activity itself implements the auth interface, so it serves as the engine
        // for the sign-in and controller sections.
        UnityAuthInterface engine = (UnityAuthInterface) Host.launch(mApp);
        loginAndPay(engine);
        // The store and platform sections take no engine; they call static SDK entry points with
        // the application.
        store();
        controller(engine);
        platform();
    }

    private static void printReadings() {
        System.out.println("acceleration " + Arrays.toString(HbClientActivity.getHbAcceleration())
                + ", angular velocity " + Arrays.toString(HbClientActivity.getHbAngularVelocity())
                + ", sensor state " + HbClientActivity.getHBSensorState() + ", keys " + HbClientActivity.getHBKeyEvent());
    }

    /**
     * Each Host.awaitMessages(n) waits for the messages the calls before it send to the engine;
     * any extra that arrived are taken by that wait, and if fewer arrive it gives up after ten
     * seconds.
     */
    private void controller(Activity engine) throws Exception {
        say("controller: the receiver, binding by action, unbinding, then binding by class");
        Host.installController(mApp);
        // installController listed the running services only for the application's
        // ActivityManager; the engine activity asks through its own, so it is named here too.
        Host.setControllerServicesRunning(true, engine);
        // The bind callback prints each bound state the SDK reports, between the engine's
        // messages.
        HbClientActivity.registerBindCallback(isBound -> System.out.println("BindCallback " + isBound));
        HbClientReceiver.startReceiver(engine, "HbController");
        // Binding by action reaches the service through the Proxy-wrapped binder and one message
        // follows; after the unbind, startPico2Service binds by class and another message is
        // awaited.
        HbClientActivity.bindHbService(engine);
        Host.awaitMessages(1);
        HbClientActivity.unbindHbService(engine);
        HbClientActivity.startPico2Service(engine);
        Host.awaitMessages(1);

        say("controller: scan, connect, disconnect, then the boot receiver reconnects when Bluetooth is on");
        HbClientActivity.scanHbDevice(true);
        // lastMessage returns the body of the newest message; the address is taken as the part
        // before its first ':-'.
        String mac = lastMessage(1).split(":-")[0];
        HbClientActivity.connectHbController(mac);
        Host.awaitMessages(1);
        // Reads the state that the connect left behind, before the disconnect.
        System.out.println("getConnectedDeviceMac " + HbClientActivity.getConnectedDeviceMac()
                + ", getHbConnectionState " + HbClientActivity.getHbConnectionState());
        HbClientActivity.disconnectHbController();
        Host.awaitMessages(1);
        HbClientReceiver.startOnBootReceiver(engine);
        // Bluetooth turning on is broadcast as the system would, so the boot receiver registered
        // just before can react; it is unregistered once its two messages are in.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.awaitMessages(2);
        HbClientReceiver.stopOnBootReceiver(engine);

        say("controller: auto connect through the service app");
        // The request goes out as a started service intent; Host.answerAutoConnect skips the bound
        // intents listed before it and starts AutoConnectService with it.
        HbClientActivity.autoConnectHbController(3000, "HbAutoConnect");
        Host.answerAutoConnect(mApp);
        Host.awaitMessages(2);

        say("controller: a key is pressed and the controller moved, then the sensor is reset");
        HummingBirdControllerService.sBinder.controller.press(5);
        HummingBirdControllerService.sBinder.controller.move(new float[]{0.5f, -1f, 9.5f},
                new float[]{0.1f, 0.2f, 0f}, new float[]{0f, 0.7071f, 0f, 0.7071f});
        printReadings();
        HbClientActivity.resetHbSensorState();
        System.out.println("after reset: sensor state " + HbClientActivity.getHBSensorState());

        say("controller: firmware from a file the start writes, then the upgrade");
        // The file holds key=value lines; the line after setBinPath prints the version and image
        // type the SDK took from it.
        File firmware = new File(mApp.getFilesDir(), "controller_fw.bin");
        Files.write(firmware.toPath(), "image_type=B\nversion=7\n".getBytes(StandardCharsets.UTF_8));
        HbClientActivity.setBinPath(firmware.getPath(), false);
        System.out.println("file " + HbClientActivity.getFileVersion() + " " + HbClientActivity.getFileImageType());
        System.out.println("startUpgrade " + HbClientActivity.startUpgrade());
        // Five upgrade messages are awaited before the controller's own version and image type are
        // read back.
        Host.awaitMessages(5);
        System.out.println("controller " + HbClientActivity.getBLEVersion() + " " + HbClientActivity.getBLEImageType());

        say("controller: the service's version, then a phone (mode 0) where the service is not running");
        System.out.println("getHBServiceVersion " + HbClientActivity.getHBServiceVersion()
                + ", getHBServiceVersionCode " + HbClientActivity.getHBServiceVersionCode());
        // Mode 0 with no services listed for the application's ActivityManager;
        // peekNextStartedActivity leaves the started screen in the list for answerServiceAppStart,
        // which builds it so it creates the controller service.
        HbClientActivity.setPlatformType(0);
        Host.setControllerServicesRunning(false, mApp);
        System.out.println("isHbServiceExisted " + HbClientActivity.isHbServiceExisted(mApp)
                + ", startControllerService started " + shadowOf(mApp).peekNextStartedActivity().getComponent().flattenToShortString());
        Host.answerServiceAppStart(mApp);
        Host.awaitMessages(1);

        say("controller: the launcher and the volume");
        // getNextStartedActivity consumes the launcher intent, so later reads of the started list
        // don't meet it.
        HbClientActivity.startLauncher();
        System.out.println("startLauncher started " + shadowOf(mApp).getNextStartedActivity());
        // installController set the music volume to 5, since at 0 Robolectric's volume keys do
        // nothing; the prints show it before, after one step up and after one step down.
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        System.out.print("music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        HbClientActivity.turnUpVolume(mApp);
        System.out.print(", up " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        HbClientActivity.turnDownVolume(mApp);
        System.out.println(", down " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Builds a callback that queues one line per answer into mResults instead of printing, so
     * printResults prints the platform answers in arrival order.
     */
    private OVROfferListCallback printOffers(String call) {
        return new OVROfferListCallback() {
            @Override
            public void onSuccess(OVROffer[] items) {
                StringBuilder text = new StringBuilder(call + " onSuccess:");
                for (OVROffer offer : items) {
                    text.append(" ").append(offer.sku).append(" \"").append(offer.name).append("\" ").append(offer.price);
                }
                mResults.add(text.toString());
            }

            @Override
            public void onError(int errorCode) {
                mResults.add(call + " onError(" + errorCode + ")");
            }
        };
    }

    /**
     * As printOffers, for entitlement lists: the line gives the item count, then each sku.
     */
    private OVREntitlementListCallback printEntitlements(String call) {
        return new OVREntitlementListCallback() {
            @Override
            public void onSuccess(OVREntitlement[] items) {
                StringBuilder text = new StringBuilder(call + " onSuccess: " + items.length + " owned");
                for (OVREntitlement entitlement : items) {
                    text.append(" ").append(entitlement.sku);
                }
                mResults.add(text.toString());
            }

            @Override
            public void onError(int errorCode) {
                mResults.add(call + " onError(" + errorCode + ")");
            }
        };
    }

    private void platform() throws Exception {
        say("platform: the service's availability, then initialize");
        Host.installPlatform(mApp);
        OVRService.sPlatform.addOffer("wands", "wand_oak", "Oak wand", "0.99");
        OVRService.sPlatform.addOffer("wands", "wand_elder", "Elder wand", "4.99");
        // Asked after installPlatform has put the service's package into the package manager, and
        // before initialize.
        System.out.println(OVR.getServiceAvailability(mApp.getPackageManager()));
        OVR.initialize(mApp);

        say("platform: offers, entitlements and the checkout flow (the service check stays in force)");
        OVR.getIAPOffers("wands", printOffers("getIAPOffers"));
        OVR.getIAPEntitlements("wands", printEntitlements("getIAPEntitlements"));
        OVR.launchIAPCheckoutFlow("wand_oak", printEntitlements("launchIAPCheckoutFlow"));
        // Each task reports error 4 twice: once from OVRServiceManager.connect, once from startTask.
        printResults(6);
        // Called once the six answers are printed.
        OVR.disconnect();

        say("platform: the profile");
        // loaded[0] marks that either callback ran, loaded[1] that it was onSuccess; an array
        // because the anonymous listener can only write through an effectively final local.
        boolean[] loaded = new boolean[2];
        OVR.loadProfileAsync(mApp, new OnCompleteListener() {
            @Override
            public void onSuccess() {
                loaded[0] = loaded[1] = true;
            }

            @Override
            public void onFailure() {
                loaded[0] = true;
            }
        });
        // If neither callback runs within ten seconds the wait ends and the line reports
        // onFailure, since loaded[1] is still false.
        Host.idleUntil(() -> loaded[0]);
        System.out.println("loadProfileAsync " + (loaded[1] ? "onSuccess" : "onFailure") + ": id " + OVR.getProfileID()
                + ", name " + OVR.getProfileName() + ", locale " + OVR.getProfileLocale());

        say("platform: the entitlement check");
        // A freshly launched activity is handed to the check; the run waits until the check
        // finishes it, then prints the activity it started, its extras and the finishing flag.
        Activity activity = Host.launch(mApp);
        OVREntitlementChecker.doAutomatedCheck(activity);
        Host.idleUntil(activity::isFinishing);
        Intent home = shadowOf(activity).getNextStartedActivity();
        System.out.println("started " + home.getComponent().flattenToShortString() + " "
                + home.getExtras() + ", finishing " + activity.isFinishing());
    }

    private static final String STORE_APP_ID = "wands-store-app";
    /**
     * Answers from result, printOffers, printEntitlements and the licence callbacks land here; a
     * LinkedBlockingQueue, so adds from any thread and printResults' polls don't conflict.
     */
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<>();

    /** A callback that hands its answer to the start, to print in order. */
    private Api.StatusCallback result(String call) {
        // Each answer becomes one line: the call's name, '->', the status code and the result
        // text.
        return (statusCode, result) -> mResults.add(call + " -> " + statusCode + " " + result);
    }

    /**
     * Prints exactly count answers, waiting up to ten seconds for each; if one never arrives, poll
     * returns null and "null" is printed.
     */
    private void printResults(int count) {
        for (int i = 0; i < count; i++) {
            Host.idleUntil(() -> !mResults.isEmpty());
            System.out.println(mResults.poll());
        }
    }

    private void store() throws Exception {
        say("store: Service.Checker.checkCompatibility with the store client installed");
        Host.installStore(mApp);
        // Checked right after installStore, so the store client's package and service are present.
        System.out.println(Service.Checker.checkCompatibility(mApp));
        Identity.getInstance().setAppId(STORE_APP_ID);
        StoreService.sStore.defineStat(STORE_APP_ID, "wands_cast", "0");
        StoreService.sStore.defineStat(STORE_APP_ID, "best_time", "99.5");
        StoreService.sStore.defineAchievement(STORE_APP_ID, "first_spell");

        say("store: the licence, checked and as received");
        LicenseManager.getLicense(mApp, new Api.LicenseChecker() {
            @Override
            public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) {
                mResults.add("licence onSuccess " + issueTime + " " + expirationTime);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                mResults.add("licence onFailure " + errorCode + " " + errorMessage);
            }
        }, STORE_APP_ID, "store-key");
        // The cast selects the getLicense overload for GetLicenseCallback; both licence answers
        // are then printed in arrival order.
        LicenseManager.getLicense(mApp, (Api.GetLicenseCallback) (message, signature) ->
                mResults.add("licence received: message " + message + ", signature '" + signature + "'"), STORE_APP_ID, "store-key");
        printResults(2);

        say("store: purchases");
        IAPManager.isReady(mApp, result("isReady"), "store-key");
        printResults(1);
        String[] request = new String[1];
        // The answer is JSON whose "message" is the purchase id that purchase and query use next;
        // the array lets the lambda store it.
        IAPManager.request(mApp, (statusCode, result) -> request[0] = result, "40");
        Host.idleUntil(() -> request[0] != null);
        System.out.println("request 40 -> " + request[0]);
        String purchaseId = new JSONObject(request[0]).getString("message");
        // Thirteen calls are queued before any is printed, matching printResults(13) below.
        IAPManager.purchase(mApp, result("purchase"), purchaseId);
        IAPManager.query(mApp, result("query"), purchaseId);
        IAPManager.getBalance(mApp, result("getBalance"));
        IAPManager.subscribe(mApp, result("subscribe"), "monthly");
        IAPManager.requestSubscription(mApp, result("requestSubscription"), "9", "day", 7, "month", 1, 12, "monthly");
        IAPManager.requestSubscriptionWithPlanId(mApp, result("requestSubscriptionWithPlanId"), "monthly");
        IAPManager.querySubscription(mApp, result("querySubscription"), "monthly");
        IAPManager.cancelSubscription(mApp, result("cancelSubscription"), "monthly");
        IAPManager.sendPrepareOverlaySceneChange(mApp, result("sendPrepareOverlaySceneChange"), "shop");
        IAPManager.sendOverlayMessagePurchaseItem(mApp, result("sendOverlayMessagePurchaseItem"), "wand");
        IAPManager.sendOverlayMessagePurchaseEnd(mApp, result("sendOverlayMessagePurchaseEnd"), "wand");
        IAPManager.sendOverlayMessageLaunchNotify(mApp, result("sendOverlayMessageLaunchNotify"), "wand");
        IAPManager.testOverlayMessage(mApp, result("testOverlayMessage"), "hello");
        printResults(13);

        say("store: the user's profile");
        // Each getter runs on a thread of its own as the engine calls it, while
        // Host.onEngineThread keeps the main looper running until the call returns.
        System.out.println("getUserID " + Host.onEngineThread(() -> UserProfileManager.getUserID(mApp)));
        System.out.println("getUserName " + Host.onEngineThread(() -> UserProfileManager.getUserName(mApp)));
        System.out.println("getUserAvatar " + Host.onEngineThread(() -> UserProfileManager.getUserAvatar(mApp)));

        say("store: two leaderboard scores, then the leaderboard");
        UserStatsManager.setLeaderboard(mApp, result("setLeaderboard 120"), "duel", 120);
        printResults(1);
        UserStatsManager.setLeaderboard(mApp, result("setLeaderboard 310"), "duel", 310);
        printResults(1);
        UserStatsManager.getLeaderboard(mApp, result("getLeaderboard"), "duel", 0, 9, 0, 0);
        printResults(1);
        // getLeaderboardScoreCount and getLeaderboardScore read what the getLeaderboard answer
        // just printed left in the SDK.
        for (int i = 0; i < UserStatsManager.getLeaderboardScoreCount(); i++) {
            UserStats.RankingItem item = UserStatsManager.getLeaderboardScore(i);
            System.out.println("rank " + item.rank + ": " + item.name + " (" + item.uid + ") " + item.score);
        }

        say("store: two stats and an achievement: download, set, upload");
        // Both calls are queued and then both printed; the getStats reads below come after the
        // download.
        UserStatsManager.isReady(mApp, result("isReady"));
        UserStatsManager.downloadStats(mApp, result("downloadStats"));
        printResults(2);
        System.out.println("wands_cast " + UserStatsManager.getStats("wands_cast", -1)
                + ", best_time " + UserStatsManager.getStats("best_time", -1f));
        // The values are set in the SDK, then uploadStats sends them; the achievement is read back
        // after the upload, then cleared.
        UserStatsManager.setStats("wands_cast", 7);
        UserStatsManager.setStats("best_time", 42.25f);
        System.out.println("setAchievement " + UserStatsManager.setAchievement("first_spell"));
        UserStatsManager.uploadStats(mApp, result("uploadStats"));
        printResults(1);
        System.out.println("first_spell achieved " + UserStatsManager.getAchievement("first_spell")
                + ", unlocked " + UserStatsManager.getAchievementUnlockTime("first_spell") + " times");
        System.out.println("clearAchievement " + UserStatsManager.clearAchievement("first_spell")
                + ", achieved " + UserStatsManager.getAchievement("first_spell"));
    }

    /**
     * Signs in three ways, calls the token, user and pay APIs with the first sign-in's result,
     * then runs the native login and pay callers.
     */
    private void loginAndPay(UnityAuthInterface engine) throws Exception {
        say("sign in through the user-center app: authSSO()");
        engine.authSSO();
        // The SSO message body is the login JSON; its access_token, open_id and refresh_token feed
        // the later steps.
        JSONObject login = new JSONObject(lastMessage(1));

        say("sign in on the web page: authWeb()");
        engine.authWeb();
        Host.answerWebLogin();
        lastMessage(1);

        say("the SSO service can't be bound: the user-center's sign-in activity answers, through UnityInterface");
        Host.refuseBinding(mApp, true);
        UnityInterface unity = new UnityInterface();
        unity.init(engine);
        unity.authSSO();
        String[] tokenAndScope = OauthActivity.sSso.getUserToken().split("&");
        // -1 is Activity.RESULT_OK; the request code is passed as it stands.
        unity.authCallback("{\"requestCode\":32973,\"resultCode\":-1,\"user_token\":\"" + tokenAndScope[0]
                + "\",\"scope\":\"" + tokenAndScope[1] + "\"}");
        lastMessage(1);
        Host.refuseBinding(mApp, false);

        String token = login.getString("access_token");
        String openId = login.getString("open_id");
        say("refreshTokeAPI with the login's refresh token");
        // Takes the refresh token together with the whole login JSON.
        engine.refreshTokeAPI(login.getString("refresh_token"), login.toString());
        lastMessage(1);

        say("getUserAPI with the login");
        engine.getUserAPI(login.toString());
        lastMessage(1);

        say("initPay() with the manifest's keys (no message: verified)");
        engine.initPay();
        // awaitMessages(0) holds after one idle pass, so it only collects what has already
        // arrived; zero means no message was sent.
        System.out.println("initPay: " + Host.awaitMessages(0).size() + " messages");

        say("getBalance for 30 PIC (the balance is 0)");
        engine.getBalance(token, openId, "PIC", 30);
        lastMessage(1);

        say("payOrder(A1), then paySingle of its prepay id");
        engine.payOrder(token, openId, ORDER_A1);
        // The "msg" field of payOrder's answer is the prepay id; paySingle pays it, and
        // queryOrders reuses it at the end.
        String prepayId = new JSONObject(lastMessage(1)).getString("msg");
        engine.paySingle(token, openId, prepayId);
        lastMessage(1);

        say("queryOrder(A1)");
        engine.queryOrder("A1");
        lastMessage(1);

        say("setShowUI(true): payOrder(A2) confirmed on the confirmation screen");
        // With the UI shown, payOrder starts the confirmation screen; answerPayValidation presses
        // its confirm button and returns the shown text before the pay message is awaited.
        PicoPay.getInstance(engine).setShowUI(true);
        engine.payOrder(token, openId, ORDER_A2);
        System.out.println("confirmation screen: " + Host.answerPayValidation(mApp, true));
        lastMessage(1);

        say("pay(A2): the balance check answers unpaid");
        engine.pay(token, openId, ORDER_A2);
        lastMessage(1);

        say("native callers: Login.login, getUserInfo, PicoPay.pay and queryOrders, logOut");
        // The native login is built on the engine activity; its callbacks and the pay callbacks
        // all report through the one slot result[0].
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
        // Cleared before each call so idleUntil waits for that call's answer and not the previous
        // one still in the slot.
        result[0] = null;
        PicoPay.getInstance(engine).pay(PayOrder.parse(ORDER_A1), payCallBack);
        Host.idleUntil(() -> result[0] != null);
        System.out.println(result[0]);
        result[0] = null;
        PicoPay.getInstance(engine).queryOrders(prepayId, payCallBack);
        Host.idleUntil(() -> result[0] != null);
        System.out.println(result[0]);
        // logOut prints from its own callback; nothing waits for it here.
        nativeLogin.logOut(engine, (success, message) -> System.out.println("logOut: " + success + " " + message));
    }

    /**
     * Waits up to ten seconds for getUserInfo's answer; if neither callback runs, null is
     * returned.
     */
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

    /**
     * Waits for count more messages and returns the body of the newest; each line is split into at
     * most four parts, so a body with spaces stays whole in the fourth, e.g. "a b c {\"x\": 1}"
     * gives {"x": 1}.
     */
    private static String lastMessage(int count) {
        List<String> messages = Host.awaitMessages(count);
        String line = messages.get(messages.size() - 1);
        return line.split(" ", 4)[3];
    }

    /**
     * A blank line, then "== " and the heading, marking each step in the output.
     */
    private static void say(String heading) {
        System.out.println();
        System.out.println("== " + heading);
    }
}
