/*
 * Chooses the concrete class of a polymorphic base type from a label field, and writes subtypes
 * with that label. labelToSubtype and subtypeToLabel mirror each other and are kept one-to-one by
 * registerSubtype. create builds one delegate per registered subtype, plus the optional default.
 * Reading parses the whole object into a tree, picks a delegate by label and falls back to the
 * default. Writing picks the delegate by the exact runtime class and adds the label only if the
 * delegate's output lacks it.
 */
package com.google.gson.typeadapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Project copy of the gson-extras factory that picks the subtype of a polymorphic base type from
 * a label field. Unlike the library version it keeps the label field in the object (the data
 * classes read it, e.g. Block.type and Watchable.sourceType), and it has a default type that is
 * used for objects whose label is missing or not registered.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
    private Class<?> defaultType;

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        if (typeFieldName == null || baseType == null) {
            throw new NullPointerException();
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<>(baseType, "type");
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        // Uniqueness is checked in both directions, so registering a class under a second label,
        // or a label for a second class, throws.
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type) {
        // The label is the simple class name, so two classes with the same simple name collide and
        // throw.
        return registerSubtype(type, type.getSimpleName());
    }

    public RuntimeTypeAdapterFactory<T> registerDefaultType(Class<? extends T> type) {
        if (type == null) {
            throw new NullPointerException();
        }
        // A later call replaces the previous default. The default has no label unless it is also
        // registered, so its instances are written without an added label.
        defaultType = type;
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Matching uses the exact raw type, so fields declared as a subtype use ordinary adapters
        // without label handling.
        if (type.getRawType() != baseType) {
            return null;
        }

        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so each delegate is the adapter Gson would
            // choose for that subtype without it.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }
        final TypeAdapter<?> defaultDelegate = defaultType != null
                ? gson.getDelegateAdapter(this, TypeToken.get(defaultType)) : null;

        // nullSafe makes JSON null read as null and a null value write as null, without reaching
        // read or write.
        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement jsonElement = Streams.parse(in);
                // getAsJsonObject throws when the value is not an object. A label that is missing,
                // JSON null or unregistered falls back to the default delegate.
                JsonElement labelJsonElement = jsonElement.getAsJsonObject().get(typeFieldName);
                TypeAdapter<?> delegate = null;
                if (labelJsonElement != null && !labelJsonElement.isJsonNull()) {
                    delegate = labelToDelegate.get(labelJsonElement.getAsString());
                }
                if (delegate == null) {
                    delegate = defaultDelegate;
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named "
                            + labelJsonElement + "; did you forget to register a subtype?");
                }
                @SuppressWarnings("unchecked")
                R result = (R) delegate.fromJsonTree(jsonElement);
                return result;
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                Class<?> srcType = value.getClass();
                // Lookup uses the exact runtime class. An instance of an unregistered subclass
                // gets no label, and it is written with the adapter Gson resolves for its own
                // class.
                String label = subtypeToLabel.get(srcType);
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    delegate = (TypeAdapter<R>) gson.getDelegateAdapter(RuntimeTypeAdapterFactory.this, TypeToken.get(srcType));
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + "; did you forget to register a subtype?");
                }
                JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();
                // A field that already has typeFieldName is written as it is, even if its value
                // differs from the registered label.
                if (label != null && !jsonObject.has(typeFieldName)) {
                    jsonObject.add(typeFieldName, new JsonPrimitive(label));
                }
                Streams.write(jsonObject, out);
            }
        }.nullSafe();
    }
}
