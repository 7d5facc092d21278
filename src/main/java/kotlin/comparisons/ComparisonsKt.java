/*
 * Static facade that forwards comparison helpers unchanged to ComparisonsKt__ComparisonsKt and
 * ComparisonsKt___ComparisonsJvmKt, on top of the members it inherits from
 * ComparisonsKt___ComparisonsKt.
 */
package kotlin.comparisons;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public abstract class ComparisonsKt extends ComparisonsKt___ComparisonsKt {
    public static <T extends Comparable<?>> int compareValues(T a, T b) {
        return ComparisonsKt__ComparisonsKt.compareValues(a, b);
    }

    public static <T> int compareValuesBy(T a, T b, Function1<T, ?>... selectors) {
        return ComparisonsKt__ComparisonsKt.compareValuesBy(a, b, selectors);
    }

    /**
     * The first value is a required argument and the rest are varargs, so at least one value is
     * always supplied even when others is empty.
     */
    public static float maxOf(float a, float... others) {
        return ComparisonsKt___ComparisonsJvmKt.maxOf(a, others);
    }

    public static float minOf(float a, float... others) {
        return ComparisonsKt___ComparisonsJvmKt.minOf(a, others);
    }

    public static <T extends Comparable<?>> Comparator<T> naturalOrder() {
        return ComparisonsKt__ComparisonsKt.naturalOrder();
    }
}
