package privirel.ng.audiobook;

import io.reactivex.rxjava3.core.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit service of the audiobook backend. The play request answers with a redirect whose
 * Location is the stream address; AudioBookAPI turns it into the body.
 */
public interface AudioBookApi {

    /**
     * id goes into the path as given; key goes out as the userId query parameter.
     */
    @GET("books/{id}/play")
    Single<String> buildAudioPlayUrl(@Path("id") String id, @Query("userId") String key);
}
