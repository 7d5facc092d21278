/*
 * Wraps the outcome of one timer operation: a TimerChangedEvent on success, or a Throwable on
 * failure, built only through the package-level complete and error factories. On failure the
 * constructor asks RetrofitUtil once for the error message and status code. Callers can then test
 * for specific failures with the two isError overloads without inspecting the Throwable.
 */
package com.welvofen.privirel.ng.model.program;

import privirel.RetrofitUtil;

/**
 * Represents result of timer operation.  Holds the timer change event on
 * success and the error if the operation failed.
 */
public class TimerOperationResult {
    public final TimerChangedEvent event;
    private final Throwable error;
    private final String errorMessage;
    private final int statusCode;

    private TimerOperationResult(TimerChangedEvent result) {
        this.event = result;
        error = null;
        errorMessage = null;
        // A success has no status code; -1 is the value kept for it.
        statusCode = -1;
    }

    private TimerOperationResult(Throwable throwable) {
        event = null;
        error = throwable;
        errorMessage = RetrofitUtil.getErrorMessage(error);
        statusCode = RetrofitUtil.getStatusCode(error);
    }

    public boolean isSuccess() {
        // Success is decided only by the absence of a stored error, not by whether an event is
        // present.
        return error == null;
    }

    static TimerOperationResult complete(TimerChangedEvent event) {
        return new TimerOperationResult(event);
    }

    static TimerOperationResult error(Throwable throwable) {
        return new TimerOperationResult(throwable);
    }

    public boolean isError(int statusCode) {
        return statusCode == this.statusCode;
    }

    /**
     * Calls equals on the argument, so the argument must not be null; a success result stores a
     * null message and never matches.
     */
    public boolean isError(String errorMessage) {
        return errorMessage.equals(this.errorMessage);
    }
}
