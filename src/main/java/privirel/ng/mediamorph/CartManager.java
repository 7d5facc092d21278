/*
 * Holds one shopping cart and runs the purchase of a single product against it through the user
 * account API, reporting on two behavior subjects: one for the current cart and one for purchase
 * outcomes. A caller creates or reuses the cart with createCart, may swap its coupon with
 * addCouponToCart, then calls purchase or purchaseService and follows the result through listen.
 * Pin code and one-click payments finish in one call. A redirect payment opens a web view and
 * keeps the product in fields until a redirect callback reports back, and reset cancels pending
 * work and clears state.
 */
package privirel.ng.mediamorph;

import android.app.Activity;
import android.content.Context;

import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.events.Purchase;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.analytics.ProductProperties;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Map;
import java.util.Optional;

import retrofit2.HttpException;

import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.mediamorph.data.Cart;
import privirel.ng.mediamorph.data.CartCreationRequest;
import privirel.ng.mediamorph.data.CrmProduct;
import privirel.ng.mediamorph.data.InvoicePayment;
import privirel.ng.mediamorph.data.PaymentMethod;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.PurchaseError;
import privirel.ng.mediamorph.data.Redirect;
import privirel.ng.mediamorph.data.RedirectPayment;
import privirel.ng.mediamorph.data.ServiceProduct;

public class CartManager {

  private static final String TAG = "CartManager";
  /**
   * Null until createCart succeeds, and cleared again by a failed creation or by reset; while it
   * is null the purchase methods publish an error and the redirect callbacks publish nothing.
   */
  private Cart cart = null;
  /**
   * Every outcome, errors included, is sent with onNext as a Notification, so a failed purchase
   * does not terminate the subject and later purchases can still be reported; a new subscriber
   * gets the latest outcome replayed.
   */
  private BehaviorSubject<Notification<Optional<ServiceProduct>>> purchaseSubject = BehaviorSubject.create();
  /**
   * Unlike purchaseSubject, this is terminated with onError when cart creation or a coupon update
   * from addCouponToCart(Coupon) fails, and emits nothing more until reset replaces it.
   */
  private BehaviorSubject<Cart> cartSubject = BehaviorSubject.create();
  private CompositeDisposable disposables = new CompositeDisposable();

  // State kept while the user completes a redirect payment in the web view
  private ProductProperties redirectProductProperties;
  private ServiceProduct redirectPurchasedPurchasable;
  private PaymentMethod redirectPaymentMethod;
  private Map paymentDimensions;

  /**
   * Gives the payment label used in analytics; both card types share one label, and a null method
   * or any other type gives null.
   */
  private String convertPaymentMethodName(PaymentMethod method) {
    if (method == null) {
      return null;
    }

    switch (method.getPaymentType()) {
      case invoice:
        return "invoice";
      case creditCard:
      case creditCardAgreement:
        return "credit-card";
      case free:
        return "free";
      case admin:
        return "admin";
      default:
        return null;
    }
  }

  /**
   * When product is null, id, name, category, variant and offer stay null. The id prefers the CRM
   * product id, and the name falls back to properties. A Purchasable gives quality and offer id as
   * variant and offer, and a CrmProduct gives entertainment service and campaign id.
   */
  private Purchase.Item createItem(ServiceProduct product, ProductProperties properties, Container container, Double price, Coupon coupon) {
    String id = null;
    String name = null;
    String category = null;
    String variant = null;
    String offer = null;

    if (product != null) {
      if (product.getCrmProductId() != null) {
        id = product.getCrmProductId().toString();
      } else {
        id = product.getRelatedWatchableId();
      }

      if (product.getName() != null) {
        name = product.getName();
      } else if (properties != null) {
        name = properties.getName();
      }

      category = product.getTypeString();

      if (product instanceof Purchasable) {
        Purchasable purchasable = ((Purchasable) product);
        if (purchasable.getQuality() != null) {
          variant = purchasable.getQuality().name();
        }
        offer = purchasable.getOfferId();
      } else if (product instanceof CrmProduct) {
        variant = product.getEntertainmentService();
        if (product.getCrmCampaignId() != null) {
          offer = product.getCrmCampaignId().toString();
        }
      }
    }

    long quantity = 1;

    // The value after the name is price minus the coupon price, or null without a priced coupon:
    // price 5.0 with coupon price 2.0 gives 3.0. A price of exactly zero is sent as 130, and price
    // must be non-null because it is unboxed.
    return new Purchase.Item(0L, id, name,
      coupon != null && coupon.getPrice() != null ? (price - coupon.getPrice()) : null,
      "Elisa", category,
      (container != null ? container.getId() : null),
      (container != null ? container.getName() : null), (price != 0.0 ? price : 130), quantity, variant, offer);
  }

