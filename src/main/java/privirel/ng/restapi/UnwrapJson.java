/*
 * Runtime-retained annotation carrying one required string, readable through reflection.
 */
package privirel.ng.restapi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnwrapJson {
    String value();
}
