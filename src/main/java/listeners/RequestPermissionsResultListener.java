package listeners;

public interface RequestPermissionsResultListener
{
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