  /**
   * Maps a failure to an analytics error code: HTTP 401 gives invalid-pin-code, and another HTTP
   * error whose parsed body has type GEO_BLOCKED gives geo-blocked. A throwable with the message
   * redirectPurchaseError uses gives redirect-payment-error, and anything else stays unknown.
   */
  private String determineError(Throwable e) {
    String error = "unknown";

    if (e instanceof HttpException) {
      if (((HttpException) e).code() == 401) error = "invalid-pin-code";
      else {
        PurchaseError parsedError = PurchaseError.parseThrowable(e);
        if (parsedError != null && "GEO_BLOCKED".equals(parsedError.getType())) {
          error = "geo-blocked";
        }
      }
    } else if ("redirect_payment_error".equals(e.getMessage())) {
      error = "redirect-payment-error";
    }
    return error;
  }

  private void doAnalytics(Context context, Container container,
                           ProductProperties properties,
                           ServiceProduct purchasable,
                           PaymentMethod paymentMethod,
                           boolean success, Coupon coupon, String errorCode) {

    // Without a cart or product nothing is logged, and a non-subscription product also needs
    // properties; only a subscription product may come with the null properties that
    // purchaseService passes.
    if (cart == null || purchasable == null || (!purchasable.isSubscriptionProduct() && properties == null)) {
      return;
    }

    double price = purchasable.getPriceValue();
    Double debugPrice = price;

    Purchase purchaseAnalytics = PrivirelAnalytics.INSTANCE.getPurchase();
    String orderId = String.valueOf(System.currentTimeMillis());
    String paymentMethodName = convertPaymentMethodName(paymentMethod);

    if (success) {
      // Success and failure report the same value: the coupon price when there is one, otherwise
      // the product price with zero sent as 130. For example, price 0.0 without a coupon gives
      // 130, and price 5.0 with coupon price 2.0 gives 2.0, while the line item keeps the
      // unadjusted debugPrice.
      price = coupon != null && coupon.getPrice() != null ? coupon.getPrice() : (price == 0.0 ? 130 : price);

      purchaseAnalytics.logPurchase(orderId, "EUR", paymentMethodName, price,
          "Vuokraamo-android", AnalyticsHelpers.getScreenName(container, null), AnalyticsHelpers.createPrivirelContainer(container),
          AnalyticsHelpers.createPrivirelContent(properties, purchasable),
          createItem(purchasable, properties, container, debugPrice, coupon));
    } else {
      price = coupon != null && coupon.getPrice() != null ? coupon.getPrice() : (price == 0.0 ? 130 : price);

      purchaseAnalytics.logPurchaseFailed(orderId, "EUR", paymentMethodName, price,
          "Vuokraamo-android", AnalyticsHelpers.getScreenName(container, null), errorCode,
        AnalyticsHelpers.createPrivirelContainer(container),
        AnalyticsHelpers.createPrivirelContent(properties, purchasable),
        createItem(purchasable, properties, container, debugPrice, coupon));
    }
  }

  /**
   * Logs begin-checkout and then dispatches on the payment method type. A null or unmatched type
   * is logged as a failure and published as an error. Only the cart's first coupon is used, and
   * paymentMethod must be non-null, which both public purchase methods check first.
   */
  private void doPurchase(Context context, Container container,
                          ProductProperties properties,
                          ServiceProduct purchasable,
                          PaymentMethod paymentMethod, String pinCode, boolean createAgreement, String cartInfoTerms) {

    Coupon coupon = cart != null && !Utility.isEmpty(cart.getCoupons()) ? (Coupon) cart.getCoupons().get(0) : null;
    double price = purchasable != null ? purchasable.getPriceValue() : 0.0;
    Double debugPrice = price;

    PrivirelAnalytics.INSTANCE.getPurchase().logBeginCheckout("EUR",
      coupon != null && coupon.getPrice() != null ? coupon.getPrice() : (price == 0.0 ? 130 : price),
      "Vuokraamo-android", AnalyticsHelpers.getScreenName(container, null), AnalyticsHelpers.createPrivirelContainer(container),
      AnalyticsHelpers.createPrivirelContent(properties, purchasable), createItem(purchasable, properties, container, debugPrice, coupon));

    PaymentMethod.PaymentMethodType paymentMethodType = paymentMethod.getPaymentMethodType();

    if (paymentMethodType == null) {
      doAnalytics(context, container, properties, purchasable, paymentMethod, false, coupon, "unknown-payment-method");
      purchaseSubject.onNext(Notification.createOnError(new Throwable("Unknown payment method")));
    } else {
      switch (paymentMethodType) {
        case redirect:
          makeRedirectPayment(context, container, properties, purchasable, paymentMethod, coupon, createAgreement, cartInfoTerms);
          break;
        case pinCode:
        case oneClick:
          makeDirectPayment(context, container, properties, purchasable, paymentMethod, pinCode, coupon, cartInfoTerms);
          break;
        default:
          doAnalytics(context, container, properties, purchasable, paymentMethod, false, coupon, "unknown-payment-method");
          purchaseSubject.onNext(Notification.createOnError(new Throwable("Unknown payment method")));
          break;
      }
    }
  }

