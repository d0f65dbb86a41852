package sdk.analytics.callback;

/**
 * Told how EventTracker.init ended.
 */
public interface InitListener {
    void onInitSuccess();

    void onInitFailed(String msg);
}
