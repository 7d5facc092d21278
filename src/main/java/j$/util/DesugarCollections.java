/*
 * Runs sort, removeIf and the newer Map operations against synchronized collections while holding
 * their lock. A static block uses reflection to look up the lock field, the backing-collection
 * field and two lock-taking constructors on the JDK's synchronized wrappers, and leaves each
 * handle null when a lookup fails. sort and removeIf read those fields from an existing wrapper,
 * lock its mutex and act on the collection inside it. synchronizedMap instead returns a
 * SynchronizedMap that guards every call with one mutex and uses the constructor handles so that
 * its views share that mutex.
 */
package j$.util;

import j$.util.function.Predicate;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public class DesugarCollections {
    /**
     * Class of the wrapper that Collections.synchronizedCollection returns; the JDK's synchronized
     * set and list wrappers extend it, so fields found on it can be read from either.
     */
    public static final Class synchronizedCollectionClass;
    /**
     * A LinkedList is not RandomAccess, so wrapping it yields the plain synchronized-list class
     * rather than the random-access subclass an ArrayList would give.
     */
    static final Class synchronizedListClass = Collections.synchronizedList(new LinkedList()).getClass();
    /**
     * Null when the wrapper has no field of this name; sort and removeIf then act without taking
     * any lock.
     */
    private static final Field mutexField;
    /**
     * Read by sort and removeIf to reach the collection inside a wrapper.
     */
    private static final Field collectionField;
    /**
     * Both constructors take a backing collection plus the object to lock on. When one is null,
     * SynchronizedMap falls back to the one-argument Collections factories.
     */
    private static final Constructor synchronizedSetConstructor;
    private static final Constructor synchronizedCollectionConstructor;

    static {
        Constructor constructor;
        // Assigned before the field lookups and the collection-constructor lookup, which all read
        // it; the empty ArrayList exists only to obtain the wrapper's class.
        synchronizedCollectionClass = Collections.synchronizedCollection(new ArrayList()).getClass();
        Field mutex = null;
        try {
            // getDeclaredField sees only fields declared by this exact class, not inherited ones;
            // a miss lands in the catch and leaves the handle null.
            mutex = synchronizedCollectionClass.getDeclaredField("mutex");
        } catch (NoSuchFieldException unused) {
        }
        mutexField = mutex;
        if (mutexField != null) {
            // The field is not public; without setAccessible, Field.get throws
            // IllegalAccessException.
            mutexField.setAccessible(true);
        }
        Field field = null;
        try {
            field = synchronizedCollectionClass.getDeclaredField("c");
        } catch (NoSuchFieldException unused2) {
        }
        collectionField = field;
        if (collectionField != null) {
            collectionField.setAccessible(true);
        }
        // The set wrapper is its own class, so its constructor is looked up there and not on
        // synchronizedCollectionClass.
        Class<?> cls = Collections.synchronizedSet(new HashSet<>()).getClass();
        Constructor constructor2 = null;
        try {
            // Only a constructor declared with exactly (Set, Object) matches.
            constructor = cls.getDeclaredConstructor(Set.class, Object.class);
        } catch (NoSuchMethodException unused3) {
            constructor = null;
        }
        synchronizedSetConstructor = constructor;
        if (synchronizedSetConstructor != null) {
            synchronizedSetConstructor.setAccessible(true);
        }
        try {
            constructor2 = synchronizedCollectionClass.getDeclaredConstructor(Collection.class, Object.class);
        } catch (NoSuchMethodException unused4) {
        }
        synchronizedCollectionConstructor = constructor2;
        if (synchronizedCollectionConstructor != null) {
            synchronizedCollectionConstructor.setAccessible(true);
        }
    }

    /**
     * Passes the wrapper's backing list and the comparator to a.C. When the lock field exists, the
     * call runs inside synchronized on the same mutex the wrapper's own methods use, so no other
     * thread working through the wrapper can interleave; otherwise a.C runs unlocked. list must be
     * an instance of a class that has the probed fields, or Field.get throws
     * IllegalArgumentException.
     */
    static void sort(final List list, final java.util.Comparator comparator) {
        if (mutexField == null) {
            try {
                j$.util.a.C((List) collectionField.get(list), comparator);
                return;
            } catch (IllegalAccessException e) {
                // IllegalAccessException is checked, so both branches rethrow it as an unchecked
                // Error whose message names the branch.
                throw new Error("Runtime illegal access in synchronized collection sort fall-back.", e);
            }
        } else {
            try {
                synchronized (mutexField.get(list)) {
                    j$.util.a.C((List) collectionField.get(list), comparator);
                }
            } catch (IllegalAccessException e2) {
                throw new Error("Runtime illegal access in synchronized list sort.", e2);
            }
        }
    }

    /**
     * Uses the same lock handling as sort and returns a boolean. A backing collection that is a b
     * answers through its e, and any other goes through a.h; the test runs on the unwrapped
     * collection, not on the wrapper.
     */
    static boolean removeIf(final Collection collection, final Predicate predicate) {
        if (mutexField == null) {
            try {
                Collection collection2 = (Collection) collectionField.get(collection);
                if (collection2 instanceof b) {
                    return ((b) collection2).e(predicate);
                }
                return j$.util.a.h(collection2, predicate);
            } catch (IllegalAccessException e) {
                throw new Error("Runtime illegal access in synchronized collection removeIf fall-back.", e);
            }
        } else {
            try {
                synchronized (mutexField.get(collection)) {
                    Collection collection3 = (Collection) collectionField.get(collection);
                    if (collection3 instanceof b) {
                        return ((b) collection3).e(predicate);
                    }
                    return j$.util.a.h(collection3, predicate);
                }
            } catch (IllegalAccessException e2) {
                throw new Error("Runtime illegal access in synchronized collection removeIf.", e2);
            }
        }
    }

    /**
     * Each call builds a new wrapper, even around a map that is already one; a null map fails at
     * once with NullPointerException.
     */
    public static <K, V> java.util.Map<K, V> synchronizedMap(java.util.Map<K, V> map) {
        return new SynchronizedMap(map);
    }

    /**
     * Implements both java.util.Map and j$.util.Map, so compute, computeIfAbsent,
     * computeIfPresent, forEach, merge and replaceAll each appear twice, once per function-type
     * family. Both versions reach the same a.* helper under the same lock.
     */
    private static class SynchronizedMap implements java.util.Map, Serializable, Map {
        /**
         * The view caches are transient: after deserialization they are null and the next view
         * call rebuilds them, while map and mutex are serialized with the wrapper.
         */
        private transient Set keySet;
        private transient Set entrySet;
        private transient Collection values;
        private final java.util.Map map;
        final Object mutex;

        SynchronizedMap(java.util.Map map2) {
            Objects.requireNonNull(map2);
            this.map = map2;
            // Because the lock is the wrapper itself, a caller can synchronize on the returned
            // map, for instance while iterating a view, and exclude every method here for the
            // whole block.
            this.mutex = this;
        }

        @Override
        public Object compute(Object k, BiFunction biFunction) {
            // k.u is applied before the lock is taken, but the callback itself runs with the lock
            // held, so a slow callback stalls every other caller of this map.
            j$.util.function.BiFunction wrappedFunction = j$.wrappers.k.u(biFunction);
            synchronized (this.mutex) {
                return j$.util.a.m(this.map, k, wrappedFunction);
            }
        }

        @Override
        public Object computeIfAbsent(Object k, Function function) {
            j$.util.function.Function wrappedFunction = j$.wrappers.o.a(function);
            synchronized (this.mutex) {
                return j$.util.a.n(this.map, k, wrappedFunction);
            }
        }

        @Override
        public Object computeIfPresent(Object k, BiFunction biFunction) {
            j$.util.function.BiFunction wrappedFunction = j$.wrappers.k.u(biFunction);
            synchronized (this.mutex) {
                return j$.util.a.o(this.map, k, wrappedFunction);
            }
        }

        @Override
        public void forEach(BiConsumer biConsumer) {
            j$.util.function.BiConsumer wrappedConsumer = j$.wrappers.i.a(biConsumer);
            synchronized (this.mutex) {
                j$.util.a.u(this.map, wrappedConsumer);
            }
        }

        @Override
        public Object merge(Object k, Object v, BiFunction biFunction) {
            j$.util.function.BiFunction wrappedFunction = j$.wrappers.k.u(biFunction);
            synchronized (this.mutex) {
                return j$.util.a.w(this.map, k, v, wrappedFunction);
            }
        }

        @Override
        public void replaceAll(BiFunction biFunction) {
            j$.util.function.BiFunction wrappedFunction = j$.wrappers.k.u(biFunction);
            synchronized (this.mutex) {
                j$.util.a.B(this.map, wrappedFunction);
            }
        }

        @Override // java.util.Map
        public Collection values() {
            Collection collection;
            synchronized (this.mutex) {
                // Built lazily under the lock, so concurrent first calls create one wrapper and
                // every later call returns that same instance.
                if (this.values == null) {
                    Collection values2 = this.map.values();
                    Object obj = this.mutex;
                    // With the reflective constructor the view locks on this map's mutex. The
                    // Collections.synchronizedCollection fallback locks on the view wrapper
                    // itself, so view calls and map calls then use different locks.
                    if (synchronizedCollectionConstructor != null) {
                        try {
                            this.values = (Collection) synchronizedCollectionConstructor.newInstance(values2, obj);
                        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                            throw new Error("Unable to instantiate a synchronized list.", e);
                        }
                    } else {
                        this.values = Collections.synchronizedCollection(values2);
                    }
                }
                collection = this.values;
            }
            return collection;
        }

        /**
         * Makes the same constructor-or-fallback choice as values, shared by keySet and entrySet.
         */
        private Set synchronizedSet(Set set, Object obj) {
            if (synchronizedSetConstructor == null) {
                return Collections.synchronizedSet(set);
            }
            try {
                return (Set) synchronizedSetConstructor.newInstance(set, obj);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new Error("Unable to instantiate a synchronized list.", e);
            }
        }

        @Override // java.util.Map
        public int size() {
            int size;
            synchronized (this.mutex) {
                size = this.map.size();
            }
            return size;
        }

        @Override // java.util.Map
        public boolean isEmpty() {
            boolean isEmpty;
            synchronized (this.mutex) {
                isEmpty = this.map.isEmpty();
            }
            return isEmpty;
        }

        @Override // java.util.Map
        public boolean containsKey(Object obj) {
            boolean containsKey;
            synchronized (this.mutex) {
                containsKey = this.map.containsKey(obj);
            }
            return containsKey;
        }

        @Override // java.util.Map
        public boolean containsValue(Object obj) {
            boolean containsValue;
            synchronized (this.mutex) {
                containsValue = this.map.containsValue(obj);
            }
            return containsValue;
        }

        @Override // java.util.Map
        public Object get(Object obj) {
            Object v;
            synchronized (this.mutex) {
                v = this.map.get(obj);
            }
            return v;
        }

        @Override // java.util.Map
        public Object getOrDefault(Object obj, Object v) {
            Object v2;
            synchronized (this.mutex) {
                v2 = j$.util.a.v(this.map, obj, v);
            }
            return v2;
        }

        @Override // java.util.Map
        public Object put(Object k, Object v) {
            Object put;
            synchronized (this.mutex) {
                put = this.map.put(k, v);
            }
            return put;
        }

        @Override // java.util.Map
        public Object remove(Object obj) {
            Object remove;
            synchronized (this.mutex) {
                remove = this.map.remove(obj);
            }
            return remove;
        }

        @Override // java.util.Map
        public void putAll(java.util.Map map) {
            synchronized (this.mutex) {
                this.map.putAll(map);
            }
        }

        @Override // java.util.Map
        public void clear() {
            synchronized (this.mutex) {
                this.map.clear();
            }
        }

        @Override // java.util.Map
        public Set keySet() {
            Set set;
            synchronized (this.mutex) {
                if (this.keySet == null) {
                    this.keySet = synchronizedSet(this.map.keySet(), this.mutex);
                }
                set = this.keySet;
            }
            return set;
        }

        @Override // java.util.Map
        public Set entrySet() {
            Set set;
            synchronized (this.mutex) {
                if (this.entrySet == null) {
                    this.entrySet = synchronizedSet(this.map.entrySet(), this.mutex);
                }
                set = this.entrySet;
            }
            return set;
        }

        @Override // java.util.Map
        public boolean equals(Object obj) {
            // The identity check needs no lock, so m.equals(m) returns true without touching the
            // backing map; any other argument is judged by the backing map's own equals.
            if (this == obj) {
                return true;
            }
            boolean equals;
            synchronized (this.mutex) {
                equals = this.map.equals(obj);
            }
            return equals;
        }

        @Override // java.util.Map
        public int hashCode() {
            int hashCode;
            synchronized (this.mutex) {
                hashCode = this.map.hashCode();
            }
            return hashCode;
        }

        @Override // java.util.Map
        public String toString() {
            String obj;
            synchronized (this.mutex) {
                obj = this.map.toString();
            }
            return obj;
        }

        @Override // j$.util.Map
        public Object replace(Object k, Object v) {
            Object replace;
            synchronized (this.mutex) {
                // This group calls a.* helpers with the backing map and holds the lock across each
                // whole call, so no other method here runs while the helper works on the map.
                replace = j$.util.a.z(this.map, k, v);
            }
            return replace;
        }

        @Override // j$.util.Map
        public boolean replace(Object k, Object v, Object v2) {
            boolean replaced;
            synchronized (this.mutex) {
                replaced = j$.util.a.A(this.map, k, v, v2);
            }
            return replaced;
        }

        @Override // j$.util.Map
        public Object putIfAbsent(Object k, Object v) {
            Object result;
            synchronized (this.mutex) {
                result = j$.util.a.x(this.map, k, v);
            }
            return result;
        }

        @Override // j$.util.Map
        public boolean remove(Object obj, Object obj2) {
            boolean removed;
            synchronized (this.mutex) {
                removed = j$.util.a.y(this.map, obj, obj2);
            }
            return removed;
        }

        @Override // j$.util.Map
        public Object compute(Object k, j$.util.function.BiFunction biFunction) {
            Object result;
            synchronized (this.mutex) {
                result = j$.util.a.m(this.map, k, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public Object computeIfAbsent(Object k, j$.util.function.Function function) {
            Object result;
            synchronized (this.mutex) {
                result = j$.util.a.n(this.map, k, function);
            }
            return result;
        }

        @Override // j$.util.Map
        public Object computeIfPresent(Object k, j$.util.function.BiFunction biFunction) {
            Object result;
            synchronized (this.mutex) {
                result = j$.util.a.o(this.map, k, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public void forEach(j$.util.function.BiConsumer biConsumer) {
            synchronized (this.mutex) {
                j$.util.a.u(this.map, biConsumer);
            }
        }

        @Override // j$.util.Map
        public Object merge(Object k, Object v, j$.util.function.BiFunction biFunction) {
            Object result;
            synchronized (this.mutex) {
                result = j$.util.a.w(this.map, k, v, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public void replaceAll(j$.util.function.BiFunction biFunction) {
            synchronized (this.mutex) {
                j$.util.a.B(this.map, biFunction);
            }
        }
    }
}
