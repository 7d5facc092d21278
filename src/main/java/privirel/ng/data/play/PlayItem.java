/*
 * The common Parcelable view that PlayProgram and PlaySeries implement: a type, text, cover and
 * background images, genres and a long id.
 */
package privirel.ng.data.play;

import android.os.Parcelable;

import java.util.List;

import privirel.ng.data.Genre;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.RoviImage;

public interface PlayItem extends Parcelable {

    RestProgram.Type getType();

    String getDescription();

    String getTitle();

    RoviImage getCoverImage();

    RoviImage getBackgroundImage();

    List<Genre> getGenres();

    long getPlayItemId();

}
