/*
 * Receives library load and support failures, plus each command's start, progress, success,
 * failure and finish.
 */
package com.torledor.misa.core.contracts.services;

public interface IVideoManipulationHandler {
    void libraryLoadFailed();

    void libraryNotSupported(String message);

    void commandFailed(String message);

    void commandSucceeded(String message);

    void commandProgress(String message);

    void commandStarted();

    void commandFinished();
}
