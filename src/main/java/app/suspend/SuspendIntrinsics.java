package app.suspend;

/**
 * The base of SuspendSupport, which adds the suspended marker.
 */
abstract class SuspendIntrinsics
{
}
