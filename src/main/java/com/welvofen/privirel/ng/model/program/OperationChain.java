/*
 * Collects the operations and parameters of one timer or recording-rule change and reports the
 * outcome once. Callers add operations, set keyed parameters and queue runnables, then call one of
 * the two complete methods. Success informs the listener, runs the runnables, logs an analytics
 * engagement and posts events to the default EventBus. Failure reaches only the listener and the
 * runnables. Afterwards add and complete throw IllegalStateException.
 */
package com.welvofen.privirel.ng.model.program;

import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;

class OperationChain {

    enum Operation {
        REFRESH,
        ADD_SMART_TIMER,
        REMOVE_TIMER,
        REMOVE_WILDCARD,
        ADD_TIMER,
        ADD_WILDCARD,
        UPDATE_WILDCARD
    }
    private Throwable error;
    private List<Operation> chain = new ArrayList<>();
    /**
     * Untyped values under string keys; complete casts them, e.g. "programId" to Long and
     * "wildcard" to WildcardRule, so a value of another type fails with ClassCastException.
     */
    private Map<String, Object> params = new HashMap<>();
    private List<Runnable> runQueue = new ArrayList<>();
    private TimerManager.OnOperationCompletedListener listener;
    private boolean done;

    private OperationChain(TimerManager.OnOperationCompletedListener listener) {
        this.listener = listener;
        done = false;
    }

    /**
     * Marks the chain finished, calls the optional listener, then runs the queued runnables in
     * insertion order.
     */
    private void end(TimerChangedEvent event) {
        done = true;
        if (listener != null) {
            TimerOperationResult result = error == null ? TimerOperationResult.complete(event) : TimerOperationResult.error(error);
            listener.onCompleted(result);
        }
        for (Runnable r : runQueue) {
            r.run();
        }
    }

    /**
     * A rule object stored under "wildcard" wins; otherwise the manager looks the rule up by the
     * Long under "wildcardId".
     */
    private WildcardRule makeWildcardRule(TimerManager manager) {
        if (params.containsKey("wildcard")) {
            return (WildcardRule) params.get("wildcard");
        }
        return manager.getWildcardRule((Long) params.get("wildcardId"));
    }

    static OperationChain newChain() {
        return new OperationChain(null);
    }

    static OperationChain newChain(TimerManager.OnOperationCompletedListener listener) {
        return new OperationChain(listener);
    }

    void add(Operation op) {
        if (done) {
            throw new IllegalStateException();
        }
        chain.add(op);
    }

    void complete(TimerManager manager, String logInputSourceUIElement) {
        // Falls back to the "screen" parameter as the UI source when the caller passes none.
        if (logInputSourceUIElement == null) {
            logInputSourceUIElement = (String) params.get("screen");
        }

        TimerChangedEvent event = null;
        Recording timer = null;
        String action = null;
        String recordingSyntax = null;

        if (done) {
            throw new IllegalStateException();
        }
        // Only the first match in the order ADD_WILDCARD, REMOVE_WILDCARD, UPDATE_WILDCARD,
        // REMOVE_TIMER, ADD_TIMER decides the event and analytics; a chain holding ADD_TIMER and
        // REMOVE_WILDCARD reports a wildcard removal.
        if (chain.contains(Operation.ADD_WILDCARD)) {
            WildcardRule rule = makeWildcardRule(manager);

            event = TimerChangedEvent.wildcardAdded(rule);
            recordingSyntax = "continuous";
            action = "set-recording";
        } else if (chain.contains(Operation.REMOVE_WILDCARD)) {
            WildcardRule rule = makeWildcardRule(manager);

            event = TimerChangedEvent.wildcardRemoved(rule);
            recordingSyntax = "continuous";
            action = "cancel-recording";
        } else if (chain.contains(Operation.UPDATE_WILDCARD)) {
            WildcardRule rule = makeWildcardRule(manager);

            // Leaves recordingSyntax null, and "update-recording-rule" matches neither logging
            // branch below, so updates post an event but log nothing.
            event = TimerChangedEvent.wildcardUpdated(rule);
            action = "update-recording-rule";
        } else if (chain.contains(Operation.REMOVE_TIMER)) {
            Long programId = (Long) params.get("programId");

            if (programId != null) {
                timer = manager.getTimer(programId);
            }
            event = TimerChangedEvent.removed(programId);
            action = "cancel-recording";
            recordingSyntax = "single";
        } else if (chain.contains(Operation.ADD_TIMER)) {
            Long programId = (Long) params.get("programId");

            if (programId != null) {
                timer = manager.getTimer(programId);
            }
            event = TimerChangedEvent.added(programId);
            action = "set-recording";
            recordingSyntax = "single";
        }
        // Runs before logging and posting, so the listener and queued runnables see completion
        // before EventBus subscribers get the event.
        end(event);
        // Stays null when nothing above matched, e.g. a chain of only REFRESH or ADD_SMART_TIMER;
        // then only the refresh event can be posted.
        if (action != null) {

            PrivirelContainer container = null;
            PrivirelContent content = null;

            // The wildcard branches never set timer, so their logs carry a null container and
            // content.
            if (timer != null) {
                container = new PrivirelContainer(null, timer.getChannelName(), Integer.toString(timer.getChannelId()));
                content = new PrivirelContent(timer.getContentType().name(), timer.getContentName(), timer.getContentId(), null, null, null, null);
            }

            if (action == "set-recording") {
                PrivirelAnalytics.engagement.logContentEngagementAddRecordingRule(logInputSourceUIElement, container, content, "click", recordingSyntax);
            } else if (action == "cancel-recording") {
                PrivirelAnalytics.engagement.logContentEngagementCancelRecordingRule(logInputSourceUIElement, container, content, "click", recordingSyntax);
            }
        }
        if (event != null) {
            EventBus.getDefault().post(event);
        }
        if (chain.contains(Operation.REFRESH)) {
            EventBus.getDefault().post(new TimersChangedEvent());
        }
    }

    /**
     * Ends the chain with no analytics or EventBus posts; the listener gets the error result.
     */
    void complete(Throwable error) {
        if (done) {
            throw new IllegalStateException();
        }
        this.error = error;
        end(null);
    }

    /**
     * Runnables added after the chain ended never run, since end walks the queue once.
     */
    void doAfter(Runnable r) {
        runQueue.add(r);
    }

    void setParameter(String key, Object value) {
        params.put(key, value);
    }
}
