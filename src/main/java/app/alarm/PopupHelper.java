/*
 * Shows a centered, cancelable themed dialog whose two buttons both report the click through a
 * Handler callback and then close the dialog. The callback receives a Message whose arg1 is the id
 * of the clicked view, so one callback can tell the buttons apart.
 */
package app.alarm;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.support.ThemedDialog;

public abstract class PopupHelper {

    /**
     * The Handler is bound to the calling thread's looper, so the callback runs on a later pass of
     * that loop, after dismiss has already been called; always returns true.
     */
    public static boolean notifyAndDismiss(View v, Dialog dlg, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = v.getId();
        handler.sendMessage(message);
        dlg.dismiss();
        return true;
    }

    public static void showConsentDialog(View parentView, String message, Handler.Callback callback, boolean showMessage) {

        final Dialog dialog = new ThemedDialog(parentView.getContext(),R.style.ConsentDialogStyle);
        dialog.setContentView(R.layout.dialog_view);
        dialog.setTitle(message);
        ThemeHelper.styleDialogTitle(dialog);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.gravity = Gravity.CENTER;
        // Clears the blur-behind flag so the content under the dialog is not blurred.
        param.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(param);

        dialog.findViewById(R.id.plugmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                notifyAndDismiss(v,dialog, callback);
            }
        });

        dialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                notifyAndDismiss(v,dialog, callback);
            }
        });

        if (showMessage) {

            dialog.findViewById(R.id.dialog_message).setVisibility(View.VISIBLE);
        }
        else {
            dialog.findViewById(R.id.dialog_message).setVisibility(View.GONE);
        }
        dialog.show();
    }
}
