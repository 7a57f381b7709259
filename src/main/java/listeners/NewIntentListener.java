package listeners;

import android.content.Intent;

public interface NewIntentListener
{
    boolean onNewIntent(Intent intent);
}
