package privirel.ng.restapi;

import com.welvofen.privirel.ui.NetworkObserver;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.Watchable;

public abstract class ApiUtils {
    private static final String TAG = ApiUtils.class.getSimpleName();

    /**
     * Sets the play positions on the watchables in the input stream. On errors the list is
     * passed on unchanged.
     * @return The transformed stream
     */
    public static ObservableTransformer<List<Watchable>, List<Watchable>> addPlayPositionsToWatchables() {
        // Evv items are excluded from the lookup; the rest are grouped by source type so there is
        // one play position request per type.
        return input -> input.flatMapSingle(list -> {
            Map<String, List<Watchable>> liveAndBuyWatchablesByType = list.stream()
                    .filter(item -> !"evv".equals(item.getSourceType()))
                    .collect(Collectors.groupingBy(Watchable::getSourceType));
            // Without credentials, or when nothing is left to look up, the list passes through
            // unchanged.
            if (!CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials() ||
                    liveAndBuyWatchablesByType.isEmpty()) {
                return Single.just(list);
            } else {
                List<Observable<PlayPosition>> apiObservables = new ArrayList<>();
                for (Map.Entry<String, List<Watchable>> e : liveAndBuyWatchablesByType.entrySet()) {
                    List<String> ids = e.getValue().stream()
                            .map(Watchable::getId)
                            .collect(Collectors.toList());
                    apiObservables.add(PrivirelApplication.getInstance().getUserPrefsApi()
                            .getPlaypositions(ids, e.getKey()));
                }
                // The requests run in parallel; every position is matched to the first item with
                // the same id and type, and the list is changed in place.
                return Observable.merge(apiObservables)
                        .toList()
                        .map(playPositions -> {
                            for (PlayPosition playPosition: playPositions) {
                                list.stream()
                                        .filter(item -> item.getId().equals(playPosition.getId()) &&
                                                item.getSourceType().equals(playPosition.getType()))
                                        .findFirst()
                                        .ifPresent(item -> item.setPlayPosition(playPosition));
                            }
                            return list;
                        })
                        .onErrorReturnItem(list);
            }
        });
    }

    /**
     * Creates a RxJava completable transformer that observes the call on the main thread,
     * retries it through the network observer and logs errors. Note that the call should not
     * cause side effects, as the call may be repeated.
     * @param action Name of the command, which will be logged on an error
     * @return The transformed stream
     */
    public static CompletableTransformer command(String action) {
        // Observes on the main thread before retrying, so the error log and downstream code run
        // there.
        return c -> c
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .doOnError(e -> Utility.Log.e(TAG, action + " error", e));
    }

    /**
     * Creates a RxJava single transformer that observes the call on the main thread,
     * retries it through the network observer and logs errors. Note that the call should not
     * cause side effects, as the call may be repeated.
     * @param action Name of the request, which will be logged on an error
     * @return The transformed stream
     */
    public static <T> SingleTransformer<T, T> request(String action) {
        return a -> a
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .doOnError(e -> Utility.Log.e(TAG, action + " error", e));
    }
}
