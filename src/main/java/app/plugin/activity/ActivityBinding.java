/*
 * Defines what a plugin can reach in its host activity. It can register callbacks for permission
 * results, activity results, new intents and user-leave hints, and it can read the activity and
 * its lifecycle.
 */
package app.plugin.activity;

import android.app.Activity;
import android.os.Bundle;

import listeners.ActivityResultListener;
import listeners.NewIntentListener;
import listeners.RequestPermissionsResultListener;
import listeners.UserLeaveHintListener;

public interface ActivityBinding
{
    void addRequestPermissionsResultListener(RequestPermissionsResultListener requestPermissionsResultListener);

    void addActivityResultListener(ActivityResultListener activityResultListener);

    void addOnNewIntentListener(NewIntentListener newIntentListener);

    void addOnUserLeaveHintListener(UserLeaveHintListener userLeaveHintListener);

    /**
     * Only new-intent and user-leave-hint listeners can be removed here; permission and
     * activity-result listeners can only be added.
     */
    void removeOnNewIntentListener(NewIntentListener listener);

    void removeOnUserLeaveHintListener(UserLeaveHintListener listener);

    Activity getActivity();

    /**
     * Typed as a plain Object, so callers must cast it to whatever lifecycle type the
     * implementation returns.
     */
    Object getLifecycle();

    interface ActivityStateListener {
        void onRestoreInstanceState(Bundle bundle);

        void onSaveInstanceState(Bundle bundle);
    }
}
