package com.LorlaDor.Wands;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.pay.PayValidationSingleActivity;
import com.cyvarel.loginpaysdk.utils.UrlProvider;
import com.cyvarel.provider.UrlContentProvider;
import com.cyvarel.server.AccountServer;
import com.cyvarel.server.PayServer;
import com.cyvarel.usercenter.OauthActivity;
import com.cyvarel.usercenter.SsoService;
import com.htc.viveport.store.StoreService;
import com.lorletix.horizon.service.CheckoutActivity;
import com.lorletix.horizon.service.OVRService;
import com.lorletix.horizon.service.ProfileProvider;
import com.quasavex.hummingbirdsvc.AutoConnectService;
import com.quasavex.hummingbirdsvc.TranslucentActivity;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device that the start and the tests run on: what is installed, bound and running, the
 * stand-in servers, and the host's part of each exchange (a browser, the other apps' answers).
 */
public final class Host {

    public static final String STORE_PACKAGE = "com.htc.viveport.store";

    public static AccountServer account;
    public static PayServer pay;

    private Host() {
    }

    /** Starts the stand-in servers and the URL provider, and installs the user-center app. */
    public static void setUp(Application app) throws IOException {
        // Stops any servers left from an earlier setUp, so a second call never leaves two pairs
        // running.
        tearDown();
        // Drops engine messages left from before, so awaitMessages counts only what this run
        // sends.
        UnityPlayer.takeMessages();
        account = new AccountServer("Wand Player");
        pay = new PayServer(account);
        ApiEndpoints.BASE_URL = account.url();
        UrlContentProvider.setUrl("paymentsdk", pay.url());
        Robolectric.setupContentProvider(UrlContentProvider.class, UrlProvider.AUTHORITY);
        // This comes after the account server is built, because the SSO service is given it.
        installUserCenter(app);
    }

    public static void tearDown() {
        // The pay server is set and cleared together with the account server, so checking one
        // covers both.
        if (account != null) {
            account.stop();
            pay.stop();
            account = null;
            pay = null;
        }
    }

