/*
 * Bridges the ads SDK's query-info callback to a QueryResultListener: on success it passes the
 * requestKey given at construction, the generated query string and the QueryInfo itself, and on
 * failure it passes the error text.
 */
package ads.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import ads.common.query.QueryResultListener;

public class AdQueryCallback extends QueryInfoGenerationCallback {

    private String requestKey;

    private QueryResultListener listener;


    public AdQueryCallback(String requestKey,QueryResultListener listener){
        this.requestKey = requestKey;
        this.listener = listener;
    }

    @Override
    public void onFailure(String error) {
        listener.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        listener.onSuccess(requestKey, queryInfo.getQuery(), queryInfo);
    }
}
