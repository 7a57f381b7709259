package listeners;

public interface UserLeaveHintListener
{
    void onUserLeaveHint();
}
