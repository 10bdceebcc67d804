/*
 * Holds one IBluetoothLEServiceHelper so that components can share it. Whoever creates the helper
 * stores it with setBluetoothService, and getBluetoothService returns null until then. Each set
 * replaces the previous helper.
 */
package com.torledor.misa.core.bluetooth;

import com.torledor.misa.core.contracts.services.IBluetoothLEServiceHelper;
import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;

import javax.inject.Inject;

public class BluetoothServiceProvider implements IBluetoothServiceProvider{

    private IBluetoothLEServiceHelper mBluetoothServiceHelper;

    @Inject
    public BluetoothServiceProvider()
    {
    }


    @Override
    public IBluetoothLEServiceHelper getBluetoothService() {
        return mBluetoothServiceHelper;
    }

    @Override
    public void setBluetoothService(IBluetoothLEServiceHelper bluetoothService) {
        mBluetoothServiceHelper = bluetoothService;
    }
}
