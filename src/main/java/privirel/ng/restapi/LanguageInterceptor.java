/*
 * OkHttp interceptor: each request it sees is rebuilt with the fixed language as its
 * Accept-Language header and passed down the chain.
 */
package privirel.ng.restapi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells the server in which language to answer.
 */
public class LanguageInterceptor implements Interceptor {
    private final String language;

    public LanguageInterceptor(String language) {
        this.language = language;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Accept-Language value already present rather than adding a second
        // one.
        Request request = chain.request().newBuilder()
                .header("Accept-Language", language)
                .build();
        return chain.proceed(request);
    }
}