  /**
   * Removes each coupon from the stored cart and succeeds with the cart from whichever removal
   * finishes last, since flatMapSingle runs the calls together and emits in completion order.
   * Without a cart it fails, and with no coupons it returns the cart without any call.
   */
  private io.reactivex.rxjava3.core.Single doRemoveCouponsFromCart() {
    if (cart == null) {
      return io.reactivex.rxjava3.core.Single.<Cart>error(new Throwable("Missing cart"));
    } else if (Utility.isEmpty(cart.getCoupons())) {
      return Single.just(cart);
    }

    UserAccountAPI userAccountApi = PrivirelApplication.getInstance().getUserAccountApi();
    return io.reactivex.rxjava3.core.Observable.fromIterable(cart.getCoupons())
      .flatMapSingle(coupon -> userAccountApi.removeCoupon(cart.getCartId(), ((Coupon) coupon).getId()))
      .last(cart);
  }

  /**
   * The pin code endpoint also gets the pin and terms, while the one-click endpoint gets only the
   * gateway id. On completion the used coupon is dropped from the coupon provider, success is
   * logged and the product is published. On failure the mapped error code is logged and the error
   * is published.
   */
  private void makeDirectPayment(Context context, Container container,
                                 ProductProperties properties, ServiceProduct purchasable,
                                 PaymentMethod paymentMethod,
                                 String pinCode, Coupon coupon, String cartInfoTerms) {
    UserAccountAPI userAccountApi = PrivirelApplication.getInstance().getUserAccountApi();
    io.reactivex.rxjava3.core.Completable makePurchase;

    if (paymentMethod.getPaymentMethodType() == PaymentMethod.PaymentMethodType.pinCode) {
      makePurchase = userAccountApi.makePinCodePayment(cart.getCartId(), paymentMethod.getPaymentGatewayId(), new InvoicePayment(pinCode, cartInfoTerms));
    } else {
      makePurchase = userAccountApi.makeOneClickPayment(cart.getCartId(), paymentMethod.getPaymentGatewayId());
    }

    disposables.add(makePurchase.subscribe(
        () -> {
          Utility.Log.v(TAG, "purchase: done");
          if (coupon != null) {
            PrivirelApplication.getInstance().getCouponProvider().removeCoupon(coupon);
          }
          doAnalytics(context, container, properties, purchasable, paymentMethod, true, coupon, null);
          purchaseSubject.onNext(Notification.createOnNext(Optional.of(purchasable)));
        },
        e -> {
          Utility.Log.e(TAG, "doMediaMorphPurchase: failed");
          doAnalytics(context, container, properties, purchasable, paymentMethod, false, coupon, determineError(e));
          purchaseSubject.onNext(Notification.createOnError(e));
        }
    ));
  }

  /**
   * Asks the method's payment URL for a redirect, passing three return URLs and the agreement
   * flag. On success the product, properties and method are kept for redirectPurchaseSuccess
   * before the web view opens. On failure the attempt is logged without an error code, the kept
   * state is cleared and the error is published.
   */
  private void makeRedirectPayment(Context context, Container container,
                                   ProductProperties properties, ServiceProduct purchasable,
                                   PaymentMethod paymentMethod, Coupon coupon,
                                   boolean createAgreement, String cartInfoTerms) {
    UserAccountAPI userAccountApi = PrivirelApplication.getInstance().getUserAccountApi();
    String cancel = "x-elisaviihde://payment-return/cancel";
    String error = "x-elisaviihde://payment-return/error";
    String success = "x-elisaviihde://payment-return/success";

    io.reactivex.rxjava3.core.Single<Redirect> redirectPaymentSingle =
      userAccountApi.makeRedirectPayment(paymentMethod.getPaymentUrl(),
        new RedirectPayment(cancel, error, success, createAgreement));

    disposables.add(redirectPaymentSingle.subscribe(
        redirect -> {
          redirectProductProperties = properties;
          redirectPurchasedPurchasable = purchasable;
          redirectPaymentMethod = paymentMethod;

          ActivityUtil.openUrlToWebView(context, redirect.getRedirectUrl());
        }, e -> {
          Utility.Log.e(TAG, "doMediaMorphPurchase: failed");
          doAnalytics(context, container, properties, purchasable, paymentMethod, false, coupon, null);
          redirectProductProperties = null;
          redirectPurchasedPurchasable = null;
          redirectPaymentMethod = null;
          purchaseSubject.onNext(Notification.createOnError(e));
        }
    ));
  }

