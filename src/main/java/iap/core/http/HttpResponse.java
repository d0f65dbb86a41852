package iap.core.http;

/**
 * A successful answer: its HTTP status and body.
 */
public class HttpResponse {
    public final int code;
    public final byte[] body;

    public HttpResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }
}
