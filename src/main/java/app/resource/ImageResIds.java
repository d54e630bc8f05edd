/*
 * Holds three drawable resource ids as named int constants for reuse elsewhere.
 */
package app.resource;

public abstract class ImageResIds {

    public static final int primaryResId = R.drawable.imageview;
    public static final int secondaryResId = R.drawable.imagetext;
    public static final int tertiaryResId = R.drawable.imagestate;
}
