/*
 * Holds the animation style resource that DialogBuilder applies to its popup.
 */
package app.support;

public abstract class StyleIds {

    public final static int popupAnimationStyle = R.style.DialogConnectionAnimation;
}
