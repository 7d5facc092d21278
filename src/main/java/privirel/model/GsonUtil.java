/*
 * Gson configuration plus hand-written JSON readers. The add* methods register HAL adapters,
 * application-specific adapters and polymorphic Watchable adapters on a caller's GsonBuilder. The
 * static read* helpers pull one typed member from a JsonObject and fall back to a default when the
 * member is absent. The nested deserializers reshape payloads that do not map directly onto model
 * classes: nested image maps, comma-separated day lists, bulletins with scheme-less URLs, and
 * dates sent as epoch numbers or ISO 8601 strings.
 */
package privirel.model;

import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.bind.JsonAdapterAnnotationTypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privirel.ng.data.WildcardRule;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.hal.HalTypeAdapterFactory;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableTvProgram;

/**
 * Utility that helps with parsing JSON and HAL resources.
 */
public abstract class GsonUtil {
    private static final String TAG = GsonUtil.class.getSimpleName();

    /**
     * The multiplier converts the wire value to milliseconds: with SECONDS_DESERIALIZER a value of
     * 5 becomes a Date at 5000 ms, and SECONDS_SERIALIZER writes that Date back as 5.
     */
    public static final TimeSinceDeserializer SECONDS_DESERIALIZER = new TimeSinceDeserializer(1000L);
    public static final TimeSinceSerializer SECONDS_SERIALIZER = new TimeSinceSerializer(1000L);
    public static final TimeSinceDeserializer MILLIS_DESERIALIZER = new TimeSinceDeserializer(1);
    public static final TimeSinceSerializer MILLIS_SERIALIZER = new TimeSinceSerializer(1);

    /**
     * Adds HAL type adapters and returns the Async HAL type factory so that it can be accessed
     * separately if necessary.
     */
    public static AsyncResourceTypeAdapterFactory addHalSupport(GsonBuilder builder) {
        // Both HAL factories share one ConstructorConstructor and one JsonAdapter factory, so they
        // build objects and honour @JsonAdapter the same way; field names are used unchanged and
        // the default Excluder applies.
        ConstructorConstructor constructor = new ConstructorConstructor(new HashMap<>(), true, new ArrayList<>());
        JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory = new JsonAdapterAnnotationTypeAdapterFactory(constructor);
        AsyncResourceTypeAdapterFactory asyncFactory = new AsyncResourceTypeAdapterFactory(constructor, FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, jsonAdapterFactory);

        builder.registerTypeAdapterFactory(asyncFactory)
            .registerTypeAdapterFactory(new HalTypeAdapterFactory(constructor, FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, jsonAdapterFactory)
        );

        return asyncFactory;
    }

    public static void addPrivirelTypeAdapters(GsonBuilder builder) {
        // The image-map adapter is keyed by the exact generic type HashMap<String,
        // List<EpgMetadataImage>>, so it applies only to values declared with that type and not to
        // a plain Map.
        builder.registerTypeAdapter(
                new TypeToken<HashMap<String, List<EpgMetadataImage>>>() {}.getType(),
                new EpgMetadataImagesDeserializer())
            .registerTypeAdapter(Bulletin.class, new BulletinDeserializer())
            .registerTypeAdapter(new TypeToken<Set<WildcardRule.Day>>(){}.getType(), new DayDeserializer());
    }

    public static void addWatchableTypeAdapters(GsonBuilder builder) {
        // Two factories both claim Watchable. One switches on the factory's default type field,
        // mapping EVENT to WatchableEvent; the other switches on sourceType. Each registers
        // Watchable as its default type, and which factory Gson uses depends on registration
        // order.
        builder.registerTypeAdapterFactory(
                RuntimeTypeAdapterFactory
                        .of(Watchable.class)
                        .registerDefaultType(Watchable.class)
                        .registerSubtype(WatchableEvent.class, "EVENT")
        );
        builder.registerTypeAdapterFactory(
                RuntimeTypeAdapterFactory
                        .of(Watchable.class, "sourceType")
                        .registerDefaultType(Watchable.class)
                        .registerSubtype(WatchableTvProgram.class, "privirel-program")
        );
    }

