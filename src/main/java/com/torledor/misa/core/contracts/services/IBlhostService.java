/*
 * Declares an interface with no methods for implementers to supply.
 */
package com.torledor.misa.core.contracts.services;

public interface IBlhostService {
}
