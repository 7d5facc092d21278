/*
 * Holds one growing list of play items for a genre or for related content, and publishes it
 * through a BehaviorSubject. A fetch function maps (page, amount) to a Single list of items. The
 * creator fetches page 0, and loadMore fetches later pages 50 at a time until a page comes back
 * short. Program pages pass through getBookmarks, which attaches a Recording and any stored play
 * position to each program.
 */
package com.welvofen.privirel.ng.ui.play;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.ng.data.RestProgram;
import privirel.ng.data.play.PlayGenre;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.restapi.EpgApiImpl;

public class PlayPager {
    @NonNull
    private final List<PlayItem> items = new ArrayList<>();
    private final Subject<List<PlayItem>> itemsSubject = BehaviorSubject.createDefault(Collections.emptyList());
    private final PlayGenre genre;
    private final BiFunction<Integer, Integer, ? extends Single<? extends List<? extends PlayItem>>> function;
    /**
     * Next page to request. Page 0 is the one fetched at creation.
     */
    private int nextPage = 1;
    private boolean loading = false;
    private boolean hasAllData = false;

    PlayPager(BiFunction<Integer, Integer, ? extends Single<? extends List<? extends PlayItem>>> function, PlayGenre genre,
              @Nullable List<? extends PlayItem> items) {
        this.function = function;
        this.genre = genre;
        if (items != null) {
            this.items.addAll(items);
            this.itemsSubject.onNext(this.items);
            // A first page under 50 items means there is nothing more. For example, 12 items sets
            // hasAllData, and loadMore then does nothing.
            hasAllData = items.size() < 50;
        } else {
            // With no first page, loading restarts at page 0. The next loadMore then requests it
            // again.
            nextPage = 0;
        }
    }

    public static Single<PlayPager> create(PlayGenre genre) {
        try {
            BiFunction<Integer, Integer, Single<? extends List<? extends PlayItem>>> function = getData(genre);
            // A failed first fetch yields an empty pager rather than an error, so it does not fail
            // a combined stream such as the one in PlayManager.
            return function.apply(0, 50)
                    .map(programs -> new PlayPager(function, genre, programs))
                    .onErrorReturn(throwable -> new PlayPager(function, genre, null));
        } catch (Throwable t) {
            return Single.error(t);
        }
    }

    /**
     * Creates a Recording for every program and collects their content ids. It fetches the stored
     * play positions for all of them in one call, then sets on each program the position whose id
     * matches its content id. Programs keep their order, and those without a match keep a
     * Recording with no position. An error from the positions call fails the whole page.
     */
    public static <T extends PlayProgram> SingleSource<List<T>> getBookmarks(Single<List<T>> items) {
        UserPrefsAPI userPrefsApi = PrivirelApplication.getInstance().getUserPrefsApi();

        return items.flatMap(list ->
                Observable.fromIterable(list)
                        .doOnNext(program -> program.setRecording(new Recording(program)))
                        .map(RestProgram::getRecording)
                        .map(Recording::getContentId)
                        .toList()
                        .flatMapObservable(contentIdList -> userPrefsApi.getPlaypositions(contentIdList, "privirel-program"))
                        .toList()
                        .map(positions -> {
                            List<T> programs = new ArrayList<>();
                            for (T p : list) {
                                positions.stream()
                                        .filter(position -> position.getId().equals(p.getContentId()))
                                        .findFirst()
                                        .ifPresent(position -> p.getRecording().setPlayPosition(position.getPositionMs()));
                                programs.add(p);
                            }
                            return programs;
                        })
        );
    }

    private static BiFunction<Integer, Integer, Single<? extends List<? extends PlayItem>>> getData(PlayGenre genre) {
        // Series genres request series lists, which skip the bookmark step, and are widened to
        // PlayItem. Every other type requests programs of that type and genre.
        if ("series".equals(genre.getType())) {
            return (skip, count) -> api()
                    .getPlaySeries(genre.getId(), "startTime", EpgApiImpl.SortOrder.Descending, skip, count)
                    .flatMapObservable(Observable::fromIterable)
                    .cast(PlayItem.class)
                    .toList();
        } else {
            return (page, amount) ->
                    api().getPlayPrograms(genre.getType(), genre.getId(), "startTime",
                            EpgApiImpl.SortOrder.Descending, page, amount)
                            .compose(PlayPager::getBookmarks);
        }
    }

    private static EpgApiImpl api() {
        return PrivirelApplication.getInstance().getEpgImpl();
    }

    public PlayGenre getGenre() {
        return genre;
    }

    public String getId() {
        // Key of the form type-genreId, for example "movie-7". PlayManager keys its map by it, and
        // the grid screen receives it as "category".
        return genre.getType() + "-" + genre.getId();
    }

    @NonNull
    public List<PlayItem> getItems() {
        return items;
    }

    public Observable<List<PlayItem>> itemsObservable() {
        return itemsSubject.observeOn(AndroidSchedulers.mainThread());
    }

    public void loadMore() {
        // Prevents a second request while one is in flight, and any request once a short page has
        // arrived.
        if (loading || hasAllData) return;

        try {
            // nextPage advances as soon as the request is built, before its result arrives.
            function.apply(nextPage++, 50)
                    .doOnSubscribe(disposable -> loading = true)
                    .doAfterTerminate(() -> loading = false)
                    .subscribe(newItems -> {
                        items.addAll(newItems);
                        if (newItems.size() < 50) {
                            hasAllData = true;
                        }
                        // The same list instance is emitted again, now holding the new items.
                        itemsSubject.onNext(items);
                    }, throwable -> {
                    });
        } catch (Throwable ignored) {
        }
    }
}
