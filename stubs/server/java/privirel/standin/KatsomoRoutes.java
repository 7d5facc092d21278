/*
 * Loads the data file once through Gson when register is called and serves it under fixed static
 * and dynamic prefixes. Each category or asset returned is a deep copy with an images object
 * added, so these routes do not modify the loaded data. Lists sort by views, production year or
 * title. Paging skips start times size items: start=2 with the default size of 20 begins at the
 * 41st item. Unknown ids, list names or curated pages give a 404.
 */
package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * The Katsomo (Ruutu) catalogue that KatsomoAPI reads, an outside service's, under /katsomo/ as
 * KatsomoAPI.Environment.StandIn names it (its free "avod" service only): the navigation tree and
 * paths, the lists, curated pages, series and assets of standin-katsomo.json. Lists and a
 * category's assets are paged as the app asks: "start" is the number of the page of "size" items.
 */
final class KatsomoRoutes {
    static final class Data {
        JsonArray tree;
        List<JsonObject> paths;
        Map<String, List<Long>> lists;
        List<JsonObject> categories;
        List<JsonObject> assets;
        Map<String, List<JsonObject>> curated;
    }

    private static final String STATIC = "/katsomo/mb/v3/static/avod/elisa/", DYNAMIC = "/katsomo/mb/v3/avod/elisa/";
    private final Catalogue catalogue;
    private final Data data;

    private KatsomoRoutes(Catalogue catalogue, Path dataFile) throws IOException {
        this.catalogue = catalogue;
        data = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
    }

    static void register(StandInServer server, Catalogue catalogue, Path dataFile) throws IOException {
        KatsomoRoutes k = new KatsomoRoutes(catalogue, dataFile);
        int none = StandInServer.NONE;
        server.route("GET", STATIC + "tree", none, r -> k.data.tree);
        server.route("GET", STATIC + "paths", none, r -> k.data.paths.stream()
                .map(p -> obj("path", p.get("path").getAsString(), "type", p.get("type").getAsString(),
                        "dataUrl", catalogue.url(DYNAMIC.substring(1) + p.get("data").getAsString())))
                .collect(Collectors.toList()));
        server.route("GET", DYNAMIC + "category/([0-9]+)", none, r -> k.category(k.find(k.data.categories, r.path(1))));
        server.route("GET", DYNAMIC + "category/([0-9]+)/assets", none, r -> obj("result", page(r,
                k.data.assets.stream().filter(a -> a.get("categoryId").getAsString().equals(r.path(1))).map(k::images))));
        server.route("GET", DYNAMIC + "list/([a-z]+)", none, r -> obj("result", page(r, k.list(r.path(1), r.query.get("sort")))));
        server.route("GET", DYNAMIC + "curated/([a-z]+)", none, r -> k.curated(r.path(1)));
    }

    private JsonObject find(List<JsonObject> items, String id) {
        return items.stream().filter(o -> o.get("id").getAsString().equals(id)).findFirst()
                .orElseThrow(() -> new HttpError(404, obj("error", "not_found")));
    }

    private JsonObject images(JsonObject item) {
        JsonObject o = item.deepCopy();
        String name = "katsomo-" + item.get("id").getAsString();
        o.add("images", new Gson().toJsonTree(obj(
                "landscape", List.of(obj("url", catalogue.url("assets/images/" + name + "?w=640&h=360"), "width", 640)),
                "portrait", List.of(obj("url", catalogue.url("assets/images/" + name + "?w=300&h=430"), "width", 300)))));
        return o;
    }

    private JsonObject category(JsonObject c) {
        JsonObject o = images(c);
        if (c.has("seasons")) {
            JsonArray seasons = new JsonArray();
            c.getAsJsonArray("seasons").forEach(s -> seasons.add(images(s.getAsJsonObject())));
            o.add("seasons", seasons);
        }
        return o;
    }

    /** The list's categories or assets, in the order of the sort asked for (by title when none). */
    private Stream<JsonObject> list(String name, String sort) {
        List<Long> ids = data.lists.get(name);
        if (ids == null) throw new HttpError(404, obj("error", "not_found"));
        Comparator<JsonObject> order = "popularity".equals(sort) ? Comparator.comparingInt(o -> -number(o, "views"))
                : "productionDate".equals(sort) ? Comparator.comparingInt(o -> -number(o, "productionYear"))
                : Comparator.comparing(o -> o.get("title").getAsString());
        return ids.stream().map(this::item).sorted(order);
    }

    private static int number(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsInt() : 0;
    }

    /** A category or asset of the data file by its id: a series' 5xxx, an asset's 6xxx. */
    private JsonObject item(long id) {
        String key = String.valueOf(id);
        return data.categories.stream().anyMatch(c -> c.get("id").getAsString().equals(key))
                ? category(find(data.categories, key)) : images(find(data.assets, key));
    }

    private List<JsonObject> curated(String page) {
        List<JsonObject> rows = data.curated.get(page);
        if (rows == null) throw new HttpError(404, obj("error", "not_found"));
        return rows.stream().map(row -> {
            JsonObject o = row.deepCopy();
            if (row.has("items")) {
                JsonArray items = new JsonArray();
                for (JsonElement e : row.getAsJsonArray("items")) {
                    JsonObject ref = e.getAsJsonObject();
                    JsonObject item = new JsonObject();
                    item.add(ref.has("asset") ? "asset" : "category", item(ref.get(ref.has("asset") ? "asset" : "category").getAsLong()));
                    items.add(item);
                }
                o.add("items", items);
            }
            return o;
        }).collect(Collectors.toList());
    }

    private static List<JsonObject> page(Request r, Stream<JsonObject> items) {
        int size = Integer.parseInt(r.query.getOrDefault("size", "20"));
        return items.skip((long) Integer.parseInt(r.query.getOrDefault("start", "0")) * size).limit(size).collect(Collectors.toList());
    }
}
