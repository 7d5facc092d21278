/*
 * Process-wide singleton that holds the Play banner and one PlayPager per genre, and builds pagers
 * for content related to an item. refresh() loads the banner and the category list. It then
 * creates a pager for the recent row and for each genre, orders them by the genre's place among
 * the categories, and publishes the finished collection. Both subjects are BehaviorSubjects, so a
 * late subscriber still receives the latest banner and pager set, delivered on the Android main
 * thread. getPager answers from the cached map or waits for a published collection that holds the
 * requested id.
 */
package com.welvofen.privirel.ng.ui.play;

import androidx.annotation.NonNull;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.data.Genre;
import privirel.ng.data.RestProgram;
import privirel.ng.data.Series;
import privirel.ng.data.play.PlayBanner;
import privirel.ng.data.play.PlayCategory;
import privirel.ng.data.play.PlayGenre;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.play.PlaySeries;
import privirel.ng.restapi.EpgApiImpl;

public class PlayManager {
    private static PlayManager instance;

    private static final String TAG = "PlayManager";
    @NonNull
    private List<PlayCategory> categories = Collections.emptyList();
    @NonNull
    private Map<String, PlayPager> pagers = new LinkedHashMap<>();
    /**
     * Starts with an empty collection, so subscribers always receive a value before the first
     * refresh completes.
     */
    private Subject<Collection<PlayPager>> pagerSubject = BehaviorSubject.createDefault(Collections.emptyList());
    private PlayBanner banner;
    /**
     * Starts with an empty banner, so the banner observers always receive a value.
     */
    private Subject<PlayBanner> bannerSubject = BehaviorSubject.createDefault(new PlayBanner());

    private PlayManager() {
        // Deny instantiation
    }

    public static PlayManager getInstance() {
        if (instance == null) instance = new PlayManager();
        return instance;
    }

    private static EpgApiImpl api() {
        return PrivirelApplication.getInstance().getEpgImpl();
    }

