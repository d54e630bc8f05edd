/*
 * Shows a popup listing string options as buttons. Tapping one dismisses the popup and passes the
 * button's trimmed text to a Handler.Callback as msg.obj. The popup window and its view are kept
 * in static fields, so the click handler can dismiss the window and isPopupShowing can check the
 * last popup shown.
 */
package app.alarm;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import app.support.DialogBuilder;

import gmin.app.personalradar.free.R;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ChoicePopup {

    /**
     * Shared by all callers; each showChoices call overwrites both fields.
     */
    static PopupWindow popupWindow;
    static View popupView;

    /**
     * new Handler(callback) attaches to the calling thread's Looper, so the callback runs later,
     * after onClick has returned, not inside this call.
     */
    public static boolean sendButtonText(View v, Handler. Callback callback) {
        Handler handler = new Handler(callback);
        Message msg = new Message();
        Button btn = (Button) v;
        String text = btn.getText().toString().trim();
        msg.obj = text;
        handler.sendMessage(msg);
        return true;
    }

    /**
     * Returns false until a popup has been built at least once; after that it reports the
     * visibility of the R.id.dbscr view inside it.
     */
    public static boolean isPopupShowing() {
        boolean ret;
        synchronized (ChoicePopup.class) {
            if (popupView == null) return false;
            ret = popupView.findViewById(R.id.dbscr).isShown();
        }

        return ret;
    }

    public static void showChoices(Activity activity, View parent, ArrayList options, Handler.Callback callback) {
        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.createPopup(activity, R.layout.dialog_list);
        popupView = dialogBuilder.getContentView();
        popupWindow = dialogBuilder.getPopupWindow();
        dialogBuilder.setMessage(activity.getString(R.string.choose_one_from_list));
        ((LinearLayout) popupView.findViewById(R.id.linearLayoutButtonList)).removeAllViews();

        TableLayout.LayoutParams buttonLayoutParams = new TableLayout.LayoutParams();
        int buttonMarginPixelsY = activity.getResources().getDimensionPixelSize(R.dimen.marginV4);
        int buttonMarginPixelsX = activity.getResources().getDimensionPixelSize(R.dimen.margin);
        buttonLayoutParams.topMargin = buttonMarginPixelsY;
        buttonLayoutParams.bottomMargin = buttonMarginPixelsY;
        buttonLayoutParams.leftMargin = buttonMarginPixelsX;
        buttonLayoutParams.rightMargin = buttonMarginPixelsX;
        buttonLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // With an empty list, a single placeholder button is added with no click listener, so
        // tapping it neither dismisses the popup nor calls back.
        if (options.size() == 0) {
            Button b = new Button(activity);
            ThemeHelper.setTextStyle(activity, b, R.style.TextButton);
            b.setTextColor(ThemeHelper.getThemeAttrColor(activity, R.attr.textColorPrimaryInverse));
            b.setBackgroundColor(0xFF112233);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setSingleLine();
            b.setText(activity.getString(R.string.no_options_to_chose));
            ((LinearLayout) popupView.findViewById(R.id.linearLayoutButtonList)).addView(b, buttonLayoutParams);
        }

        // Each option is cast to String, so a non-String element throws ClassCastException while
        // the buttons are being built.
        for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
            String item = (String) iterator.next();

            Button b = new Button(activity);
            ThemeHelper.setTextStyle(activity, b, R.style.TextButton);
            b.setTextColor(ThemeHelper.getThemeAttrColor(activity, R.attr.textColorPrimary));
            b.setBackgroundResource(ThemeHelper.getThemeAttrResourceId(activity, R.attr.selectableItemBackgroundBorderless));
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setSingleLine();
            b.setText(item);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before sending, so the popup is gone by the time the callback
                    // runs.
                    popupWindow.dismiss();
                    sendButtonText(v, callback);
                }
            });

            ((LinearLayout) popupView.findViewById(R.id.linearLayoutButtonList)).addView(b, buttonLayoutParams);
        }

        dialogBuilder.showPopup(activity, parent, ThemeHelper.getThemeIndex(activity));
    }


}