    public static int getInt(JsonObject o, String name, int defaultValue) {
        int i = defaultValue;
        // The member must be present, because getAsJsonPrimitive returns null for a missing name.
        // A number is read directly and a string such as "42" is parsed, while "abc" keeps
        // defaultValue.
        JsonPrimitive p = o.getAsJsonPrimitive(name);
        if (p.isNumber()) {
            i = p.getAsInt();
        } else {
            try {
                String s = p.getAsString();
                i = Integer.parseInt(s);
            } catch (Exception ex) {
                // NOP
            }
        }
        return i;
    }

    public static JsonObject parseJsonObject(String jsonText) {
        JsonObject root = null;
        JsonParser parser = new JsonParser();
        try {
            // Malformed text, or valid JSON whose root is not an object, is logged and returns
            // null, so callers must null-check the result.
            root = parser.parse(jsonText).getAsJsonObject();
        } catch (Exception ex) {
            Utility.Log.e(TAG, "parseJsonObject: failed", ex);
        }
        return root;
    }

    public static boolean readBoolean(JsonObject o, String name, boolean defaultValue) {
        boolean b = defaultValue;
        JsonElement e = o.get(name);
        if (e != null) {
            try {
                // A number counts as true only when it is positive, so 2 is true and 0 or -1 is
                // false; a value that cannot be read as an int, such as the string "true", falls
                // back to boolean parsing.
                int i = e.getAsInt();
                b = (i > 0);
            } catch (Exception ex) {
                b = e.getAsBoolean();
            }
        }
        return b;
    }

    private static Date readDate(JsonObject o, String name, int multiplier) {
        Date d = null;
        JsonElement e = o.get(name);
        if (e != null) {
            long lSinceEpoch = e.getAsLong();
            // The multiplier scales the stored number to milliseconds; readMillisSinceDate passes
            // 1.
            d = new Date(lSinceEpoch * multiplier);
        }
        return d;
    }

    public static Enum readEnum(JsonObject o, Class type, String name, Enum defaultValue) {
        Enum value = null;
        String s = defaultValue == null ? null : defaultValue.toString();
        // The default is converted to its name and used only when the member is missing; a present
        // name that matches no constant returns null, not defaultValue.
        s = readString(o, name, s);
        if (s != null) {
            try {
                value = Enum.valueOf(type, s);
            } catch (Exception ex) {
                // NOP
            }
        }
        return value;
    }

    public static int readInt(JsonObject o, String name, int defaultValue) {
        int value = defaultValue;
        JsonElement e = o.get(name);
        if (e != null) {
            // If the member is present but not numeric, getAsInt throws; only a missing member
            // yields defaultValue.
            value = e.getAsInt();
        }
        return value;
    }

    public static long readLong(JsonObject o, String name, long defaultValue) {
        long value = defaultValue;
        JsonElement e = o.get(name);
        if (e != null) {
            value = e.getAsLong();
        }
        return value;
    }

    public static Date readMillisSinceDate(JsonObject o, String name) {
        return readDate(o, name, 1);
    }

    public static String readString(JsonObject o, String name) {
        return readString(o, name, null);
    }

    public static String readString(JsonObject o, String name, String defaultValue) {
        String s = defaultValue;
        JsonElement e = o.get(name);
        if (e != null) {
            // A JSON null gives null even when a default was supplied; only a missing member keeps
            // defaultValue.
            s = e.isJsonNull() ? null : e.getAsString();
        }
        return s;
    }

