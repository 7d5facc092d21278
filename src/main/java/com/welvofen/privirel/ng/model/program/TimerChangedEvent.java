/*
 * Describes one change to recording timers for EventBus subscribers, using immutable public
 * fields. The constructor is private and the factories package-private, so only code in this
 * package creates events, and each factory fixes the action.
 */
package com.welvofen.privirel.ng.model.program;

import privirel.ng.data.WildcardRule;

public class TimerChangedEvent {

    public enum Action {
        ADDED,
        WILDCARD_ADDED,
        WILDCARD_REMOVED,
        WILDCARD_UPDATED,
        REMOVED,
        INDIVIDUAL_UPDATED
    }

    public final Action action;
    /**
     * The wildcard factories set this to -1 and carry the rule instead; the program factories
     * leave rule null.
     */
    public final long programId;
    public final WildcardRule rule;

    private TimerChangedEvent(Action action, long programId, WildcardRule rule) {
        this.action = action;
        this.programId = programId;
        this.rule = rule;
    }

    static TimerChangedEvent added(long programId) {
        return new TimerChangedEvent(Action.ADDED, programId, null);
    }

    static TimerChangedEvent wildcardAdded(WildcardRule rule) {
        return new TimerChangedEvent(Action.WILDCARD_ADDED, -1, rule);
    }

    static TimerChangedEvent wildcardRemoved(WildcardRule rule) {
        return new TimerChangedEvent(Action.WILDCARD_REMOVED, -1, rule);
    }

    static TimerChangedEvent wildcardUpdated(WildcardRule rule) {
        return new TimerChangedEvent(Action.WILDCARD_UPDATED, -1, rule);
    }

    static TimerChangedEvent removed(long programId) {
        return new TimerChangedEvent(Action.REMOVED, programId, null);
    }

    static TimerChangedEvent individualUpdated(long programId) {
        return new TimerChangedEvent(Action.INDIVIDUAL_UPDATED, programId, null);
    }
}
