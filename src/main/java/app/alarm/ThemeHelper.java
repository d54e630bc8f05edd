package app.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.support.DialogBuilder;
import app.support.ThemedDialog;
import gmin.app.personalradar.free.R;

/**
 * ThemeHelper – static helpers for applying and persisting the colour theme
 * and the appearance mode, resolving theme attributes, edge-to-edge setup,
 * hiding the keyboard and showing small themed dialogs and popups.
 * All methods are static; the class is not instantiated.
 */
public abstract class ThemeHelper {

    public static void styleDialogTitle(@NonNull Dialog dialog) {
        if (dialog.findViewById(android.R.id.title) == null) return;
        TextView textView = dialog.findViewById(android.R.id.title);
        textView.setTextAppearance(R.style.PersonalRadar_AlertDialog_Title);
    }

    /**
     * The screen-size class of the configuration (Configuration.SCREENLAYOUT_SIZE_SMALL ...
     * SCREENLAYOUT_SIZE_XLARGE).
     */
    public static int getScreenSize(@NonNull Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static void setTextStyle(@NonNull Context context,
                                    @NonNull TextView textView, int style) {
        textView.setTextAppearance(style);
    }

    public static android.graphics.Bitmap getDrawableBitmap(
            @NonNull android.content.Context context, int resourceId) {
        android.graphics.drawable.Drawable drawable =
                context.getResources().getDrawable(resourceId);
        if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
            return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        if (bitmap != null)
            return bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        return null;
    }

    /**
     * Persists the selected theme to SharedPreferences, handles
     * light/dark appearance-mode transitions, and triggers an Activity
     * restart after a short delay to apply the new theme cleanly.
     *
     * @param activity    the running Activity whose theme is being changed
     * @param themeIndex  the index of the theme to apply; -1 means "no change"
     * @param intentToExecute intent used to restart the Activity
     * @return always {@code false}
     */
    @SuppressLint({"CommitPrefEdits", "CommitTransaction"})
    public static boolean saveThemeAndRestart(
            @NonNull Activity activity, int themeIndex,
            @NonNull android.content.Intent intentToExecute) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                activity.getPackageName(), Context.MODE_PRIVATE);

        int previousThemeIndex = sharedPreferences.getInt(
                activity.getString(R.string.PERSI_CU_T), -1);

        if (themeIndex != -1) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt(activity.getString(R.string.PERSI_CU_T),
                    themeIndex);
            editor.commit();

            if ((previousThemeIndex < 3 && themeIndex >= 3) ||
                    (previousThemeIndex >= 3 && themeIndex < 3)) {
                if (themeIndex < 3) {
                    ThemeHelper.saveAppearanceMode(
                            activity,
                            1);
                } else {
                    ThemeHelper.saveAppearanceMode(
                            activity,
                            0);
                }
            }

            if (activity.findViewById(R.id.main_progress) != null)
                activity.findViewById(R.id.main_progress).setVisibility(View.VISIBLE);

            if (activity.findViewById(R.id.layout_action_menu) != null)
                activity.findViewById(R.id.layout_action_menu).setVisibility(View.GONE);

            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.setResult(android.app.Activity.RESULT_OK);
                    activity.finish();