    /** Launches the app's launcher activity from the manifest, as Android would. */
    public static Activity launch(Application app) throws ClassNotFoundException {
        // This is null when the manifest names no launcher activity, and the next line then fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Installs the user-center app: its package, its sign-in activity and its SSO service. */
    private static void installUserCenter(Application app) {
        install(app, SsoService.PACKAGE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(SsoService.PACKAGE, OauthActivity.class.getName()));
        // The same SsoService object answers the binding below, and the start later reads its user
        // token.
        OauthActivity.sSso = new SsoService(account, "get_user_info");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SsoService.ACTION).setPackage(SsoService.PACKAGE),
                new ComponentName(SsoService.PACKAGE, SsoService.PACKAGE + ".SDKService"), OauthActivity.sSso);
    }

    /** Installs the store client, whose service answers the SDK's messages. */
    public static void installStore(Application app) {
        // The service is named by class within the store package, and the binding below matches
        // only this component.
        ComponentName service = new ComponentName(STORE_PACKAGE, StoreService.class.getName());
        install(app, STORE_PACKAGE);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // The filter lets the SDK find the store's service by action through the package manager.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(StoreService.ACTION));
        // A fresh Store for each install, so stats and achievements defined earlier do not carry
        // over.
        StoreService.sStore = new StoreService.Store();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreService.ACTION).setComponent(service), service, StoreService.sStore);
    }

    /** Installs the platform service, its checkout screen and its profile source. */
    public static void installPlatform(Application app) {
        ComponentName service = new ComponentName(OVRService.PACKAGE, OVRService.class.getName());
        install(app, OVRService.PACKAGE);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(OVRService.PACKAGE, OVRService.CHECKOUT_ACTIVITY));
        // As on a device, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        OVRService.sPlatform = new OVRService.Platform();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(service), service, OVRService.sPlatform);
        // loadProfileAsync reads the profile through this provider's authority.
        Robolectric.setupContentProvider(ProfileProvider.class, ProfileProvider.AUTHORITY);
    }

    /** The platform's checkout screen, started by the app, answers. */
    public static void answerCheckout(Application app) {
        // This takes the next started activity off the queue, so each call answers one start.
        Robolectric.buildActivity(CheckoutActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Installs the controller's service app: its package and screen, its controller service
     * (bound by action, and by class as startPico2Service binds it) with the controller in range,
     * both of its services running. The service app runs in a process of its own, so the binder
     * bound by action is reached through its interface's Proxy, as on a device.
     */
    public static void installController(Application app) {
        String hbPackage = HbClientActivity.HB_SERVICE_PACKAGE_NAME;
        ComponentName service = new ComponentName(hbPackage, HbClientActivity.HB_SERVICE_CLASS_NAME);
        install(app, hbPackage);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(hbPackage, TranslucentActivity.class.getName()));
        // One ControllerBinder serves both bindings, so a controller reached by action and by
        // class is the same.
        HummingBirdControllerService.sBinder = new HummingBirdControllerService.ControllerBinder(app);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(HbClientActivity.ACTION_HB_SERVICE).setPackage(hbPackage), service, remote(HummingBirdControllerService.sBinder));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HummingBirdControllerService.class),
                new ComponentName(app, HummingBirdControllerService.class), HummingBirdControllerService.sBinder);
        // This sets the list for the application's context only; other contexts are named by their
        // callers.
        setControllerServicesRunning(true, app);
        // The device's music volume is not at 0, where Robolectric's volume keys do nothing.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    /** A binder of another process: its calls arrive only as the parcels that a Proxy writes. */
    private static IBinder remote(Binder service) {
        // The new Binder has no local interface attached, so the interface's asInterface builds a
        // Proxy instead of casting to the Stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The Proxy's parcels go to the real binder's onTransact, and its answer comes
                // back as the return value.
                return service.transact(code, data, reply, flags);
            }
        };
    }

    /** The service app's screen, started by the app, creates its controller service. */
    public static void answerServiceAppStart(Application app) {
        Robolectric.buildActivity(TranslucentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Lists the service app's controller and auto-connect services among the running ones, or
     * none. Robolectric keeps the list per context's ActivityManager, so each context that asks
     * is named.
     */
    public static void setControllerServicesRunning(boolean running, Context... contexts) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        // When running is false the list is empty, and setServices replaces any earlier list.
        for (String name : running ? new String[]{HbClientActivity.HB_SERVICE_CLASS_NAME,
                HbClientActivity.AUTO_CONNECT_SERVICE_CLASS_NAME} : new String[0]) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(HbClientActivity.HB_SERVICE_PACKAGE_NAME, name);
            services.add(info);
        }
        // With no contexts given, no list changes.
        for (Context context : contexts) {
            shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        }
    }

    /**
     * The device hands the started auto-connect intent to the service app's service; Robolectric
     * lists bound intents among the started ones, so those before it are passed over.
     */
    public static void answerAutoConnect(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        // If no auto-connect intent was started, the queue runs out, started becomes null, and
        // getAction fails.
        while (!HbClientActivity.ACTION_AUTO_CONNECT_SERVICE.equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is given its first start: flags 0, start id 1.
        Robolectric.buildService(AutoConnectService.class, started).create().startCommand(0, 1);
    }

    private static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package gets an ApplicationInfo of its own, so lookups that read one for this name
        // find it.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs a call on a thread of the engine's own, as the engine does, while the main looper
     * runs; returns what the call returned.
     */
    public static <T> T onEngineThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        // The call runs off the main thread, so it may wait on main-looper work while idleUntil
        // keeps that looper running.
        new Thread(task, "engine").start();
        idleUntil(task::isDone);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            // A failure thrown by the call arrives wrapped in ExecutionException and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Binding is refused, as on a device where the user-center's service may not be bound. */
    public static void refuseBinding(Application app, boolean refuse) {
        // Passing false sets null, which lets bindService succeed again.
        shadowOf(app).setThrowInBindService(refuse ? new SecurityException("bind refused") : null);
    }

    public static void removeUserCenter(Application app) {
        shadowOf(app.getPackageManager()).removePackage(SsoService.PACKAGE);
    }

    /** The user-center's sign-in activity answers the activity's last request for a result. */
    public static void answerUserCenter(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // This takes the activity's next request for a result off its queue; the sign-in activity
        // is built from that intent.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Activity oauth = Robolectric.buildActivity(OauthActivity.class, request.intent).setup().get();
        // The sign-in activity's result code and intent go back to the requesting activity for the
        // matching request.
        shadow.receiveResult(request.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
    }

    /**
     * Robolectric's WebView loads no page: as a browser would, fetch the page that the sign-in
     * dialog's WebView was given and hand the redirect it answers to the WebView's client.
     */
    public static void answerWebLogin() throws IOException {
        // This is the most recently shown dialog, taken to be the sign-in dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        ShadowWebView shadow = shadowOf(webView);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header of the first answer is read and
        // handed on.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // The client sees the redirect target as if the WebView were about to load it.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, location);
    }

    /**
     * The user answers the payment confirmation screen that PicoPay started: confirm or cancel.
     *
     * @return the text the screen showed
     */
    public static String answerPayValidation(Application app, boolean confirm) {
        Activity screen = Robolectric.buildActivity(PayValidationSingleActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The screen's first content child is a column: the message is at index 0, confirm at 1,
        // cancel at 2.
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        column.getChildAt(confirm ? 1 : 2).performClick();
        return ((TextView) column.getChildAt(0)).getText().toString();
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null when
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, or ten seconds have passed. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // Wall-clock limit: 10000 ms is ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is read once more so the result reflects the last state; after a
                // timeout without success this is false.
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait ends unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits for the engine to receive this many more messages, and returns them. */
    public static List<String> awaitMessages(int count) {
        List<String> received = new ArrayList<>();
        idleUntil(() -> {
            // takeMessages drains the engine's messages, so none is counted twice. The result may
            // hold more than count, and with count 0 it holds whatever had already arrived.
            received.addAll(UnityPlayer.takeMessages());
            return received.size() >= count;
        });
        return received;
    }
}
