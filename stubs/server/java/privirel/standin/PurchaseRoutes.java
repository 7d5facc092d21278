package privirel.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import privirel.standin.Catalogue.User;
import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * The account service's shop and billing (UserAccountAPI): CRM products with each user's
 * subscriptions, set-top boxes and contract, ending a subscription, carts priced from the product
 * and offer data, coupons and campaign codes, payments, and the devices registered for downloads.
 * Loads standin-purchase.json beside the main data file, prices title offers ("offer-{titleId}-hd", the
 * purchasables VodRoutes serves) from standin-vod.json, and keeps its state in memory.
 * Payments are refused as unpaid (402) until a test calls {@link #setPaymentsPaid(boolean)}.
 */
public final class PurchaseRoutes {
    private static final long DAY = 24 * Catalogue.HOUR;

    static final class Data {
        List<JsonObject> products, campaigns;
        Map<String, List<JsonObject>> subscriptions, coupons, offlineDevices;
        Map<String, JsonArray> devices;
        Map<String, JsonObject> contracts;
        Map<String, String> pins;
        JsonArray paymentMethods;
        int lockDays;
    }

    private static final class Cart {
        final User user;
        final JsonObject json, item;
        boolean paid;

        Cart(User user, JsonObject json, JsonObject item) {
            this.user = user;
            this.json = json;
            this.item = item;
        }
    }

    private final Catalogue catalogue;
    private final Data data;
    private final Map<String, Double> titlePrices = new HashMap<>();
    private final long start = StandInServer.now();
    private final Map<Long, Cart> carts = new HashMap<>();
    private final Map<String, Set<String>> redeemed = new HashMap<>();
    private final Map<String, Set<String>> rentals = new HashMap<>();
    private final Map<String, JsonObject> offlineDevices = new HashMap<>();
    private final Map<String, Long> lockedUntil = new HashMap<>();
    private long nextId = 1;
    private volatile boolean paymentsPaid;
    private volatile boolean offlineDevicesFailing;

    PurchaseRoutes(StandInServer server, Catalogue catalogue, Path dataFile) throws IOException {
        this.catalogue = catalogue;
        data = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
        JsonObject vod = new Gson().fromJson(new String(Files.readAllBytes(dataFile.resolveSibling("standin-vod.json")),
                StandardCharsets.UTF_8), JsonObject.class);
        vod.getAsJsonArray("titles").forEach(t -> titlePrices.put("offer-" + t.getAsJsonObject().get("id").getAsString() + "-hd",
                t.getAsJsonObject().get("price").getAsDouble()));
        data.offlineDevices.forEach((name, devices) -> devices.forEach(d -> {
            offlineDevices.put(d.get("deviceId").getAsString(), d);
            catalogue.user(name).offlineDevices.add(d.get("deviceId").getAsString());
        }));

        server.route("GET", "/account/V2/account/products", StandInServer.OPTIONAL, r -> products(r.user));
        server.route("GET", "/account/V2/account/details/contract", StandInServer.REQUIRED,
                r -> data.contracts.getOrDefault(r.user.username, json(obj("username", r.user.username))));
        server.route("DELETE", "/account/V2/account/services/([0-9]+)", StandInServer.REQUIRED,
                r -> endSubscription(r.user, Integer.parseInt(r.path(1))));
        server.route("POST", "/account/V2/carts", StandInServer.REQUIRED, this::createCart);
        server.route("PUT", "/account/V2/carts/([0-9]+)/coupons/([0-9]+)", StandInServer.REQUIRED, r -> cartCoupon(r, true));
        server.route("DELETE", "/account/V2/carts/([0-9]+)/coupons/([0-9]+)", StandInServer.REQUIRED, r -> cartCoupon(r, false));
        server.route("GET", "/account/v1/coupons", StandInServer.REQUIRED, r -> obj("coupons", coupons(r.user).stream()
                .filter(c -> c.get("validTo").getAsLong() * 1000 > StandInServer.now()).collect(Collectors.toList())));
        server.route("POST", "/account/V2/account/redeem-campaign", StandInServer.REQUIRED,
                r -> redeem(r.user, StandInServer.string(r.json, "campaignCode")));
        server.route("POST", "/account/payments/(pin-code|one-click)/([0-9]+)/([^/]+)", StandInServer.REQUIRED, this::pay);
        server.route("GET", "/account/offline/devices/", StandInServer.REQUIRED, r -> offlineDevices(r.user));
        server.route("DELETE", "/account/offline/device/([^/]+)", StandInServer.REQUIRED, r -> removeOfflineDevice(r.user, r.path(1)));
    }

    /** For tests: whether the billing service reports payments as paid from now on. */
    public void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    /** For tests: whether the offline device list is answered with a server error (503) from now on. */
    public void setOfflineDevicesFailing(boolean failing) {
        offlineDevicesFailing = failing;
    }

    /** Whether the user has paid a rental of the title (its offer "offer-{titleId}-hd"). */
    boolean rented(User u, String titleId) {
        return rentals.getOrDefault(u.username, new HashSet<>()).contains("offer-" + titleId + "-hd");
    }

    private static JsonObject json(Object o) {
        return new Gson().toJsonTree(o).getAsJsonObject();
    }

    private static HttpError error(int status, String error) {
        return new HttpError(status, obj("error", error));
    }

    private JsonObject product(int id) {
        JsonObject p = data.products.stream().filter(x -> x.get("productId").getAsInt() == id).findFirst()
                .orElseThrow(() -> error(404, "unknown_product")).deepCopy();
        p.getAsJsonArray("paymentOptions").forEach(o -> o.getAsJsonObject().addProperty("createCartLink", catalogue.url("account/V2/carts")));
        return p;
    }

    private List<JsonObject> subscriptions(User u) {
        return data.subscriptions.computeIfAbsent(u.username, k -> new ArrayList<>());
    }

    /** A coupon of the data keeps its validTo (seconds) from the first time it is read. */
    private List<JsonObject> coupons(User u) {
        List<JsonObject> list = data.coupons.computeIfAbsent(u.username, k -> new ArrayList<>());
        for (JsonObject c : list) {
            if (!c.has("validTo")) c.addProperty("validTo", (start + c.get("validDays").getAsLong() * DAY) / 1000);
        }
        return list;
    }

    /** V2/account/products: the products on sale; for a signed-in user also their subscriptions and boxes. */
    private Map<String, Object> products(User u) {
        List<JsonObject> products = data.products.stream().map(p -> product(p.get("productId").getAsInt())).collect(Collectors.toList());
        List<JsonObject> subscribed = new ArrayList<>();
        if (u != null) {
            for (JsonObject s : subscriptions(u)) {
                JsonObject p = product(s.get("productId").getAsInt());
                s.entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
                subscribed.add(p);
            }
        }
        return obj("products", products, "subscriptions", subscribed,
                "devices", u == null ? new JsonArray() : data.devices.getOrDefault(u.username, new JsonArray()));
    }

    /** V2/account/services/{contractId}: ends the renewals; the subscription stays until the period ends. */
    private Object endSubscription(User u, int contractId) {
        JsonObject s = subscriptions(u).stream().filter(x -> x.get("contractId").getAsInt() == contractId).findFirst()
                .orElseThrow(() -> error(404, "unknown_contract"));
        if (s.has("contractClosedTime")) throw error(409, "already_ended");
        s.addProperty("contractClosedTime", LocalDate.now(ZoneId.of("Europe/Helsinki")).withDayOfMonth(1).plusMonths(1).toString());
        return null;
    }

    /** V2/carts: a cart for one CRM product campaign or one title offer, priced from the data. */
    private Object createCart(Request r) {
        JsonObject item = r.json.getAsJsonArray("items").get(0).getAsJsonObject();
        String itemId = item.get("itemId").getAsString();
        double price;
        boolean coupons;
        if ("crm_product".equals(item.get("itemType").getAsString())) {
            JsonObject product = product(Integer.parseInt(itemId));
            if (subscriptions(r.user).stream().anyMatch(s -> s.get("productId").getAsString().equals(itemId))) {
                throw error(409, "already_subscribed");
            }
            JsonObject option = null;
            for (JsonElement o : product.getAsJsonArray("paymentOptions")) {
                if (o.getAsJsonObject().get("campaignId").getAsString().equals(item.get("campaignId").getAsString())) option = o.getAsJsonObject();
            }
            if (option == null) throw error(404, "unknown_campaign");
            price = option.get("price").getAsInt() / 100.0;
            coupons = false;
        } else {
            Double offer = titlePrices.get(itemId);
            if (offer == null) throw error(404, "unknown_offer");
            price = offer;
            coupons = true;
        }
        long id = nextId++;
        JsonObject cart = json(obj("cartId", id, "cartStatus", "OPEN", "allowedCouponType", coupons ? "ALL" : "NONE",
                "coupons", new JsonArray(), "currencySymbol", "€", "price", price, "normalPrice", price,
                "paymentMethods", data.paymentMethods, "customerAcceptedLatestEstTerms", true));
        carts.put(id, new Cart(r.user, cart, item));
        return cart;
    }

    private Cart cart(Request r, String id) {
        Cart cart = carts.get(Long.parseLong(id));
        if (cart == null || cart.user != r.user || cart.paid) throw error(404, "unknown_cart");
        return cart;
    }

    /** V2/carts/{cartId}/coupons/{couponId}: PUT prices the cart with the user's valid coupon, DELETE takes it off. */
    private Object cartCoupon(Request r, boolean add) {
        Cart cart = cart(r, r.path(1));
        JsonObject c = cart.json;
        c.add("coupons", new JsonArray());
        c.add("price", c.get("normalPrice"));
        if (add) {
            JsonObject coupon = coupons(r.user).stream().filter(x -> x.get("id").getAsString().equals(r.path(2))).findFirst()
                    .orElseThrow(() -> error(404, "unknown_coupon"));
            if (coupon.get("validTo").getAsLong() * 1000 <= StandInServer.now()) throw error(400, "coupon_expired");
            if ("NONE".equals(c.get("allowedCouponType").getAsString())) throw error(400, "coupons_not_allowed");
            double price = Math.round(c.get("normalPrice").getAsDouble() * (100 - coupon.get("offerPercent").getAsInt())) / 100.0;
            c.getAsJsonArray("coupons").add(json(obj("id", coupon.get("id"), "offerPercent", coupon.get("offerPercent"),
                    "type", coupon.get("type"), "price", price)));
            c.addProperty("price", price);
        }
        return c;
    }

    /** V2/account/redeem-campaign: a known, running campaign code gives the user a coupon, once. */
    private Object redeem(User u, String code) {
        JsonObject campaign = data.campaigns.stream().filter(c -> c.get("code").getAsString().equalsIgnoreCase(String.valueOf(code)))
                .findFirst().orElseThrow(() -> error(404, "unknown_code"));
        if (start + campaign.get("validDays").getAsLong() * DAY <= StandInServer.now()) throw error(410, "code_expired");
        if (!redeemed.computeIfAbsent(u.username, k -> new HashSet<>()).add(campaign.get("code").getAsString())) {
            throw error(409, "already_redeemed");
        }
        coupons(u).add(json(obj("id", 9000 + nextId++, "offerPercent", campaign.get("offerPercent"), "type", campaign.get("type"),
                "validTo", (StandInServer.now() + campaign.get("couponDays").getAsLong() * DAY) / 1000)));
        return null;
    }

    /**
     * payments/{pin-code|one-click}/{cartId}/{gatewayId}: checks the cart, the method and the PIN, then asks
     * the billing service, which answers unpaid unless a test set it to paid. A paid cart becomes the
     * user's subscription or rental and uses up its coupon.
     */
    private Object pay(Request r) {
        Cart cart = cart(r, r.path(2));
        boolean known = false;
        for (JsonElement m : data.paymentMethods) {
            JsonObject method = m.getAsJsonObject();
            known |= method.get("paymentGatewayId").getAsString().equals(r.path(3))
                    && method.get("paymentMethodType").getAsString().equals(r.path(1));
        }
        if (!known) throw error(400, "unknown_payment_method");
        if ("pin-code".equals(r.path(1)) && !data.pins.get(r.user.username).equals(StandInServer.string(r.json, "pin"))) {
            throw error(401, "invalid_pin");
        }
        if (!paymentsPaid) throw new HttpError(402, obj("type", "UNPAID", "message", "The payment was not received."));
        cart.paid = true;
        cart.json.addProperty("cartStatus", "PAID");
        String itemId = cart.item.get("itemId").getAsString();
        if ("crm_product".equals(cart.item.get("itemType").getAsString())) {
            JsonObject product = product(Integer.parseInt(itemId));
            long contractId = 71000 + nextId++;
            subscriptions(r.user).add(json(obj("productId", Integer.parseInt(itemId), "contractId", contractId,
                    "paymentType", "MONTHLY", "price", Math.round(cart.json.get("price").getAsDouble() * 100), "validityPeriod", "Renews monthly")));
            if (product.has("service")) r.user.services.add(json(obj("contractId", contractId, "type", product.get("service"), "level", "full")));
        } else {
            rentals.computeIfAbsent(r.user.username, k -> new HashSet<>()).add(itemId);
        }
        for (JsonElement c : cart.json.getAsJsonArray("coupons")) {
            coupons(r.user).removeIf(x -> x.get("id").equals(c.getAsJsonObject().get("id")));
        }
        return null;
    }

    /** offline/devices/: the devices registered for downloads; locked for lockDays after a removal. */
    private Map<String, Object> offlineDevices(User u) {
        if (offlineDevicesFailing) throw error(503, "unavailable");
        long until = lockedUntil.getOrDefault(u.username, 0L);
        List<JsonObject> devices = u.offlineDevices.stream().sorted().map(id -> {
            JsonObject d = offlineDevices.getOrDefault(id, json(obj("deviceId", id, "deviceName", id, "registeredDaysAgo", 0)));
            return json(obj("deviceId", id, "deviceName", d.get("deviceName"), "registrationTimestamp",
                    Instant.ofEpochMilli(start - d.get("registeredDaysAgo").getAsLong() * DAY).toString()));
        }).collect(Collectors.toList());
        return obj("devices", devices, "locked", until > StandInServer.now(),
                "unlockingDate", until > StandInServer.now() ? Instant.ofEpochMilli(until).toString() : null);
    }

    private Object removeOfflineDevice(User u, String deviceId) {
        if (lockedUntil.getOrDefault(u.username, 0L) > StandInServer.now()) throw error(403, "devices_locked");
        if (!u.offlineDevices.remove(deviceId)) throw error(404, "unknown_device");
        lockedUntil.put(u.username, StandInServer.now() + data.lockDays * DAY);
        return obj("status", "DELETED");
    }
}
