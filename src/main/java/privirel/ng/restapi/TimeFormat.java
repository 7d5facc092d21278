/*
 * Runtime-retained annotation that picks one of three time styles, readable through reflection.
 */
package privirel.ng.restapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TimeFormat {
    /**
     * Leaving the value out selects DEFAULT.
     */
    Style value() default Style.DEFAULT;

    enum Style {
        MILLISECONDS,
        SECONDS,
        DEFAULT
    }
}