                    activity.startActivity(intentToExecute);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

            }, 300);

        }
        return false;
    }

    /**
     * Reads the stored appearance mode. Defaults to {@code 1} when none has
     * been saved yet and returns {@code -1} if the preferences cannot be read.
     */
    public static int getAppearanceMode(@NonNull Context context) {
        int appearanceMode = -1;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            appearanceMode = sharedPreferences.getInt("mati", 1);
        } catch (Exception ignored) {
        }
        return appearanceMode;
    }

    public static int getThemeIndex(@NonNull Context context) {
        int mColorTheme = -1;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            mColorTheme = sharedPreferences.getInt("ati", 0);
        } catch (Exception ignored) {
        }
        return mColorTheme;
    }

    /**
     * Resolves a theme attribute to a resource identifier using
     * {@link android.content.res.Resources.Theme#obtainStyledAttributes(int[])}.
     * The theme index is read but not used in the resolution path.
     *
     * @param context the calling context
     * @param attr    the attribute ID to resolve
     * @return the resolved resource ID, or 0 if resolution failed
     */
    public static int getThemeAttrResourceId(@NonNull Context context, int attr) {
        int mThemeAttrResourceId = 0;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int mColorTheme;
            mColorTheme = sharedPreferences.getInt("ati", 0);
            final TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{attr});
            mThemeAttrResourceId = typedArray.getResourceId(0, 0);
            typedArray.recycle();
        } catch (final Exception ignored) {
        }
        return mThemeAttrResourceId;
    }

    /**
     * Resolves a theme attribute to a colour value using
     * {@link android.content.res.Resources.Theme#obtainStyledAttributes(int[])}.
     * The theme index is read but not used in the resolution path.
     *
     * @param context the calling context
     * @param attr    the attribute ID to resolve
     * @return the resolved colour value, or 0 if resolution failed
     */
    public static int getThemeAttrColor(@NonNull Context context, int attr) {
        int mColor = 0;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int mColorTheme;
            mColorTheme = sharedPreferences.getInt("ati", 0);
            final TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{attr});
            try {
                mColor = typedArray.getColor(0, 0);
            } catch (Exception ignored) {
            }
            typedArray.recycle();
        } catch (Exception ignored) {
        }
        return mColor;
    }

    /**
     * Dismisses the soft keyboard if an EditText or AutoCompleteTextView
     * currently has focus within the given Activity.
     *
     * @param context    the Activity context
     * @param rootParent the view whose window token is used to hide the IME
     */
    public static void hideKeyboard(@NonNull Context context, @NonNull View rootParent) {
        final android.app.Activity activity = (android.app.Activity) context;
        if (activity.getCurrentFocus() != null &&
                (activity.getCurrentFocus() instanceof EditText ||
                        activity.getCurrentFocus() instanceof
                                AutoCompleteTextView)) {
            InputMethodManager mInputMethodManager = (InputMethodManager) context.getApplicationContext()
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(rootParent.getWindowToken(), 0);
            rootParent.clearFocus();
        }
    }

    /**
     * Applies the system window insets to the given view as its margins,
     * so that the view does not overlap the system bars on edge-to-edge displays.
     *
     * @param view  the root view of the Activity layout
     * @param insets the window insets provided by the system
     * @return {@link WindowInsetsCompat#CONSUMED}
     */
    private static WindowInsetsCompat applyWindowInsets(
            @NonNull final View view, @NonNull final WindowInsetsCompat insets) {

        int mask = WindowInsetsCompat.Type.systemBars();

        Insets mInsets = insets.getInsets(mask);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        mlp.topMargin = mInsets.top;
        mlp.leftMargin = mInsets.left;
        mlp.bottomMargin = mInsets.bottom;
        mlp.rightMargin = mInsets.right;

        view.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Applies the colour theme to an Activity by calling
     * {@code Activity.setTheme()} with the matching theme resource ID.
     */
    public static void applyColorTheme(@NonNull final Activity activity) {

        int mColorTheme;
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            mColorTheme = sharedPreferences.getInt("ati", 0);

            switch (mColorTheme) {
                case 0:
                    activity.setTheme(R.style.PersonalRadar_ThemeRed);
                    break;

                case 1:
                    activity.setTheme(R.style.PersonalRadar_ThemeBlue);
                    break;

                case 3:
                    activity.setTheme(R.style.PersonalRadar_ThemeLime);
                    break;

                case 6:
                    activity.setTheme(R.style.PersonalRadar_ThemeDark);
                    break;

                case 2:
                    activity.setTheme(R.style.PersonalRadar_ThemeGreen);
                    break;

                case 4:
                    activity.setTheme(R.style.PersonalRadar_ThemeOrange);
                    break;

                case 5:
                    activity.setTheme(R.style.PersonalRadar_ThemePurple);
                    break;

                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public static void applyEdgeToEdge(
            @NonNull ComponentActivity mComponentActivity,
            int layoutIdToApplyEdgeToEdgeStyle) {

        SystemBarStyle whiteStyleStatusBar;
        SystemBarStyle darkStyleStatusBar;
        int statusBarColor;

        final int SCRIM_BLACK = 0xFF000000;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            statusBarColor =
                    ThemeHelper.getThemeAttrColor(
                            mComponentActivity,
                            R.attr.home_action_background
                    );

            if (ThemeHelper.getThemeIndex(mComponentActivity) >
                    3) {

                whiteStyleStatusBar = SystemBarStyle.light(statusBarColor,
                        SCRIM_BLACK);

                darkStyleStatusBar = SystemBarStyle.light(statusBarColor,
                        SCRIM_BLACK);
            } else {
                whiteStyleStatusBar = SystemBarStyle.dark(statusBarColor);
                darkStyleStatusBar = SystemBarStyle.dark(statusBarColor);
            }

            EdgeToEdge.enable(mComponentActivity, darkStyleStatusBar, whiteStyleStatusBar);
        }

        // Apply the window insets to the given layout //
        View mainLayoutView =
                mComponentActivity.findViewById(
                        layoutIdToApplyEdgeToEdgeStyle
                );

        ViewCompat.setOnApplyWindowInsetsListener(mainLayoutView, (v, insets) -> {
            return applyWindowInsets(v, insets);
        });
    }

    public static void applySystemBars(
            @NonNull ComponentActivity mComponentActivity,
            int layoutIdToApplySystemStylesToMatchTheme) {

        SystemBarStyle whiteStyleStatusBar;
        SystemBarStyle darkStyleStatusBar;
        int statusBarColor = 0x00000000; // transparent

        final int SCRIM_BLACK = 0xFF000000;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            if (ThemeHelper.getThemeIndex(mComponentActivity) >
                    3) {

                whiteStyleStatusBar = SystemBarStyle.light(statusBarColor,
                        SCRIM_BLACK);

                darkStyleStatusBar = SystemBarStyle.light(statusBarColor,
                        SCRIM_BLACK);
            } else {
                whiteStyleStatusBar = SystemBarStyle.dark(statusBarColor);
                darkStyleStatusBar = SystemBarStyle.dark(statusBarColor);
            }

            EdgeToEdge.enable(mComponentActivity, darkStyleStatusBar, whiteStyleStatusBar);
        }

    }

    /**
     * Applies the light or dark theme to an Activity based on the
     * persisted appearance mode; a stored value other than 0 or 1 is
     * replaced with 1 first.
     */
    public static void applyAppearanceTheme(@NonNull final Activity activity) {

        int mAppearanceMode;
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            mAppearanceMode = sharedPreferences.getInt("mati", -1);
            if ((mAppearanceMode != 0) && (mAppearanceMode != 1)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("mati", 1);
                editor.commit();
                mAppearanceMode = 1;
            }
            switch (mAppearanceMode) {
                case 0:
                    activity.setTheme(R.style.PersonalRadar_ThemeWhite);
                    break;

                case 1:
                    activity.setTheme(R.style.PersonalRadar_ThemeBlack);
                    break;

                default:
                    activity.setTheme(R.style.PersonalRadar_ThemeBlack);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveAppearanceMode(
            @NonNull Activity activity,
            int appearanceMode) {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("mati", appearanceMode);
            editor.commit();
            switch (appearanceMode) {
                case 0:
                    activity.setTheme(R.style.PersonalRadar_ThemeWhite);
                    break;

                case 1:
                    activity.setTheme(R.style.PersonalRadar_ThemeBlack);
                    break;

                default:
                    activity.setTheme(R.style.PersonalRadar_ThemeBlack);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the stored colour theme (without action bar) to an Activity.
     * If no theme index is stored yet, index 4 is stored as both the
     * current and the last selected theme first.
     */
    public static void applyThemeFromPrefs(@NonNull final android.app.Activity activity) {
        try {
            SharedPreferences personalRadarPrefs =
                    activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int themeIndex;
            themeIndex = personalRadarPrefs.getInt(
                    "ati", -1);
            if (themeIndex == -1) {
                SharedPreferences.Editor edt = personalRadarPrefs.edit();
                // Default Orange.
                themeIndex = 4;
                edt.putInt("ati", 4);
                edt.putInt("lhsti", 4);
                edt.commit();
            }
            switch (themeIndex) {
                case 0:
                    activity.setTheme(R.style.PersonalRadar_ThemeRed_NoActionBar);
                    break;
                case 1:
                    activity.setTheme(R.style.PersonalRadar_ThemeBlue_NoActionBar);
                    break;
                case 3:
                    activity.setTheme(R.style.PersonalRadar_ThemeLime_NoActionBar);
                    break;
                case 2:
                    activity.setTheme(R.style.PersonalRadar_ThemeGreen_NoActionBar);
                    break;
                case 4:
                    activity.setTheme(R.style.PersonalRadar_ThemeOrange_NoActionBar);
                    break;
                case 5:
                    activity.setTheme(R.style.PersonalRadar_ThemePurple_NoActionBar);
                    break;
                case 6:
                    activity.setTheme(R.style.PersonalRadar_ThemeBlack_NoActionBar);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the dialog variant of the colour theme with the given index
     * to the Activity by calling {@code setTheme()}.
     */
    public static void applyDialogColorTheme(
            @NonNull final Activity dialogContextActivity, int themeIndex) {

        switch (themeIndex) {
            case 4:
                try {
                    dialogContextActivity.setTheme(R.style.PersonalRadar_ThemeOrange_Dialog);
                } catch (Exception ignored) {
                }
                break;

            case 1:
                try {
                    dialogContextActivity.setTheme(R.style.PersonalRadar_ThemeBlue_Dialog);
                } catch (Exception ignored) {
                }
                break;

            case 2:
                try {
                    dialogContextActivity.setTheme(R.style.PersonalRadar_ThemeGreen_Dialog);
                } catch (Exception ignored) {
                }
                break;

            case 0:
                try {
                    dialogContextActivity.setTheme(R.style.PersonalRadar_ThemeRed_Dialog);
                } catch (Exception ignored) {
                }
                break;

            case 3:
                try {
                    dialogContextActivity.setTheme(R.style.PersonalRadar_ThemeLime_Dialog);
                } catch (Exception ignored) {
                }
                break;

            case 6:
                try {
                    dialogContextActivity.setTheme(R.style.PersonalRadar_ThemeBlack_Dialog);
                } catch (Exception ignored) {
                }
                break;

            case 5:
                try {
                    dialogContextActivity.setTheme(R.style.PersonalRadar_ThemePurple_Dialog);
                } catch (Exception ignored) {
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets the text of {@code b} to the human-readable name of
     * the currently active theme.
     */
    public static void setThemeButtonLabel(
            @NonNull final Activity activity,
            @NonNull Button b) {

        try {
            SharedPreferences sp =
                    activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int themeIndex = sp.getInt("ati", 0);

            switch (themeIndex) {
                case 0:
                    b.setText(activity.getString(R.string.MENU_THEME_PUSH_BUTTON_LABEL_RED_THEME));
                    break;

                case 1:
                    b.setText(activity.getString(R.string.MENU_THEME_PUSH_BUTTON_LABEL_BLUE_THEME));
                    break;

                case 3:
                    b.setText(activity.getString(R.string.MENU_THEME_PUSH_BUTTON_LABEL_LIME_THEME));
                    break;

                case 6:
                    b.setText(activity.getString(R.string.MENU_THEME_PUSH_BUTTON_LABEL_DARK_THEME));
                    break;

                case 2:
                    b.setText(activity.getString(R.string.MENU_THEME_PUSH_BUTTON_LABEL_GREEN_THEME));
                    break;

                case 4:
                    b.setText(activity.getString(R.string.MENU_THEME_PUSH_BUTTON_LABEL_ORANGE_THEME));
                    break;

                case 5:
                    b.setText(activity.getString(R.string.MENU_THEME_PUSH_BUTTON_LABEL_PURPLE_THEME));
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Advances to the next colour theme (wrapping after the last one),
     * persists it, shows the progress overlay, and triggers an Activity
     * restart after a short delay.
     */
    @SuppressLint({"CommitPrefEdits", "CommitTransaction"})
    public static void cycleThemeAndRestart(
            @NonNull final Activity activity) {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            int themeIndex =
                    sharedPreferences.getInt("ati", 0);
            themeIndex = themeIndex + 1;
            if (themeIndex > 6) {
                themeIndex = 0;
            }
            editor.putInt("ati",
                    themeIndex);
            // Track last selected theme //
            editor.putInt("lhsti",
                    themeIndex);
            editor.commit();
        } catch (final Exception ignored) {
        }

        if (activity.findViewById(R.id.main_progress) != null)
            activity.findViewById(R.id.main_progress).setVisibility(View.VISIBLE);

        if (activity.findViewById(R.id.layout_action_menu) != null)
            activity.findViewById(R.id.layout_action_menu).setVisibility(View.GONE);

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.setResult(android.app.Activity.RESULT_OK);
                activity.finish();
                activity.startActivity(new Intent(activity, activity.getClass()));
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 300);
    }

    /**
     * Shows a "rate the app" dialog whose rate button opens the store link
     * from the string resources.
     *
     * @param activity          the hosting Activity
     * @param dialogActionHandler callback invoked with {@code arg1 == 1} for the
     *                            positive button and {@code arg1 == 0} on dismiss
     */
    public static void showRateDialog(
            @NonNull final Activity activity,
            Handler.Callback dialogActionHandler) {

        final ThemedDialog dialog =
                new ThemedDialog(activity, R.style.PersonalRadar_AlertDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.d_conf_b_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogActionHandler != null) {
                    Handler handler = new Handler(dialogActionHandler);
                    Message msg = new Message();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (dialogActionHandler != null) {
                    Handler handler = new Handler(dialogActionHandler);
                    Message msg = new Message();
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                }
            }
        });

        dialog.findViewById(R.id.d_r_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.APP_STORE_LINK)));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(i);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a simple confirmation dialog with a positive button.
     *
     * @param context             the context (the dialog is cancelable)
     * @param title               dialog title; hidden if null or empty
     * @param message             dialog body text; hidden if null or empty
     * @param dialogActionHandler callback invoked with {@code arg1 == 1} for positive,
     *                            {@code arg1 == 0} on dismiss
     */
    public static void showConfirmDialog(final @NonNull Context context, String title,
                                         String message, Handler.Callback dialogActionHandler) {
        final ThemedDialog dialog = new ThemedDialog(context, R.style.PersonalRadar_AlertDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.findViewById(R.id.d_conf_b_nev).setVisibility(View.GONE);
        dialog.setCancelable(true);
        if ((title != null) && !title.isEmpty()) {
            TextView titleTextView = dialog.findViewById(R.id.d_conf_title);
            titleTextView.setText(title);
        } else {
            dialog.findViewById(R.id.d_conf_title).setVisibility(View.GONE);
        }

        if (((message != null) && !message.isEmpty())) {
            final TextView messageTextView = dialog.findViewById(R.id.d_conf_l);
            messageTextView.setText(message);
            dialog.findViewById(R.id.d_conf_l).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.d_conf_l).setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.d_conf_b_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogActionHandler != null) {
                    Handler handler = new Handler(dialogActionHandler);
                    Message msg = new Message();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (dialogActionHandler != null) {
                    Handler handler = new Handler(dialogActionHandler);
                    Message msg = new Message();
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows a popup menu with edit and remove options anchored to the given view.
     * The id of the clicked button is sent to the callback.
     */
    public static void showPopupMenu(final Activity activity, View buttonViewToBidTo, String labelToUse,
                                     Handler.Callback dialogActionHandler) {
        final DialogBuilder builder = new DialogBuilder();
        builder.createPopup(activity, R.layout.menu_option);
        final View layout = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        if (labelToUse.isEmpty()) {
            builder.setMessage("");
        } else {
            builder.setMessage(labelToUse);
        }
        layout.findViewById(R.id.m_opt_b_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Handler handler = new Handler(dialogActionHandler);
                Message msg = new Message();
                msg.arg1 = v.getId(); // Send the id of the clicked button
                handler.sendMessage(msg);  // Both items in menu use this method.
            }
        });
        // Remove button item.
        layout.findViewById(R.id.m_opt_b_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Handler handler = new Handler(dialogActionHandler);
                Message msg = new Message();
                msg.arg1 = v.getId(); // Send the id of the clicked button
                handler.sendMessage(msg);  // Both items in menu use this method.
                }
        });
        builder.showPopup(activity, buttonViewToBidTo,
                ThemeHelper.getThemeIndex(activity));
    }

    /**
     * Displays a small progress dialog and automatically
     * cancels it after 1200 ms.
     *
     * @param context the Activity context
     * @param message the message text to show in the dialog
     * @return the created Dialog instance (already {@code show()}-ed)
     */
    public static Dialog showProgressDialog(@NonNull final Context context,
                                            @NonNull final String message) {
        final ThemedDialog dialog =
                new ThemedDialog(context, R.style.PersonalRadar_AlertDialog);
        dialog.setContentView(R.layout.dialog_progress);
        try {
            dialog.findViewById(android.R.id.title).setVisibility(View.GONE);
        } catch (Exception ex) {
        }
        ThemeHelper.styleDialogTitle(dialog);
        dialog.setCancelable(false);
        final TextView progressMessageTextView = dialog.findViewById(R.id.d_prog_l);
        progressMessageTextView.setText(message);
        dialog.show();
        // Auto dialog cancel after 1200 milliseconds //
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((dialog != null) && (dialog.isShowing())) {
                    try {
                        dialog.cancel();
                    } catch (Exception ex) {
                    }
                }
            }
        }, 1200L);

        return dialog;
    }


}
