package listeners;

import android.content.Intent;

public interface ActivityResultListener
{
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
