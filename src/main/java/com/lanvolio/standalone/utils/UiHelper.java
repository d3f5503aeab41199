package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.config.Localizer;

/**
 * Dialog helpers shared by the screens.
 */
public class UiHelper
{
    /** Shows a message with one OK button that closes it. */
    public static AlertDialog showMessageDialog(Activity activity, String title, String message)
    {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_okay"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** The screens show their progress as layers of their own, never as a blocking dialog. */
    public static boolean isProgressShowing(Activity activity)
    {
        return false;
    }
}
