/*
 * Sends numbered requests to an external bound service and hands each reply to a status callback.
 * A Message carries an id, optional content and a callback. enqueue passes it to one process-wide
 * Processor, which queues it and, if no connection exists yet, binds to a service resolved for the
 * SDK message action. Once connected, each queued message is submitted to a thread pool, where
 * sendRequestTo calls the channel and parses the JSON reply. Messages queued while a bind is
 * pending are sent by onServiceConnected; if binding fails outright, the head message's callback
 * gets -1 and "fail to bind service".
 */
package com.htc.viveport.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.htc.viveport.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Instances are built only through create() and the chained setters, which each return this so a
 * request can be assembled and enqueued in one expression.
 */
class Message {
    private static final String LOG_TAG = "Message";
    private int mId;
    private String mContent;
    private Api.StatusCallback mStatusCallback;

    private Message() {

    }

    Message setId(int id) {
        this.mId = id;
        return this;
    }

    private int getId() {
        return mId;
    }

    public Message setContent(String content) {
        this.mContent = content;
        return this;
    }

    public String getContent() {
        return this.mContent;
    }

    Message setStatusCallback(Api.StatusCallback callback) {
        this.mStatusCallback = callback;
        return this;
    }

    private Api.StatusCallback getStatusCallback() {
        return this.mStatusCallback;
    }

    /**
     * Runs on an executor thread. The defaults "" and 0 are reported when the reply is empty or
     * cannot be parsed, so the callback is still invoked when the call or parsing fails; for
     * example, the reply {"result":"ok","statusCode":0} yields onResult(0, "ok").
     */
    private void sendRequestTo(Channel api) {
        String result = "";
        int statusCode = 0;

        try {
            String content = api.send(getId(), getContent());
            // Missing keys fall back to "" and 0 through optString and optInt rather than
            // throwing.
            if (!TextUtils.isEmpty(content)) {
                JSONObject jsonObject = new JSONObject(content);
                result = jsonObject.optString("result");
                statusCode = jsonObject.optInt("statusCode");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "can not parse channel result");
        }

        Api.StatusCallback statusCallback = getStatusCallback();
        if (statusCallback != null) {
            statusCallback.onResult(statusCode, result);
        }

    }

    /**
     * The Processor keeps a context only if it has none yet, so the first non-null context given
     * to any message is used for every later bind.
     */
    void enqueue(Context context) {
        Processor process = Processor.getInstance(context);
        process.enqueue(this);
    }

    static Message create() {
        return new Message();
    }

    /**
     * Message Processor to take care of binding channel and send message
     *
     */
    private static class Processor {
        /**
         * Status code given to the callback of the message that is dropped when no service can be
         * bound.
         */
        static int STATUS_CODE_BIND_SERVICE_ERROR = -1;
        private static final String LOG_TAG = "Message.Processor";
        /**
         * Set once by applyContext and used for every package query and bindService call.
         */
        private Context mContext;
        private static Processor sInstance = null;
        /**
         * Created lazily on the first enqueue as a cached pool, so concurrent sends each get a
         * thread and idle threads are reused.
         */
        private ExecutorService mExecutor;
        /**
         * FIFO of messages waiting to be sent; polled by processMessages, which runs from enqueue
         * and from onServiceConnected.
         */
        private Queue<Message> mMessageQueue;
        private Channel mChannel;
        /**
         * Changed only by the ServiceConnection callbacks; together with mChannel it decides
         * whether messages are sent or a bind is attempted.
         */
        private boolean mBound = false;

        private Processor() {
            mMessageQueue = new LinkedList<>();
        }

        /**
         * Double-checked lock: the outer null test skips locking after the first creation, and the
         * inner test stops two threads that both saw null from each creating an instance.
         */
        static Processor getInstance(Context context) {

            if (sInstance == null) {
                synchronized (Processor.class) {
                    if (sInstance == null) {
                        sInstance = new Processor();
                    }
                }
            }
            return sInstance.applyContext(context);
        }

        /**
         * The message is queued before processMessages runs, so it is sent at once when already
         * connected, or kept until the connection arrives.
         */
        void enqueue(Message message) {
            if (mExecutor == null) {
                mExecutor = Executors.newCachedThreadPool();
            }
            if (mMessageQueue != null) {
                mMessageQueue.offer(message);
            }
            processMessages();
        }

        /**
         * Save the incoming context if no context is set yet and it's not null,
         * so the current context is never cleared.
         * @param context context to apply
         */
        Processor applyContext(Context context) {
            if (this.mContext == null && context != null) {
                this.mContext = context;
            }

            return this;
        }

