package com.welvofen.privirel.ng.model.audiobook;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Local play positions of audiobooks. A missing entry makes the Maybe complete empty.
 */
public interface AudioBookDao {

    Maybe<AudioBookData> getAudioBookDataForContentId(String contentId);

    /**
     * Inserts or replaces the entry with the same id.
     */
    Completable updateAudioBookData(AudioBookData audioBookData);

    /**
     * An id without an entry completes without error.
     */
    Completable removeAudioBookDataById(String id);
}
