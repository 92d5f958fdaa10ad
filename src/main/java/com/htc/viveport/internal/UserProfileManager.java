/*
 * Fetches the current user's id, name or avatar with a blocking call. Each getter sends a Message
 * with a fixed id and no content, then waits up to three seconds on a one-count latch that
 * UserProfileCallback releases when a result arrives. The callback parses the reply's result
 * string as a second JSON object and keeps its message field only when both the outer and inner
 * status codes are 0. Otherwise, or on timeout, the getter returns "".
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {
    private final static int MSG_GET_USERID = 300000;
    private final static int MSG_GET_USERNAME = 300001;
    private final static int MSG_GET_USERAVATAR_URL = 300002;
    private static String mID;
    private static String mName;
    private static String mAvatar;

    public static String getUserID(Context context) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        UserProfileCallback statusCallback = new UserProfileCallback(countDownLatch);
        Message.create()
                .setId(MSG_GET_USERID)
                .setStatusCallback(statusCallback)
                .enqueue(context);
        try {
            // The boolean from await is ignored: after a timeout, getResult is read anyway and
            // gives "" unless the callback has finished by then.
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the exception cleared, so callers further up still
            // see it.
            Thread.currentThread().interrupt();
        }
        return statusCallback.getResult();
    }

    public static String getUserName(Context context) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        UserProfileCallback statusCallback = new UserProfileCallback(countDownLatch);
        Message.create()
                .setId(MSG_GET_USERNAME)
                .setStatusCallback(statusCallback)
                .enqueue(context);
        try {
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return statusCallback.getResult();
    }

    public static String getUserAvatar(Context context) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        UserProfileCallback statusCallback = new UserProfileCallback(countDownLatch);
        Message.create()
                .setId(MSG_GET_USERAVATAR_URL)
                .setStatusCallback(statusCallback)
                .enqueue(context);
        try {
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return statusCallback.getResult();
    }


    private static class UserProfileCallback implements Api.StatusCallback {
        private int mStatusCode;
        private String mResult;
        CountDownLatch mCountDownLatch;

        UserProfileCallback(CountDownLatch countDownLatch) {
            // -1 stands until a result arrives; "" is what the getters return when nothing valid
            // is parsed.
            mStatusCode = -1;
            mResult = "";
            mCountDownLatch = countDownLatch;
        }

        @Override
        public void onResult(int statusCode, String content) {
            this.mStatusCode = statusCode;
            // A non-zero status, including -1 from a failed bind, leaves mResult as "". For
            // example, status 0 with content {"statusCode":0,"message":"abc"} sets "abc", while an
            // inner statusCode of 5 leaves "".
            if (mStatusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    int resultCode = jsonObject.getInt("statusCode");
                    if (resultCode == 0) {
                        mResult = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Counted down after a JSON parse failure too, so the waiting getter returns without
            // sitting out its full timeout.
            mCountDownLatch.countDown();
        }

        int getStatusCode() {
            return this.mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }
}