    public static class EpgMetadataImagesDeserializer implements JsonDeserializer<HashMap<String, List<EpgMetadataImage>>>
    {
        @Override
        public HashMap<String, List<EpgMetadataImage>> deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context)
        {
            // A plain Gson reads the payload into maps nested three levels deep (key, then image
            // type, then orientation), with the URL as the leaf.
            Gson gson = new Gson();
            HashMap<String, List<EpgMetadataImage>> images = new HashMap<>();

            Map jsonMap = gson.fromJson(json, Map.class);
            if (jsonMap != null) {
                for (Object keyObject: jsonMap.keySet()) {
                    String key = String.valueOf(keyObject);

                    Map<String, Map<String, String>> imagesMap = (Map<String, Map<String, String>>) jsonMap.get(key);
                    for (Object imageTypeObject: imagesMap.keySet()) {
                        String imageType = String.valueOf(imageTypeObject);

                        Map<String, String> imageMap = (Map<String, String>) imagesMap.get(imageType);
                        for (Object imageOrientationObject: imageMap.keySet()) {
                            String imageOrientation = String.valueOf(imageOrientationObject);

                            String imageUrl = imageMap.get(imageOrientationObject);
                            boolean is2x = false;
                            if (imageUrl == null || imageUrl.contains("placeholder")) {
                                is2x = true;
                            }

                            // Images are regrouped by orientation, so {"k":{"t":{"o":"u"}}}
                            // becomes a list under "o" holding one image built from k, t and u;
                            // is2x is set when the URL is null or contains "placeholder".
                            List<EpgMetadataImage> list = images.get(imageOrientation);
                            if (list == null) {
                                list = new ArrayList<>();
                                images.put(imageOrientation, list);
                            }
                            list.add(new EpgMetadataImage(key, imageType, imageUrl, is2x));
                        }
                    }
                }
            }

            return images;
        }
    }
    public static class BulletinDeserializer implements JsonDeserializer<Bulletin>
    {
        @Override
        public Bulletin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        {
            // A separate Gson is built instead of using context, because context would route back
            // into this deserializer; this Gson reads Date fields as epoch milliseconds.
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, MILLIS_DESERIALIZER);

            Gson gson = builder.create();
            Bulletin bulletin  = gson.fromJson(json, Bulletin.class);

            // A URL with no scheme, such as one starting with //, gets http added; a URL that
            // already has a scheme is left unchanged.
            if (bulletin.getImageUrl() != null && Uri.parse(bulletin.getImageUrl()).getScheme() == null) {
                bulletin.setImageUrl(Uri.parse(bulletin.getImageUrl()).buildUpon().scheme("http").toString());
            }
            if (bulletin.getTemplatedScalerImageHref() != null && Uri.parse(bulletin.getTemplatedScalerImageHref()).getScheme() == null) {
                bulletin.setTemplatedScalerImageHref(Uri.parse(bulletin.getTemplatedScalerImageHref()).buildUpon().scheme("http").toString());
            }

            return bulletin;
        }
    }

    public static class DayDeserializer implements JsonDeserializer<Set<WildcardRule.Day>> {

        /**
         * Built once per deserializer, mapping each Day's shortHand string back to its constant.
         */
        private final Map<String, WildcardRule.Day> reverse = new HashMap<>();

        public DayDeserializer() {
            for (WildcardRule.Day day : WildcardRule.Day.values()) {
                reverse.put(day.shortHand, day);
            }
        }

        @Override
        public Set<WildcardRule.Day> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // The string is split on commas without trimming, so a token with surrounding spaces,
            // or an unknown shorthand, is skipped rather than causing a failure.
            String[] split = json.getAsString().split(",");
            if (Utility.isEmpty(split)) {
                return Collections.emptySet();
            }

            Set<WildcardRule.Day> set = new HashSet<>();
            for (String s : split) {
                WildcardRule.Day day = reverse.get(s);
                if (day != null) {
                    set.add(day);
                }
            }

            return set;
        }
    }

    public static class TimeSinceDeserializer implements JsonDeserializer<Date> {

        private final long multiplier;

        public TimeSinceDeserializer(long multiplier) {
            this.multiplier = multiplier;
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            if (json == null) {
                return null;
            }

            // Numbers, and strings that parse as a long, are scaled by the multiplier; anything
            // else is retried as an ISO 8601 date, and a string that cannot be parsed yields null.
            try {
                long lSinceEpoch = json.getAsLong();
                return new Date(lSinceEpoch * multiplier);
            } catch (NumberFormatException ignore) {
                try {
                    return ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
                } catch (ParseException ex) {
                    return null;
                }
            }
        }
    }

    public static class TimeSinceSerializer implements JsonSerializer<Date> {

        private final long multiplier;

        public TimeSinceSerializer(long multiplier) {
            this.multiplier = multiplier;
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // Integer division truncates: 1999 ms through SECONDS_SERIALIZER is written as 1, so
            // sub-second precision is lost.
            return (src == null ? null : new JsonPrimitive(src.getTime() / multiplier));
        }
    }
}
