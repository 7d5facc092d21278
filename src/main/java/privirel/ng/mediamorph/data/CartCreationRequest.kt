/*
 * Builds the request for creating a cart. Because the constructor is private, only the two
 * companion factories create instances. Each factory makes a body with exactly one item, tagged
 * "crm_product" or "offer", plus the platform, and leaves stbModel null. Reading cart passes url
 * and body to the user account API on the application instance.
 */
package privirel.ng.mediamorph.data

import com.welvofen.privirel.ui.PrivirelApplication

import io.reactivex.rxjava3.core.Single

import java.io.Serializable
import java.util.ArrayList

class CartCreationRequest private constructor(
    private val url: String? = null,
    private val body: Body? = null
) : Serializable {

    data class Item(
        private val itemId: String,
        // Either crm_product or offer
        private val itemType: String,
        private val campaignId: String?,
        private val customizableChannels: List<Int>?,
        private val chargeableChannels: List<Int>?
    ) : Serializable

    data class Body(
        private var items: List<Item>? = null,
        private val platform: String? = null,
        private val stbModel: String? = null
    ) : Serializable

    /**
     * Each access calls getCart again and returns a new Single.
     */
    val cart: Single<Cart> get() = PrivirelApplication.getInstance().getUserAccountApi().getCart(url, body)

    companion object {
        // A product item keeps its campaign and channel lists, each of which may be null.
        fun getCrmProduct(
            url: String,
            itemId: String,
            campaignId: String?,
            platform: String,
            customizableChannels: List<Int>?,
            chargeableChannels: List<Int>?
        ): CartCreationRequest {
            val items = ArrayList<Item>()
            items.add(
                CartCreationRequest.Item(
                    itemId,
                    "crm_product",
                    campaignId,
                    customizableChannels,
                    chargeableChannels
                )
            )
            // stbModel stays null here; only the factory-built items list is set.
            return CartCreationRequest(
                url, CartCreationRequest.Body(
                    items,
                    platform,
                    null
                )
            )
        }

        // An offer item has a null campaign and null channel lists, so only itemId and the "offer"
        // tag are set.
        fun getOffer(
            url: String,
            itemId: String,
            platform: String
        ): CartCreationRequest {
            val items = ArrayList<Item>()
            items.add(CartCreationRequest.Item(itemId, "offer", null, null, null))
            return CartCreationRequest(
                url, CartCreationRequest.Body(items, platform, null)
            )
        }
    }
}
