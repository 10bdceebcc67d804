package com.torledor.misa.core.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torledor.misa.core.Helper.Constants;

/**
 * Target of the firmware update notification: brings the main screen forward and finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Constants.MainActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
