/*
 * Stand-in for the controller's service app's start screen: it creates the app's controller
 * service, which tells of it with HbClientReceiver's "created" broadcast, and finishes.
 */
package com.quasavex.hummingbirdsvc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;

public class TranslucentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendBroadcast(new Intent(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED));
        finish();
    }
}
