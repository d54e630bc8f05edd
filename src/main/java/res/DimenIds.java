package res;

import gmin.app.personalradar.free.R;

/**
 * The dimensions ColorPickersViewCL draws with: the insets around the picker, the corner radius
 * and the indicator stroke.
 */
public abstract class DimenIds {

    public final static int verticalInset = R.dimen.padh;
    public final static int horizontalInset = R.dimen.padw;
    public final static int cornerRadius = R.dimen.xxs;
    public final static int indicatorStroke = R.dimen.xxs_padding;
}
