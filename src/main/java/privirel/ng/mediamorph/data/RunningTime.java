/*
 * Holds a running time as deserialized, in three forms: total milliseconds, minutes and
 * preformatted text. Nothing here keeps the three forms consistent.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

@SuppressWarnings("unused")
public class RunningTime implements Serializable
{
    private long totalMs;
    private int minutes;
    private String formatted;

    public String getFormatted() {
        return formatted;
    }

    public int getMinutes() {
        return minutes;
    }

    public long getTotalMs() {
        return totalMs;
    }
}
