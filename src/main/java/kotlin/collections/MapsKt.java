/*
 * Static facade that forwards map helpers to MapsKt__MapsKt and MapsKt__MapsJVMKt and adds no
 * logic of its own, so callers reach all of them through one class that also inherits
 * MapsKt___MapsKt.
 */
package kotlin.collections;

import java.util.Map;

import kotlin.Pair;

/**
 * Each method passes its arguments straight through and returns the delegate's result unchanged,
 * so handling of null, empty and duplicate-key input is decided entirely by the delegates.
 */
public abstract class MapsKt extends MapsKt___MapsKt {
    public static <K, V> Map<K,V> build(Map<K,V> builder) {
        return MapsKt__MapsJVMKt.build(builder);
    }

    public static <K, V> Map<K,V> createMapBuilder() {
        return MapsKt__MapsJVMKt.createMapBuilder();
    }

    public static <K, V> Map<K,V> emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static <K, V> V getValue(Map<K,V> v, K k) {
        return MapsKt__MapsKt.getValue(v, k);
    }

    public static int mapCapacity(int i) {
        return MapsKt__MapsJVMKt.mapCapacity(i);
    }

    public static <K, V> Map<K,V> mapOf(Pair<K,V>... pari) {
        return MapsKt__MapsKt.mapOf(pari);
    }

    public static <K, V> Map<K, V> toMap(Iterable<Pair<K,V>> iterable) {
        return MapsKt__MapsKt.toMap(iterable);
    }

    public static <K,V> Map<K,V> toMap(Map<K,V> v) {
        return MapsKt__MapsKt.toMap(v);
    }

    public static <K,V> Map<K,V> toMutableMap(Map<K,V> v) {
        return MapsKt__MapsKt.toMutableMap(v);
    }
}