  /**
   * Makes the coupon the cart's only one: a null coupon, or one already on the cart, returns the
   * cart unchanged; otherwise every existing coupon is removed first. Removal works on the stored
   * cart, and the argument only decides whether anything is done.
   */
  public io.reactivex.rxjava3.core.Single addCouponToCart(Cart cart, Coupon coupon) {
    if (cart == null) {
      return io.reactivex.rxjava3.core.Single.error(new IllegalArgumentException("Cart is null"));
    } else if (coupon == null) {
      return Single.just(cart);
    } else if (!Utility.isEmpty(cart.getCoupons()) && cart.getCoupons().contains(coupon)) {
      return Single.just(cart);
    } else {
      // The cart left after removal is stored before adding, then replaced by the cart addCoupon
      // returns, which is also published on cartSubject.
      return doRemoveCouponsFromCart().flatMap(ignore -> {
        this.cart = ((Cart) ignore);
        return PrivirelApplication.getInstance().getUserAccountApi().addCoupon(((Cart) ignore).getCartId(), coupon.getId());
      }).doOnSuccess(updatedCart -> {
        this.cart = (Cart) updatedCart;
        cartSubject.onNext((Cart) updatedCart);
      });
    }
  }

  /**
   * Returns true once an update of the stored cart has started. Returns false without a cart or
   * coupon, or when the cart already holds the coupon. The new cart arrives only on cartSubject.
   */
  public boolean addCouponToCart(Coupon coupon) {
    if (cart != null && coupon != null) {
      if (!Utility.isEmpty(cart.getCoupons()) && cart.getCoupons().contains(coupon)) {
        return false;
      }

      addCouponToCart(cart, coupon)
        .subscribe(ignore -> {
        }, e -> {
          this.cartSubject.onError((Throwable) e);
        });
      return true;
    } else {
      return false;
    }
  }

  public Observable<Cart> cartObservable() {
    return cartSubject;
  }

  /**
   * Logs select-item with container and content built from paymentDimensions and the same
   * coupon-or-price value rule as the purchase events, then creates or reuses the cart from the
   * request.
   */
  public io.reactivex.rxjava3.core.Single<Cart> createCart(Context context,
                                                     Container container,
                                                     Map paymentDimensions,
                                                     CartCreationRequest cartCreationRequest,
                                                     ProductProperties productProperties,
                                                     ServiceProduct purchasable,
                                                     Coupon coupon, boolean forceRecreate) {
    double price = purchasable != null ? purchasable.getPriceValue() : 0.0;
    Double debugPrice = price;

    this.paymentDimensions = paymentDimensions;
    PrivirelAnalytics.INSTANCE.getPurchase().logSelectItem(coupon != null && coupon.getPrice() != null ? coupon.getPrice() : (price == 0.0 ? 130 : price),
      "Vuokraamo-android", AnalyticsHelpers.getScreenName(container, null), AnalyticsHelpers.createPrivirelContainer(paymentDimensions), AnalyticsHelpers.createPrivirelContent(paymentDimensions),
      createItem(purchasable, productProperties, container, debugPrice, coupon));

    return createCart(cartCreationRequest.getCart(), forceRecreate);
  }

  /**
   * Returns the stored cart unless forceRecreate is set or no cart exists; otherwise each
   * subscription to the result subscribes to cartSingle. The inner subscription sits in
   * disposables, so it still stores and publishes the cart after the caller disposes. The caller's
   * emitter is signaled only while it is not disposed.
   */
  public io.reactivex.rxjava3.core.Single<Cart> createCart(io.reactivex.rxjava3.core.Single<Cart> cartSingle, boolean forceRecreate) {
    if (cart != null && !forceRecreate) {
      return io.reactivex.rxjava3.core.Single.just(cart);

    } else {
      return io.reactivex.rxjava3.core.Single.create(e ->
          disposables.add(cartSingle.subscribe(
              result -> {
                cart = result;
                if (!e.isDisposed()) e.onSuccess(result);

                cartSubject.onNext(result);
              },
              error -> {
                cart = null;
                if (!e.isDisposed()) e.onError(error);

                cartSubject.onError(error);
              })));
    }
  }

