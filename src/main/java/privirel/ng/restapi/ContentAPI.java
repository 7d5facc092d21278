/*
 * Declares a Retrofit endpoint that fetches the news list as an RxJava Single, sending a
 * platform-override header.
 */
package privirel.ng.restapi;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;

import privirel.ng.data.News;

/**
 * Retrofit API for fetching content
 */
interface ContentAPI {

    /**
     * The request runs only once the returned Single is subscribed; callers supply the header
     * value on each call.
     */
    @GET("/news")
    Single<List<News>> getNews(@Header("Override-Platform") String overridePlatform);
}
