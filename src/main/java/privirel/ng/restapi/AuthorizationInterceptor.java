package privirel.ng.restapi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that adds the OAuth authorization header on each request and retries once with a
 * refreshed authorization if the server rejects it.
 */
public class AuthorizationInterceptor implements Interceptor {
    private final PrivirelAuthenticator authenticator;

    public AuthorizationInterceptor(PrivirelAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // A No-Auth header of exactly "true" skips authorization; the marker header is stripped
        // before sending either way.
        boolean needAuth = !"true".equals(request.header("No-Auth"));

        // Update headers
        Request.Builder rb = request.newBuilder()
                .removeHeader("No-Auth");
        if (needAuth) {
            rb.addHeader("Authorization", authenticator.authorize());
        }

        Response response = chain.proceed(rb.build());
        if (needAuth && !response.isSuccessful()) {
            // Retries once, and only when a 401 body is exactly UNAUTHORIZED; peekBody reads just
            // that many bytes and leaves the body unconsumed.
            if (response.code() == 401) {
                String body = response.peekBody("UNAUTHORIZED".length()).string();
                if ("UNAUTHORIZED".equals(body)) {
                    authenticator.forceRefresh();
                    // The first response is closed before it is replaced.
                    response.close();
                    rb.removeHeader("Authorization")
                            .addHeader("Authorization", authenticator.authorize());
                    response = chain.proceed(rb.build());
                }
            }
        }
        return response;
    }
}
