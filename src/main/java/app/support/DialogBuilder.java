/*
 * Builds a focusable PopupWindow around an inflated layout, sets its message text and shows it
 * centered with the window behind it dimmed. createPopup must run first, because it sets the
 * contentView and popupWindow fields that every other method reads. Tapping the content dismisses
 * the popup.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class DialogBuilder {

    PopupWindow popupWindow;
    View contentView;

    public void createPopup(Activity activity, int layout) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(layout, null, false);
        // Wrap-content on both axes sizes the popup to the inflated layout; passing true makes it
        // focusable so it takes input first.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setMessage(String text) {

        // Expects the layout passed to createPopup to contain a TextView with
        // PopupIds.messageViewId.
        TextView textView = (TextView)contentView.findViewById(PopupIds.messageViewId);
        textView.setText(text);
    }
    public void showPopup(Activity activity, View view, int themeIndex ) {

        int screenHeight = DisplayUtil.getScreenHeight(activity);
        View popupConstraint = contentView.findViewById(PopupIds.contentViewId);
        popupConstraint.measure(0,0);

        popupWindow.setAnimationStyle(StyleIds.popupAnimationStyle);

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        // The content's parent is the popup's root view, which exists only once showAtLocation has
        // added the window, so the dim settings are applied afterwards.
        View popUpRoot = (View)popupWindow.getContentView().getParent();
        if (popUpRoot != null) {
            WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams param = (WindowManager.LayoutParams) popUpRoot.getLayoutParams();
            param.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Themes below index 4 dim to 0.71, and themes 4 and above dim more lightly to 0.6.
            if (themeIndex < 4) {
                param.dimAmount = 0.71f;
            }
            else {
                param.dimAmount = 0.6f;
            }
            // Pushes the changed flags and dim amount to the window already on screen.
            windowManager.updateViewLayout(popUpRoot, param);
        }

    }
}
