package com.cyvarel.loginpaysdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.LorlaDor.Wands.Host;
import com.cyvarel.loginpaysdk.pay.PayHelper;
import com.cyvarel.loginpaysdk.pay.PicoPay;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host of the loginpaysdk tests: the start's host setup, the app launched, singletons fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginPayHost {

    protected Application app;
    protected UnityAuthInterface engine;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling each static field named instance, then resetting the statics below, keeps one
        // test's state from reaching the next.
        for (Class<?> singleton : new Class<?>[]{PicoPay.class, PayHelper.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PicoPay.isStart = false;
        PayHelper.baseUrl = "";
        Host.setUp(app);
        engine = (UnityAuthInterface) Host.launch(app);
    }

    @After
    public void stop() {
        Host.tearDown();
    }

    /** The one message that the engine receives next; its method must be the one given. */
    protected static JSONObject reply(String method) throws Exception {
        List<String> messages = Host.awaitMessages(1);
        assertEquals(1, messages.size());
        // The limit of 4 keeps any spaces of the JSON body inside parts[3]. parts[1] and parts[2]
        // must read PicoPayment and the method. parts[0] is never checked.
        String[] parts = messages.get(0).split(" ", 4);
        assertEquals("PicoPayment " + method, parts[1] + " " + parts[2]);
        return new JSONObject(parts[3]);
    }

    /** Signs in through the user-center app and returns what the engine got. */
    protected JSONObject login() throws Exception {
        engine.authSSO();
        return reply("LoginCallback");
    }
}
