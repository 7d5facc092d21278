/*
 * Creates Gson adapters only for AsyncResource subtypes, reusing Gson's reflective field binding.
 * On read, the adapter picks the target field from the JSON path of the value being read. Values
 * under _embedded fill embedded, values under _links fill self, and all others are skipped. The
 * API given to setApi is captured by each adapter at creation and put into every instance it
 * builds, so setApi must come before those adapters are created.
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

import privirel.ng.mediamorph.MediaMorphApi;

public final class AsyncResourceTypeAdapterFactory extends AbstractReflectiveTypeAdapterFactory {
    private MediaMorphApi api;

    public AsyncResourceTypeAdapterFactory(ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy,
                                           Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        super(constructorConstructor, fieldNamingPolicy, excluder, jsonAdapterFactory);

    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Returning null lets Gson try other factories for any other type.
        if (!AsyncResource.class.isAssignableFrom(raw)) return null;
        ObjectConstructor<T> constructor = getConstructor(type);
        // The current api is copied into the adapter; a later setApi does not reach adapters
        // already created.
        return new Adapter<>(constructor, this.getBoundFields(gson, type, raw), api);
    }

    public void setApi(MediaMorphApi api) {
        this.api = api;
    }

    public static final class Adapter<T> extends TypeAdapter<T> {

        private final ObjectConstructor<T> constructor;
        private final Map<String, BoundField> boundFields;

        private final MediaMorphApi api;

        Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields, MediaMorphApi api) {
            this.constructor = constructor;
            this.boundFields = boundFields;
            this.api = api;
        }

        @Override
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // The API reference is set on the instance before any field is read.
            T instance = constructor.construct();
            ((AsyncResource<?>) instance).api = api;

            // getPath names the value about to be read; cutting the last segment leaves its
            // parent. Example: "$.x._links.self" becomes "$.x._links", so the value goes to self.
            String path = in.getPath();
            BoundField field = null;

            try {
                path = path.substring(0, path.lastIndexOf('.'));

                if (path.endsWith("._embedded")) {
                    field = boundFields.get("embedded");
                } else if (path.endsWith("._links")) {
                    field = boundFields.get("self");
                }

                // Fields excluded from deserialization are skipped like unknown ones, so the
                // reader stays positioned after the value.
                if (field != null && field.deserialized) {
                    field.read(in, instance);
                } else {
                    in.skipValue();
                }
            } catch (IllegalStateException e) {
                throw new JsonSyntaxException(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }

            return instance;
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
