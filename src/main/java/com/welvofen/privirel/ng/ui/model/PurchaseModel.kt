/*
 * Runs a multi-step purchase dialog. It gathers purchase options from two sources: a watchable's
 * purchasables, optionally with a coupon-priced copy of the most expensive TVOD offer, and CRM
 * products filtered by configured ids. It then sorts and publishes them. Each piece of UI state
 * lives in a BehaviorSubject of Optional, and every setter writes the same value into the
 * SavedStateHandle, so a recreated model starts from it. initialize must run first; it stores the
 * launch parameters once and calls refreshData. Selecting an option moves to PURCHASE_CONFIRM and
 * creates a cart through the shared cart manager, whose streams then update the cart and pick the
 * closing state.
 */
package com.welvofen.privirel.ng.ui.model

import android.app.Activity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.welvofen.privirel.R
import com.welvofen.privirel.ng.analytics.ProductProperties
import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog
import com.welvofen.privirel.ng.ui.model.PurchaseModel.State.EVV_THANKS
import com.welvofen.privirel.ng.ui.model.PurchaseModel.State.FINISH
import com.welvofen.privirel.ng.ui.model.PurchaseModel.State.PURCHASE_CONFIRM
import com.welvofen.privirel.ng.ui.model.PurchaseModel.State.PURCHASE_OPTION_SELECTION
import com.welvofen.privirel.ng.ui.model.PurchaseModel.State.RUUTU_THANKS
import com.welvofen.privirel.ng.ui.model.model.CrmProductPurchaseOption
import com.welvofen.privirel.ng.ui.model.model.PurchaseDialogBackground
import com.welvofen.privirel.ng.ui.model.model.PurchaseModelInitParams
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption
import com.welvofen.privirel.ng.ui.model.model.PurchaseablePurchaseOption
import com.welvofen.privirel.ng.ui.purchase.PurchaseCompletedEvent
import com.welvofen.privirel.ng.ui.vod.TvodPurchaseHelper
import com.welvofen.privirel.ui.PrivirelApplication
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Notification
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.net.HttpURLConnection
import java.util.Optional
import org.greenrobot.eventbus.EventBus
import retrofit2.HttpException
import privirel.model.CredentialManager
import privirel.model.Utility
import privirel.ng.data.Coupon
import privirel.ng.mediamorph.data.Cart
import privirel.ng.mediamorph.data.Contract
import privirel.ng.mediamorph.data.CrmProduct
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse
import privirel.ng.mediamorph.data.PaymentMethod
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.PurchaseError
import privirel.ng.mediamorph.data.ServiceProduct
import privirel.ng.mediamorph.data.UpcomingOfferReleaseDates

/**
 * Every field reads its starting value from savedStateHandle. Missing entries fall back to an
 * empty list, false, null or an empty Optional.
 */
class PurchaseModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    companion object {
        private val TAG = PurchaseModel::class.java.simpleName

        /**
         * Keys for savedStateHandle. Each private setter writes under one key, and the matching
         * field or subject reads it back at construction, so renaming a key loses the saved value
         * for that field.
         */
        private const val KEY_WATCHABLE_URL = "state_watchable_url"
        private const val KEY_CRM_PRODUCT_OPTIONS = "state_crm_options"
        private const val KEY_SKIP_SELECTION = "state_skip_selection"
        private const val KEY_ANALYTICS_PRODUCT_PROPERTIES = "state_analytics_properties"
        private const val KEY_PAYMENT_DIMENSIONS = "state_payment_dimensions"
        private const val KEY_WATCHABLE_ONLINE_URL = "state_watchable_online_url"
        private const val KEY_BACKGROUND_IMAGE_URL = "state_background_image_url"
        private const val KEY_CURRENT_STATE = "state_current_state"
        private const val KEY_OPTIONS = "state_options"
        private const val KEY_COUPONS = "state_coupons"
        private const val KEY_UPCOMING_OFFERS = "state_upcoming_offers"
        private const val KEY_SELECTED = "state_selected"
        private const val KEY_EMAIL = "state_email"
        private const val KEY_ERROR_MESSAGE = "state_error_message"
        private const val KEY_GEOBLOCK_ERROR = "state_geoblock_error"
        private const val KEY_SHOW_LOGIN = "state_show_login"
        private const val KEY_PURCHASE_COMPLETED = "state_purchase_completed"
        private const val KEY_CART = "state_cart"
        private const val KEY_REDEEMED_COUPON = "state_redeemed_coupon"
        private const val KEY_INITIALIZED = "state_initialized"
        private const val KEY_SHOW_RUUTU_THANK_YOU = "show_ruutu_thank_you"

