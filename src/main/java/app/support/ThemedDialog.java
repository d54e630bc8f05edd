/*
 * A Dialog built with a given style that, once created, enlarges the platform title view if the
 * layout has one.
 */
package app.support;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

public class ThemedDialog extends Dialog {

    public ThemedDialog(Context context,int styleId) {
        super(context, styleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getContext().getResources();
        int titleId = res.getIdentifier("title", "id", "android");
        View titleView = findViewById(titleId);

        if (titleView != null) {

            // Title height is the titleHeightRes dimension times 1.3, truncated, e.g. 40 px
            // becomes 52 px; padding is horizontal only.
            titleView.getLayoutParams().height = (int)(res.getDimensionPixelSize(DimenIds.titleHeightRes) * 1.3F);
            titleView.setPadding(res.getDimensionPixelSize(DimenIds.titlePaddingRes), 0, res.getDimensionPixelSize(DimenIds.titlePaddingRes), 0);
        }
    }
}
