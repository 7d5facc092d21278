/*
 * Carries no data; its arrival alone signals that timers changed, and only code in this package
 * can create one.
 */
package com.welvofen.privirel.ng.model.program;

public class TimersChangedEvent {
    TimersChangedEvent() {
    }
}
