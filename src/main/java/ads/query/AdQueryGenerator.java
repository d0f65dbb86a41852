/*
 * Produces ad query info for an AdType through the ads SDK. generate looks up a token for the type
 * with getToken and hands it to generateWithToken. generateWithToken builds an AdRequest from the
 * factory, wraps both listeners in a QueryResultAdapter inside an AdQueryCallback keyed by that
 * token, and starts QueryInfo.generate with the mapped AdFormat. Results arrive later through that
 * callback, not as a return value.
 */
package ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import ads.common.ProductQueryCallback;
import ads.common.format.AdType;
import ads.common.query.BaseQueryGenerator;
import ads.common.query.QueryGenerator;
import ads.common.query.QueryResultAdapter;
import ads.common.query.QueryStatusListener;
import ads.request.AdRequestFactory;

public class AdQueryGenerator extends BaseQueryGenerator implements QueryGenerator {

    private AdRequestFactory adRequestFactory;

    public AdQueryGenerator(AdRequestFactory adRequestFactory){
        this.adRequestFactory = adRequestFactory;
    }

    @Override
    public void generate(Context context,AdType adType,ProductQueryCallback queryCallbackListener, QueryStatusListener queryStatusListener) {

        generateWithToken(context,getToken(adType),adType,queryCallbackListener, queryStatusListener);
    }

    @Override
    public void generateWithToken(Context context,String keyToken, AdType adType,ProductQueryCallback queryCallbackListener, QueryStatusListener queryStatusListener) {
        AdRequest adRequest = adRequestFactory.createRequest();

        // The token becomes the request key that AdQueryCallback hands back on success, so the
        // caller can match the query string to this request.
        AdQueryCallback adQueryCallback = new AdQueryCallback(keyToken,
                new QueryResultAdapter<>(queryCallbackListener, queryStatusListener));

        QueryInfo.generate(context, toAdFormat(adType), adRequest, adQueryCallback);

    }

    /**
     * BANNER and REWARDED map to their own formats; every other AdType value falls back to
     * INTERSTITIAL.
     */
    public AdFormat toAdFormat(AdType adType){
        switch (adType){
            case BANNER:
                return AdFormat.BANNER;
            case REWARDED:
                return AdFormat.REWARDED;
            default:
                return AdFormat.INTERSTITIAL;
        }
    }



}
