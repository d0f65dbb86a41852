/*
 * Keeps one tracker per app id, and the first getInstance call does the process-wide setup:
 * preferences, environment, dispatcher, local cache, background service, flush schedule,
 * server-time sync, dispatch worker and an activity lifecycle listener. Each new tracker settles
 * the device id, requests an FID when none is stored, then runs its startup reports, which wait
 * until server time has synced; the sync callback runs them again for every registered tracker.
 * Named events go through doTrack, which merges super properties and enqueues them, while
 * user_add, user_set and user_setonce go through enqueueTrack, which dispatches the raw
 * properties. The static helpers act only on the default instance created by init or
 * initWithConfig. ActivityTracker sends the launch event, flushes on pause and reports foreground
 * time.
 */
package sdk.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import sdk.analytics.callback.InitListener;
import sdk.analytics.util.ConfigFetcher;
import sdk.analytics.util.DeviceIdGenerator;
import sdk.analytics.util.FidRequester;
import sdk.analytics.util.FlushScheduler;
import sdk.analytics.util.JsonUtil;
import sdk.analytics.util.LocalCache;
import sdk.analytics.util.ManifestUtil;
import sdk.analytics.util.PrefsStore;
import sdk.analytics.util.ServerTimeManager;
import sdk.analytics.util.ServiceManager;
import sdk.analytics.util.StringUtil;
import l.c.a.b.storage.DataDispatcher;
import sdk.analytics.report.CacheCleaner;
import sdk.analytics.report.ReportSender;
import sdk.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    /**
     * Created and registered once, inside the first getInstance; the null check prevents a second
     * registration.
     */
    private static ActivityTracker lifecycleCallbacks;
    /**
     * Set at the end of the first getInstance setup; isEnabled reports false until then, so events
     * sent before that are dropped.
     */
    private static volatile boolean initialized;
    /**
     * Shared by the constructor and ActivityTracker so that at most one of them sends the launch
     * event in a process.
     */
    private static volatile boolean launchTracked;
    /**
     * Shared like launchTracked, so that ConfigFetcher.requestConfig is called at most once, from
     * whichever path runs first.
     */
    private static volatile boolean configRequested;
    /**
     * Trackers keyed by app id; created under synchronized(instances) in getInstance, and read by
     * the server-time callback and the lifecycle callbacks.
     */
    private static final Map<String, EventTracker> instances = new HashMap<>();
    /**
     * Default tracker used by the static helpers; only initWithConfig assigns it.
     */
    private static EventTracker instance;
    /**
     * Set only by initWithConfig; the constructor checks whether it is an Activity.
     */
    private static Context appContext;
    private static InitListener initListener;

    private final AppConfig config;
    /**
     * Guards reading the super properties from preferences.
     */
    private Object lock = new Object();

    private final String appId;

    /**
     * Elapsed-realtime reading taken at construction, so that setFirstStartTime can date the first
     * start back to this moment even when server time syncs later.
     */
    private long startRealtime;
    private long lastSendTime = 0;

    /**
     * Private, so trackers are created only through getInstance, after the shared stores used here
     * have been initialised.
     */
    private EventTracker(final String appId) {
        this.appId = appId;
        this.config = AppConfig.forAppId(appId);

        startRealtime = SystemClock.elapsedRealtime();
        // Resets this app's session counter to 0 every time a tracker is built.
        PrefsStore.getInstance().putInt("__session_id_" + appId,  0);
        AppEnvironment.getInstance();
        //获取did
        if (!AppEnvironment.deviceIdReady) {
            AppEnvironment.getInstance().deviceId = PrefsStore.getInstance().getString("__did");
        }
        if (StringUtil.isEmpty(AppEnvironment.getInstance().deviceId)) {
            AppEnvironment.getInstance().deviceId = LocalCache.get("__did");
            if (StringUtil.isEmpty(AppEnvironment.getInstance().deviceId)) {
                AppEnvironment.getInstance().deviceId = DeviceIdGenerator.generate();
                LocalCache.put("__did", AppEnvironment.getInstance().deviceId);
                PrefsStore.getInstance().putString("__did", AppEnvironment.getInstance().deviceId);
                Logger.debug("[YFDataAgent] did is null,create did： " + AppEnvironment.getInstance().deviceId);
            }
        } else {
            Logger.debug("[YFDataAgent] 文件缓存did不为空" + AppEnvironment.getInstance().deviceId);
            // An id found in preferences is copied into LocalCache when that store lacks it, so
            // both stores end up with the same id.
            if (StringUtil.isEmpty(LocalCache.get("__did"))) {
                Logger.debug("[YFDataAgent] 数据库缓存did为空,复制文件缓存did到数据库缓存");
                LocalCache.put("__did", AppEnvironment.getInstance().deviceId);
            }
        }
        //获取FID（后续会自动开始发送缓存数据）
        if (StringUtil.isEmpty(PrefsStore.getInstance().getString("__fid_" + appId))) {
            FidRequester.requestFid(appId, "FID IS NULL", new FidRequester.FidCallback() {
                @Override
                public void onSuccess(String fidString) {
                    Logger.debug("FidUtil.requestFid checkTime onSucess: " + fidString);
                    runStartupTasks();
                }

                @Override
                public void onError(String errInfo) {
                    Logger.debug("FidUtil.requestFid checkTime onError:" + errInfo);
                    runStartupTasks();
                }
            });
        } else {
            Logger.debug("[YFDataAgent] fid not null ");
            runStartupTasks();
        }
        // Lifecycle callbacks registered now do not fire for an activity that has already started,
        // so when init received an Activity the constructor requests config and sends the launch
        // event itself.
        if (appContext instanceof Activity) {
            Logger.debug(" context instanceof Activity");
            if (!configRequested) {
                configRequested = true;
                ConfigFetcher.requestConfig(appId);
                Logger.debug("[requestConfig] context instanceof Activity");
            }
            //launch事件上报
            if (!launchTracked) {
                // Launch is reported only for the tracker whose app id matches the current app id.
                if (appId.equals(AppEnvironment.getInstance().currentAppId)) {
                    launchTracked = true;
                    trackWithMap("launch", new HashMap<String, Object>());
                    Logger.debug("[YFDataAgent] activity launch");
                }
            }
        }
    }

    /**
     * Returns null for an empty appId, after notifying any listener; otherwise it returns the
     * existing tracker for appId or creates and registers one.
     */
    public static EventTracker getInstance(Context context, String appId, String serverUrl) {
        //初始化 EventTracker
        if (StringUtil.isEmpty(appId)) {
            if (initListener != null) {
                initListener.onInitFailed("appId is NULL");
            }
            return null;
        }
        if (!initialized) {
            PrefsStore.init(context);
            // The current app id keeps any existing value; otherwise it is taken from the
            // EAS_APP_ID manifest meta-data, and if that is empty the appId argument is used.
            if (StringUtil.isEmpty(AppEnvironment.getInstance().currentAppId)) {
                String metaDataAppId = ManifestUtil.getMetaData(context, "EAS_APP_ID");
                AppEnvironment.getInstance().currentAppId = metaDataAppId;
                if (StringUtil.isEmpty(AppEnvironment.getInstance().currentAppId)) {
                    AppEnvironment.getInstance().currentAppId = appId;
                }
            }

            // A malformed URL throws IllegalArgumentException before anything is initialised, so
            // initialized stays false and a later call runs the whole setup again.
            checkServerUrl(serverUrl);
            AppEnvironment.getInstance().init(context);
            DataDispatcher.getInstance().init(context);
            LocalCache.init(context);
            ServiceManager.getInstance().start(context);
            FlushScheduler.schedule();
            //获取服务器时间后，为每个instance同步注册信息
            ServerTimeManager.getInstance().syncServerTime(() -> {
                for (EventTracker tracker : instances.values()) {
                    tracker.syncRegistration();
                }
            });
            DataDispatcher.startWorker();
            // registerActivityLifecycleCallbacks exists only from API 14, which is why the SDK
            // level is checked.
            if (lifecycleCallbacks == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lifecycleCallbacks = new ActivityTracker();
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            initialized = true;
        }

        if (!initialized) {
            if (initListener != null) {
                initListener.onInitFailed("not init");
                return null;
            }
        }
        //获取或创建对应appId的instance
        synchronized (instances) {
            EventTracker tracker = instances.get(appId);
            if (tracker == null) {
                tracker = new EventTracker(appId);
                instances.put(appId, tracker);
            }
            return tracker;
        }
    }
    /**
     * Named events go to the dispatcher queue; user property updates use dispatchEvent instead.
     */
    private void enqueueEvent(EventData item) {
        DataDispatcher.getInstance().enqueue(item);
    }
    /**
     * 直接上报静态,但是通过enqueueEvent方法进入队列
     * @param eventName 事件名称
     * @param properties 属性
     */
    public static void trackEvent(String eventName, Map<String, Object> properties) {
        if (null == instance) return;
        instance.trackWithMap(eventName, properties);
    }
    private void dispatchEvent(EventData item) {
        DataDispatcher.getInstance().dispatch(item);
    }
    /**
     * 累加(通过dispatchEvent方法进入队列)
     * @param properties 属性
     */
    public static void userAddStatic(Map<String, Object> properties) {
        if (null == instance) return;
        instance.userAdd(properties);
    }
    /**
     * 覆盖
     * @param properties 属性
     */
    public static void userSetStatic(Map<String, Object> properties) {
        if (null == instance) return;
        instance.userSet(properties);
    }
    /**
     * 第一次、只上报一次
     * @param properties 属性
     */
    public static void userSetOnceStatic(Map<String, Object> properties) {
        if (null == instance) return;
        instance.userSetOnce(properties);
    }
    /**
     * Returns without doing anything until server time is synced, because the first start time and
     * the daily activation check both depend on server time. Errors from cleaning or sending the
     * cache are logged and not rethrown.
     */
    private void runStartupTasks() {
        if (!ServerTimeManager.getInstance().synced) {
            return;
        }
        setFirstStartTime();
        trackActivation();
        setFirstVersionProps();
        try {
            //发送缓存cache数据
            CacheCleaner.clean(appId);
            new ReportSender(appId).send();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * On the first call of each server day, sends user_add with __activite_days 1, which adds one
     * day to the user's active-day count; only the current app id reports it.
     */
    private void trackActivation() {
        if (isFirstEveryDay()) {
            if (appId.equals(AppEnvironment.getInstance().currentAppId)) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("__activite_days", 1);
                track("user_add", properties);
            }
        }
    }

    /**
     * Runs only while this app's own first start time is 0, meaning not yet set. A global
     * __first_start_time greater than 0 is copied in; otherwise the time is computed.
     */
    private void setFirstStartTime() {
        if (PrefsStore.getInstance().getLong("__first_start_time_" + appId,0) == 0) {
            long firstStartTime = PrefsStore.getInstance().getLong("__first_start_time",0);
            if (firstStartTime > 0) {
                Logger.debug("firstStartTime put:" + firstStartTime);
                PrefsStore.getInstance().putLong("__first_start_time_" + appId,firstStartTime);
                config.firstStartTime = firstStartTime;
                LocalCache.put("__first_start_time_" + appId, String.valueOf(firstStartTime));
                if (appId.equals(AppEnvironment.getInstance().currentAppId)) {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("__first_start_time", firstStartTime);
                    track("user_setonce", properties);
                }
            } else {
                // Server time at construction, in seconds: with local time 100,000 ms, server
                // offset 2,000 ms and 12,000 ms elapsed since construction, this gives (102,000 −
                // 12,000) / 1000 = 90.
                long serverStartTime = ((System.currentTimeMillis() + ServerTimeManager.getInstance().getTimeOffset()) - (SystemClock.elapsedRealtime() - startRealtime)) / 1000;
                PrefsStore.getInstance().putLong("__first_start_time_" + appId,serverStartTime);
                config.firstStartTime = serverStartTime;
                LocalCache.put("__first_start_time_" + appId, String.valueOf(serverStartTime));
                if (appId.equals(AppEnvironment.getInstance().currentAppId)) {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("__first_start_time", serverStartTime);
                    track("user_setonce", properties);
                }
            }
        }
    }

    /**
     * isFirstStartApp sets its flag even when appId is not the current app, so such a tracker uses
     * up its first start without reporting the first version, region or store.
     */
    private void setFirstVersionProps() {
        if (isFirstStartApp()) {
            if (appId.equals(AppEnvironment.getInstance().currentAppId)) {
                String firstVersion = AppEnvironment.getInstance().firstVersion;
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("__first_version", firstVersion);
                properties.put("__reg", AppEnvironment.getInstance().region);
                properties.put("__store", AppEnvironment.getInstance().store);
                track("user_setonce", properties);
            }
        }
    }

    /**
     * 初始化
     * @param context context
     * @param initListener initListener
     */
    public static void init(final Context context, final InitListener initListener) {
        // Same as initWithConfig with no server URL, which checkServerUrl skips.
        initWithConfig(context, initListener, null);
    }
    /**
     * 初始化
     * @param context context
     * @param initListener initListener
     * @param serverUrl 服务器地址（仅校验格式）
     */
    public static void initWithConfig(final Context context, final InitListener initListener, final String serverUrl) {
        // Context and listener are replaced on every call, but a tracker is created only while the
        // default instance is null. The app id comes only from manifest meta-data and is stored as
        // the current app id before getInstance runs, so getInstance keeps it instead of choosing
        // its own.
        appContext = context;
        EventTracker.initListener = initListener;
        if (null == instance) {
            String appId = ManifestUtil.getMetaData(context.getApplicationContext(), "EAS_APP_ID");
            if (StringUtil.isEmpty(appId)) {
                if (EventTracker.initListener != null) {
                    EventTracker.initListener.onInitFailed("appId is NULL");
                }
                return;
            }
            AppEnvironment.getInstance().currentAppId = appId;
            Logger.debug("[init] sharedInstance getMetaData appId:" + appId);
            instance = getInstance(context, appId, serverUrl);
            if (EventTracker.initListener != null) EventTracker.initListener.onInitSuccess();
        }
    }

    /**
     * Compares the server day as an integer in yyyyMMdd form, so any later day is greater than the
     * stored one. On a new day it stores that day and adds 1 to the stored active-day counter,
     * which it also copies to config. A formatted day that is not numeric makes parseInt throw.
     */
    private boolean isFirstEveryDay() {
        String day = ServerTimeManager.getInstance().formatServerTime("yyyyMMdd");
        int currentDay = Integer.parseInt(day);
        int preDay = PrefsStore.getInstance().getInt("first_every_day_" + appId);
        if (currentDay > preDay) {
            PrefsStore.getInstance().putInt("first_every_day_" + appId, currentDay);
            String activeDaysKey = "activite_days_" + appId;
            int days = PrefsStore.addInt(activeDaysKey, 1);
            config.activeDays = days;
            return true;
        }
        return false;
    }

    /**
     * Returns true only on the first call for this app id, because the stored flag is set before
     * it returns.
     */
    private boolean isFirstStartApp() {
        boolean notFirstStartApp = PrefsStore.getInstance().getBoolean("first_start_app_" + appId);
        if (!notFirstStartApp) {
            PrefsStore.getInstance().putBoolean("first_start_app_" + appId, true);
            return true;
        }
        return false;
    }

    /**
     * Starts every named event from the stored super properties; a merge error is swallowed so the
     * event is still built.
     */
    private JSONObject buildCommonProperties() {
        JSONObject dataFinalJson = new JSONObject();
        try {
            JsonUtil.merge(getSuperProperties(), dataFinalJson, TimeZone.getDefault());
        } catch (Exception e) {
            // 合并失败时返回空的通用参数
        }
        return dataFinalJson;
    }

    /**
     * Called after server time syncs: it makes sure an FID has been requested, then reschedules
     * the flush and runs the startup reports that were skipped earlier.
     */
    private void syncRegistration() {
        if (StringUtil.isEmpty(PrefsStore.getInstance().getString("__fid_" + appId))) {
            FidRequester.requestFid(appId, "FID IS NULL AND HTTP", new FidRequester.FidCallback() {
                @Override
                public void onSuccess(String fidString) {
                    Logger.debug("FidUtil.requestFid setFid checkTime setReg onSucess: " + fidString);
                    flushQueue();
                    runStartupTasks();
                }

                @Override
                public void onError(String errInfo) {
                    Logger.debug("FidUtil.requestFid setFid checkTime setReg onError: " + errInfo);
                    flushQueue();
                    runStartupTasks();
                }
            });
        } else {
            Logger.debug("FidUtil.fid not null ");
            flushQueue();
            runStartupTasks();
        }
    }


    /**
     * Enables or disables log output.
     * @param enabled enabled
     */
    public static void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }
    /**
     * Checks only that the URL parses; an empty value is accepted and the URL is not stored.
     */
    private static void checkServerUrl(String urlStr) {
        if (StringUtil.isEmpty(urlStr)) {
            return;
        }
        try {
            new URL(urlStr);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
    private void flushQueue() {
        FlushScheduler.schedule();
    }

    /**
     * track
     * @param eventName
     * @param properties
     */
    public void doTrack(String eventName, JSONObject properties) {
        if (!isEnabled()) {
            Logger.debug("app enable:" + isEnabled());
            return;
        }
        if (StringUtil.isEmpty(eventName)) {
            Logger.debug("eventName is NULL");
            return;
        }
        if (config.disabledEvents.contains(eventName)) {
            Logger.debug("disable event:" + eventName);
            return;
        }
        JSONObject dataFinalJson = buildCommonProperties();
        if (properties != null) {
            try {
                JsonUtil.merge(properties, dataFinalJson, TimeZone.getDefault());
            } catch (Exception e) {
                Logger.debug("mergeJSONObject" + e.getMessage());
            }
        }
        EventData eventData = new EventData();
        eventData.appId = appId;
        eventData.eventName = eventName;
        eventData.properties = dataFinalJson;
        enqueueEvent(eventData);
    }
    /**
     * Sends a user property update: the properties are converted but not merged with super
     * properties, and the type goes into eventType rather than eventName.
     */
    public void track(String eventName, Map<String,Object> properties){
        JSONObject jsonProperties;
        if (properties != null) {
            jsonProperties = new JSONObject(properties);
        } else {
            jsonProperties = null;
        }
        enqueueTrack(eventName, jsonProperties);
    }
    /**
     * Only the enabled check applies here; disabled-event filtering exists only in doTrack.
     */
    public void enqueueTrack(final String eventType, JSONObject properties) {
        if (!isEnabled()) {
            Logger.debug("app enable:" + isEnabled());
            return;
        }
        final EventData item = new EventData();
        item.appId = appId;
        item.eventType = eventType;
        item.properties = properties;
        dispatchEvent(item);
    }

    /**
     * Map<String, Object> to jsonobject (Add). use track request.
     * @param properties
     */
    public void userAdd(final Map<String, Object> properties) {
        track("user_add", properties);
    }
    /**
     * Map<String, Object> to jsonobject (Overwrite). use track request.
     * @param properties
     */
    public void userSet(final Map<String, Object> properties) {
        track("user_set", properties);
    }
    /**
     * Map<String, Object> to jsonobject (First). use track request.
     * @param properties
     */
    public void userSetOnce(final Map<String, Object> properties) {
        track("user_setonce", properties);
    }
    /**
     * Named-event entry point; null properties reach doTrack as null, so the event carries only
     * the super properties.
     */
    public void trackWithMap(String eventName, Map<String, Object> properties) {
        JSONObject jsonProperties;
        if (properties != null) {
            jsonProperties = new JSONObject(properties);
        } else {
            jsonProperties = null;
        }
        doTrack(eventName,jsonProperties);
    }
    /**
     * 获取本地缓存的通用参数
     * @return 通用参数
     */
    public JSONObject getSuperProperties() {
        synchronized (lock) {
            JSONObject ret = new JSONObject();
            String superPropertiesString = PrefsStore.getInstance().getString("__super_pros" + appId);
            if (superPropertiesString == null) {
                return ret;
            }
            try {
                ret = new JSONObject(superPropertiesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }
    }
    /**
     * app enable
     * @return status
     */
    boolean isEnabled() {
        if (!initialized) {
            return false;
        }
        return config.enableStatus == 1;
    }
    /**
     * Registered once per process and shared by all trackers, so its counters cover the whole app,
     * not any single tracker.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Started activities minus stopped ones, kept at 0 or more.
         */
        private int activityCount = 0;
        private long lastPauseTime = 0;
        /**
         * Start of the current foreground period; it is reset when the count goes from 0 to 1.
         */
        private long foregroundStart = SystemClock.elapsedRealtime();
        ActivityTracker() {
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        /**
         * Handles the config request and launch event when the constructor did not, for example
         * when init got a non-Activity context. The same empty properties map is used for every
         * matching tracker.
         */
        public void onActivityStarted(Activity activity) {
            activityCount++;
            if (!configRequested) {
                configRequested = true;
                ConfigFetcher.requestConfig(AppEnvironment.getInstance().currentAppId);
            }
            //launch事件上报
            if (!launchTracked) {
                Map<String,Object> properties  = new HashMap<>();
                for (EventTracker tracker : instances.values()) {
                    if (tracker.config.appId.equals(AppEnvironment.getInstance().currentAppId)) {
                        launchTracked = true;
                        Logger.debug("onActivityStarted launch");
                        tracker.trackWithMap("launch", properties);
                    }
                }
            }

            if (activityCount == 1) {
                foregroundStart = SystemClock.elapsedRealtime();
            }
        }

        public void onActivityResumed(Activity activity) {
        }

        /**
         * Checks for pending data at most once every 15 seconds of wall-clock time, however many
         * activities pause in that time.
         */
        public void onActivityPaused(Activity activity) {
            if ((System.currentTimeMillis() - lastPauseTime) > 15 * 1000) {
                lastPauseTime = System.currentTimeMillis();
                if (DataDispatcher.getInstance().hasPendingData()) {
                    DataDispatcher.getInstance().flush(3);
                }
            }
        }

        /**
         * When the last started activity stops, foreground time is measured in whole seconds and
         * reported only above 15. For example, 20,400 ms gives 20, so eas_app_end is sent with
         * __play_time 20; 15,900 ms gives 15 and nothing is sent.
         */
        public void onActivityStopped(Activity activity) {
            //采集每个instance（app）退出前台的时间。
            activityCount--;
            if (activityCount < 0) {
                activityCount = 0;
            }
            if (activityCount == 0 && foregroundStart != 0) {
                long playTime = (SystemClock.elapsedRealtime() - foregroundStart) / 1000;
                if (playTime > 15) {
                    Map<String,Object> properties  = new HashMap<>();
                    properties.put("__play_time", playTime);
                    for (EventTracker tracker : instances.values()) {
                        if (tracker.appId.equals(AppEnvironment.getInstance().currentAppId)) {
                            tracker.trackWithMap("eas_app_end", properties);
                        }
                    }
                }
            }
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
