// Stand-in for the Flutter embedding's FlutterEngine (no registry serves Flutter): it holds the messenger
// and the platform-view registry, and is the activity's control surface (the project's
// PluginActivityListener) and the plug-ins' activity binding (the project's ActivityBinding).
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.plugin.activity.ActivityBinding;
import app.plugin.activity.PluginActivityListener;
import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;
import listeners.ActivityResultListener;
import listeners.NewIntentListener;
import listeners.RequestPermissionsResultListener;
import listeners.UserLeaveHintListener;

public class FlutterEngine implements PluginActivityListener, ActivityBinding {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final List<RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityResultListener> activityResultListeners = new CopyOnWriteArrayList<>();
    private final List<NewIntentListener> newIntentListeners = new CopyOnWriteArrayList<>();
    private final List<UserLeaveHintListener> userLeaveHintListeners = new CopyOnWriteArrayList<>();
    private ExclusiveAppComponent<Activity> appComponent;
    private Lifecycle lifecycle;

    public FlutterEngine(Context context) {
        this.context = context;
        platformViewsController.attach(context, dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginActivityListener getActivityControlSurface() {
        return this;
    }

    /**
     * In this stub it only detaches the activity; Flutter's destroy also removes the plug-ins,
     * stops the Dart executor and detaches from the native engine.
     */
    public void destroy() {
        onDetachedFromActivity();
    }

    /**
     * No plug-in hears of the attach in this stub, unlike Flutter, whose control surface calls
     * onAttachedToActivity on each activity-aware plug-in.
     */
    @Override
    public void onAttachedToActivity(ExclusiveAppComponent<Activity> appComponent, Lifecycle lifecycle) {
        if (this.appComponent != null && this.appComponent != appComponent) {
            this.appComponent.detachFromFlutterEngine();
        }
        this.appComponent = appComponent;
        this.lifecycle = lifecycle;
    }

    @Override
    public void onDetachedFromActivity() {
        appComponent = null;
        lifecycle = null;
    }

    @Override
    public void onReattachedToActivity() {
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (RequestPermissionsResultListener listener : permissionListeners) {
            handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : activityResultListeners) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (NewIntentListener listener : newIntentListeners) {
            listener.onNewIntent(intent);
        }
    }

    @Override
    public void onUserLeaveHint() {
        for (UserLeaveHintListener listener : userLeaveHintListeners) {
            listener.onUserLeaveHint();
        }
    }

    /**
     * Empty in this stub, as is the restore below, while Flutter hands the bundle to the plug-ins'
     * save-state listeners.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
    }

    @Override
    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    @Override
    public void addActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    public void addOnNewIntentListener(NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    @Override
    public void addOnUserLeaveHintListener(UserLeaveHintListener listener) {
        userLeaveHintListeners.add(listener);
    }

    @Override
    public void removeOnNewIntentListener(NewIntentListener listener) {
        newIntentListeners.remove(listener);
    }

    @Override
    public void removeOnUserLeaveHintListener(UserLeaveHintListener listener) {
        userLeaveHintListeners.remove(listener);
    }

    @Override
    public Activity getActivity() {
        return appComponent == null ? null : appComponent.getAppComponent();
    }

    @Override
    public Object getLifecycle() {
        return lifecycle;
    }
}
