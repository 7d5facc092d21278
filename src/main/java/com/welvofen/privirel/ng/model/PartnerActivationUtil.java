/*
 * Decides whether a partner account status is worth showing, and fetches the activation URL for
 * the wbd service. Status is requested only for wbd and viaplay. After the user dismisses a
 * service, its status is not requested again for one day unless forced. The dismissal time for
 * each service is kept in the "activated" SharedPreferences file. Request errors and statuses that
 * need no action both come back as EmptyAccountStatus.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import java.util.concurrent.TimeUnit;

import privirel.model.Utility;
import privirel.ng.data.partnerapi.AccountStatus;
import privirel.ng.data.partnerapi.EmptyAccountStatus;
import privirel.ng.mediamorph.data.Service;
import privirel.ng.restapi.RestAPI;

public abstract class PartnerActivationUtil
{
    public static Single<String> getActivationUrlFor(Service service)
    {
        RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();
        // Only wbd has an activation URL request. Any other service, and any request error, yields
        // "".
        return (service == Service.wbd ? restAPI.getMaxActivationUrl() : Single.just("")).map(str -> str)
                                                                                        .onErrorReturnItem("");
    }

    public static Single<AccountStatus> getActivationStatusFor(Context context, Service service, boolean force)
    {
        // With no stored dismissal, the time read is -1, so the check passes. If the service was
        // dismissed 23 hours ago, the gap is under 86,400,000 ms, so an empty status is returned
        // unless force is true.
        if ((System.currentTimeMillis() - lastDismissedFor(context, service)) >= TimeUnit.DAYS.toMillis(1) || force)
        {
            RestAPI restAPI = PrivirelApplication.getInstance().getRestAPI();

            Single<?> observable;

            switch (service)
            {
                case wbd:
                    observable = restAPI.getMaxAccountStatus();
                    break;

                case viaplay:
                    observable = restAPI.getViaplayAccountStatus();
                    break;

                default:
                    return Single.just(new EmptyAccountStatus());
            }

            // onErrorReturnItem comes after cast(), so a failed request and a failed cast both
            // become an empty status. That empty status still passes through the filter below.
            return observable.cast(AccountStatus.class)
                             .onErrorReturnItem(new EmptyAccountStatus())
                             .map(res ->
                                  {
                                      boolean isInactive = !res.isActive();
                                      String signUpUrl = res.getSignUpUrl();
                                      // A response is kept in two cases: wbd reports the account
                                      // as subscribed but not activated, or any service reports it
                                      // as inactive with a non-empty sign-up URL. Any other
                                      // response is replaced by an empty status.
                                      if ((service == Service.wbd && res.isSubscribedButNotActivated())
                                                  || (isInactive && !Utility.isEmpty(signUpUrl)))
                                      {
                                          return res;
                                      }

                                      return new EmptyAccountStatus();
                                  });
        }
        return Single.just(new EmptyAccountStatus());
    }

    public static void dismissFor(Context context, Service service)
    {
        // Saves the current time as the dismissal time, which starts the one-day pause checked in
        // getActivationStatusFor().
        SharedPreferences sharedPreferences = context.getSharedPreferences("activated", Context.MODE_PRIVATE);
        String key = getKeyFor(service);
        sharedPreferences.edit()
                         .putLong(key, System.currentTimeMillis())
                         .apply();
    }

    private static long lastDismissedFor(Context context, Service service)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("activated", Context.MODE_PRIVATE);
        String key = getKeyFor(service);
        return sharedPreferences.getLong(key, -1);
    }

    public static void clearDismissData(Context context)
    {
        // Deletes the whole preferences file, so the dismissals of every service are forgotten.
        context.deleteSharedPreferences("activated");
    }

    private static String getKeyFor(Service service)
    {
        // Each service has its own entry, keyed by "dismissed_" followed by the service's
        // toString().
        return "dismissed_" + service;
    }
}
