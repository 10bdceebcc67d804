/*
 * Extends Nordic's DFU base service, naming NotificationActivity as the activity its notification
 * opens.
 */
package com.torledor.misa.core.service;

import android.app.Activity;

import com.torledor.misa.core.client.activities.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
