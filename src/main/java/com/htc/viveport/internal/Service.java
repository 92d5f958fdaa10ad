/*
 * Checks whether any installed service answers the SDK message action and records the components
 * found. checkCompatibility walks from the given context to its application context and package
 * manager, returning ERROR_UNEXPECTED_EXCEPTION if any of these is null. It returns COMPATIBLE
 * without a query when the host check is configured off, ERROR_HOST_NOT_INSTALLED when nothing
 * resolves, and ERROR_UNKNOWN when no resolved entry has both a package and a class name. On
 * success, the valid components replace the shared list that getComponentNames returns.
 */
package com.htc.viveport.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Service {
    public static class Checker {
        private static final String LOG_TAG = "Service.Checker";
        /**
         * Starts empty and stays so until a successful check; it is only replaced, never cleared,
         * so a later failing check leaves the previous list in place.
         */
        private static List<ComponentName> sComponentNames = new ArrayList<>();

        private Checker() {}

        public static Compatibility checkCompatibility(Context context) {
            Compatibility compatibility = Compatibility.ERROR_UNKNOWN;

            if(context == null) {
                Log.e(LOG_TAG, "context == null");
                compatibility = Compatibility.ERROR_UNEXPECTED_EXCEPTION;
            } else {
                Context applicationContext = context.getApplicationContext();

                if(applicationContext == null) {
                    Log.e(LOG_TAG, "can not get application context");
                    compatibility = Compatibility.ERROR_UNEXPECTED_EXCEPTION;
                } else {
                    PackageManager packageManager = applicationContext.getPackageManager();

                    if(packageManager == null) {
                        Log.e(LOG_TAG, "can not get package manager");
                        compatibility = Compatibility.ERROR_UNEXPECTED_EXCEPTION;
                    } else if(Config.shouldIgnoreHostCheck()) {
                        Log.i(LOG_TAG, "ignore check");
                        compatibility = Compatibility.COMPATIBLE;
                    } else {
                        Intent intent = new Intent(Config.getSendSdkMessageActionName());
                        List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA);

                        // A null and an empty query result both count as no host installed.
                        if(resolveInfos != null && resolveInfos.size() > 0) {
                            List<ComponentName> componentNames = null;

                            for(ResolveInfo resolveInfo : resolveInfos) {
                                ServiceInfo serviceInfo = resolveInfo.serviceInfo;

                                if(serviceInfo != null) {
                                    String packageName = serviceInfo.packageName;

                                    if(!TextUtils.isEmpty(packageName)) {
                                        String className = serviceInfo.name;

                                        if(!TextUtils.isEmpty(className)) {
                                            // The list is created lazily, so a null list, not an
                                            // empty one, signals that no entry had both names.
                                            if(componentNames == null) {
                                                componentNames = new ArrayList<>();
                                            }

                                            componentNames.add(new ComponentName(packageName, className));
                                        }
                                    }
                                }
                            }

                            if(componentNames == null) {
                                Log.e(LOG_TAG, "can not find valid service component");
                                compatibility = Compatibility.ERROR_UNKNOWN;
                            } else {
                                setComponentNames(componentNames);
                                compatibility = Compatibility.COMPATIBLE;
                            }
                        } else {
                            compatibility = Compatibility.ERROR_HOST_NOT_INSTALLED;
                        }
                    }
                }
            }

            return compatibility;
        }

        /**
         * Returns the stored list itself, so callers get the same object the checker holds.
         */
        public static List<ComponentName> getComponentNames() {
            return sComponentNames;
        }

        static void setComponentNames(List<ComponentName> componentNames) {
            if(sComponentNames != null) {
                // The assignment takes the Checker class lock; getComponentNames reads without it.
                synchronized (Checker.class) {
                    sComponentNames = componentNames;
                }
            }
        }
    }

    public enum Compatibility {
        ERROR_UNKNOWN,
        ERROR_UNEXPECTED_EXCEPTION,
        ERROR_HOST_NOT_INSTALLED,
        ERROR_HOST_NOT_ENABLED,
        COMPATIBLE
    }
}
