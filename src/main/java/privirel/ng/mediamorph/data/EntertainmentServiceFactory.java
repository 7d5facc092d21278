/*
 * Static lookup from a service name string to its display resources: a logo drawable id and an
 * availability text id. The map is filled once in the static initializer with a single entry. Any
 * other name, including null, returns null. The private constructor prevents instances, so all use
 * goes through the static method.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.R;

import java.util.HashMap;

public class EntertainmentServiceFactory {

    /**
     * Keyed by each service's entertainmentService field, so the key and the stored object's name
     * always match.
     */
    private static HashMap<String, EntertainmentService> serviceNameAsKey = new HashMap<>();

    static {
        EntertainmentService hboNordic = new EntertainmentService("hbo",
                R.drawable.logo_hbo_nordic,
                R.string.memo_available_on_hbo
        );
        serviceNameAsKey.put(hboNordic.entertainmentService, hboNordic);
    }

    private EntertainmentServiceFactory() {
    }

    public static EntertainmentService serviceNameToEntertainmentService(String name) {
        // The containsKey check makes the unknown-name case return null explicitly; HashMap.get
        // alone would also give null.
        if (serviceNameAsKey.containsKey(name)) {
            return serviceNameAsKey.get(name);
        }

        return null;
    }

    /**
     * Immutable value object holding the service key, the drawable resource id for the small icon,
     * and the string resource id for the availability text.
     */
    public static class EntertainmentService {
        public final String entertainmentService;
        public final int smallIcon;
        public final int availableOnText;

        public EntertainmentService(String entertainmentService, int drawableResId, int stringResId) {
            this.entertainmentService = entertainmentService;
            this.smallIcon = drawableResId;
            this.availableOnText = stringResId;
        }
    }
}
