/*
 * Tests HbClientActivity's static calls and HbClientReceiver against the controller service.
 * Messages that the code sends to the engine through UnityPlayer are read back through
 * Host.awaitMessages as "UnitySendMessage <object> <method> <arg>" lines. fresh() resets the
 * classes' static flags and fields, drops queued messages and installs the controller. It then
 * builds the activity, marks the controller services running, records bind-callback values and
 * starts the receiver for object "Hb". Each test consumes every message it causes, so later counts
 * stay aligned.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.LorlaDor.Wands.Host;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's calls on HbClientActivity and HbClientReceiver, with the controller's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HbClientTest {

    /**
     * The only address the controller connects to; connecting to another one yields state 2.
     */
    private static final String MAC = "C0:FF:EE:00:12:34";

    private Application app;
    private Activity engine;
    /**
     * Each value the bind callback reports, in order.
     */
    private final List<Boolean> mBindStates = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics survive between tests in the same JVM; the private ones are reached by
        // reflection and the rest directly, so each test starts unbound and unregistered.
        reset(HbClientReceiver.class, "receiverRegistered", false);
        reset(HbClientReceiver.class, "bootReceiverRegistered", false);
        reset(HbClientActivity.class, "audioManager", null);
        HbClientActivity.msHbService = null;
        HbClientActivity.hbServiceBound = false;
        HbClientActivity.platformTypeMode = -1;
        // Discards messages queued by an earlier test.
        UnityPlayer.takeMessages();
        Host.installController(app);
        engine = Robolectric.buildActivity(HbClientActivity.class).setup().get();
        Host.setControllerServicesRunning(true, engine);
        HbClientActivity.registerBindCallback(mBindStates::add);
        HbClientReceiver.startReceiver(engine, "Hb");
    }

    /**
     * Writes a static field by name; setAccessible reaches private fields, and the null target
     * works because the field is static.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static List<String> messages(int count) {
        return Host.awaitMessages(count);
    }

    /**
     * Binding sends one bind-state message and connecting sends one connect-state message; both
     * are consumed so that the caller starts with an empty queue.
     */
    private void bindAndConnect() {
        HbClientActivity.bindHbService(engine);
        messages(1);
        HbClientActivity.connectHbController(MAC);
        messages(1);
    }

    @Test
    public void bindingAndEveryGettersDefaultUnbound() {
        HbClientActivity.bindHbService(engine);
        // A bind must both message the engine with state 1 and call the registered callback with
        // true.
        assertEquals(List.of("UnitySendMessage Hb setHbServiceBindState 1"), messages(1));
        assertEquals(List.of(true), mBindStates);
        HbClientActivity.unbindHbService(engine);
        // After unbinding, every getter must fall back to its default instead of failing: "N/A",
        // -1, zero vectors, nulls, "no", 0 and false.
        assertEquals("N/A", HbClientActivity.getConnectedDeviceMac());
        assertEquals(-1, HbClientActivity.getHbConnectionState());
        assertArrayEquals(new float[3], HbClientActivity.getHbAcceleration(), 0f);
        assertArrayEquals(new float[3], HbClientActivity.getHbAngularVelocity(), 0f);
        assertNull(HbClientActivity.getHBSensorState());
        assertNull(HbClientActivity.getHBKeyEvent());
        assertNull(HbClientActivity.getBLEImageType());
        assertEquals(0, HbClientActivity.getBLEVersion());
        assertEquals("no", HbClientActivity.getFileImageType());
        assertEquals(0, HbClientActivity.getFileVersion());
        assertFalse(HbClientActivity.startUpgrade());
        assertNull(HbClientActivity.getHBServiceVersion());
        assertEquals(0, HbClientActivity.getHBServiceVersionCode());

        // startPico2Service must also bind, sending the same bind message, after which the service
        // version becomes readable.
        HbClientActivity.startPico2Service(engine);
        assertEquals(List.of("UnitySendMessage Hb setHbServiceBindState 1"), messages(1));
        assertEquals(HummingBirdControllerService.VERSION, HbClientActivity.getHBServiceVersion());
    }

    @Test
    public void scanConnectAWrongMacDisconnectAndTheBootReceiver() throws Exception {
        HbClientActivity.bindHbService(engine);
        messages(1);
        HbClientActivity.scanHbDevice(true);
        // A scan reports the found controller as "<mac>:<number>".
        assertEquals(List.of("UnitySendMessage Hb setHbControllerMac " + MAC + ":-58"), messages(1));
        HbClientActivity.connectHbController("00:11:22:33:44:55");
        // A wrong address must report state 2 without connecting; the right one reports 1 and
        // updates the MAC and state getters.
        assertEquals(List.of("UnitySendMessage Hb setHbControllerConnectState 2"), messages(1));
        HbClientActivity.connectHbController(MAC);
        assertEquals(List.of("UnitySendMessage Hb setHbControllerConnectState 1"), messages(1));
        assertEquals(MAC, HbClientActivity.getConnectedDeviceMac());
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, HbClientActivity.getHbConnectionState());
        HbClientActivity.disconnectHbController();
        assertEquals(List.of("UnitySendMessage Hb setHbControllerConnectState 0"), messages(1));

        // As when the boot receiver starts before startReceiver has kept an activity.
        reset(HbClientReceiver.class, "activity", null);
        // With no stored activity, a Bluetooth STATE_ON broadcast must still reconnect; the second
        // of the two messages it causes is the connect state 1.
        HbClientReceiver.startOnBootReceiver(engine);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("UnitySendMessage Hb setHbControllerConnectState 1", messages(2).get(1));
        HbClientReceiver.stopOnBootReceiver(engine);
        // Stopping the boot receiver leaves the connected MAC in place.
        assertEquals(MAC, HbClientActivity.getConnectedDeviceMac());
    }

    @Test
    public void readingsFollowTheControllerAndTheSensorResets() {
        bindAndConnect();
        // Before any motion, the sensor state reads "[0,0,0,1]".
        assertEquals("[0,0,0,1]", HbClientActivity.getHBSensorState());
        HummingBirdControllerService.sBinder.controller.press(2);
        // press(2) sets index 2 of the six key values, giving "[0,0,1,0,0,0]". The 4-value third
        // array of move becomes the sensor state, written without trailing zeros: 0f as 0 and 0.5f
        // as 0.5.
        HummingBirdControllerService.sBinder.controller.move(new float[]{1f, 2f, 3f}, new float[]{0.5f, 0f, -0.5f},
                new float[]{0f, 0.5f, 0f, 0.5f});
        assertArrayEquals(new float[]{1f, 2f, 3f}, HbClientActivity.getHbAcceleration(), 0f);
        assertArrayEquals(new float[]{0.5f, 0f, -0.5f}, HbClientActivity.getHbAngularVelocity(), 0f);
        assertEquals("[0,0.5,0,0.5]", HbClientActivity.getHBSensorState());
        assertEquals("[0,0,1,0,0,0]", HbClientActivity.getHBKeyEvent());
        // Resetting returns the sensor state to its starting value.
        HbClientActivity.resetHbSensorState();
        assertEquals("[0,0,0,1]", HbClientActivity.getHBSensorState());
    }

    @Test
    public void firmwareUpgradeFromAFile() throws Exception {
        bindAndConnect();
        File firmware = new File(app.getFilesDir(), "fw.bin");
        // setBinPath reads the "key=value" lines, so the file reports image type B and version 3
        // while the connected controller reports type A.
        Files.write(firmware.toPath(), "image_type=B\nversion=3\n".getBytes(StandardCharsets.UTF_8));
        HbClientActivity.setBinPath(firmware.getPath(), false);
        assertEquals(3, HbClientActivity.getFileVersion());
        assertEquals("B", HbClientActivity.getFileImageType());
        assertEquals("A", HbClientActivity.getBLEImageType());
        assertTrue(HbClientActivity.startUpgrade());
        // The upgrade reports progress in four steps of 25, then success with an empty argument,
        // after which the controller reports the file's version 3.
        assertEquals(List.of("UnitySendMessage Hb setupdateProgress 25", "UnitySendMessage Hb setupdateProgress 50",
                "UnitySendMessage Hb setupdateProgress 75", "UnitySendMessage Hb setupdateProgress 100",
                "UnitySendMessage Hb setupdateSuccess "), messages(5));
        assertEquals(3, HbClientActivity.getBLEVersion());

        // Starting again with the same file is still accepted but ends in setupdateFailed.
        assertTrue(HbClientActivity.startUpgrade());
        assertEquals(List.of("UnitySendMessage Hb setupdateFailed "), messages(1));
        // With a null path, startUpgrade must refuse and return false.
        HbClientActivity.setBinPath(null, true);
        assertFalse(HbClientActivity.startUpgrade());
    }

    @Test
    public void serviceFactsAutoConnectAndAPhoneWithoutTheService() {
        HbClientActivity.bindHbService(engine);
        messages(1);
        assertEquals(HummingBirdControllerService.VERSION_CODE, HbClientActivity.getHBServiceVersionCode());
        // Auto-connect results go to the object named in the call, so the third of the three
        // messages is addressed to "Auto", not "Hb".
        HbClientActivity.autoConnectHbController(2000, "Auto");
        Host.answerAutoConnect(app);
        assertEquals("UnitySendMessage Auto setHbAutoConnectState 1", messages(3).get(2));

        // With platform type 1, existence follows only whether the controller services run;
        // stopping them yields false and a state 0 message.
        HbClientActivity.setPlatformType(1);
        assertTrue(HbClientActivity.isHbServiceExisted(app));
        Host.setControllerServicesRunning(false, app);
        assertFalse(HbClientActivity.isHbServiceExisted(app));
        assertEquals(List.of("UnitySendMessage Hb callbackControllerServiceState 0"), messages(1));
        // With platform type 0 and the services stopped, the check must start the service
        // package's TranslucentActivity, and a start answer reports state 1.
        HbClientActivity.setPlatformType(0);
        assertFalse(HbClientActivity.isHbServiceExisted(app));
        assertEquals(HbClientActivity.HB_SERVICE_PACKAGE_NAME + "/.TranslucentActivity",
                shadowOf(app).peekNextStartedActivity().getComponent().flattenToShortString());
        Host.answerServiceAppStart(app);
        assertEquals(List.of("UnitySendMessage Hb callbackControllerServiceState 1"), messages(1));
        // Once the service package is removed, existence is false and state 2 is reported.
        shadowOf(app.getPackageManager()).removePackage(HbClientActivity.HB_SERVICE_PACKAGE_NAME);
        assertFalse(HbClientActivity.isHbServiceExisted(app));
        assertEquals(List.of("UnitySendMessage Hb callbackControllerServiceState 2"), messages(1));
    }

    @Test
    public void launcherAndVolume() {
        HbClientActivity.bindHbService(engine);
        HbClientActivity.startLauncher();
        // startLauncher must start a HOME-category intent flagged with EXTRA_FROM_HOME_KEY.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.getBooleanExtra(HbClientActivity.EXTRA_FROM_HOME_KEY, false));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // One step up and two down must leave the volume one below where it started; this assumes
        // the start volume is neither at its floor nor at its ceiling.
        HbClientActivity.turnUpVolume(app);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        HbClientActivity.turnDownVolume(app);
        HbClientActivity.turnDownVolume(app);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void receiverActionsReachTheEngineUnlessTheObjectNameIsEmpty() {
        bindAndConnect();
        // A disconnect broadcast must reach the engine as state 0 and also update the state
        // getter.
        app.sendBroadcast(new Intent(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT));
        assertEquals(List.of("UnitySendMessage Hb setHbControllerConnectState 0"), messages(1));
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, HbClientActivity.getHbConnectionState());
        // The unbind broadcast must reach the engine as bind state 0.
        app.sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_HBSERVICE_UNBINDED));
        assertEquals(List.of("UnitySendMessage Hb setHbServiceBindState 0"), messages(1));

        // Re-registering with an empty object name must silence the receiver: the two broadcasts
        // that follow produce no messages.
        HbClientReceiver.startReceiver(engine, "");
        app.sendBroadcast(new Intent(HbClientReceiver.ACTION_BLEPICO_CONNECTED));
        app.sendBroadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_SUCCESS));
        assertTrue(Host.awaitMessages(0).isEmpty());
    }
}
