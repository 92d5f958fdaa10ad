/*
 * Stand-in for the store client's SDK service, found by the action
 * com.htc.viveport.intent.action.SEND_SDK_MESSAGE. Its binder answers each message id that the
 * managers send with {"statusCode":..,"result":..}, the result itself {"statusCode":..,"message":..}
 * as the managers parse it. It keeps its state from the requests: one signed-in user, leaderboards
 * ranked from the scores set, stats and achievements per app id as uploaded (their definitions
 * come from the app's developer, here the host). The licence always refuses, and purchases are
 * never paid.
 */
package com.htc.viveport.store;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.htc.viveport.internal.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StoreService extends Service {

    public static final String ACTION = "com.htc.viveport.intent.action.SEND_SDK_MESSAGE";

    /** The binder that the host registers for the service; the host makes a fresh one. */
    public static Store sStore = new Store();

    @Override
    public IBinder onBind(Intent intent) {
        return sStore;
    }

    public static class Store extends Channel.Stub {

        private final String mUserId = "u" + UUID.randomUUID().toString().substring(0, 8);
        private final String mUserName = "Wand Player";
        private final Map<String, List<JSONObject>> mScores = new HashMap<>();
        private final Map<String, Map<String, String>> mStats = new HashMap<>();
        private final Map<String, Map<String, JSONObject>> mAchievements = new HashMap<>();
        private final Map<String, String> mRequests = new HashMap<>();

        /** The app's developer defines a stat with its first value. */
        public synchronized void defineStat(String appId, String name, String value) {
            statsOf(appId).put(name, value);
        }

        /** The app's developer defines a locked achievement. */
        public synchronized void defineAchievement(String appId, String apiName) {
            try {
                achievementsOf(appId).put(apiName, new JSONObject().put("achievement_id", "a-" + apiName)
                        .put("api_name", apiName).put("is_achieved", false).put("achieved_times", 0)
                        .put("achieved_icon", "").put("unachieved_icon", ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private Map<String, String> statsOf(String appId) {
            Map<String, String> stats = mStats.get(appId);
            if (stats == null) {
                stats = new LinkedHashMap<>();
                mStats.put(appId, stats);
            }
            return stats;
        }

        private Map<String, JSONObject> achievementsOf(String appId) {
            Map<String, JSONObject> achievements = mAchievements.get(appId);
            if (achievements == null) {
                achievements = new LinkedHashMap<>();
                mAchievements.put(appId, achievements);
            }
            return achievements;
        }

        @Override
        public synchronized String send(int type, String messageContent) {
            try {
                JSONObject in = messageContent == null || !messageContent.startsWith("{")
                        ? new JSONObject() : new JSONObject(messageContent);
                JSONObject result = answer(type, in);
                return new JSONObject().put("statusCode", 0).put("result", result.toString()).toString();
            } catch (JSONException e) {
                return "{\"statusCode\":1,\"result\":\"bad request\"}";
            }
        }

        private static JSONObject reply(int statusCode, Object message) throws JSONException {
            return new JSONObject().put("statusCode", statusCode).put("message", message);
        }

        private JSONObject answer(int type, JSONObject in) throws JSONException {
            String appId = in.optString("app_id");
            switch (type) {
                case 143:
                    String refusal = new JSONObject().put("code", 90010)
                            .put("message", "No licence for app " + appId).toString();
                    return new JSONObject().put("message", refusal);
                case 300000:
                    return reply(0, mUserId);
                case 300001:
                    return reply(0, mUserName);
                case 300002:
                    return reply(0, "avatar://" + mUserId);
                case 100000:
                case 200000:
                    return appId.isEmpty() ? reply(1, "app_id is missing") : reply(0, "ready");
                case 100002:
                case 100032:
                case 100036:
                    String requestId = "r" + UUID.randomUUID().toString().substring(0, 8);
                    mRequests.put(requestId, in.toString());
                    return reply(0, requestId);
                case 100001:
                case 100005:
                    if (!mRequests.containsKey(in.optString("purchase_id"))) {
                        return reply(2, "unknown purchase");
                    }
                    return type == 100001 ? reply(0, "unpaid") : reply(3, "not paid: balance 0");
                case 100035:
                    return reply(3, "not paid: balance 0");
                case 100011:
                    return reply(0, "0");
                case 100031:
                case 100034:
                    return reply(4, "no active subscription " + in.optString("subscription_id"));
                case 100020:
                case 100500:
                case 100504:
                case 100505:
                case 100506:
                    return reply(0, "shown");
                case 200001:
                    return leaderboard(appId, in);
                case 200002:
                    List<JSONObject> scores = mScores.get(appId + "/" + in.optString("leaderboard_name"));
                    if (scores == null) {
                        scores = new ArrayList<>();
                        mScores.put(appId + "/" + in.optString("leaderboard_name"), scores);
                    }
                    scores.add(new JSONObject().put("uid", mUserId).put("name", mUserName)
                            .put("value", Integer.parseInt(in.getString("score"))));
                    return reply(0, "score set");
                case 200003:
                    return stats(appId);
                case 200004:
                    return upload(appId, in);
                default:
                    return reply(99, "unknown message " + type);
            }
        }

        /** Ranked from the scores set, highest first; start and end are 0-based and inclusive. */
        private JSONObject leaderboard(String appId, JSONObject in) throws JSONException {
            List<JSONObject> scores = new ArrayList<>();
            List<JSONObject> set = mScores.get(appId + "/" + in.optString("leaderboard_name"));
            if (set != null) {
                scores.addAll(set);
            }
            scores.sort((a, b) -> Integer.compare(b.optInt("value"), a.optInt("value")));
            JSONArray ranking = new JSONArray();
            for (int i = in.optInt("start"); i <= in.optInt("end") && i < scores.size(); i++) {
                ranking.put(new JSONObject(scores.get(i).toString()).put("rank", i + 1));
            }
            JSONObject board = new JSONObject().put("ranking", ranking)
                    .put("meta", new JSONObject().put("sort_type", 0).put("data_type", 0));
            return reply(0, board.toString());
        }

        private JSONObject stats(String appId) throws JSONException {
            JSONArray stats = new JSONArray();
            for (Map.Entry<String, String> stat : statsOf(appId).entrySet()) {
                stats.put(new JSONObject().put("stat", stat.getKey()).put("value", stat.getValue()));
            }
            JSONArray achievements = new JSONArray();
            for (JSONObject achievement : achievementsOf(appId).values()) {
                achievements.put(achievement);
            }
            JSONObject message = new JSONObject()
                    .put("stats", new JSONObject().put("success", new JSONObject().put("stats", stats)))
                    .put("achievement", new JSONObject().put("achievements", achievements));
            return reply(0, message.toString());
        }

        /** Stores the uploaded stats that the app defined, and each achievement's unlock state. */
        private JSONObject upload(String appId, JSONObject in) throws JSONException {
            JSONArray stats = new JSONArray(in.optString("stats", "[]"));
            int stored = 0;
            for (int i = 0; i < stats.length(); i++) {
                String name = stats.getJSONObject(i).getString("stat");
                if (statsOf(appId).containsKey(name)) {
                    statsOf(appId).put(name, stats.getJSONObject(i).getString("value"));
                    stored++;
                }
            }
            JSONArray achievements = new JSONArray(in.optString("achievements", "[]"));
            for (int i = 0; i < achievements.length(); i++) {
                JSONObject achievement = achievementsOf(appId).get(achievements.getJSONObject(i).getString("api_name"));
                boolean unlock = achievements.getJSONObject(i).getBoolean("unlock");
                if (achievement != null && unlock != achievement.getBoolean("is_achieved")) {
                    achievement.put("is_achieved", unlock)
                            .put("achieved_times", unlock ? achievement.getInt("achieved_times") + 1 : 0);
                }
            }
            return reply(0, stored + " stats uploaded");
        }
    }
}
