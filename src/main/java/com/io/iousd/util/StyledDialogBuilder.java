/*
 * AlertDialog.Builder whose create() runs each built dialog through DialogStyler.style before
 * returning it, so callers get the app's dialog styling without any extra step.
 */
package com.io.iousd.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * AlertDialog.Builder يُلمّع صندوقه بالهوية (DialogStyler) عند الإنشاء.
 */
public class StyledDialogBuilder extends AlertDialog.Builder {
    public StyledDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        DialogStyler.style(dialog);
        return dialog;
    }
}
