package com.welvofen.privirel.ui;

/**
 * EventBus event posted when the user is being logged out, before the session state is cleared.
 */
public class LogoutEvent {
    /**
     * The reason given by whoever posted the event.
     */
    public final PrivirelApplication.LogoutReason reason;

    public LogoutEvent(PrivirelApplication.LogoutReason reason) {
        this.reason = reason;
    }
}
