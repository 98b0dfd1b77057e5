/*
 * Shows alert dialogs, reads the screen size and switches view visibility for Android UI code.
 * Each showMessage variant fills an AlertDialog.Builder and hands it to showDialog. showDialog
 * shows the dialog only when the owning activity is not finishing, then tints whichever buttons
 * exist. The dialog helpers catch every Throwable and print it, so callers get null or an unshown
 * dialog instead of an exception. getWidth and getHeight use the application context when given
 * null, and return 0 when no display can be reached.
 */
package com.bravilin.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bravilin.QliqApplication;
import com.bravilin.R;

public class UIUtils {

    private static final String TAG = "UIUtils";

    /**
     * Plain message with a single OK button that only closes the dialog.
     */
    public static Dialog showMessage(@NonNull final Context context, String title, String message){
        return showMessage(context, title, message, false);
    }

    /**
     * Returns null if building or showing fails. With exit set, OK also calls onBackPressed, but
     * only when the context is an Activity; any other context just closes the dialog.
     */
    @Nullable
    public static Dialog showMessage(@NonNull final Context context, String title, String message, final boolean exit){
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if(title != null){
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (exit && context instanceof Activity){
                        ((Activity)context).onBackPressed();
                    }
                }
            });
            dialog = showDialog(context, builder);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Two-button variant. The positive button forwards to listener, which may be null; the method
     * returns null if anything throws.
     */
    @Nullable
    public static Dialog showMessage(@NonNull final Context context, String title, String message, int positiveButtonLabel, int negativeButtonLabel, final DialogInterface.OnClickListener listener){
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if(title != null){
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null){
                        listener.onClick(dialog, which);
                    }
                }
            });

            // The label is a string resource id, so 0 or any lower value leaves out the negative
            // button. With its null listener, the negative button only dismisses the dialog.
            if (negativeButtonLabel > 0){
                builder.setNegativeButton(negativeButtonLabel, null);
            }

            dialog = showDialog(context, builder);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * The dialog is created even when it will not be shown, so a finishing activity yields a
     * non-null dialog that was never displayed. The result is null only if create itself throws.
     */
    public static AlertDialog showDialog(@NonNull final Context context, AlertDialog.Builder builder){
        AlertDialog result = null;
        try {
            result = builder.create();
            boolean finishing = false;
            // Only an Activity can report that it is finishing; any other context counts as not
            // finishing.
            if (context instanceof Activity){
                finishing = ((Activity)context).isFinishing();
            }
            if (!finishing){
                result.show();
                // Buttons are fetched after show because AlertDialog builds its buttons when it is
                // shown. Each lookup returns null if the builder did not set that button.
                Button negative = result.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negative != null){
                    negative.setTextColor(ContextCompat.getColor(context, R.color.text_main_blue));
                }
                Button positive = result.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive != null){
                    positive.setTextColor(ContextCompat.getColor(context, R.color.text_main_blue));
                }
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the smaller screen dimension, which is the width the screen would have in portrait.
     * Both 1920 wide by 1080 high and 1080 by 1920 give 1080.
     */
    public static int getWidthInPortrait(@Nullable Context context){
        if(getWidth(context) > getHeight(context)){
            return getHeight(context);
        }else{
            return getWidth(context);
        }
    }

    /**
     * Width in pixels of the default display. Returns 0 when neither the given context nor the
     * application is available.
     */
    @SuppressLint("NewApi")
    public static int getWidth(@Nullable Context context){
        int result = 0;
        if (context == null){
            context = QliqApplication.getApp();
        }
        Display display = null;
        if (context != null){
            display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        if (display != null){
            // API levels above HONEYCOMB_MR2 use getSize; older levels use Display.getWidth.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
                Point size = new Point();
                display.getSize(size);
                result = size.x;
            } else{
                result = display.getWidth();
            }
        }
        return result;
    }

    /**
     * Same lookup as getWidth but returns the height, with the same 0 fallback.
     */
    @SuppressLint("NewApi")
    public static int getHeight(@Nullable Context context){
        int result = 0;
        if (context == null){
            context = QliqApplication.getApp();
        }
        Display display = null;
        if (context != null){
            display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }

        if (display != null){
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
                Point size = new Point();
                display.getSize(size);
                result = size.y;
            } else{
                result = display.getHeight();
            }
        }

        return result;
    }

    /**
     * A null or hidden dialog is skipped. Any failure while dismissing is logged and ignored.
     */
    public static void hideProgress(ProgressDialog progressDialog){
        try {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch (Throwable e){
            Log.d(TAG, "cannot dismiss dialog", new Object[0]);
        }
    }

    /**
     * Null entries are skipped; setGone below follows the same rule.
     */
    public static void setVisible(View... views){
        for(View view : views){
            if(view != null){
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void setGone(View... views){
        for(View view : views){
            if(view != null){
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * setVisibility is called only when the value actually changes.
     */
    public static void setViewVisibility(View view, int visibility){
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
