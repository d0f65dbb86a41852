/*
 * Replacement for androidx lifecycle-process's ProcessLifecycleOwner (an AAR, not to be had here):
 * the lifecycle of the whole app. It counts the started activities through the Application's
 * activity callbacks and sends ON_START when the first one starts and ON_STOP when the last one
 * stops; an activity stopped to be recreated for a configuration change sends neither. Observers
 * are handed to lifecycle-common's own dispatch (Lifecycling), which calls their @OnLifecycleEvent
 * methods.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner instance = new ProcessLifecycleOwner();

    private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
    private Application application;
    private int started;
    private boolean changingConfigurations;

    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            if (observers.containsKey(observer)) {
                return;
            }
            LifecycleEventObserver dispatch = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, dispatch);
            if (started > 0) {
                dispatch.onStateChanged(ProcessLifecycleOwner.this, Event.ON_START);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return started > 0 ? State.STARTED : State.CREATED;
        }
    };

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (++started == 1 && !changingConfigurations) {
                dispatch(Lifecycle.Event.ON_START);
            }
            changingConfigurations = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (started > 0 && --started == 0) {
                changingConfigurations = activity.isChangingConfigurations();
                if (!changingConfigurations) {
                    dispatch(Lifecycle.Event.ON_STOP);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /** The owner, listening to the running Application (a new one starts it afresh). */
    public static ProcessLifecycleOwner get() {
        Application current = ActivityThread.currentApplication();
        if (current != null && current != instance.application) {
            instance.application = current;
            instance.started = 0;
            current.registerActivityLifecycleCallbacks(instance.callbacks);
        }
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private void dispatch(Lifecycle.Event event) {
        for (LifecycleEventObserver observer : observers.values().toArray(new LifecycleEventObserver[0])) {
            observer.onStateChanged(this, event);
        }
    }
}
