package com.welvofen.privirel.analytics.events

import android.os.Bundle
import android.os.Parcelable
import com.welvofen.privirel.analytics.PrivirelAnalytics
import com.welvofen.privirel.analytics.data.PrivirelContainer
import com.welvofen.privirel.analytics.data.PrivirelContent
import com.welvofen.privirel.analytics.data.put
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Each log method builds a fresh Bundle and hands it to FirebaseAnalytics.logEvent, so no state is
 * kept between events and calls may repeat freely.
 */
class Purchase internal constructor(private val firebaseAnalytics: FirebaseAnalytics) {
  /**
   * Logs the accept_purchase_terms event.
   *
   * @param screenName Sent only when not null.
   * @param container Sent only when not null.
   * @param content Sent only when not null.
   * @param items Each item is sent as its own bundle, including its index.
   */
  fun logAcceptPurchaseTerms(
    currency: String?, 
    value: Double?, 
    affiliation: String?, 
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    with(Bundle()) {
      // putString accepts null, so a null currency stores the key with a null value instead of
      // leaving it out, unlike value and screenName.
      putString(FirebaseAnalytics.Param.CURRENCY, currency)
      // Double has no null form in a Bundle, so a null value omits the key instead of sending
      // zero.
      value?.let { putDouble(FirebaseAnalytics.Param.VALUE, it) }
      putString(FirebaseAnalytics.Param.AFFILIATION, affiliation)
      screenName?.let { putString("screen_name", it) }
      // User settings are written before container and content, so any key those share is
      // overwritten by the later put.
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      // ITEMS is written last, after the shared puts, so nothing added by them can replace the
      // item array.
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("accept_purchase_terms", this)
    }
  }

  /**
   * Logs the begin_checkout event.
   *
   * @param screenName Sent only when not null.
   * @param container Sent only when not null.
   * @param content Sent only when not null.
   * @param items Each item is sent as its own bundle, including its index.
   */
  fun logBeginCheckout(
    currency: String?, 
    value: Double?, 
    affiliation: String?, 
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    with(Bundle()) {
      putString(FirebaseAnalytics.Param.CURRENCY, currency)
      value?.let { putDouble(FirebaseAnalytics.Param.VALUE, it) }
      putString(FirebaseAnalytics.Param.AFFILIATION, affiliation)
      screenName?.let { putString("screen_name", it) }
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("begin_checkout", this)
    }
  }

