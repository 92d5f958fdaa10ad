/*
 * Stand-in for the engine's native activity on the headset. On a device it hosts the engine's
 * view; here it is a plain activity, so the project's launcher activity can extend it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivityPico extends Activity {
}
