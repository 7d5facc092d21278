/*
 * Pages through a collection resource. The first page's data comes from getData, and neighbouring
 * pages come from the subclass's startLoad with a page number one below or above the loaded range.
 * Each result is merged into allFetchedData and published on a BehaviorSubject as a pair of all
 * items and newly added items. The loading flag allows one request at a time, and firstLoadedPage
 * and lastLoadedPage mark the ends of the loaded range. The object is the SingleObserver for every
 * load.
 */
package privirel.ng.hal;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kotlin.Pair;

import privirel.ng.mediamorph.MediaMorphApi;

@HalResource
public abstract class PagingResource<T extends PagingResource<T,E>, E> implements SingleObserver {
    private final transient List<E> allFetchedData = new ArrayList<>();
    /**
     * Starts with two empty lists so subscribers get a state at once and always get the latest
     * one. After onError the subject is terminated and ignores later emissions.
     */
    private final transient Subject subject = BehaviorSubject.createDefault(new Pair<>(new ArrayList<E>(), new ArrayList<E>()));
    private transient boolean hasLoadedInitialData = false;
    private transient boolean loading = false;
    private transient Page firstLoadedPage = null;
    private transient Page lastLoadedPage = null;
    private Page page;
    private Link self;

    public Observable fetchAndObserveData() {
        final Single<List<E>> data = getData();
        // The initial fetch runs once and not while another load is running. If getData returns
        // null, nothing loads and the subject keeps its empty pair.
        if (!hasLoadedInitialData && !this.loading && (data != null)) {
            loading = true;
            data
                    .map(embedded -> new Pair<>(this, embedded))
                    .subscribe(this);
        }
        return subject;
    }

    protected abstract AsyncResource<List<E>> getData();

    public Page getPage() {
        return page;
    }

    public Link getSelf() {
        return self;
    }

    public boolean hasAnyData() {
        return page != null && page.getTotalElements() > 0;
    }

    public boolean isLoading() {
        return loading;
    }

    public final void loadNextPage() {
        // Page numbers are zero-based here. Example: last loaded page 2 of 3 total gives 3 < 3, so
        // nothing loads.
        if (!loading && (self != null) && lastLoadedPage != null && (lastLoadedPage.getNumber() + 1) < lastLoadedPage.getTotalPages()) {
            loading = true;
            // getData() must be non-null, since its api is reused for the request, and the page
            // size comes from this resource's own page.
            startLoad(getData().api, self.getHref(), page.getSize(), lastLoadedPage.getNumber() + 1)
                    .flatMap(item ->
                    {
                        final Single<List<E>> data = item.getData();
                        // A loaded page without data is paired with an empty list so onSuccess
                        // still runs and moves the range end.
                        return Single.zip(
                                Single.just(item),
                                data != null ? data : Single.<List<E>>just(new ArrayList<>()),
                                (item1, data1) -> new Pair<>(item1, data1));
                    })
                    .subscribe(this);
        }
    }

    public Observable<List<E>> observeItems() {
        return observePages().map(Pair::getFirst);
    }

    public Observable<Pair<List<E>, List<E>>> observePages() {
        return fetchAndObserveData();
    }

    public final void loadPreviousPage() {
        // A previous page exists only when the first loaded page number is above 0.
        if (!loading && (self != null) && firstLoadedPage != null && firstLoadedPage.getNumber() > 0) {
            loading = true;
            startLoad(getData().api, self.getHref(), page.getSize(), firstLoadedPage.getNumber() - 1)
                    .flatMap(item ->
                    {
                        final Single<List<E>> data = item.getData();
                        return Single.zip(
                                Single.just(item),
                                data != null ? data : Single.<List<E>>just(new ArrayList<>()),
                                (item1, data1) -> new Pair<>(item1, data1));
                    })
                    .subscribe(this);
        }
    }

    @Override
    public void onError(Throwable e) {
        loading = false;
        subject.onError(e);
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(Object o) {
        //noinspection unchecked
        onSuccess((Pair<T, List<E>>) o);
    }

    public void onSuccess(Pair<T, List<E>> response) {
        this.loading = false;
        this.hasLoadedInitialData = true;
        // The range is updated from the loaded resource's page; this object's own page field is
        // not changed.
        final PagingResource<T, E> result = response.getFirst();
        final List<E> items = response.getSecond();
        // The first result sets both ends. A lower number prepends and a higher one appends.
        // Example: range 2..2 and result page 1 gives range 1..2 with the items at the front.
        if (this.firstLoadedPage == null) {
            this.firstLoadedPage = result.page;
            this.lastLoadedPage = this.firstLoadedPage;
            allFetchedData.addAll(items);
        } else if (result.page.getNumber() < this.firstLoadedPage.getNumber()) {
            this.firstLoadedPage = result.page;
            allFetchedData.addAll(0, items);
        } else if (result.page.getNumber() > this.lastLoadedPage.getNumber()) {
            this.lastLoadedPage = result.page;
            allFetchedData.addAll(items);
        }


        // A page inside the range adds nothing to the list, yet its items are still emitted as
        // new. The pair holds allFetchedData itself, so later merges change lists already emitted.
        subject.onNext(new Pair<>(allFetchedData, items));
    }

    /**
     * Only the first matching item is replaced, and it is emitted alone as the changed items.
     */
    public void replaceItem(E newData, Function<E, Boolean> condition) {
        for (int i = 0; i < allFetchedData.size(); i++) {
            if (condition.apply(allFetchedData.get(i))) {
                allFetchedData.set(i, newData);
                subject.onNext(new Pair<>(allFetchedData, Collections.singletonList(newData)));
                break;
            }
        }
    }

    public void setSelf(Link self) {
        this.self = self;
    }

    protected abstract Single<T> startLoad(MediaMorphApi api, String link, int size, int page);
}
