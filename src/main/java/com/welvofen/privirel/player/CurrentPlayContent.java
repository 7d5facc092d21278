/*
 * Tracks which item of a playlist is playing and steps through it. When the list runs out, it
 * fetches the next episode from the watchable API. The current playable is looked up from the
 * playlist by currentIndex. Item changes made by nextPlaylistItem and setCurrentPlayable are
 * pushed to a BehaviorSubject, so a new subscriber gets the latest item at once. A null playlist
 * means nothing is queued. A stored disconnected position travels with the content and is reset to
 * 0 when advancing past the last item.
 */
package com.welvofen.privirel.player;

import android.text.TextUtils;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Collections;
import java.util.Optional;

import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.Watchable;

public class CurrentPlayContent {

    private Playlist playlist;
    private int currentIndex;
    /**
     * A BehaviorSubject replays the last emitted playable to each new subscriber. Nothing is
     * emitted until an item is first chosen, so the constructor alone gives subscribers nothing.
     */
    private Subject<Playable> playableSubject = BehaviorSubject.create();
    private long disconnectedPosition = 0;

    public CurrentPlayContent(Playlist playlist) {
        this.playlist = playlist;
        this.currentIndex = 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Playable getCurrentPlayable() {
        // Guards against both a null playlist and an index past the end, returning null instead of
        // throwing.
        if(playlist != null && currentIndex < playlist.getCount()) {
            return playlist.getItem(currentIndex);
        } else {
            return null;
        }
    }

    public long getDisconnectedPosition() {
        return disconnectedPosition;
    }

    public Observable<Playable> getPlayableObservable() {
        return playableSubject;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public int getPlaylistSize() {
        if(playlist != null) {
            return playlist.getCount();
        } else {
            return 0;
        }
    }

    public boolean isEndOfPlaylist() {
        // The end is reached only when the index is on the last item and that item has no next
        // episode. With 3 items and index 2, this is true only if item 2 lacks a next episode.
        return playlist == null || (currentIndex >= playlist.getCount() - 1 && !playlist.getItem(currentIndex).hasNextEpisode());
    }

    public Single<Optional<Playable>> nextPlaylistItem() {
        // Within the list, the index simply advances. The new item is emitted synchronously and
        // returned in an already completed Single.
        if(playlist != null && currentIndex < playlist.getCount() - 1) {
            currentIndex++;
            Playable playable = getCurrentPlayable();
            if(playable != null) {
                playableSubject.onNext(playable);
            }
            return Single.just(Optional.ofNullable(playable));
        } else {
            Playable playable = getCurrentPlayable();
            disconnectedPosition = 0;
            // Past the last item, a Watchable with a next episode is fetched by its href. The
            // playlist, index and subject change only when that request succeeds, inside
            // doOnSuccess. A failed request leaves them untouched.
            if(playable instanceof Watchable && playable.hasNextEpisode()) {
                return ((PrivirelApplication)PrivirelApplication.getInstance()).getWatchableApi()
                        .getWatchable(((Watchable)playable).getNextEpisode().getHref())
                        .doOnSuccess(w -> {
                            if(playlist == null) {
                                playlist = new Playlist(Collections.singletonList(w));
                            } else {
                                playlist.appendItem(w);
                            }
                            currentIndex++;
                            playableSubject.onNext(w);
                        })
                        .map(r -> Optional.ofNullable((Playable)r));
            } else {
                // Otherwise the content is cleared: the index goes back to 0, the playlist is
                // dropped, and an empty Optional is returned without emitting anything.
                currentIndex = 0;
                playlist = null;
                return Single.just(Optional.empty());
            }
        }
    }

    public Playable setCurrentPlayable(String contentId) {
        // Needs a non-null playlist. Ids are compared with TextUtils.equals, so a null id matches
        // a null id, and the first match wins. With no match, the index is left unchanged and null
        // is returned.
        for (int i = 0; i < playlist.getItems().size(); i++) {
            if(TextUtils.equals(contentId, playlist.getItem(i).getContentId())) {
                currentIndex = i;
                Playable playable = getCurrentPlayable();
                if(playable != null) {
                    playableSubject.onNext(playable);
                }
                return playable;
            }
        }
        return null;
    }

    public void setDisconnectedPosition(long disconnectedPosition) {
        this.disconnectedPosition = disconnectedPosition;
    }
}
