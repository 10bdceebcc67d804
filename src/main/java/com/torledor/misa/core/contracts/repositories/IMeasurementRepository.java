/*
 * Declares lookup of a UserModel by a long id.
 */
package com.torledor.misa.core.contracts.repositories;

import com.torledor.misa.core.contracts.models.UserModel;

public interface IMeasurementRepository {
    UserModel get (long id);
}
