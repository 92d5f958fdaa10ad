/*
 * Tests the store managers for licences, purchases, profile, leaderboards and stats through the
 * store client's bound service. Before each test, fresh() clears the Message processor singleton
 * and UserStatsManager's static stat and achievement maps by reflection, since static fields
 * outlive a single test, and sets the app id. Callbacks push one line each into mAnswers, and
 * next() idles until a line is there. Tests either install the store with Host.installStore or
 * bind a stub that returns one fixed reply through answerEverything.
 */
package com.htc.viveport.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.LorlaDor.Wands.Host;
import com.htc.viveport.Api;
import com.htc.viveport.store.StoreService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store managers, through Message and the store client's service. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * The app id is set on Identity and passed to the licence calls, and the refusal text quotes
     * it.
     */
    private static final String APP_ID = "test-app";

    private Application app;
    /**
     * A thread-safe queue, so answers added from a callback on another thread reach the test
     * intact.
     */
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<>();

    @Before
    public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The nested processor class is reached by name, and its sInstance is cleared so no
        // processor from an earlier test is kept.
        Field processor = Class.forName("com.htc.viveport.internal.Message$Processor").getDeclaredField("sInstance");
        processor.setAccessible(true);
        processor.set(null, null);
        for (String name : new String[]{"myStats", "myStatsDirty", "myAchievement"}) {
            Field field = UserStatsManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        Identity.getInstance().setAppId(APP_ID);
    }

    private Api.StatusCallback recorder() {
        return (statusCode, result) -> mAnswers.add(statusCode + " " + result);
    }

    private String next() {
        Host.idleUntil(() -> !mAnswers.isEmpty());
        return mAnswers.poll();
    }

    /**
     * Volatile so that the stub sees each new answer even when it runs on another thread.
     */
    private volatile String mFixedAnswer;

    /** The store client's service answers every message with mFixedAnswer. */
    private void answerEverything(String answer) {
        mFixedAnswer = answer;
        // The stub is registered only on the first call; after that the store counts as installed,
        // checkCompatibility reports COMPATIBLE, and later calls only change mFixedAnswer.
        if (!Service.Checker.checkCompatibility(app).equals(Service.Compatibility.COMPATIBLE)) {
            Host.installStore(app);
            ComponentName service = new ComponentName(Host.STORE_PACKAGE, StoreService.class.getName());
            // Registers the stub for an Intent with the store's action and component, so a bind to
            // that component hands back this Channel.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(StoreService.ACTION).setComponent(service),
                    service, new Channel.Stub() {
                        @Override
                        public String send(int type, String messageContent) {
                            return mFixedAnswer;
                        }
                    });
        }
    }

    /**
     * Records success, or the failure code and text, in the form the licence assertions compare.
     */
    private final Api.LicenseChecker mChecker = new Api.LicenseChecker() {
        @Override
        public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) {
            mAnswers.add("success");
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            mAnswers.add(errorCode + " " + errorMessage);
        }
    };

    @Test
    public void compatibleOnlyWithTheStoreClientInstalled() {
        // Compatibility goes from not installed to COMPATIBLE once the store client is installed.
        assertEquals(Service.Compatibility.ERROR_HOST_NOT_INSTALLED, Service.Checker.checkCompatibility(app));
        Host.installStore(app);
        assertEquals(Service.Compatibility.COMPATIBLE, Service.Checker.checkCompatibility(app));
    }

    @Test
    public void licenceIsRefusedWithTheRefusalsCodeAndText() {
        Host.installStore(app);
        // The installed store holds no licence for this app, so the LicenseChecker gets the code
        // and text, while the GetLicenseCallback gets the refusal JSON as message and an empty
        // signature.
        LicenseManager.getLicense(app, mChecker, APP_ID, "key");
        assertEquals("90010 No licence for app test-app", next());
        LicenseManager.getLicense(app, (Api.GetLicenseCallback) (message, signature) -> mAnswers.add(message + "|" + signature), APP_ID, "key");
        assertEquals("{\"code\":90010,\"message\":\"No licence for app test-app\"}|", next());
    }

    @Test
    public void licenceWithoutMessageOrWithABadSignature() {
        // The reply is an envelope whose result is JSON text: an empty result object gives 90003,
        // and a message whose signature does not verify with the given key gives 90001.
        answerEverything("{\"statusCode\":0,\"result\":\"{}\"}");
        LicenseManager.getLicense(app, mChecker, APP_ID, "key");
        assertEquals("90003 License message is empty", next());

        answerEverything("{\"statusCode\":0,\"result\":\"{\\\"message\\\":\\\"m\\\\nZQ==\\\",\\\"signature\\\":\\\"c2ln\\\"}\"}");
        LicenseManager.getLicense(app, mChecker, APP_ID, "a2V5");
        assertEquals("90001 License verification failed", next());
    }

    @Test
    public void purchasesReachTheServiceAndAreNeverPaid() throws Exception {
        Host.installStore(app);
        // Each answer has status 0 and a JSON body whose own statusCode gives the outcome;
        // substring(2) skips the leading status and space to read the purchase id from request's
        // message.
        IAPManager.isReady(app, recorder(), "key");
        assertEquals("0 {\"statusCode\":0,\"message\":\"ready\"}", next());
        IAPManager.request(app, recorder(), "40");
        String purchaseId = new JSONObject(next().substring(2)).getString("message");
        IAPManager.purchase(app, recorder(), purchaseId);
        // No balance is credited, so purchase reports not paid and query reports the purchase
        // unpaid.
        assertEquals("0 {\"statusCode\":3,\"message\":\"not paid: balance 0\"}", next());
        IAPManager.query(app, recorder(), purchaseId);
        assertEquals("0 {\"statusCode\":0,\"message\":\"unpaid\"}", next());
        IAPManager.cancelSubscription(app, recorder(), "monthly");
        assertEquals("0 {\"statusCode\":4,\"message\":\"no active subscription monthly\"}", next());
    }

    @Test
    public void profileOfTheSignedInUser() {
        Host.installStore(app);
        // The profile getters run through Host.onEngineThread, which returns their result to the
        // test, and the avatar is built from the user id.
        String id = Host.onEngineThread(() -> UserProfileManager.getUserID(app));
        assertTrue(id.startsWith("u"));
        assertEquals("Wand Player", Host.onEngineThread(() -> UserProfileManager.getUserName(app)));
        assertEquals("avatar://" + id, Host.onEngineThread(() -> UserProfileManager.getUserAvatar(app)));
    }

    @Test
    public void leaderboardIsRankedFromTheScoresSet() {
        Host.installStore(app);
        // Each next() waits for its answer so the calls stay in order; scores come back highest
        // first, so 50 is first and the 5 entry is second, with rank 2.
        UserStatsManager.setLeaderboard(app, recorder(), "duel", 5);
        next();
        UserStatsManager.setLeaderboard(app, recorder(), "duel", 50);
        next();
        UserStatsManager.getLeaderboard(app, recorder(), "duel", 0, 9, 0, 0);
        next();
        assertEquals(2, UserStatsManager.getLeaderboardScoreCount());
        assertEquals(50, UserStatsManager.getLeaderboardScore(0).score);
        assertEquals(2, UserStatsManager.getLeaderboardScore(1).rank);
        assertEquals("Wand Player", UserStatsManager.getLeaderboardScore(1).name);
    }

    @Test
    public void uploadedStatsAndAchievementsComeBackOnTheNextDownload() {
        Host.installStore(app);
        // The store defines casts with value 2 and the achievement first for this app, and stats
        // are downloaded before being changed locally.
        StoreService.sStore.defineStat(APP_ID, "casts", "2");
        StoreService.sStore.defineAchievement(APP_ID, "first");
        UserStatsManager.isReady(app, recorder());
        assertEquals("0 {\"statusCode\":0,\"message\":\"ready\"}", next());
        UserStatsManager.downloadStats(app, recorder());
        next();
        assertEquals(2, UserStatsManager.getStats("casts", -1));
        // A float and then an int leave casts at 9, while a stat that was never downloaded is not
        // stored, so getStats returns the default -1.
        UserStatsManager.setStats("casts", 2.5f);
        UserStatsManager.setStats("casts", 9);
        UserStatsManager.setStats("not_downloaded", 4);
        assertEquals(-1, UserStatsManager.getStats("not_downloaded", -1));
        assertEquals(UserStatsManager.SUCCESS, UserStatsManager.setAchievement("first"));
        // Only casts was changed, and the upload reports 1 stat.
        UserStatsManager.uploadStats(app, recorder());
        assertEquals("0 {\"statusCode\":0,\"message\":\"1 stats uploaded\"}", next());

        // Clearing the achievement locally before downloading shows the download overwriting local
        // state: casts comes back as the uploaded 9, and first comes back unlocked with unlock
        // time 1.
        UserStatsManager.clearAchievement("first");
        UserStatsManager.downloadStats(app, recorder());
        next();
        assertEquals(9, UserStatsManager.getStats("casts", -1));
        assertTrue(UserStatsManager.getAchievement("first"));
        assertEquals(1, UserStatsManager.getAchievementUnlockTime("first"));
    }

    @Test
    public void statsRepliesMissingKeysOrNotJson() {
        // A stats message lacking the expected keys gives 50009, and a result that is not JSON
        // gives 50012; both texts start with e:.
        answerEverything("{\"statusCode\":0,\"result\":\"{\\\"statusCode\\\":0,\\\"message\\\":\\\"{}\\\"}\"}");
        UserStatsManager.downloadStats(app, recorder());
        assertTrue(next().startsWith("50009 e:"));

        answerEverything("{\"statusCode\":0,\"result\":\"not json\"}");
        UserStatsManager.downloadStats(app, recorder());
        assertTrue(next().startsWith("50012 e:"));
    }

    @Test
    public void nothingDownloadedIsNotUploaded() {
        // With nothing downloaded the upload answers at once, so mAnswers.poll is read without
        // idling.
        UserStatsManager.uploadStats(app, recorder());
        assertEquals("0 {\"statusCode\":0,\"message\":\"stats is empty.\"}", mAnswers.poll());
    }

    @Test
    public void bindThatFailsAnswersMinusOne() {
        // Declaring the service component unbindable makes the bind fail, which getBalance reports
        // as -1 with a bind-failure text.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.htc.vpc", "com.htc.store.sdk.ViveportService"));
        IAPManager.getBalance(app, recorder());
        assertEquals("-1 fail to bind service", next());
    }
}
