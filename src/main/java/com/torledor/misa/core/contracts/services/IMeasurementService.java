/*
 * Declares a single measure operation that yields a UserModel.
 */
package com.torledor.misa.core.contracts.services;

import com.torledor.misa.core.contracts.models.UserModel;

public interface IMeasurementService {
    UserModel measure();
}
