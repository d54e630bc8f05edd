package app.support;

/**
 * The dimensions ThemedDialog gives the platform title bar: height (times 1.3) and side padding.
 */
public abstract class DimenIds {

    public final static int titleHeightRes = R.dimen.item_height;
    public final static int titlePaddingRes = R.dimen.card_padding_leftright;
}
