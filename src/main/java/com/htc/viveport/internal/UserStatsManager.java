/*
 * Keeps a process-wide cache of leaderboard results, user stats and achievements for the current
 * app, and exchanges it with a service. Requests are JSON bodies carrying the app id, queued as
 * Message objects with fixed ids. Replies arrive through Api.StatusCallback, where the private
 * callback classes parse them, fill the static fields, then pass a status and result on to the
 * caller's callback. Stats and achievements follow an order: downloadStats fills the cache, the
 * getters and setters read or change it locally, and uploadStats sends it back. Until a download
 * succeeds, the stats setters change nothing and achievement lookups fall back to false or
 * GET_DATA_ERROR.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.Api;
import com.htc.viveport.UserStats;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatsManager {

    private static final String TAG = UserStatsManager.class.getSimpleName();

    /**
     * JSON keys of the request bodies; the reply fields are read with literal names inside the
     * callbacks.
     */
    private static final String APPID = "app_id";
    private static final String LEADERBOARD_NAME = "leaderboard_name";
    private static final String START = "start";
    private static final String END = "end";
    private static final String SCORE = "score";

    /**
     * Message ids are consecutive from this base, so the request ids run from 200000 for isReady
     * to 200005 for MSG_POST_ACH.
     */
    private static final int MSG_USERSTATS_ISREADY = 200000;
    private static final int MSG_GET_LEADERBOARD = MSG_USERSTATS_ISREADY + 1;
    private static final int MSG_SET_LEADERBOARD = MSG_USERSTATS_ISREADY + 2;
    private static final int MSG_GET_STATS = MSG_USERSTATS_ISREADY + 3;
    private static final int MSG_SET_STATS = MSG_USERSTATS_ISREADY + 4;
    private static final int MSG_POST_ACH = MSG_USERSTATS_ISREADY + 5;

    //get leaderboard ranking parameter
    public static final String DATA_REQUEST_TYPE = "data_request_type";
    public static final String TIME_RANGE = "time_range";

    /**
     * Returned by setAchievement and clearAchievement when the name is in the cache.
     */
    static final int SUCCESS = 1;

    /**
     * Returned by the achievement methods when the name is not in the cache, which includes every
     * name before any download.
     */
    static final int GET_DATA_ERROR = 50007;

    /**
     * Filled only by GetLeaderboardCallback from the reply's meta object and ranking length; they
     * stay 0 until a leaderboard reply parses.
     */
    private static int leaderboardCount;
    private static int sortType;
    private static int displayType;

    /**
     * Replaced with a new list on each parsed leaderboard reply, so an index read through
     * getLeaderboardScore refers to the latest result; it is null until the first one.
     */
    static ArrayList<UserStats.RankingItem> rankingData; // leaderboard

    /**
     * Stat values are kept as the strings the server sent, keyed by stat name, and are parsed
     * again on each read by the getStats overloads.
     */
    private static HashMap<String, Object> myStats = new HashMap<String, Object>();
    /**
     * Keyed by api_name; GetStatsCallback adds or replaces entries, and the achievement methods
     * change isAchieved and achievedTimes in place.
     */
    private static HashMap<String, Achievement> myAchievement = new HashMap<String, Achievement>();
    private static final String STATS = "stats";
    private static final String ACHIEVEMENTS = "achievements";
    /**
     * Holds a Boolean for every key of myStats: false when downloaded, true once a setter changed
     * the value. uploadStats casts each lookup to Boolean and relies on every stat key having a
     * flag here.
     */
    private static HashMap<String, Object> myStatsDirty = new HashMap<String, Object>();

    /**
     * Sends only the app id; the reply goes straight to the caller's callback without being parsed
     * here.
     */
    public static void isReady(Context context, final Api.StatusCallback callback) {

        JSONObject inJSON = new JSONObject();

        try {
            inJSON.put(APPID, Identity.getInstance().getAppId());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Message
                .create()
                .setId(MSG_USERSTATS_ISREADY)
                .setContent(inJSON.toString())
                .setStatusCallback(callback)
                .enqueue(context);
    }

    /**
     * Requests ranking rows start to end of one leaderboard, with timeRange and type passed
     * through as numbers. The reply is parsed by GetLeaderboardCallback before reaching cb, and
     * the results are then read through getLeaderboardScore and the other leaderboard getters.
     */
    public static void getLeaderboard(Context cxt,
                                      Api.StatusCallback cb,
                                      String leaderboardName,
                                      int start,
                                      int end,
                                      int timeRange,
                                      int type) {

        JSONObject inJSON = new JSONObject();

        // A failed put is only printed, so the message is still sent with whatever fields were
        // added before the failure.
        try {
            inJSON.put(APPID, Identity.getInstance().getAppId())
                    .put(LEADERBOARD_NAME, leaderboardName)
                    .put(START, start)
                    .put(END, end)
                    .put(TIME_RANGE, timeRange)
                    .put(DATA_REQUEST_TYPE, type);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        GetLeaderboardCallback getLeaderboardCallback = new GetLeaderboardCallback(cb);

        Message
                .create()
                .setId(MSG_GET_LEADERBOARD)
                .setContent(inJSON.toString())
                .setStatusCallback(getLeaderboardCallback)
                .enqueue(cxt);
    }

    /**
     * Submits one score; the callback gets the raw reply, since no parsing wrapper is used.
     */
    public static void setLeaderboard(Context cxt,
                                      Api.StatusCallback cb,
                                      String lbName,
                                      int score) {
        JSONObject inJSON = new JSONObject();

        try {
            // The score travels as a string, so 42 is sent as "42".
            inJSON.put(APPID, Identity.getInstance().getAppId())
                    .put(LEADERBOARD_NAME, lbName)
                    .put(SCORE, String.valueOf(score));

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Message
                .create()
                .setId(MSG_SET_LEADERBOARD)
                .setContent(inJSON.toString())
                .setStatusCallback(cb)
                .enqueue(cxt);
    }

    /**
     * index must lie between 0 and getLeaderboardScoreCount() minus 1, as with any ArrayList get.
     */
    public static UserStats.RankingItem getLeaderboardScore(int index) {
        return rankingData.get(index);
    }

    public static int getLeaderboardSortType() {
        return sortType;
    }

    public static int getLeaderboardDisplayType() {
        return displayType;
    }

    /**
     * get leaderboard score count.
     * @return int count
     */
    public static int getLeaderboardScoreCount() {
        return leaderboardCount;
    }

    /**
     * Wraps the caller's callback so the static leaderboard fields are filled before the caller is
     * told the request finished.
     */
    private static class GetLeaderboardCallback implements Api.StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        private Api.StatusCallback mCallback;

        GetLeaderboardCallback(Api.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(int statusCode, String result) {
            mStatusCode = statusCode;

            // Status 0 means the transport succeeded; the reply then holds its own statusCode and
            // a message field that is itself JSON text, so it is parsed twice.
            if (mStatusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errorCode = jsonObject.getInt("statusCode");
                    if (errorCode == 0) {
                        String jsonString = jsonObject.getString("message");
                        JSONObject leaderboardjsonObject = new JSONObject(jsonString);

                        JSONArray ranking = leaderboardjsonObject.getJSONArray("ranking");

                        JSONObject meta = leaderboardjsonObject.getJSONObject("meta");
                        sortType = meta.getInt("sort_type");
                        displayType = meta.getInt("data_type");

                        // The count is set from the array length before the rows are read, and
                        // each row supplies uid, name, value as score, and rank.
                        leaderboardCount = ranking.length();
                        rankingData = new ArrayList<>();
                        // collect every ranking entry
                        for (int i = 0; i < ranking.length(); i++) {
                            UserStats.RankingItem rankingItem = new UserStats.RankingItem();
                            rankingItem.uid = ranking.getJSONObject(i).getString("uid");
                            Log.w("rankingData.id", "=> uid: " + rankingItem.uid);

                            rankingItem.name = ranking.getJSONObject(i).getString("name");
                            Log.w("rankingData.name", "=> name: " + rankingItem.name);

                            rankingItem.score = ranking.getJSONObject(i).getInt("value");
                            Log.w("rankingData.score", "=> score: " + rankingItem.score);

                            rankingItem.rank = ranking.getJSONObject(i).getInt("rank");
                            Log.w("rankingData.rank", "=> rank: " + rankingItem.rank);

                            rankingData.add(rankingItem);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The caller gets the original statusCode and result whether or not parsing worked, so
            // a 0 here does not by itself show that the static fields were updated.
            if (mCallback != null) {
                mCallback.onResult(statusCode, result);
            }
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }


    //
    // stats
    //
    public static void downloadStats(Context context, final Api.StatusCallback callback) {

        // Asks for the app's stats and achievements; GetStatsCallback rebuilds the cache before
        // calling back, so getStats and setStats see the new values only once the callback runs.
        JSONObject inJSON = new JSONObject();

        try {
            inJSON.put(APPID, Identity.getInstance().getAppId());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        GetStatsCallback getStatsCallback = new GetStatsCallback(callback);

        Message
                .create()
                .setId(MSG_GET_STATS)
                .setContent(inJSON.toString())
                .setStatusCallback(getStatsCallback)
                .enqueue(context);
    }

    /**
     * Stored values are strings, so the cast holds; a value such as "1.5" returns 1.5f, and a
     * missing name or unparsable string returns defaultValue.
     */
    public static float getStats(String name, float defaultValue) {
        float result = defaultValue;
        if(myStats.containsKey(name)) {
            try {
                result = Float.parseFloat((String)myStats.get(name));
            }catch(NumberFormatException nfe){
                nfe.printStackTrace();
            }
        }
        return result;
    }

    public static int getStats(String name, int defaultValue) {
        int result = defaultValue;
        if(myStats.containsKey(name)) {
            try {
                // The value is parsed as a double and truncated toward zero. For example, "3.7"
                // gives 3 and "-3.7" gives -3. The default is returned for unknown names or
                // strings that are not numbers.
                result = (int)Double.parseDouble((String)myStats.get(name));
            }catch(NumberFormatException nfe){
                nfe.printStackTrace();
            }
        }
        return result;
    }

    public static void setStats(String name, int newValue) {
        // Only names that came from the last download can be set. Writing the same value again
        // leaves the dirty flag unchanged. The stored string is compared as a number, so a
        // decimal one such as "2.5" differs from 2.
        if(myStats.containsKey(name) && Double.valueOf((String)myStats.get(name)) != newValue) {
            myStats.put(name, String.valueOf(newValue));
            myStatsDirty.put(name, true);
        }
    }

    /**
     * Compares as floats, so a stored "2.5" and a new 2.5f are equal and nothing is marked; a
     * changed value is stored with String.valueOf, for example "3.0" for 3f.
     */
    public static void setStats(String name, float newValue) {
        if(myStats.containsKey(name) && Float.valueOf((String)myStats.get(name)) != newValue) {
            myStats.put(name, String.valueOf(newValue));
            myStatsDirty.put(name, true);
        }
    }

    /**
     * Sends changed stats and every cached achievement's unlock flag back to the service. With no
     * cached stats it calls back at once on the caller's thread without sending anything, so
     * callback must not be null.
     */
    public static void uploadStats(Context context, final Api.StatusCallback callback) {

        // The empty case answers in the same two-level shape as a service reply: status 0 and a
        // message text.
        if(myStats.size() == 0) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("statusCode", 0);
                jsonObject.put("message", "stats is empty.");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            callback.onResult(0, jsonObject.toString());
        }else {
            //updated
            JSONArray statArray = new JSONArray();

            // Only stats whose dirty flag is true go into the request; with none changed, stats is
            // an empty array but achievements are still sent.
            for (Object statsObj : myStats.keySet()) {

                if((Boolean)myStatsDirty.get(statsObj)) {
                    try {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("stat", statsObj);
                        jsonObject.put("value", myStats.get(statsObj));

                        statArray.put(jsonObject);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONArray achArray = new JSONArray();

            // Achievements are sent whether or not they changed, as api_name with its unlock flag;
            // achievedTimes is not included.
            for (Object achObj : myAchievement.keySet()) {

                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("api_name", achObj);
                    jsonObject.put("unlock", myAchievement.get(achObj).isAchieved);

                    achArray.put(jsonObject);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject inJSON = new JSONObject();

            try {
                inJSON.put(APPID, Identity.getInstance().getAppId());
                // Both arrays are put as JSON text rather than nested arrays, so the body holds
                // strings that the receiver must parse again.
                inJSON.put(STATS, statArray.toString());
                inJSON.put(ACHIEVEMENTS, achArray.toString());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            UploadStatsCallback uploadStatsCallback = new UploadStatsCallback(callback);

            Message
                    .create()
                    .setId(MSG_SET_STATS)
                    .setContent(inJSON.toString())
                    .setStatusCallback(uploadStatsCallback)
                    .enqueue(context);
        }
    }

    /**
     * Wraps the caller's callback for downloadStats, rebuilding myStats and myStatsDirty from the
     * reply and merging achievements into myAchievement.
     */
    private static class GetStatsCallback implements Api.StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        private Api.StatusCallback mCallback;

        GetStatsCallback(Api.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "GetStatsCallback statusCode:" + statusCode + ", result:" + result);

            mStatusCode = statusCode;

            // Both stat maps are emptied before the status is checked, so a failed download leaves
            // no stats and the setters do nothing until a later download succeeds.
            myStats.clear();
            myStatsDirty.clear();

            if (mStatusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // From here mStatusCode holds the inner code, and that is what the caller
                    // receives.
                    mStatusCode = jsonObject.getInt("statusCode");

                    if(mStatusCode == 0) {
                        String jsonString = jsonObject.getString("message");

                        JSONObject messageJsonObject = new JSONObject(jsonString);

                        // A missing stats, achievement or success object, or a missing row field,
                        // lands in this inner catch, which reports 50009 with the exception text;
                        // rows read before the failure stay in the maps.
                        try {
                            JSONObject stats = messageJsonObject.getJSONObject("stats");
                            JSONObject achievement = messageJsonObject.getJSONObject("achievement");

                            JSONObject statsJsonObject = stats.getJSONObject("success");
                            JSONArray statsJsonArray = statsJsonObject.getJSONArray("stats");
                            for(int i=0 ; i < statsJsonArray.length() ; ++i ){
                                Log.d(TAG, "stat name:" + statsJsonArray.getJSONObject(i).getString("stat"));
                                Log.d(TAG, "stat value:" + statsJsonArray.getJSONObject(i).getString("value"));

                                // Each stat gets its value and a false dirty flag together, which
                                // keeps the keys of the two maps matching.
                                myStats.put(statsJsonArray.getJSONObject(i).getString("stat"), statsJsonArray.getJSONObject(i).getString("value"));
                                myStatsDirty.put(statsJsonArray.getJSONObject(i).getString("stat"), false);
                            }

                            JSONArray achJsonArray = achievement.getJSONArray("achievements");
                            for(int i=0 ; i < achJsonArray.length() ; ++i ){
                                Log.d(TAG, "achievement_id:" + achJsonArray.getJSONObject(i).getString("achievement_id"));
                                Log.d(TAG, "api_name:" + achJsonArray.getJSONObject(i).getString("api_name"));

                                // An achievement whose api_name is already in the map replaces the
                                // earlier entry.
                                myAchievement.put(achJsonArray.getJSONObject(i).getString("api_name"),
                                        new Achievement(achJsonArray.getJSONObject(i).getString("achievement_id"),
                                        achJsonArray.getJSONObject(i).getString("api_name"),
                                        achJsonArray.getJSONObject(i).getBoolean("is_achieved"),
                                        achJsonArray.getJSONObject(i).getInt("achieved_times"),
                                        achJsonArray.getJSONObject(i).getString("achieved_icon"),
                                        achJsonArray.getJSONObject(i).getString("unachieved_icon")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mStatusCode = 50009;
                            result = "e:" + e.getMessage();
                        }
                    } else {
                        // A non-zero inner code passes the message text on as the result.
                        result = jsonObject.getString("message");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // An outer reply that is not JSON, or lacks statusCode or message, reports
                    // 50012.
                    mStatusCode = 50012;
                    result = "e:" + e.getMessage();
                }
            }

            // mCallback is called without a null check, so downloadStats needs a non-null
            // callback.
            mCallback.onResult(mStatusCode, result);
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    /**
     * Wraps the callback of uploadStats to check that the reply parses; it changes no cached data.
     */
    private static class UploadStatsCallback implements Api.StatusCallback {
        private int mStatusCode = -1;
        private String mResult = "";
        private Api.StatusCallback mCallback;

        UploadStatsCallback(Api.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "UploadStatsCallback statusCode:" + statusCode + ", result:" + result);

            mStatusCode = statusCode;

            // Only a parse failure alters the outcome, turning it into 50012 with the exception
            // text and returning early.
            if (mStatusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    mStatusCode = jsonObject.getInt("statusCode");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    mCallback.onResult(50012, "e:" + e.getMessage());
                    return;
                }
            }

            // Otherwise the caller gets the original statusCode and raw result; the inner
            // statusCode is kept only in mStatusCode.
            mCallback.onResult(statusCode, result);
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    //
    // achievement
    //
    public static boolean getAchievement(String name) {
        // Unknown names, including all names before a download, read as not achieved.
        boolean result = false;
        if(myAchievement.containsKey(name)) {
            return myAchievement.get(name).isAchieved;
        }else {
            return result;
        }
    }

    /**
     * Changes only the cached flag and leaves achievedTimes as it was; the service learns of it at
     * the next uploadStats, which sends only when stats were downloaded.
     */
    public static int setAchievement(String name) {
        int result = GET_DATA_ERROR;
        if(myAchievement.containsKey(name)) {
            myAchievement.get(name).isAchieved = true;
            result = SUCCESS;
        }
        return result;
    }

    /**
     * Resets both the flag and the count locally; like setAchievement, it reaches the service only
     * through uploadStats.
     */
    public static int clearAchievement(String name) {
        int result = GET_DATA_ERROR;
        if(myAchievement.containsKey(name)) {
            myAchievement.get(name).isAchieved = false;
            myAchievement.get(name).achievedTimes = 0;
            result = SUCCESS;
        }
        return result;
    }

    /**
     * Returns the cached achieved_times count, or GET_DATA_ERROR for an unknown name.
     */
    public static int getAchievementUnlockTime(String name) {
        int result = GET_DATA_ERROR;
        if(myAchievement.containsKey(name)) {
            return myAchievement.get(name).achievedTimes;
        }
        return result;
    }

    /**
     * Cached achievement row filled from a download reply; the fields are package-private so this
     * class can change them in place.
     */
    public static class Achievement {

        String achievementId;
        String apiName;
        String displayName;
        String description;
        Boolean isAchieved;
        int achievedTimes;
        String achievedIcon;
        String unachievedIcon;

        /**
         * displayName and description are not set here and stay null.
         */
        public Achievement(String achievementId,
                           String apiName,
                           Boolean isAchieved,
                           int achievedTimes,
                           String achievedIcon,
                           String unachievedIcon){

            this.achievementId = achievementId;
            this.apiName = apiName;
            this.isAchieved = isAchieved;
            this.achievedTimes = achievedTimes;
            this.achievedIcon = achievedIcon;
            this.unachievedIcon = unachievedIcon;
        }
    }
}
