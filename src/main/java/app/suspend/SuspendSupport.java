package app.suspend;

abstract class  SuspendSupport extends SuspendIntrinsics
{
    public static Object getCoroutineSuspended() {
        return SuspendState.COROUTINE_SUSPENDED;
    }
}
