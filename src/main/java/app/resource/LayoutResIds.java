/*
 * Holds the activity_main layout resource id as a named constant.
 */
package app.resource;

public abstract class LayoutResIds {
    public static final int layoutResId = R.layout.activity_main;

}
