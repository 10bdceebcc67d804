package com.torledor.misa.core.client.activities;

import android.support.v7.app.AppCompatActivity;

import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;

import javax.inject.Inject;

public class CameraActivity extends AppCompatActivity {
    @Inject
    public IBluetoothServiceProvider mBluetoothServiceProvider;
}
