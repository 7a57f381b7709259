/*
 * Lists the callbacks a plugin receives over its activity's lifetime: attaching to an exclusive
 * app component together with its Lifecycle, detaching and reattaching. It also receives relayed
 * permission results, activity results, new intents, user-leave hints and instance-state bundles.
 */
package app.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;

public interface PluginActivityListener
{
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onNewIntent(Intent intent);

    void onRestoreInstanceState(Bundle bundle);

    void onUserLeaveHint();

    void onAttachedToActivity(ExclusiveAppComponent<Activity> appComponent, Lifecycle lifecycle);

    void onDetachedFromActivity();

    void onReattachedToActivity();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle bundle);
}
