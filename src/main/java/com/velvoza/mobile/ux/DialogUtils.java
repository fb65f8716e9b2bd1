/*
 * Static helpers with no state for joining strings, building toasts and dialogs, converting dp to
 * pixels and wrapping a number into a range. Both alert-builder factories choose a theme the same
 * way and pass the builder through setDialogWidth before returning it.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.Set;

public class DialogUtils {

    /**
     * Joins with a bare comma in the set's iteration order; an empty set gives an empty string.
     * Example: a and b give "a,b". The delimiter depends on the text built so far, so an empty
     * first element adds no comma before the next one.
     */
    public static String joinStrings(Set<String> setOfStrings) {
        String joinedString = "";
        String delimiter = ",";
        for (String eachString : setOfStrings) {
            joinedString += (joinedString.isEmpty() ? "" : delimiter) + eachString;
        }
        return joinedString;
    }

    public static Toast makeToast(Context context, String message, int lengthId) {
        int displayLength;

        // Only 0 means short; any other value, such as 1 or -1, gives LENGTH_LONG. The toast is
        // returned unshown.
        if (lengthId == 0) {
            displayLength = Toast.LENGTH_SHORT;
        } else {
            displayLength = Toast.LENGTH_LONG;
        }

        return Toast.makeText(context, message, displayLength);
    }

    public static Toast makeToastFromResource(Context context, int messageId, int lengthId) {
        // String.valueOf turns the resource's CharSequence into plain text, dropping any styling.
        return makeToast(context, String.valueOf(context.getText(messageId)), lengthId);
    }

    /**
     * Convert a dp size to pixel size
     * @param dp size to convert in pixel
     * @return pixel size
     */
    public static int dpToPixels(int dp) {
        // Uses the system display density, not the given context's, and truncates. Example:
        // density 2.75 and 10 dp give 27.5, returned as 27.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * The returned dialog is not shown; a null listener just leaves none set.
     */
    public static Dialog createLoadingDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        Dialog loadingDialog = new Dialog(context);
        loadingDialog.setContentView(R.layout.loading_dialog);
        // Make the background transparent
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (dismissListener != null) {
            loadingDialog.setOnDismissListener(dismissListener);
        }

        return loadingDialog;
    }

    public static AlertDialog.Builder createAlertBuilder(Context context, int theme){
        AlertDialog.Builder builder;

        // A theme of -1 selects the builder's default theme; any other value is passed on as a
        // theme id.
        if (theme != -1) {
            builder = new AlertDialog.Builder(context, theme);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder = setDialogWidth(context, builder);
        return builder;
    }

    public static AlertDialog.Builder createAlertBuilderWithView(Context context, int theme, View view){
        AlertDialog.Builder builder;

        if (theme != -1) {
            builder = new AlertDialog.Builder(context, theme);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder = setDialogWidth(context, builder);

        // A null view leaves the builder without custom content.
        if (view != null)
        {
            return builder.setView(view);
        }
        else
        {
            return builder;
        }
    }

    public static int dipToPixels(int dip) {
        // Same computation and truncation as dpToPixels.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Creates a dialog from the builder to reach its window, setting the width from
     * MainApplication.getDialogWidth and a wrap-content height; the same builder is returned.
     */
    private static AlertDialog.Builder setDialogWidth(Context context, AlertDialog.Builder builder) {
        Window window = builder.create().getWindow();
        window.setLayout(MainApplication.getDialogWidth(context), LayoutParams.WRAP_CONTENT);
        return builder;
    }

    public static double wrapToRange(double lowerBound, double higherBound, double value) {
        double range = higherBound - lowerBound;
        // Folds value into the range starting at lowerBound by whole periods; the cast truncates
        // toward zero, so values below the range need one extra wrap. Example: 0 to 360 with 370
        // gives 1 wrap and 10; with -10 the cast gives 0, the decrement makes it -1, and the
        // result is 350.
        long wraps = (long) ((value - lowerBound) / range);
        if (value < lowerBound) {
            wraps--;
        }
        return value - (wraps * range);
    }
}