        /**
         * Bind {@link ComponentName} and send message
         * sequentially in message queue.
         */
        private void processMessages() {
            Log.d(LOG_TAG, "mMessageQueue size:" + mMessageQueue.size());
            if (mMessageQueue != null && mMessageQueue.size() > 0) {
                // Connected path: take one message, submit it, then recurse until the queue is
                // empty. Each message runs as its own pool task, so replies may finish in any
                // order.
                if (mChannel != null && mBound) {
                    final Message message = mMessageQueue.poll();
                    if (message != null && mExecutor != null) {
                        mExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d(LOG_TAG,"start sendRequestTo");
                                    message.sendRequestTo(mChannel);
                                    Log.d(LOG_TAG,"end sendRequestTo");
                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        processMessages();
                    }
                } else if (!bind()) {
                    // Reached only when bind() returned false: only the head message is removed
                    // and failed, and the rest stay queued until the next processMessages call.
                    // When bind() returns true, nothing is sent here and the messages wait for
                    // onServiceConnected.
                    final Message message = mMessageQueue.poll();
                    if (message != null) {
                        Api.StatusCallback callback = message.getStatusCallback();
                        if (callback != null) {
                            callback.onResult(STATUS_CODE_BIND_SERVICE_ERROR, "fail to bind service");
                        }
                    }
                }
            }
        }

        private ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                Log.d(LOG_TAG, "onServiceConnected:" + className);
                Log.d(LOG_TAG, "connRef:" + this);
                // Channel.Stub.asInterface wraps the binder as a Channel; mChannel is set before
                // mBound so processMessages finds both ready.
                mChannel = Channel.Stub.asInterface(service);
                mBound = true;
                // Sends whatever was queued while the bind was pending.
                processMessages();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(LOG_TAG, "onServiceDisconnected:" + componentName);
                // Clearing both makes the next processMessages try to bind again instead of using
                // the lost channel.
                mChannel = null;
                mBound = false;
            }
        };

        /**
         * Find service component and bind it
         * @return indicate {@link ComponentName} successfully bound
         */
        private boolean bind() {
            boolean result = false;
            Log.d(LOG_TAG,"check bind");
            if (mContext != null) {
                PackageManager packageManager = mContext.getPackageManager();
                if (packageManager != null) {
                    // Candidates are found by the same action that bindPackage puts on its
                    // explicit intent.
                    Intent intent = new Intent(Config.getSendSdkMessageActionName());
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA);
                    // Sorting by display label fixes the order in which retryBinding tries
                    // candidates when the preferred package is absent.
                    Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
                    Log.d(LOG_TAG,"resolveInfos size:" + resolveInfos.size());

                    List<Pair<String, String>> pairs = new ArrayList<>();

                    for (ResolveInfo info : resolveInfos) {
                        // Entries lacking service or application info are skipped and never become
                        // bind candidates.
                        if (info.serviceInfo != null && info.serviceInfo.applicationInfo != null) {
                            ServiceInfo service = info.serviceInfo;
                            Log.d(LOG_TAG,"packageName:" +service.packageName);
                            Log.d(LOG_TAG,"serviceInfo .name:" + service.name);
                            pairs.add(new Pair<>(service.packageName, service.name));
                        }
                    }

                    Log.d(LOG_TAG,"check bind--");

                    // With no resolved candidates, a hard-coded default package and class are
                    // bound directly, and bindService's result decides success.
                    if (pairs.size() <= 0) {
                        Pair<String, String> defaultPackage = new Pair<>("com.htc.vpc", "com.htc.store.sdk" +
                                ".ViveportService");
                        result = bindPackage(defaultPackage);
                    } else {
                        Pair<String, String> VPC = null;
                        // The loop has no break, so if several services share the preferred
                        // package, the last one in sorted order is chosen.
                        for (Pair<String, String> pair : pairs) {
                            if ("com.htc.vpc".equals(pair.first)) {
                                VPC = pair;
                            }
                        }
                        if (VPC == null) {
                            result = retryBinding(pairs);
                        } else {
                            if (bindPackage(VPC)) {
                                result = true;
                            } else {
                                // The failed preferred pair is removed so retryBinding does not
                                // try it a second time.
                                pairs.remove(VPC);
                                result = retryBinding(pairs);
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Bind component by {@link Pair<String, String>}
         * @param packagePair
         * pair is composed with packageName and className
         * @return whether the service was bound
         */
        private boolean bindPackage(Pair<String, String> packagePair) {
            boolean result = false;
            if (packagePair != null) {
                Intent intent = new Intent();
                intent.setAction(Config.getSendSdkMessageActionName());
                intent.setComponent(new ComponentName(packagePair.first, packagePair.second));

                if (mContext != null) {
                    // BIND_AUTO_CREATE starts the service if it is not running. A true result only
                    // means the bind request was accepted; mChannel is set later in
                    // onServiceConnected.
                    result = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

                    Log.d(LOG_TAG, "bindPackage packagePair:" + packagePair.first + "|" + packagePair.second);
                    Log.d(LOG_TAG, "bindPackage result:" + result);
                }
            }

            return result;
        }

        /**
         * Consumes the list from the front and stops at the first pair that binds. For example,
         * with [A, B, C], if A fails and B binds, it returns true and C is never tried. A null or
         * empty list gives false.
         */
        private boolean retryBinding(List<Pair<String, String>> pairs) {
            boolean result = false;
            if (pairs != null && pairs.size() > 0) {
                // remove(0) changes the caller's list, which bind builds fresh on each call.
                Pair<String, String> next = pairs.remove(0);
                if (bindPackage(next) || retryBinding(pairs)) {
                    result = true;
                }
            }

            return result;
        }
    }
}
