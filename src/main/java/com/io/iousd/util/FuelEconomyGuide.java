/*
 * Shows a dialog that lists four numbered guide steps, each inflated into the container and filled
 * with app-language text. The guide is marked as seen before the dialog appears. Continue
 * dismisses the dialog and then runs the optional callback; close only dismisses.
 */
package com.io.iousd.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;

/** Step-by-step fuel economy guide dialog; marks the guide as seen when shown. */
public final class FuelEconomyGuide {

    private FuelEconomyGuide() {
    }

    public static void show(Context context, Runnable onContinue) {
        // Marking the guide seen first means closing it without continuing still counts as seen.
        PreferencesManager.setFuelEconomyGuideSeen(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_fuel_economy_guide, null);
        LinearLayout steps = view.findViewById(R.id.guideSteps);
        addStep(context, steps, 1, R.string.fuel_guide_step1_title, R.string.fuel_guide_step1_body);
        addStep(context, steps, 2, R.string.fuel_guide_step2_title, R.string.fuel_guide_step2_body);
        addStep(context, steps, 3, R.string.fuel_guide_step3_title, R.string.fuel_guide_step3_body);
        addStep(context, steps, 4, R.string.fuel_guide_step4_title, R.string.fuel_guide_step4_body);

        // The dialog is created before the click handlers are attached so that they can dismiss
        // it.
        AlertDialog dialog = new StyledDialogBuilder(context)
                .setView(view)
                .create();
        view.findViewById(R.id.guideContinue).setOnClickListener(v -> {
            dialog.dismiss();
            if (onContinue != null) {
                onContinue.run();
            }
        });
        // Close dismisses without running onContinue.
        view.findViewById(R.id.guideClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private static void addStep(Context context, LinearLayout steps, int number,
                                int titleRes, int bodyRes) {
        // The step is inflated against the container for its layout parameters but not attached,
        // because addView attaches it next.
        View step = LayoutInflater.from(context).inflate(R.layout.item_fuel_guide_step, steps, false);
        ((TextView) step.findViewById(R.id.tvStepNumber)).setText(String.valueOf(number));
        ((TextView) step.findViewById(R.id.tvStepTitle)).setText(AppLanguage.str(titleRes));
        ((TextView) step.findViewById(R.id.tvStepBody)).setText(AppLanguage.str(bodyRes));
        steps.addView(step);
    }
}
