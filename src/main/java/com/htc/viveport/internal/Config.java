package com.htc.viveport.internal;

public class Config {

    private static final String DEFAULT_SEND_SDK_MESSAGE_ACTION = "com.htc.viveport.intent.action.SEND_SDK_MESSAGE";
    private static final String PREFIX = "com.htc.viveport.intent.action.";
    private static boolean sIgnoreHostCheck = false;
    private static String sSendSdkMessageActionName = null;

    static boolean shouldIgnoreHostCheck() {
        return Config.sIgnoreHostCheck;
    }

    /**
     * <p>
     * Tell SDK to ignore host check or not.
     * </p>
     * <p>
     * <i><b>CAUTION</b>: Caller shall only pass true when you are debugging and testing your code.</i>
     * </p>
     *
     * @param ignoreCheck An indicator whether SDK shall ignore host check or not.
     */
    public static void setIgnoreHostCheck(boolean ignoreCheck) {
        // Process-wide static setting that affects every later host check.
        Config.sIgnoreHostCheck = ignoreCheck;
    }

    /**
     * Falls back to the default on first use, so passing null to the setter restores the default
     * name.
     */
    static String getSendSdkMessageActionName() {
        if (sSendSdkMessageActionName == null) {
            sSendSdkMessageActionName = DEFAULT_SEND_SDK_MESSAGE_ACTION;
        }
        return sSendSdkMessageActionName;
    }

    /**
     * <p>
     * Set a custom SDK message service action name. The implementation of this name should be declared in your apk.
     * </p>
     *
     * @param actionName a SDK message service action name.
     *                   It will be Config.PREFIX + "[SDK implementation name]".
     */
    public static void setSendSdkMessageActionName(String actionName) {
        sSendSdkMessageActionName = actionName;
    }

}