        /**
         * Orders by sortPriority, ascending. Only on a tie does it compare quality ordinals, and a
         * null quality counts as 99. Example: priorities 1 and 2 give -1 whatever the qualities
         * are. Equal priorities with quality ordinals 0 and null compare 0 against 99 and also
         * give -1.
         */
        private fun comparePurchaseOptions(lhs: PurchaseOption, rhs: PurchaseOption): Int {
            val lhsPriority: Int
            val rhsPriority: Int

            if (lhs.sortPriority == rhs.sortPriority) {
                lhsPriority = lhs.quality?.ordinal ?: 99
                rhsPriority = rhs.quality?.ordinal ?: 99
            } else {
                lhsPriority = lhs.sortPriority
                rhsPriority = rhs.sortPriority
            }

            return lhsPriority.compareTo(rhsPriority)
        }
    }

    @Suppress("ClassName")
    enum class State {
        PURCHASE_OPTION_SELECTION,
        PURCHASE_CONFIRM,
        EVV_THANKS,
        RUUTU_THANKS,
        FINISH
    }

    /**
     * Launch parameters set by initialize. They are plain vars with no subject, read by the
     * getters and the loading code.
     */
    private var watchableUrl = savedStateHandle.get<String?>(KEY_WATCHABLE_URL)
    /**
     * Pairs of CRM product id and optional campaign id. An empty list lets no CRM option through
     * the filter in fetchCrmProducts.
     */
    private var crmProductOptions: List<Pair<Int, Int?>> =
        savedStateHandle.get<List<Pair<Int, Int?>>>(KEY_CRM_PRODUCT_OPTIONS) ?: emptyList()
    private var skipSelection = savedStateHandle.get<Boolean>(KEY_SKIP_SELECTION) ?: false
    private var analyticsProductProperties = savedStateHandle.get<ProductProperties?>(KEY_ANALYTICS_PRODUCT_PROPERTIES)
    private var paymentDimensions = savedStateHandle.get<Map<String, String>?>(KEY_PAYMENT_DIMENSIONS)
    private var watchableOnlineUrl = savedStateHandle.get<String?>(KEY_WATCHABLE_ONLINE_URL)
    private var backgroundImage = savedStateHandle.get<PurchaseDialogBackground?>(KEY_BACKGROUND_IMAGE_URL)

    /**
     * Wrapped in Optional because RxJava 3 subjects cannot emit null. An empty Optional means the
     * value is unset, both when nothing was saved and after refreshData clears it.
     */
    private val purchaseOptionsSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<List<PurchaseOption>>(KEY_OPTIONS)))
    private val availableCouponsSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<List<Coupon>>(KEY_COUPONS)))
    private val upcomingOfferReleaseDatesSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<UpcomingOfferReleaseDates?>(KEY_UPCOMING_OFFERS)))
    private val selectedPurchaseOptionSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<PurchaseOption?>(KEY_SELECTED)))
    private val emailSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<String?>(KEY_EMAIL)))
    /**
     * Holds an Int message id, such as R.string.redeem_code_error from newCoupon or the id
     * returned by TvodPurchaseHelper.getErrorMessage.
     */
    private val errorMessageSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<Int?>(KEY_ERROR_MESSAGE)))
    private val geoBlockErrorDialogSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<GeoBlockErrorDialog.Builder?>(KEY_GEOBLOCK_ERROR)))
    /**
     * Holds the option's isSvod flag together with the option the user picked while signed out;
     * only purchaseOptionSelected sets a non-null value.
     */
    private val showLoginSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<Pair<Boolean, PurchaseOption?>?>(KEY_SHOW_LOGIN)))
    private val purchaseCompletedSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<ServiceProduct?>(KEY_PURCHASE_COMPLETED)))
    private val cartSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<Cart?>(KEY_CART)))
    private val redeemedCouponSubject = BehaviorSubject.createDefault(Optional.ofNullable(savedStateHandle.get<String?>(KEY_REDEEMED_COUPON)))

    /**
     * A saved state takes precedence. Otherwise skipSelection, read from savedStateHandle just
     * above, chooses between PURCHASE_CONFIRM and PURCHASE_OPTION_SELECTION.
     */
    private var currentState: State = savedStateHandle.get<State>(KEY_CURRENT_STATE)
        ?: if (skipSelection) PURCHASE_CONFIRM else PURCHASE_OPTION_SELECTION
    /**
     * Seeded with the current state, so a subscriber that arrives late still gets it immediately.
     */
    private val stateSubject = BehaviorSubject.createDefault(currentState)
    /**
     * Persisted so the body of initialize runs once per model, including after the model is
     * recreated from saved state.
     */
    private var isInitialized = savedStateHandle.get<Boolean>(KEY_INITIALIZED) ?: false

    private val disposable = CompositeDisposable()
    /**
     * Set by purchaseOptionSelected when the product's isRuutu flag is true;
     * updateStateAfterPurchase reads it and resets it when it chooses RUUTU_THANKS.
     */
    private var showRuutuThankYou = savedStateHandle.get<Boolean>(KEY_SHOW_RUUTU_THANK_YOU) ?: false

    /**
     * Subscribes to the cart manager as soon as the model exists, before initialize runs.
     */
    init {
        listenToCartManager()
    }

    /**
     * The launch-parameter setters update the field and the saved entry together; only initialize
     * calls them.
     */
    private fun setWatchableUrl(value: String?) {
        watchableUrl = value
        savedStateHandle[KEY_WATCHABLE_URL] = value
    }

    private fun setCrmProductOptions(value: List<Pair<Int, Int?>>) {
        crmProductOptions = value
        savedStateHandle[KEY_CRM_PRODUCT_OPTIONS] = value
    }

    private fun setSkipSelection(value: Boolean) {
        skipSelection = value
        savedStateHandle[KEY_SKIP_SELECTION] = value
    }

    private fun setAnalyticsProductProperties(value: ProductProperties?) {
        analyticsProductProperties = value
        savedStateHandle[KEY_ANALYTICS_PRODUCT_PROPERTIES] = value
    }

    private fun setPaymentDimensions(value: Map<String, String>?) {
        paymentDimensions = value
        savedStateHandle[KEY_PAYMENT_DIMENSIONS] = value
    }

    private fun setWatchableOnlineUrl(value: String?) {
        watchableOnlineUrl = value
        savedStateHandle[KEY_WATCHABLE_ONLINE_URL] = value
    }

    private fun setBackgroundImage(value: PurchaseDialogBackground?) {
        backgroundImage = value
        savedStateHandle[KEY_BACKGROUND_IMAGE_URL] = value
    }

    /**
     * currentState is assigned before the emission, so an observer that reacts by calling
     * backPressed sees the new state.
     */
    private fun setState(value: State) {
        currentState = value
        savedStateHandle[KEY_CURRENT_STATE] = value
        stateSubject.onNext(value)
    }

    /**
     * The subject setters persist the value first and emit it second, so anything triggered by the
     * emission finds the value already saved.
     */
    private fun setPurchaseOptions(options: List<PurchaseOption>?) {
        savedStateHandle[KEY_OPTIONS] = options
        purchaseOptionsSubject.onNext(Optional.ofNullable(options))
    }

    private fun setAvailableCoupons(value: List<Coupon>?) {
        savedStateHandle[KEY_COUPONS] = value
        availableCouponsSubject.onNext(Optional.ofNullable(value))
    }

    private fun setUpcomingOfferDates(value: UpcomingOfferReleaseDates?) {
        savedStateHandle[KEY_UPCOMING_OFFERS] = value
        upcomingOfferReleaseDatesSubject.onNext(Optional.ofNullable(value))
    }

    private fun setSelectedPurchaseOption(value: PurchaseOption?) {
        savedStateHandle[KEY_SELECTED] = value
        selectedPurchaseOptionSubject.onNext(Optional.ofNullable(value))
    }

    private fun setEmail(value: String?) {
        savedStateHandle[KEY_EMAIL] = value
        emailSubject.onNext(Optional.ofNullable(value))
    }

    private fun setErrorMessage(value: Int?) {
        savedStateHandle[KEY_ERROR_MESSAGE] = value
        errorMessageSubject.onNext(Optional.ofNullable(value))
    }

    private fun setGeoBlockErrorDialog(value: GeoBlockErrorDialog.Builder?) {
        savedStateHandle[KEY_GEOBLOCK_ERROR] = value
        geoBlockErrorDialogSubject.onNext(Optional.ofNullable(value))
    }

    private fun setShowLogin(value: Pair<Boolean, PurchaseOption?>?) {
        savedStateHandle[KEY_SHOW_LOGIN] = value
        showLoginSubject.onNext(Optional.ofNullable(value))
    }

    private fun setPurchaseCompleted(value: ServiceProduct?) {
        savedStateHandle[KEY_PURCHASE_COMPLETED] = value
        purchaseCompletedSubject.onNext(Optional.ofNullable(value))
    }

    private fun setCart(cart: Cart?) {
        savedStateHandle[KEY_CART] = cart
        cartSubject.onNext(Optional.ofNullable(cart))
    }

    private fun setIsInitialized(value: Boolean) {
        savedStateHandle[KEY_INITIALIZED] = value
        isInitialized = value
    }

    private fun setShowRuutuThankYou(value: Boolean) {
        showRuutuThankYou = value
        savedStateHandle[KEY_SHOW_RUUTU_THANK_YOU] = value
    }

    /**
     * Public overload that turns a purchase error into a message id. The private Int? overload
     * stores the id, which is why other calls cast null as Int? to select it.
     */
    fun setErrorMessage(purchaseError: TvodPurchaseHelper.PurchaseError) {
        setErrorMessage(TvodPurchaseHelper.getErrorMessage(purchaseError))
    }

    /**
     * Clears every dialog value, cancels pending work, then reloads the options. Purchasable
     * options and CRM options load in parallel and merge through combineLatest, so nothing is
     * published until both sources have emitted. The merged list is sorted on the main thread and
     * passed to purchaseOptionsReceived; any error goes to handleError.
     */
    fun refreshData() {
        setPurchaseOptions(null)
        setAvailableCoupons(null)
        setUpcomingOfferDates(null)
        setSelectedPurchaseOption(null)
        setEmail(null)
        setErrorMessage(null as Int?)
        setGeoBlockErrorDialog(null)
        setShowLogin(null)
        setPurchaseCompleted(null)
        setCart(null)
        setRedeemedCoupon(null)

        // Disposes earlier loads so an older response cannot overwrite the new one. This also
        // drops the cart-manager subscriptions made by listenToCartManager until createCart makes
        // them again.
        disposable.clear()

        // Only signed-in users get coupons. Otherwise the empty list makes
        // convertToPurchaseOptions skip the coupon path.
        val obsCoupons = if (CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()) {
            PrivirelApplication.getInstance().couponProvider.coupons
        } else {
            Observable.just(emptyList())
        }

        // Each new emission from the coupon stream redoes the conversion with the latest
        // purchasables and republishes the options.
        val purchaseableOptions = Observable.combineLatest(
            fetchPurchasables().toObservable(),
            obsCoupons.subscribeOn(Schedulers.io()),
            BiFunction { purchasables: List<Purchasable>, coupons: List<Coupon> -> Pair(purchasables, coupons) }
        )
            .flatMap { (purchasables, coupons) -> convertToPurchaseOptions(purchasables, coupons) }

        // CRM options are built directly from each product and payment-option pair, with no coupon
        // lookup.
        val crmOptions = fetchCrmProducts()
            .map { crmProducts ->
                crmProducts.map {
                    CrmProductPurchaseOption(it.first, it.second) as PurchaseOption
                }
            }
            .toObservable()

        // Purchasable options come first in the concatenation, but the sort decides the final
        // order. sortedWith is stable, so options with equal keys keep this order.
        Observable.combineLatest(
            purchaseableOptions,
            crmOptions,
            BiFunction<List<PurchaseOption>, List<PurchaseOption>, List<PurchaseOption>> { purchaseOptions, crmProductOptions ->
                (purchaseOptions + crmProductOptions)
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .map { options -> sortPurchaseOptions(options) }
            .subscribe({ options -> purchaseOptionsReceived(options) }, this::handleError).let { disposable.add(it) }
    }

    /**
     * Publishes the coupons, then builds one option without a coupon per purchasable. With coupons
     * and at least one TVOD purchasable, it tries the first coupon on the most expensive TVOD
     * offer. It builds that offer's cart, adds the coupon to read its price into coupon.price,
     * then removes it again. On success, a coupon-priced option for that offer goes in front of
     * the plain options. Any failure leaves only the plain options.
     */
    private fun convertToPurchaseOptions(purchasables: List<Purchasable>, coupons: List<Coupon>): Observable<List<PurchaseOption>> {
        setAvailableCoupons(coupons)

        if (coupons.isEmpty()) {
            return Observable.just(purchasables.map { PurchaseablePurchaseOption(it, null, analyticsProductProperties?.name) })
        }

        // Picks the highest priceEurWithVat among TVOD purchasables. Example: TVOD prices 3.99 and
        // 5.99 pick the 5.99 offer. With no TVOD purchasable, the plain options are returned.
        val bestOffer = purchasables
            .filter { it.type == Purchasable.Type.TVOD }
            .maxByOrNull { it.priceEurWithVat }
            ?: return Observable.just(purchasables.map { PurchaseablePurchaseOption(it, null, analyticsProductProperties?.name) })

        // Only the first coupon is tried, even when several are available.
        val coupon = coupons.first()

        return bestOffer.cartCreationRequest.cart
            .flatMap { cart ->
                if (cart.allowedCouponType == Cart.CouponType.NONE) {
                    // A cart that allows no coupons fails the chain, so onErrorReturnItem below
                    // yields an empty list and no coupon option is built.
                    Single.error(Throwable())

                } else {
                    val userAccountApi = PrivirelApplication.getInstance().userAccountApi

                    userAccountApi.addCoupon(cart.cartId, coupon.id)
                        .subscribeOn(Schedulers.io())
                        .flatMap {
                            // Mutates the shared Coupon object, so the coupons list and the coupon
                            // option both carry the price quoted by the trial cart. The coupon is
                            // then removed from that cart.
                            coupon.price = it.price
                            userAccountApi.removeCoupon(it.cartId, coupon.id).subscribeOn(Schedulers.io())
                        }
                        .map { coupons }
                }
            }
            .onErrorReturnItem(emptyList())
            .flatMapObservable { bestOfferCoupons ->
                val couponBasedOptions: List<PurchaseOption>? = when {
                    // Only emptiness matters here: an empty list, from any error in the trial,
                    // means no coupon option. Otherwise exactly one coupon option is built for the
                    // best offer.
                    bestOfferCoupons.isEmpty() -> null
                    else -> listOf(PurchaseablePurchaseOption(bestOffer, coupon, analyticsProductProperties?.name))
                }

                Observable.just(
                    (couponBasedOptions.orEmpty() + purchasables.map { PurchaseablePurchaseOption(it, null, analyticsProductProperties?.name) })
                )
            }
    }

    /**
     * Uses comparePurchaseOptions, so sortPriority decides first and quality ordinal only breaks
     * ties.
     */
    private fun sortPurchaseOptions(
        options: List<PurchaseOption>
    ) = options.sortedWith(Comparator { a, b -> comparePurchaseOptions(a, b) })

    /**
     * Loads the account's CRM products and subscriptions together with the user's contract.
     * Signed-out users get a default Contract instead of a fetched one. Products the user cannot
     * get are dropped, each product expands into one pair per payment option, and only pairs
     * matching crmProductOptions are kept.
     */
    private fun fetchCrmProducts(): Single<List<Pair<CrmProduct, CrmProduct.PaymentOption>>> {
        val userAccountApi = PrivirelApplication.getInstance().userAccountApi

        setPurchaseOptions(null)
        setSelectedPurchaseOption(null)

        val contract = if (CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()) {
            userAccountApi.userPrivirelContract
        } else {
            Single.just(Contract())
        }

        // Example: with crmProductOptions [(10, null), (20, 5)], product 10 keeps all its payment
        // options, while product 20 keeps only options whose campaignId is 5; other products are
        // dropped.
        return userAccountApi.accountCrmProductsAndSubscriptions
            .zipWith(contract, BiFunction<CrmProductServiceSubscriptionResponse, Contract, Pair<CrmProductServiceSubscriptionResponse, Contract>> { t1, t2 -> t1 to t2 })
            .flattenAsObservable { removeUnavailableProductsForUser(it.first, it.second) }
            .filter { (crmProduct, paymentOption) ->
                crmProductOptions.any { (crmProductId, campaignId) ->
                    crmProduct.crmProductId == crmProductId && (campaignId == null || paymentOption.campaignId == campaignId)
                }
            }
            .toList()
    }

    /**
     * Returns product and payment-option pairs after two filters: the contract check below, and
     * removal of any product whose mutually exclusive ids overlap those of the user's current
     * subscriptions. A null subscriptions list excludes nothing.
     */
    private fun removeUnavailableProductsForUser(info: CrmProductServiceSubscriptionResponse, userPrivirelContract: Contract): List<Pair<CrmProduct, CrmProduct.PaymentOption>> {
        val viaplayIsDisabled = userPrivirelContract.isEmpty || !userPrivirelContract.hasAnyContract()

        // Union of the mutually exclusive ids across all subscriptions. Example: subscriptions
        // listing [1, 2] and [2, 3] give {1, 2, 3}, so a catalogue product whose own list contains
        // 3 is removed.
        val excludedCrmProductIds = info.subscriptions
            ?.flatMap { it.mutuallyExclusiveProducts }
            ?.toSet()
            ?: setOf()

        // Product 3128 is only offered to users without any contract
        val userCrmProducts = info.products
            .filter { viaplayIsDisabled || it.crmProductId != 3128 }
            .filter { crmProductCatalogue -> crmProductCatalogue.mutuallyExclusiveProducts.none { it in excludedCrmProductIds } }

        return userCrmProducts.flatMap { product ->
            product.paymentOptions.map { option -> product to option }
        }
    }

    /**
     * With no watchable URL it returns an empty list without a request, which still gives
     * combineLatest in refreshData its emission. Otherwise it loads the watchable, publishes its
     * upcoming offer dates and returns its purchasables, each tagged with the watchable id. A
     * missing purchasables source gives an empty list.
     */
    private fun fetchPurchasables(): Single<List<Purchasable>> {
        val watchableUrl = watchableUrl ?: return Single.just(emptyList())

        return PrivirelApplication.getInstance().watchableApi.getWatchable(watchableUrl)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { setUpcomingOfferDates(it.upcomingOfferReleaseDates) }
            .doOnSuccess {
                // A watchable that already has play links posts PurchaseCompletedEvent and
                // finishes the dialog, yet its purchasables are still returned below.
                val video = it.video
                if (video != null && !Utility.isEmpty(video.playLinks)) {
                    EventBus.getDefault().post(PurchaseCompletedEvent(it.id))
                    setState(FINISH)
                }
            }
            .flatMap { watchable ->
                watchable.purchasables?.let { roPurchasables ->
                    roPurchasables.subscribeOn(Schedulers.io())
                        .map { it.map { purchasable -> purchasable.apply { setWatchableId(watchable.id) } } }
                } ?: Single.just(emptyList())
            }
    }

    /**
     * Maps any error to a message. An HTTP error for which PurchaseError.handleGeoBlockError
     * returns a dialog builder shows that dialog instead, with no message. Otherwise HTTP 401
     * becomes InvalidPinCode and other codes become Unknown. A non-HTTP error whose message equals
     * redirect_payment_error becomes CreditCardPaymentError; anything else is Unknown.
     */
    private fun handleError(e: Throwable) {
        val purchaseError = when {
            e is HttpException -> {
                PurchaseError.handleGeoBlockError(e)?.run {
                    setGeoBlockErrorDialog(this)
                    // Non-local return that leaves handleError and skips setErrorMessage.
                    return
                }

                @Suppress("IntroduceWhenSubject")
                when {
                    e.code() == HttpURLConnection.HTTP_UNAUTHORIZED -> TvodPurchaseHelper.PurchaseError.InvalidPinCode
                    else -> TvodPurchaseHelper.PurchaseError.Unknown
                }
            }

            "redirect_payment_error" == e.message -> TvodPurchaseHelper.PurchaseError.CreditCardPaymentError

            else -> TvodPurchaseHelper.PurchaseError.Unknown
        }

        setErrorMessage(purchaseError)
    }

    private fun setRedeemedCoupon(value: String?) {
        savedStateHandle[KEY_REDEEMED_COUPON] = value
        redeemedCouponSubject.onNext(Optional.ofNullable(value))
    }

    fun getBackgroundImage(): PurchaseDialogBackground? {
        return backgroundImage
    }

    /**
     * The observe methods hand out the BehaviorSubjects themselves, so each new subscriber
     * immediately receives the latest value.
     */
    fun observeState(): Observable<State> = stateSubject

    fun observeGeoBlockError(): Observable<Optional<GeoBlockErrorDialog.Builder>> {
        return geoBlockErrorDialogSubject
    }

    fun observeShouldShowLogin(): Observable<Optional<Pair<Boolean, PurchaseOption?>>> {
        return showLoginSubject
    }

    fun observePurchaseOptions(): Observable<Optional<List<PurchaseOption>>> {
        return purchaseOptionsSubject
    }

    fun observeAvailableCoupons(): Observable<Optional<List<Coupon>>> {
        return availableCouponsSubject
    }

    fun observeUpcomingOfferReleaseDates(): Observable<Optional<UpcomingOfferReleaseDates>> {
        return upcomingOfferReleaseDatesSubject
    }

    fun observeSelectedPurchaseOption(): Observable<Optional<PurchaseOption>> {
        return selectedPurchaseOptionSubject
    }

    fun observeEmailAddress(): Observable<Optional<String>> {
        return emailSubject
    }

    fun observeErrorMessage(): Observable<Optional<Int>> {
        return errorMessageSubject
    }

    fun observeCart(): Observable<Optional<Cart>> {
        return cartSubject
    }

    fun getWatchableUrl(): String? {
        return watchableUrl
    }

    fun getCrmProductOptions(): List<Pair<Int, Int?>> {
        return crmProductOptions
    }

    fun getPaymentDimensions(): Map<String, String>? {
        return paymentDimensions
    }

    fun getAnalyticsProductProperties(): ProductProperties? {
        return analyticsProductProperties
    }

    /**
     * After the first call, or after recreation with KEY_INITIALIZED saved, it returns at once and
     * does not reload. The parameters are stored before refreshData because the loaders read
     * watchableUrl, crmProductOptions, skipSelection and analyticsProductProperties.
     */
    fun initialize(
        params: PurchaseModelInitParams
    ) {
        if (isInitialized) return

        setWatchableUrl(params.watchableUrl)
        setCrmProductOptions(params.crmProductOptions)
        setSkipSelection(params.skipSelection)
        setAnalyticsProductProperties(params.analyticsProductProperties)
        setPaymentDimensions(params.paymentDimensions)
        setWatchableOnlineUrl(params.watchableOnlineUrl)
        setBackgroundImage(params.backgroundImage)
        setIsInitialized(true)

        refreshData()
    }

    /**
     * Redeems the code. A failure is logged and shows redeem_code_error, while success does
     * nothing here.
     */
    fun newCoupon(coupon: String) {
        PrivirelApplication.getInstance().couponProvider.redeemCouponCode(coupon)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, {
                Utility.Log.e(TAG, "Could not redeem coupon", it)
                setErrorMessage(R.string.redeem_code_error)
            })
            .let { disposable.add(it) }

        // Items arrive as Notification objects, so only onNext items set the redeemed coupon;
        // error and completion notifications are ignored.
        PrivirelApplication.getInstance().couponProvider.redeemedCoupons()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it.isOnNext)
                    setRedeemedCoupon(it.value)
            }
            .let { disposable.add(it) }
    }

    /**
     * A signed-out user gets a login prompt carrying the option and its isSvod flag, and nothing
     * else happens. For a signed-in user, the product's isRuutu flag is resolved first. If true,
     * the thank-you flag is set and the email is fetched; otherwise the email is cleared. Only
     * after that completes does the state move to PURCHASE_CONFIRM, the option get selected and
     * its cart get created. An error in either step is swallowed, leaving the state unchanged.
     */
    fun purchaseOptionSelected(option: PurchaseOption) {
        if (!CredentialManager.getInstance(PrivirelApplication.getInstance().applicationContext).hasCredentials()) {
            setShowLogin(option.isSvod to option)
            return
        }

        option.serviceProduct.isRuutuProduct()
            .flatMapCompletable {
                if (it == true) {
                    setShowRuutuThankYou(true)
                    getAndSetEmailAddress()
                } else {
                    setEmail(null)
                    Completable.complete()
                }
            }
            .subscribe(
                {
                    setState(PURCHASE_CONFIRM)
                    setSelectedPurchaseOption(option)
                    createCart(option)
                },
                { }
            )
    }

    /**
     * A CrmProduct carries the flag directly. Any other product is looked up by crmProductId in
     * the account's CRM catalogue. A null product or id, no matching entry, or a null products
     * list all give false.
     */
    private fun ServiceProduct?.isRuutuProduct(): Single<Boolean> {
        return when (val product = this) {
            is CrmProduct -> Single.just(product.isRuutu)
            else -> {
                val crmProductId = product?.crmProductId
                if (crmProductId != null) {
                    PrivirelApplication.getInstance().userAccountApi.accountCrmProductsAndSubscriptions
                        .map { it.products?.firstOrNull { crmProductCatalogue -> crmProductCatalogue.crmProductId == crmProductId }?.isRuutu == true }
                } else {
                    Single.just(false)
                }
            }
        }
    }

    /**
     * Stores the user's email. When it is null, it stores the localized placeholder title instead,
     * or the literal email without a context. The Completable fails when the user-info request
     * fails.
     */
    fun getAndSetEmailAddress(): Completable =
        PrivirelApplication.getInstance().userAccountApi.userInfo
            .map { info ->
                var email = info.email
                if (email == null) {
                    email = PrivirelApplication.getInstance().applicationContext?.getString(R.string.vod_purchase_email_address_title) ?: "email"
                }
                setEmail(email)
            }
            .ignoreElement()

    /**
     * Clears both this model's cart and the shared cart manager, so the next selection starts from
     * a fresh cart.
     */
    fun purchaseOptionUnselected() {
        setState(PURCHASE_OPTION_SELECTION)
        setSelectedPurchaseOption(null)
        setCart(null)
        PrivirelApplication.getInstance().cartManager.reset()
    }

    fun backPressed() {
        setState(
            when (currentState) {
                PURCHASE_CONFIRM -> PURCHASE_OPTION_SELECTION
                else -> FINISH
            }
        )
    }

    /**
     * Clears both error channels; the Int? cast selects the private overload.
     */
    fun clearError() {
        setErrorMessage(null as Int?)
        setGeoBlockErrorDialog(null)
    }

    /**
     * blockingFirst returns at once because the BehaviorSubject always holds a value; an empty
     * selection is only logged.
     */
    fun recreateCart() {
        val selected = selectedPurchaseOptionSubject.blockingFirst().orElse(null)
        if (selected == null) {
            Utility.Log.e(TAG, "Selected option is null!")
            return
        }
        createCart(selected)
    }

    /**
     * Products that name an entertainment service, or are not Purchasable, go through
     * purchaseService. Only a Purchasable without an entertainment service goes through purchase,
     * which also receives the analytics properties and the address flag.
     */
    fun doPurchase(activity: Activity, paymentMethod: PaymentMethod, email: String?, paymentAddressAdded: Boolean, productId: String?) {
        val selectedOption = selectedPurchaseOptionSubject.blockingFirst().orElse(null)
        if (selectedOption == null) {
            Utility.Log.e(TAG, "Selected option is null!")
            return
        }
        val product = selectedOption.serviceProduct
        val manager = PrivirelApplication.getInstance().cartManager
        if (product.entertainmentService != null || product !is Purchasable) {
            manager.purchaseService(activity, product, paymentMethod, email, productId)
        } else {
            manager.purchase(activity, null, analyticsProductProperties, product, paymentMethod, email, paymentAddressAdded, productId)
        }
    }

    /**
     * Closing the geo-block dialog also abandons the selected option and its cart.
     */
    fun geoBlockErrorDismissed() {
        setGeoBlockErrorDialog(null)
        purchaseOptionUnselected()
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    /**
     * Sends cart updates to cartSubject and purchase notifications to onPurchaseCompleted. A cart
     * error clears the cart and is reported through handleError.
     */
    private fun listenToCartManager() {
        val cartManager = PrivirelApplication.getInstance().cartManager

        val cartSubscription = cartManager.cartObservable()
            .subscribe(
                { onCartUpdated(it) },
                { onCartError(it) }
            )

        val purchaseSubscription = cartManager.listen()
            .subscribe { onPurchaseCompleted(it) }

        disposable.addAll(cartSubscription, purchaseSubscription)
    }

    private fun onCartUpdated(cart: Cart) {
        setCart(cart)
    }

    private fun onCartError(e: Throwable) {
        setCart(null)
        handleError(e)
    }

    private fun onPurchaseCompleted(notification: Notification<*>) {
        // The value should be an Optional holding a ServiceProduct. An error or completion
        // notification, or an empty Optional, gives null.
        val serviceProduct = (notification.value as Optional<*>?)?.orElse(null) as ServiceProduct?

        if (notification.isOnNext && serviceProduct != null) {
            // On success the cart manager and view definitions are reset and other screens get
            // PurchaseCompletedEvent. The closing state is set before purchaseCompleted is
            // emitted.
            PrivirelApplication.getInstance().cartManager.reset()
            PrivirelApplication.getInstance().viewDefinitionManager.clear()

            EventBus.getDefault().post(PurchaseCompletedEvent(serviceProduct.relatedWatchableId))

            updateStateAfterPurchase(serviceProduct)
            setPurchaseCompleted(serviceProduct)

        } else {
            Utility.Log.e(TAG, "purchase error", notification.error)
            onPurchaseError(notification)
        }
    }

    /**
     * Only an OnError notification is reported. An onNext without a product, or a completion,
     * carries no error and returns here.
     */
    private fun onPurchaseError(notification: Notification<*>) {
        val error = notification.error ?: return
        if (notification.isOnError) {
            handleError(error)
        }
    }

    /**
     * isViaplay wins over the thank-you flag. The flag is reset only when RUUTU_THANKS is chosen,
     * so after a purchase where isViaplay is true it stays set for the next one.
     */
    private fun updateStateAfterPurchase(serviceProduct: ServiceProduct) {
        setState(
            when {
                serviceProduct.isViaplay -> EVV_THANKS
                showRuutuThankYou -> {
                    setShowRuutuThankYou(false)
                    RUUTU_THANKS
                }

                else -> FINISH
            }
        )
    }

    /**
     * Resets the cart manager and subscribes to it again before requesting a new cart, which
     * restores the listeners that refreshData may have disposed. The created cart is stored after
     * the option's coupon is passed on; a failure is logged and goes to handleError.
     */
    private fun createCart(option: PurchaseOption) {
        val cartManager = PrivirelApplication.getInstance().cartManager

        cartManager.reset()
        listenToCartManager()

        cartManager.createCart(
            PrivirelApplication.getInstance().applicationContext,
            null,
            paymentDimensions,
            option.cartCreationRequest,
            analyticsProductProperties,
            option.serviceProduct,
            option.coupon,
            true
        )
            .map { cart -> addCouponToCart(cart, option.coupon) }
            .subscribe(
                { cart -> setCart(cart) },
                { error ->
                    Utility.Log.e(TAG, "failed to create cart", error)
                    handleError(error)
                }
            )
            .also { disposable.add(it) }
    }

    /**
     * Passes a non-null coupon to the cart manager and returns the same cart object.
     */
    private fun addCouponToCart(cart: Cart, coupon: Coupon?): Cart {
        val couponProvider = PrivirelApplication.getInstance().cartManager

        if (coupon != null) {
            couponProvider.addCouponToCart(coupon)
        }

        return cart
    }

    /**
     * An empty list ends the dialog. Otherwise the options are published, and with skipSelection
     * the first sorted option is selected as if the user had tapped it. Example: sorted options A
     * and B with skipSelection true select A and create its cart.
     */
    private fun purchaseOptionsReceived(options: List<PurchaseOption>) {
        if (options.isEmpty()) {
            setState(FINISH)

        } else {
            setPurchaseOptions(options)

            if (!skipSelection) return

            val firstOption = options.firstOrNull()

            if (firstOption == null) {
                Utility.Log.e(TAG, "No purchase options were found!")
                return
            }

            purchaseOptionSelected(firstOption)
        }
    }
}
