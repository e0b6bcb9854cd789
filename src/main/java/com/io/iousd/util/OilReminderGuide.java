/*
 * Builds and shows a four-step guide dialog. A layout is inflated, then one numbered row is added
 * per step into its step container, each row taking its title and body from string resources
 * through AppLanguage. The dialog's own close button dismisses it.
 */
package com.io.iousd.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.io.iousd.R;

public final class OilReminderGuide {

    private OilReminderGuide() {}

    public static void show(Context ctx) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_oil_guide, null);
        LinearLayout steps = view.findViewById(R.id.oilGuideSteps);

        addStep(ctx, steps, 1, R.string.oil_guide_step1_title, R.string.oil_guide_step1_body);
        addStep(ctx, steps, 2, R.string.oil_guide_step2_title, R.string.oil_guide_step2_body);
        addStep(ctx, steps, 3, R.string.oil_guide_step3_title, R.string.oil_guide_step3_body);
        addStep(ctx, steps, 4, R.string.oil_guide_step4_title, R.string.oil_guide_step4_body);

        // The dialog has to be created before the close listener is set, because the lambda
        // captures this instance.
        AlertDialog dialog = new StyledDialogBuilder(ctx).setView(view).create();
        view.findViewById(R.id.oilGuideClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private static void addStep(Context ctx, LinearLayout parent, int n, int titleRes, int bodyRes) {
        // attachToRoot is false so the row gets layout params from the container without being
        // added yet; addView at the end of this method does the attaching.
        View row = LayoutInflater.from(ctx).inflate(R.layout.item_fuel_guide_step, parent, false);
        TextView number = row.findViewById(R.id.tvStepNumber);
        number.setText(String.valueOf(n));
        number.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.fuel_orange)));
        ((TextView) row.findViewById(R.id.tvStepTitle)).setText(AppLanguage.str(titleRes));
        ((TextView) row.findViewById(R.id.tvStepBody)).setText(AppLanguage.str(bodyRes));
        // Rows appear in call order, so the order of the addStep calls above fixes the on-screen
        // numbering.
        parent.addView(row);
    }
}
