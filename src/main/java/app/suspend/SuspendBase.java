package app.suspend;

public abstract class SuspendBase extends SuspendSupport
{
}
