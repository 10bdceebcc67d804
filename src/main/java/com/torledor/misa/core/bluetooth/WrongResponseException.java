/*
 * Checked exception without a message, thrown when a reply differs from the expected bytes.
 */
package com.torledor.misa.core.bluetooth;

class WrongResponseException extends Exception {
    public WrongResponseException(){

    }
}
