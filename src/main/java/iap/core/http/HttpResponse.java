package iap.core.http;

/**
 * A successful answer: its body.
 */
public class HttpResponse {
    public final byte[] body;

    public HttpResponse(byte[] body) {
        this.body = body;
    }
}
