/*
 * Holds the view ids that DialogBuilder looks up in the popup layout.
 */
package app.support;

public abstract class PopupIds {

    public final static int contentViewId = R.id.linearConstraintLayout1;
    public final static int messageViewId = R.id.textConstraintTextView;
}
