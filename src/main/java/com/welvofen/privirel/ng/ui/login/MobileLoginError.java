/*
 * Callback that reports whether a mobile login error was handled.
 */
package com.welvofen.privirel.ng.ui.login;

public interface MobileLoginError {
    boolean handleError(MobileLoginOperation.ErrorCode errorCode);
}
