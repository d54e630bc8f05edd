/*
 * Holds the resource ids of two text views as named constants.
 */
package app.resource;

public abstract class TextResIds {

    public static final int primaryResId = R.id.textview;
    public static final int secondaryResId = R.id.textviewsecondary;
}
