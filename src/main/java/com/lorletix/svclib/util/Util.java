/*
 * Helpers that the tasks share. They build the caller-info bundle, detect errors by the error_code
 * key, and rebuild typed objects from a payload array of Bundles through reflection.
 */
package com.lorletix.svclib.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

public class Util {
	private static final String TAG = Util.class.getName();
	private static final int CURRENT_SDK_VERSION = 0;

	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T[] castParcelableArray(Class<T> klass,
			Parcelable[] parcelArray) {
		// The array's runtime type is klass, so storing an element of another type throws
		// ArrayStoreException.
		T[] casted = (T[]) Array.newInstance(klass, parcelArray.length);
		for (int i = 0; i < parcelArray.length; i++) {
			casted[i] = (T) parcelArray[i];
		}
		return casted;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] extractPayloadList(Bundle serviceResult, Class<T> klass) {
		Bundle[] payloads = castParcelableArray(Bundle.class, serviceResult
				.getParcelableArray("payload"));

		T[] result = (T[]) Array.newInstance(klass, payloads.length);
		try {
			// If the Bundle constructor is missing or any single construction fails, the whole
			// result becomes null rather than a partial array.
			Constructor<T> klassConstructor = klass.getConstructor(new Class[] { Bundle.class });
			for (int i = 0; i < payloads.length; ++i) {
				result[i] = klassConstructor.newInstance(payloads[i]);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while extracting the payload list from bundle", e);
			result = null;
		}

		return result;
	}

	public static Bundle generateArgsBundle() {
		Bundle callerInfo = new Bundle();
		callerInfo.putInt("sdk_version",
				CURRENT_SDK_VERSION);
		return callerInfo;
	}

	public static int getServiceErrorCode(Bundle serviceResult) {
		if (serviceResult != null) {
			// When the error_code key is absent, the code falls back to 1, the same code returned
			// for a null result.
			return serviceResult.getInt("error_code", 
					1);
		} else {
			return 1;
		}
	}

	public static boolean isServiceError(Bundle serviceResult) {
		// The key's presence alone marks an error, whatever its value, so a result holding
		// error_code 0 still counts as an error.
		return (serviceResult == null || serviceResult.containsKey("error_code"));
	}
}
