package privirel.standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import privirel.standin.StandInServer.HttpError;
import privirel.standin.StandInServer.Request;

import static privirel.standin.StandInServer.obj;

/**
 * The usage statistics service's NPS answers (RestAPI.sendNPSFeedback: POST usagestats/api/NpsEvent)
 * and player events (RestAPI.sendPlayerUsageStats: POST usagestats/api/PlayerEvent). A score from 0 to
 * 10 is kept with the rest of the answer; another score, or an answer or event in the name of another
 * user than the one signed in, is refused.
 */
public final class FeedbackRoutes {
    /** The answers kept, oldest first. */
    public final List<JsonObject> npsEvents = new CopyOnWriteArrayList<>();
    /** The player events kept, oldest first. */
    public final List<JsonObject> playerEvents = new CopyOnWriteArrayList<>();

    FeedbackRoutes(StandInServer server) {
        server.route("POST", "/stats/usagestats/api/NpsEvent", StandInServer.OPTIONAL, r -> {
            int score = r.json.has("npsScore") ? r.json.get("npsScore").getAsInt() : -1;
            if (score < 0 || score > 10) throw new HttpError(400, obj("error", "invalid_score"));
            return keep(r, npsEvents);
        });
        server.route("POST", "/stats/usagestats/api/PlayerEvent", StandInServer.OPTIONAL, r -> keep(r, playerEvents));
    }

    private static Object keep(Request r, List<JsonObject> events) {
        JsonObject user = r.json.getAsJsonObject("user");
        if (user != null && (r.user == null || !String.valueOf(r.user.id).equals(StandInServer.string(user, "credentialsValue")))) {
            throw new HttpError(403, obj("error", "wrong_user"));
        }
        events.add(r.json);
        return null;
    }
}