  /**
   * Logs the purchase event.
   *
   * @param screenName Sent only when not null.
   * @param container Sent only when not null.
   * @param content Sent only when not null.
   * @param items Each item is sent as its own bundle, including its index.
   */
  fun logPurchase(
    transactionId: String?,
    currency: String?, 
    paymentType: String?,
    value: Double?, 
    affiliation: String?, 
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    with(Bundle()) {
      // A null transaction ID or payment type is stored as a null-valued key, not omitted.
      putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId)
      putString(FirebaseAnalytics.Param.CURRENCY, currency)
      putString(FirebaseAnalytics.Param.PAYMENT_TYPE, paymentType)
      value?.let { putDouble(FirebaseAnalytics.Param.VALUE, it) }
      putString(FirebaseAnalytics.Param.AFFILIATION, affiliation)
      screenName?.let { putString("screen_name", it) }
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("purchase", this)
    }
  }

  /**
   * Logs the purchase_failed event.
   *
   * @see logPurchase
   */
  fun logPurchaseFailed(
    transactionId: String?,
    currency: String?,
    paymentType: String?,
    value: Double?,
    affiliation: String?,
    elementType: String?,
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    with(Bundle()) {
      putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId)
      putString(FirebaseAnalytics.Param.CURRENCY, currency)
      putString(FirebaseAnalytics.Param.PAYMENT_TYPE, paymentType)
      value?.let { putDouble(FirebaseAnalytics.Param.VALUE, it) }
      putString(FirebaseAnalytics.Param.AFFILIATION, affiliation)
      // element_type is written even when null, unlike screen_name just below.
      putString("element_type", elementType)
      screenName?.let { putString("screen_name", it) }
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("purchase_failed", this)
    }
  }

  /**
   * Logs the select_item event.
   *
   * @see logViewItemList
   *
   * @param screenName Sent only when not null.
   * @param container Sent only when not null.
   * @param content Sent only when not null.
   * @param items Each item is sent as its own bundle, including its index.
   */
  fun logSelectItem(
    value: Double?,
    affiliation: String?,
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    with(Bundle()) {
      // This event carries no currency, so value is sent without one.
      value?.let { putDouble(FirebaseAnalytics.Param.VALUE, it) }
      putString(FirebaseAnalytics.Param.AFFILIATION, affiliation)
      screenName?.let { putString("screen_name", it) }
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("select_item", this)
    }
  }

  /**
   * Logs the select_product_variant event.
   *
   * @param screenName Sent only when not null.
   * @param container Sent only when not null.
   * @param content Sent only when not null.
   * @param items Each item is sent as its own bundle, including its index.
   */
  fun logSelectProductVariant(
    currency: String?,
    value: Double?,
    affiliation: String?,
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    with(Bundle()) {
      putString(FirebaseAnalytics.Param.CURRENCY, currency)
      value?.let { putDouble(FirebaseAnalytics.Param.VALUE, it) }
      putString(FirebaseAnalytics.Param.AFFILIATION, affiliation)
      screenName?.let { putString("screen_name", it) }
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("select_product_variant", this)
    }
  }

  /**
   * Logs the view_item event.
   *
   * @param screenName Sent only when not null.
   * @param container Sent only when not null.
   * @param content Sent only when not null.
   * @param items Each item is sent as its own bundle, including its index.
   */
  fun logViewItem(
    currency: String?,
    value: Double?,
    affiliation: String?,
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    with(Bundle()) {
      putString(FirebaseAnalytics.Param.CURRENCY, currency)
      value?.let { putDouble(FirebaseAnalytics.Param.VALUE, it) }
      putString(FirebaseAnalytics.Param.AFFILIATION, affiliation)
      screenName?.let { putString("screen_name", it) }
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("view_item", this)
    }
  }

  /**
   * Logs the view_item_list event.
   *
   * @param screenName Sent only when not null.
   * @param container Sent only when not null.
   * @param content Sent only when not null.
   * @param items Each item is sent as its own bundle, including its index.
   */
  fun logViewItemList(
    screenName: String?,
    container: PrivirelContainer?,
    content: PrivirelContent?,
    vararg items: Item
  ) {
    // Only screen name, user settings, container, content and items are sent; there is no value,
    // currency or affiliation.
    with(Bundle()) {
      screenName?.let { putString("screen_name", it) }
      put(PrivirelAnalytics.userSettings)
      container?.let { put(it) }
      content?.let { put(it) }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, convertItemsToBundleArray(*items))

      firebaseAnalytics.logEvent("view_item_list", this)
    }
  }

  /**
   * One Bundle per item, in vararg order; with no items the ITEMS param is still set, as an empty
   * array.
   */
  private fun convertItemsToBundleArray(vararg items: Item): Array<Bundle> =
    Array(items.size) {
      with (Bundle()) {
        put(this, items[it])
        this
      }
    }

  /**
   * Only the index is always written, so a default-valued Item still yields a bundle with one key.
   */
  private fun put(bundle: Bundle, item: Item) {
    // INDEX
    bundle.putLong(FirebaseAnalytics.Param.INDEX, item.itemIndex)

    item.itemId?.let { bundle.putString(FirebaseAnalytics.Param.ITEM_ID, it) }
    item.itemName?.let { bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, it) }
    item.itemDiscount?.let { bundle.putDouble(FirebaseAnalytics.Param.DISCOUNT, it.toDouble()) }
    item.itemBrand?.let { bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, it) }
    item.itemCategory?.let { bundle.putString("item_category", it) }
    item.itemListId?.let { bundle.putString("item_list_id", it) }
    item.itemListName?.let { bundle.putString("item_list_name", it) }
    // A null price omits "price" entirely, which differs from sending a price of 0.0.
    item.itemPrice?.let { bundle.putDouble("price", it.toDouble()) }
    // Quantity goes in as a Long under "quantity", so fractional quantities cannot be represented
    // here.
    item.itemQuantity?.let { bundle.putLong("quantity", it.toLong()) }
    item.itemVariant?.let { bundle.putString("item_variant", it) }
    item.itemVariantId?.let { bundle.putString("item_variant_id", it) }
  }

  /**
   * itemIndex is the only non-null field and is taken as given, so callers set positions;
   * duplicate indexes are sent as they are.
   */
  data class Item(
    val itemIndex: Long,
    val itemId: String?,
    val itemName: String?,
    val itemDiscount: Double?,
    val itemBrand: String?,
    val itemCategory: String?,
    val itemListId: String?,
    val itemListName: String?,
    val itemPrice: Double?,
    val itemQuantity: Long?,
    val itemVariant: String?,
    val itemVariantId: String?,
  )
}
