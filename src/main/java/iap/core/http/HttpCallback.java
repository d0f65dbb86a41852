/*
 * Each HttpClient.post answers one of these two, on its background thread.
 */
package iap.core.http;

import java.io.IOException;

public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onFailure(HttpRequest request, IOException e);
}
