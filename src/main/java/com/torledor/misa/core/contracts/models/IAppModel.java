/*
 * Declares an empty interface, so implementing it requires no members.
 */
package com.torledor.misa.core.contracts.models;

public interface IAppModel {

}
