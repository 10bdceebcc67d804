package com.torledor.misa.core.contracts.models;

/**
 * A user as the measurement repository and service hand it on; nothing reads a member yet.
 */
public class UserModel {
}
