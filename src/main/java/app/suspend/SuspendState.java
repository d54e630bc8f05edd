package app.suspend;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum SuspendState
{
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final EnumEntryList entries = EnumEntryLists.entriesOf(values());
}
