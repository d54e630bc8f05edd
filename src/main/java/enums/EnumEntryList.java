package enums;

import java.util.AbstractList;

/**
 * An immutable list of an enum's values, in declaration order.
 */
public final class EnumEntryList<E extends Enum<E>> extends AbstractList<E> {

    private final E[] entries;

    EnumEntryList(E[] entries) {
        this.entries = entries.clone();
    }

    @Override
    public E get(int index) {
        return entries[index];
    }

    @Override
    public int size() {
        return entries.length;
    }
}
