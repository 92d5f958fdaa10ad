/*
 * Adapts the SDK status callback for native code: each result is forwarded to a native method
 * together with the native pointer stored at construction.
 */
package com.htc.viveport.impl;

import com.htc.viveport.Api;

public class UnrealEngine
{
    public static class UE4StatusCallback implements Api.StatusCallback
    {
        protected long mCppCallbackPtr;

        public UE4StatusCallback(long cppCallbackPtr) {
            mCppCallbackPtr = cppCallbackPtr;
        }

        @Override
        public void onResult(int statusCode, String result) {
            NativeMessageCallback(mCppCallbackPtr, statusCode, result);
        }

        public native void NativeMessageCallback(long cppMessageCallback, int statusCode, String result);
    }
}
