package enums;

public abstract class EnumEntryLists {

    /**
     * The enum's values, as returned by its values(), as an immutable list.
     */
    public static <E extends Enum<E>> EnumEntryList<E> entriesOf(E[] entries) {
        return new EnumEntryList<E>(entries);
    }
}
