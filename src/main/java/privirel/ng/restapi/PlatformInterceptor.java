/*
 * Adds platform and appVersion query parameters to every outgoing request. A request can replace
 * either value for itself with an Override-Platform or Override-AppVersion header. The interceptor
 * strips those headers before sending, so the server gets only the query parameters.
 */
package privirel.ng.restapi;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class PlatformInterceptor implements Interceptor {
    private String platform;
    private String appVersion;

    PlatformInterceptor(String platform, String appVersion) {
        this.platform = platform;
        this.appVersion = appVersion;
    }

    /**
     * addQueryParameter appends rather than replaces, so "/x?a=1" becomes
     * "/x?a=1&platform=P&appVersion=V". A URL that already has platform ends up with it twice.
     */
    private HttpUrl createUrl(Request request) {
        HttpUrl built = request.url();
        return built.newBuilder()
                .addQueryParameter("platform", getPlatform(request))
                .addQueryParameter("appVersion", getAppVersion(request))
                .build();
    }

    private String getAppVersion(Request request) {
        // The header value is used as given; when the header is missing, the value from the
        // constructor applies.
        String ov = request.header("Override-AppVersion");
        return ov == null ? appVersion : ov;
    }

    private String getPlatform(Request request) {
        String ov = request.header("Override-Platform");
        return ov == null ? platform : ov;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The URL is built from the original request before the override headers are removed,
        // because createUrl reads those headers.
        request = request.newBuilder()
                .url(createUrl(request))
                .removeHeader("Override-Platform")
                .removeHeader("Override-AppVersion")
                .build();
        return chain.proceed(request);
    }
}
