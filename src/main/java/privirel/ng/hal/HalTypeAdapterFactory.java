/*
 * A Gson factory that builds reflective adapters only for classes that carry HalResource
 * themselves or on a superclass. It returns null for every other type, so Gson asks its next
 * factory. The adapter reads HAL JSON into flat Java objects by opening each wrapper object and
 * skipping names that have no bound field. It writes the bound fields back as one flat object with
 * no wrappers.
 */
package privirel.ng.hal;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.bind.AbstractReflectiveTypeAdapterFactory;
import com.google.gson.internal.bind.JsonAdapterAnnotationTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * Reads classes marked with {@link HalResource}: the members of the "_links" and "_embedded"
 * objects are read into the fields of the same name, like the plain properties. An
 * {@link AsyncResource} field gets its link or its embedded value through
 * {@link AsyncResourceTypeAdapterFactory}, which tells the two apart by the JSON path.
 */
public final class HalTypeAdapterFactory extends AbstractReflectiveTypeAdapterFactory {
    private static final String LINKS = "_links";
    private static final String EMBEDDED = "_embedded";

    /**
     * Passes Gson's internal helpers straight to the reflective base class, which uses them to
     * find constructors, apply field naming and exclusions, and honour JsonAdapter annotations.
     */
    public HalTypeAdapterFactory(ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy,
                                 Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        super(constructorConstructor, fieldNamingPolicy, excluder, jsonAdapterFactory);
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        if (!isHalResource(raw)) return null;
        ObjectConstructor<T> constructor = getConstructor(type);
        return new Adapter<>(constructor, getBoundFields(gson, type, raw));
    }

    private static boolean isHalResource(Class<?> raw) {
        // Walks up the superclass chain, so a subclass of an annotated class is also read as a HAL
        // resource; interfaces are not checked.
        for (Class<?> c = raw; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(HalResource.class)) return true;
        }
        return false;
    }

    public static final class Adapter<T> extends TypeAdapter<T> {
        private final ObjectConstructor<T> constructor;
        private final Map<String, BoundField> boundFields;

        Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields) {
            this.constructor = constructor;
            this.boundFields = boundFields;
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // A JSON null gives a null object without calling the constructor; nextNull consumes
            // the token so the reader stays in step.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            T instance = constructor.construct();

            try {
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    // Wrapper members are read only one level down. A name that appears both at
                    // top level and inside a wrapper is read twice, and the later value overwrites
                    // the earlier one.
                    if (LINKS.equals(name) || EMBEDDED.equals(name)) {
                        in.beginObject();
                        while (in.hasNext()) {
                            readField(in, in.nextName(), instance);
                        }
                        in.endObject();
                    } else {
                        readField(in, name, instance);
                    }
                }
                in.endObject();
            } catch (IllegalStateException e) {
                // An IllegalStateException from the reader means the JSON had an unexpected shape,
                // such as "_links" holding an array, so it is reported as a syntax error.
                throw new JsonSyntaxException(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }

            return instance;
        }

        private void readField(JsonReader in, String name, T instance) throws IOException, IllegalAccessException {
            BoundField field = boundFields.get(name);
            // Unknown names and fields marked as not deserialized are skipped with skipValue,
            // which consumes the whole value, nested objects included, so reading continues at the
            // next name.
            if (field != null && field.deserialized) {
                field.read(in, instance);
            } else {
                in.skipValue();
            }
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }

            out.beginObject();
            try {
                for (BoundField boundField : boundFields.values()) {
                    // writeField decides for each field whether it is serialized; fields it
                    // rejects are left out together with their names.
                    if (boundField.writeField(value)) {
                        out.name(boundField.name);
                        boundField.write(out, value);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            out.endObject();
        }
    }
}
