/*
 * Supplies IMeasurementService through an injected constructor that takes a measurement repository
 * and a Bluetooth service. measure() returns null on every call, so callers must handle a null
 * UserModel.
 */
package com.torledor.misa.core.service;

import com.torledor.misa.core.contracts.models.UserModel;
import com.torledor.misa.core.contracts.repositories.IMeasurementRepository;
import com.torledor.misa.core.contracts.services.IBluetoothService;
import com.torledor.misa.core.contracts.services.IMeasurementService;

import javax.inject.Inject;

public class MeasurementService implements IMeasurementService {
    @Inject
    public MeasurementService(IMeasurementRepository measurementRepository, IBluetoothService bluetoothService){

    }

    @Override
    public UserModel measure() {
        return null;
    }
}
