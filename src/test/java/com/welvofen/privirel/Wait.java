package com.welvofen.privirel;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits for the app's network answers: idles the main looper until the condition holds, at most 30 seconds. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // nanoTime is unaffected by changes to the wall clock.
        long end = System.nanoTime() + 30_000_000_000L;
        // Idles first, so that work already posted can meet the condition without sleeping.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in 30 s");
            }
            // The sleep lets background threads finish and post their answers, which the next idle
            // runs.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
