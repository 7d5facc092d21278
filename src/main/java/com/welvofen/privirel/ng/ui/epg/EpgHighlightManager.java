package com.welvofen.privirel.ng.ui.epg;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import privirel.ng.data.Program;

/**
 * Keeps the user's choice of guide highlights in SharedPreferences and tells listeners when an
 * option is switched on or off.
 */
public class EpgHighlightManager {

    public interface HighlightsListener {
        void onHighlightChanged(EpgHighlightOption selectedOption);
    }

    private static final String PREFERENCES_NAME = "EPG_HIGHLIGHTS";

    private final SharedPreferences preferences;
    /**
     * Copy-on-write, so a listener can remove itself from within onHighlightChanged while
     * setEnabled is looping over the list.
     */
    private final List<HighlightsListener> listeners = new CopyOnWriteArrayList<>();

    public EpgHighlightManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void addListener(HighlightsListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told only once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(HighlightsListener listener) {
        listeners.remove(listener);
    }

    public boolean isEnabled(EpgHighlightOption option) {
        // Keyed by the enum constant name; renaming a constant loses its saved choice. Options are
        // off until set.
        return preferences.getBoolean(option.name(), false);
    }

    public void setEnabled(EpgHighlightOption option, boolean enabled) {
        // apply() writes to disk later but updates the in-memory value at once, so listeners
        // already read the new state.
        preferences.edit().putBoolean(option.name(), enabled).apply();
        // Listeners are told even when the value did not change.
        for (HighlightsListener listener : listeners) {
            listener.onHighlightChanged(option);
        }
    }

    /**
     * Returns the first enabled option matching the program, in declaration order, or null when
     * the program is not highlighted.
     */
    public EpgHighlightOption findEnabledHighlightOptionForProgram(Program program) {
        for (EpgHighlightOption option : EpgHighlightOption.values()) {
            if (isEnabled(option) && option.matches(program)) {
                return option;
            }
        }
        return null;
    }

    public void clearHighlightSettings() {
        // Listeners are not told about this reset.
        preferences.edit().clear().apply();
    }
}
