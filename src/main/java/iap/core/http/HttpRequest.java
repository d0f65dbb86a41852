package iap.core.http;

/**
 * A request HttpClient sends: where to and its body.
 */
public class HttpRequest {
    public final String url;
    public final String body;

    public HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
