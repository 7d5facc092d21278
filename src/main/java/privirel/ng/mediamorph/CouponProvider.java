/*
 * Keeps the user's coupon list in memory and publishes it through a behavior subject, refreshing
 * it from the user account API on request and after a redemption, which is also announced
 * separately.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import privirel.ng.data.Coupon;

public class CouponProvider {
  private List<Coupon> coupons;
  /**
   * The list last published is the same object as coupons, so removeCoupon edits it in place
   * before publishing it again.
   */
  private BehaviorSubject<List<Coupon>> couponSubject = BehaviorSubject.createDefault(coupons = new ArrayList<>());
  private PublishSubject<Notification<String>> redeemedSubject = PublishSubject.create();
  private CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Starts a refresh on each call and returns the subject at once, so a subscriber gets the
   * current list first and the fetched one after; a failed fetch publishes an empty list.
   */
  public Observable<List<Coupon>> getCoupons() {
    disposables.add(PrivirelApplication.getInstance().getUserAccountApi().getCoupons()
        .onErrorReturnItem(new ArrayList<>())
        .subscribe(result -> {
          coupons = new ArrayList<>(result);
          couponSubject.onNext(coupons);
        }));

    return couponSubject;
  }

  /**
   * Redeems the code, then fetches and publishes the list, announces the code and completes on the
   * main thread; a failure in either call reaches the caller.
   */
  public Completable redeemCouponCode(final String couponCode) {
    return PrivirelApplication.getInstance().getUserAccountApi().redeemCoupon(couponCode).andThen(
      Single.defer(() -> {
        String couponPrefix = couponCode != null && couponCode.length() >= 2 ? couponCode.substring(0, 2) : null;
        return PrivirelApplication.getInstance().getUserAccountApi().getCoupons()
            .observeOn(AndroidSchedulers.mainThread()).delaySubscription(0, TimeUnit.MILLISECONDS);
      })).doOnSuccess(couponList -> {
          coupons = new ArrayList<>(couponList);
          couponSubject.onNext(coupons);
          redeemedSubject.onNext(Notification.createOnNext(couponCode));
        }
        ).flatMapCompletable(ignore -> Completable.complete())
    .observeOn(AndroidSchedulers.mainThread());
  }

  public Observable<Notification<String>> redeemedCoupons() {
    return redeemedSubject;
  }

  /**
   * Removes by equality and publishes again even when nothing matched.
   */
  public void removeCoupon(Coupon coupon) {
    if (coupon != null) {
      coupons.remove(coupon);
      couponSubject.onNext(coupons);
    }
  }

  /**
   * Completing both subjects before replacing them ends existing subscriptions, so subscribers
   * must subscribe again.
   */
  public void reset() {
    disposables.dispose();
    disposables = new CompositeDisposable();
    coupons = new ArrayList<>();
    couponSubject.onComplete();
    couponSubject = BehaviorSubject.createDefault(new ArrayList<>());
    redeemedSubject.onComplete();
    redeemedSubject = PublishSubject.create();
  }
}
