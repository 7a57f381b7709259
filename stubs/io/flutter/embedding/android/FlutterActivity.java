// Stand-in for the Flutter embedding's FlutterActivity (no registry serves Flutter): onCreate creates the
// engine, attaches this activity to it and calls configureFlutterEngine, then the activity's lifecycle
// events reach the engine's lifecycle observers.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner, ExclusiveAppComponent<Activity> {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub makes a bare engine and never sets a content view, while Flutter's
        // FlutterActivity also runs the Dart entrypoint and shows a FlutterView.
        flutterEngine = new FlutterEngine(this);
        flutterEngine.onAttachedToActivity(this, lifecycle);
        configureFlutterEngine(flutterEngine);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    /**
     * The body is empty in this stub, so no generated plug-ins are registered; Flutter's
     * FlutterActivity registers them here unless the engine came from the host.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        flutterEngine.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterEngine.onNewIntent(intent);
    }

    @Override
    protected void onUserLeaveHint() {
        flutterEngine.onUserLeaveHint();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        flutterEngine.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void detachFromFlutterEngine() {
        flutterEngine.onDetachedFromActivity();
    }

    @Override
    public Activity getAppComponent() {
        return this;
    }

    /** The activity's lifecycle; an observer added late is brought up to the current state. */
    private static final class ActivityLifecycle extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new ConcurrentHashMap<>();
        private volatile State state = State.INITIALIZED;

        void handle(Event event) {
            state = event.getTargetState();
            for (LifecycleEventObserver observer : observers.values()) {
                observer.onStateChanged(this::getLifecycle, event);
            }
        }

        private Lifecycle getLifecycle() {
            return this;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, eventObserver);
            for (Event event : new Event[] {Event.ON_CREATE, Event.ON_START, Event.ON_RESUME}) {
                if (event.getTargetState().compareTo(state) > 0) {
                    break;
                }
                eventObserver.onStateChanged(this::getLifecycle, event);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
