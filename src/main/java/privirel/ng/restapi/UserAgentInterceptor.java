/*
 * OkHttp interceptor: each request it sees is rebuilt with the fixed string as its User-Agent
 * header and passed down the chain.
 */
package privirel.ng.restapi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Replaces OkHttp's default User-Agent with the app's own.
 */
public class UserAgentInterceptor implements Interceptor {
    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Because header() replaces rather than appends, any User-Agent set earlier is dropped and
        // only this value is sent.
        Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
