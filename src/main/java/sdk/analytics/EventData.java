package sdk.analytics;

import org.json.JSONObject;

/**
 * One tracked item: an event (eventName set) or a user property update (eventType set).
 */
public class EventData {
    public String appId;
    public String eventName;
    public String eventType;
    public JSONObject properties;
}