  public String getEstTerms() {
    return cart != null ? cart.getEstTerms() : null;
  }

  public Observable<Notification<Optional<ServiceProduct>>> listen() {
    return purchaseSubject;
  }

  public void purchase(Context context, Container container,
                       ProductProperties properties,
                       Purchasable purchasable,
                       PaymentMethod paymentMethod, String pinCode, String cartInfoTerms) {
    purchase(context, container, properties, purchasable, paymentMethod, pinCode, false, cartInfoTerms);
  }

  /**
   * Instead of throwing, publishes an error notification when there is no cart, no payment method,
   * or more than one coupon in the cart.
   */
  public void purchase(Context context, Container container,
                       ProductProperties properties, Purchasable purchasable,
                       PaymentMethod paymentMethod, String pinCode,
                       boolean createAgreement, String cartInfoTerms) {
    if (cart == null || paymentMethod == null) {
      this.purchaseSubject.onNext(Notification.createOnError(new NullPointerException("no cart or payment method")));
    } else if (!Utility.isEmpty(cart.getCoupons()) && cart.getCoupons().size() > 1) {
      this.purchaseSubject.onNext(Notification.createOnError(new IllegalArgumentException("too many coupons in cart")));
    } else {
      doPurchase(context, container, properties, purchasable, paymentMethod, pinCode, createAgreement, cartInfoTerms);
    }
  }

  /**
   * Buys a service product with no container, properties or agreement, and refuses any cart that
   * holds a coupon.
   */
  public void purchaseService(Activity context, ServiceProduct purchasable, PaymentMethod paymentMethod, String pinCode, String cartInfoTerms) {
    if (cart == null || paymentMethod == null) {
      this.purchaseSubject.onNext(Notification.createOnError(new NullPointerException("no cart or payment method")));
    } else if (!Utility.isEmpty(cart.getCoupons())) {
      this.purchaseSubject.onNext(Notification.createOnError(new IllegalArgumentException("coupons not supported")));
    } else {
      doPurchase(context, null, null, purchasable, paymentMethod, pinCode, false, cartInfoTerms);
    }
  }

  /**
   * A cancelled redirect is published as an empty Optional rather than as an error.
   */
  public void redirectPurchaseCancelled() {
    if (cart != null) {
      purchaseSubject.onNext(Notification.createOnNext(Optional.empty()));
    }
  }

  public void redirectPurchaseError() {
    if (cart != null) {
      purchaseSubject.onNext(Notification.createOnError(new Throwable("redirect_payment_error")));
    }
  }

  /**
   * Drops the cart's first coupon from the coupon provider and publishes the product kept by
   * makeRedirectPayment. Then it logs success without a container and clears the kept product and
   * properties.
   */
  public void redirectPurchaseSuccess(Context context) {
    Utility.Log.v(TAG, "purchase: done");
    if (cart != null) {
      Coupon coupon = Utility.isEmpty(cart.getCoupons()) ? null : (Coupon) cart.getCoupons().get(0);
      if (coupon != null) {
        PrivirelApplication.getInstance().getCouponProvider().removeCoupon(coupon);
      }

      purchaseSubject.onNext(Notification.createOnNext(Optional.of(redirectPurchasedPurchasable)));

      if (redirectProductProperties != null && redirectPurchasedPurchasable != null) {
        doAnalytics(context, null, redirectProductProperties, redirectPurchasedPurchasable, redirectPaymentMethod, true, coupon, null);

        redirectProductProperties = null;
        redirectPurchasedPurchasable = null;
      }
    }
  }

  /**
   * Completes the purchase subject and replaces both subjects, so callers must subscribe again
   * through listen and cartObservable to receive later events.
   */
  public void reset() {
    disposables.dispose();
    // A disposed CompositeDisposable disposes anything added to it later, so further work needs a
    // fresh one.
    disposables = new CompositeDisposable();
    purchaseSubject.onComplete();
    purchaseSubject = BehaviorSubject.create();
    cartSubject = BehaviorSubject.create();

    paymentDimensions = null;

    cart = null;
  }
}
