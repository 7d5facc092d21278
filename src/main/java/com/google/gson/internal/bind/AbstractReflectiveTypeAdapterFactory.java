package com.google.gson.internal.bind;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.internal.reflect.ReflectionHelper;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

/**
 * Base for type adapter factories that bind JSON names to the fields of a class the way Gson's
 * reflective adapter does (field naming, {@link SerializedName} with alternates, {@link JsonAdapter},
 * exclusions, generic field types resolved against the subclass), leaving to the subclass which
 * types it handles and how it walks the JSON.
 */
public abstract class AbstractReflectiveTypeAdapterFactory implements TypeAdapterFactory {
    private final ConstructorConstructor constructorConstructor;
    private final FieldNamingStrategy fieldNamingPolicy;
    private final Excluder excluder;
    private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;

    public AbstractReflectiveTypeAdapterFactory(ConstructorConstructor constructorConstructor,
                                                FieldNamingStrategy fieldNamingPolicy, Excluder excluder,
                                                JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
        this.jsonAdapterFactory = jsonAdapterFactory;
    }

    protected <T> ObjectConstructor<T> getConstructor(TypeToken<T> type) {
        return constructorConstructor.get(type);
    }

    protected boolean excludeField(Field field, boolean serialize) {
        // A field is excluded for a direction when its declared type or the field itself is
        // excluded.
        return excluder.excludeClass(field.getType(), serialize) || excluder.excludeField(field, serialize);
    }

    /**
     * The JSON names of a field: the serialized name first, then its alternates.
     */
    private List<String> getFieldNames(Field field) {
        SerializedName annotation = field.getAnnotation(SerializedName.class);
        if (annotation == null) {
            // Without @SerializedName the naming policy gives the one name.
            return Collections.singletonList(fieldNamingPolicy.translateName(field));
        }
        String[] alternates = annotation.alternate();
        List<String> names = new ArrayList<>(alternates.length + 1);
        names.add(annotation.value());
        Collections.addAll(names, alternates);
        return names;
    }

    /**
     * Binds every included field of the class and its superclasses, keyed by JSON name.
     *
     * @throws IllegalArgumentException when two fields have the same JSON name
     */
    protected Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type, Class<?> raw) {
        Map<String, BoundField> result = new LinkedHashMap<>();
        // An interface has no instance fields to bind.
        if (raw.isInterface()) {
            return result;
        }

        Type declaredType = type.getType();
        // Object's own fields are never bound.
        while (raw != Object.class) {
            // a field of a subclass hides a superclass field of the same JSON name
            Set<String> inherited = new HashSet<>(result.keySet());
            // A field is bound when at least one direction keeps it, and each bound field carries
            // its own two flags.
            for (Field field : raw.getDeclaredFields()) {
                boolean serialize = !excludeField(field, true);
                boolean deserialize = !excludeField(field, false);
                if (!serialize && !deserialize) {
                    continue;
                }
                // Needed before get and set can reach private fields.
                ReflectionHelper.makeAccessible(field);
                // Type variables resolve against the declared type: a T field of Box<T> reached
                // through Box<String> binds as String.
                TypeToken<?> fieldType = TypeToken.get($Gson$Types.resolve(type.getType(), raw, field.getGenericType()));

                BoundField duplicate = null;
                // Copied because the naming-policy path returns an immutable singleton list that
                // removeAll could not change.
                List<String> names = new ArrayList<>(getFieldNames(field));
                // A name a subclass field already holds is dropped. A field whose names are all
                // taken is not bound at all.
                names.removeAll(inherited);
                for (int i = 0; i < names.size(); i++) {
                    // only the first name is written, the alternates are read only
                    BoundField boundField = createBoundField(context, field, names.get(i), fieldType,
                            serialize && i == 0, deserialize);
                    // Records the first entry replaced while binding this class, including a field
                    // that repeats one of its own names.
                    BoundField replaced = result.put(names.get(i), boundField);
                    if (duplicate == null) {
                        duplicate = replaced;
                    }
                }
                if (duplicate != null) {
                    // The message names the requested type, even when the clash is in a
                    // superclass.
                    throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + duplicate.name);
                }
            }
            // The superclass is resolved so its type variables carry the subclass's arguments.
            type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
            raw = type.getRawType();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private BoundField createBoundField(final Gson context, final Field field, String name,
                                        final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
        final boolean primitive = Primitives.isPrimitive(fieldType.getRawType());

        TypeAdapter<?> annotated = null;
        JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
        if (annotation != null) {
            annotated = jsonAdapterFactory.getTypeAdapter(constructorConstructor, context, fieldType, annotation);
        }
        final boolean jsonAdapterPresent = annotated != null;
        // An adapter from @JsonAdapter replaces the one Gson would pick for the field type.
        final TypeAdapter<Object> typeAdapter = (TypeAdapter<Object>) (jsonAdapterPresent ? annotated : context.getAdapter(fieldType));

        return new BoundField(name, serialize, deserialize) {
            @Override
            public boolean writeField(Object value) throws IOException, IllegalAccessException {
                if (!serialized) {
                    return false;
                }
                // a field pointing at its own object would recurse forever
                return field.get(value) != value;
            }

            @Override
            public void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException {
                Object fieldValue = field.get(value);
                // Without @JsonAdapter, the wrapper may switch to the adapter of the value's
                // runtime class, for example a subclass held in a base-typed field.
                TypeAdapter<Object> adapter = jsonAdapterPresent
                        ? typeAdapter
                        : new TypeAdapterRuntimeTypeWrapper<>(context, typeAdapter, fieldType.getType());
                adapter.write(writer, fieldValue);
            }

            @Override
            public void read(JsonReader reader, Object value) throws IOException, IllegalAccessException {
                // The JSON value is consumed even when it is not assigned.
                Object fieldValue = typeAdapter.read(reader);
                // JSON null leaves a primitive field at its default
                if (fieldValue != null || !primitive) {
                    field.set(value, fieldValue);
                }
            }
        };
    }

    /**
     * One field of a class bound to one JSON name.
     */
    public abstract static class BoundField {
        public final String name;
        public final boolean serialized;
        public final boolean deserialized;

        protected BoundField(String name, boolean serialized, boolean deserialized) {
            this.name = name;
            this.serialized = serialized;
            this.deserialized = deserialized;
        }

        /**
         * Whether the field of the given object is to be written.
         */
        public abstract boolean writeField(Object value) throws IOException, IllegalAccessException;

        /**
         * Writes the field of the given object.
         */
        public abstract void write(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

        /**
         * Reads the next JSON value into the field of the given object.
         */
        public abstract void read(JsonReader reader, Object value) throws IOException, IllegalAccessException;
    }
}