    public Observable<PlayBanner> bannerObservable() {
        return bannerSubject.observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Collection<PlayPager>> pagerObservable() {
        return pagerSubject.observeOn(AndroidSchedulers.mainThread());
    }

    public Maybe<PlayPager> getPager(String category) {
        // Deferring moves the cache lookup to subscription time. If the pager is absent, the Maybe
        // stays pending until a published collection contains a pager with that id.
        return Maybe.defer(() -> {
            if (pagers.containsKey(category))
                return Maybe.just(pagers.get(category));
            return pagerObservable().flatMapIterable(ps -> (Collection<PlayPager>) ps)
                    .filter(p -> category.equals(p.getId()))
                    .firstElement();
        });
    }

    public void refresh() {
        // Only the first banner is used. If the list is empty, get(0) throws, the empty error
        // handler absorbs it, and the previous banner stays published.
        api().getPlayBanner()
                .map(banners -> banners.get(0))
                .subscribe(banner -> {
                    this.banner = banner;
                    bannerSubject.onNext(banner);
                }, throwable -> {
                });

        // The sorted pagers are added one by one to a new map, which replaces the cached one.
        // Subscribers get the new collection only on completion, and a failed refresh leaves the
        // previous map cached and published.
        Map<String, PlayPager> fresh = new LinkedHashMap<>();
        // The recent row is put in front of the genres. flatMapSingle creates pagers concurrently,
        // so they arrive in any order, and sorted then waits for all of them and orders them by
        // findCategoryPosition. PlayPager.create turns a failed first page into an empty pager, so
        // one failing genre does not abort the refresh.
        api().getPlayCategories()
                .doOnSubscribe(__ -> fresh.clear())
                .doOnSuccess(categories -> this.categories = categories)
                .flatMapObservable(Observable::fromIterable) // categories
                .flatMapIterable(PlayCategory::getGenres) // genres
                .startWithItem(PlayGenre.recent())
                .flatMapSingle(PlayPager::create)
                .sorted((genre, other) ->
                        findCategoryPosition(genre.getGenre()) - findCategoryPosition(other.getGenre()))
                .subscribe(pager -> fresh.put(pager.getId(), pager), throwable -> {
                }, () -> {
                    pagers = fresh;
                    pagerSubject.onNext(pagers.values());
                    Utility.Log.d(TAG, "refresh complete");
                });
    }

    /**
     * For a series, the related content is the episodes of that series, leaving out the item's own
     * program. For a movie, it is other movies of its first genre. Any other type, or a series
     * with no known id, gives an empty Maybe.
     */
    public Maybe<PlayPager> getRelatedContent(PlayItem item) {
        Single<PlayPager> call = null;
        if (item.getType() == RestProgram.Type.series) {
            long id = 0;
            long remove = 0;
            // A PlaySeries carries the series id itself. Nothing is removed, since remove stays 0.
            if (item instanceof PlaySeries) {
                id = item.getPlayItemId();
            } else {
                PlayProgram program = (PlayProgram) item;
                Series series = program.getSeries();
                if (series != null)
                    id = series.getSeriesId();
                remove = program.getProgramId();
            }
            // An id of 0 means no series was found, so no request is made.
            if (id > 0)
                call = getInstance().getSeriesEpisodes(id, remove);
        } else if (item.getType() == RestProgram.Type.movie) {
            call = getInstance().getSimilarMovies((PlayProgram) item);
        }
        return call == null ? Maybe.empty() : call.toMaybe();
    }

    public Single<PlayPager> getSeriesEpisodes(long seriesId, long removeProgramId) {
        // One more is asked for, so a page that held the removed episode is still full and not
        // taken as the last.
        BiFunction<Integer, Integer, Single<List<PlayProgram>>> function = (page, amount) ->
                api().getPlaySeriesPrograms(seriesId, "episode", EpgApiImpl.SortOrder.Ascending, page, amount + 1)
                        .flattenAsObservable(episodes -> episodes)
                        .filter(program -> program.getProgramId() != removeProgramId)
                        .toList()
                        .compose(PlayPager::getBookmarks);
        // BiFunction.apply declares Throwable, so a failure while building the request is returned
        // as Single.error.
        try {
            // Page 0 is fetched here. The pager then continues from page 1, and its genre is null.
            return function.apply(0, 50).map(programs -> new PlayPager(function, null, programs));
        } catch (Throwable t) {
            return Single.error(t);
        }
    }

    public Single<PlayPager> getSimilarMovies(@NonNull PlayProgram program) {
        // A program without genres yields an error, and only the first genre is used.
        if (program.getGenres().isEmpty())
            return Single.error(new IndexOutOfBoundsException("program has no genre"));
        Genre genre = program.getGenres().get(0);
        // One more is asked for, so a page that held the shown movie is still full and not
        // taken as the last.
        BiFunction<Integer, Integer, Single<List<PlayProgram>>> function = (page, amount) ->
                api().getPlayPrograms("movie", genre.getId(), "startTime", EpgApiImpl.SortOrder.Descending, page, amount + 1)
                        .flattenAsObservable(movies -> movies)
                        .filter(movie -> movie.getProgramId() != program.getProgramId())
                        .toList()
                        .compose(PlayPager::getBookmarks);
        try {
            // The pager's genre has type "movie", so its id becomes "movie-<genreId>".
            return function.apply(0, 50).map(programs -> new PlayPager(function, new PlayGenre(genre.getId(), genre.getName(), "movie"), programs));
        } catch (Throwable t) {
            return Single.error(t);
        }
    }

    /**
     * Gives a genre's position in the flattened category list, counting from 1. The "all" genre
     * with id -1 comes first at 0, and a genre that is not found sorts last with MAX_VALUE. For
     * example, take a movie category with 3 genres followed by a series category. The series
     * category's second genre gets 1 + 3 + 1 = 5.
     */
    private int findCategoryPosition(PlayGenre genre) {
        int index = 1;

        if (genre.getId() == -1 && genre.getType().equals("all"))
            return 0;

        for (PlayCategory category : categories) {
            List<PlayGenre> genres = category.getGenres();
            // Genres are matched by id only inside categories of the same type. Any other category
            // just advances the index by its genre count.
            if (category.getType().equals(genre.getType())) {
                for (PlayGenre g : genres) {
                    if (g.getId() == genre.getId())
                        return index;
                    index++;
                }
            } else {
                index += genres.size();
            }
        }

        return Integer.MAX_VALUE;
    }
}
