/*
 * Lets a Retrofit method pick its JSON handling through annotations. A TimeFormat annotation picks
 * a Gson that reads and writes Date as milliseconds or seconds, or the default Retrofit Gson. An
 * UnwrapJson annotation makes the converter read only one field of the top-level object. The two
 * milli and second Gsons are built once in the constructor. responseBodyConverter chooses between
 * them for each method, then wraps the chosen adapter in ResponseBodyConverter.
 */
package privirel.ng.restapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import privirel.model.GsonUtil;

/**
 * Converter that uses different Gson instances based on annotations.
 */
public class AnnotatedJsonConverterFactory extends Converter.Factory {
    /**
     * Supplied by the caller and used for TimeFormat DEFAULT, or when only UnwrapJson is present.
     */
    private final Gson defaultGson;
    private final Gson milliGson;
    private final Gson secondGson;

    public AnnotatedJsonConverterFactory(Gson retrofitDefaultGson) {
        defaultGson = retrofitDefaultGson;
        // Date adapters are registered before the shared privirel and HAL adapters, and the
        // milliseconds and seconds builders differ only in these.
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Date.class, GsonUtil.MILLIS_DESERIALIZER)
                .registerTypeAdapter(Date.class, GsonUtil.MILLIS_SERIALIZER);
        GsonUtil.addPrivirelTypeAdapters(builder);
        GsonUtil.addHalSupport(builder);
        milliGson = builder.create();
        builder = new GsonBuilder()
                .registerTypeAdapter(Date.class, GsonUtil.SECONDS_DESERIALIZER)
                .registerTypeAdapter(Date.class, GsonUtil.SECONDS_SERIALIZER);
        GsonUtil.addPrivirelTypeAdapters(builder);
        GsonUtil.addHalSupport(builder);
        secondGson = builder.create();
    }

    /**
     * A null style would throw NullPointerException in the switch; DEFAULT and any unmatched value
     * both fall back to defaultGson.
     */
    private Gson chooseGson(TimeFormat.Style timeFormat) {
        switch (timeFormat) {
            case MILLISECONDS:
                return milliGson;
            case SECONDS:
                return secondGson;
            case DEFAULT:
            default:
                return defaultGson;
        }
    }

    @Override public Converter<ResponseBody, ?> responseBodyConverter(Type type,
            Annotation[] annotations, Retrofit retrofit) {
        // Stays false unless the method has TimeFormat or UnwrapJson.
        boolean isJsonConverter = false;
        TimeFormat.Style timeFormat = TimeFormat.Style.DEFAULT;
        String unwrapField = null;
        // If an annotation type appears more than once, the last one wins. Both kinds can be
        // combined, for example @TimeFormat(SECONDS) with @UnwrapJson("data").
        for (Annotation a: annotations) {
            if (a instanceof TimeFormat) {
                timeFormat = ((TimeFormat) a).value();
                isJsonConverter = true;
            } else if (a instanceof UnwrapJson) {
                unwrapField = ((UnwrapJson) a).value();
                isJsonConverter = true;
            }
        }
        if (!isJsonConverter) {
            // Returning null lets Retrofit fall through to the next converter factory, so
            // unannotated methods are handled elsewhere.
            return null;
        }
        Gson gson = chooseGson(timeFormat);
        // The adapter comes from the same Gson that will read the body, so the chosen date format
        // applies to nested Date fields too.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new ResponseBodyConverter(gson, adapter, unwrapField);
    }

    /**
     * Reads a whole body, or a single top-level field of it, with a fixed adapter and Gson.
     */
    private static class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private final Gson gson;
        private final TypeAdapter<T> adapter;
        private final String field;

        private ResponseBodyConverter(Gson gson, TypeAdapter<T> adapter, String field) {
            this.gson = gson;
            this.adapter = adapter;
            this.field = field;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            try {
                if (field == null) {
                    // Without a field, the body is streamed straight into the adapter with no
                    // intermediate tree.
                    return adapter.read(gson.newJsonReader(value.charStream()));
                } else {
                    // The whole body is parsed into a tree first. For {"data":{"id":1}} with field
                    // "data", the adapter reads {"id":1}. A body that is not a JSON object makes
                    // getAsJsonObject throw.
                    JsonObject obj = new JsonParser().parse(value.charStream()).getAsJsonObject();
                    return adapter.fromJsonTree(obj.get(field));
                }
            } finally {
                // Runs on success and on failure, so the response body is always released.
                value.close();
            }
        }
    }
}
