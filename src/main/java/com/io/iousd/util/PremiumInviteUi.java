/*
 * Fills a screen's invite box from the cached premium status, with no network call, so it shows
 * whatever the last refresh stored. The box is hidden unless a non-empty referral code exists;
 * otherwise it shows the code, a reward line and optional invited and reward counts, and the share
 * button sends the code through a chooser.
 */
package com.io.iousd.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.io.iousd.R;
import com.io.iousd.data.model.PremiumStatusResponse;

/** The "invite friends for a discount" box on a premium screen — shown (with the user's personal
 *  referral code) only when the cached status has a referral code. */
public final class PremiumInviteUi {
    private PremiumInviteUi() {}

    /**
     * Any root that has invite_box is expected to also hold invite_code, invite_text and
     * invite_share.
     */
    public static void bind(final Activity activity, View root) {
        View box = root.findViewById(R.id.invite_box);
        if (box == null) return;   // screens that don't include the invite box

        PremiumStatusResponse status = PremiumManager.getStatus(activity);
        PremiumStatusResponse.Referral ref = (status != null) ? status.getReferral() : null;
        if (ref == null || ref.getCode() == null || ref.getCode().isEmpty()) {
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);
        ((TextView) root.findViewById(R.id.invite_code)).setText(ref.getCode());

        // A percent of 0 or less uses the generic wording, while a percent of 10 is formatted into
        // the percent string.
        String reward = ref.getRewardPercent() > 0
                ? AppLanguage.str(R.string.invite_discount_percent, ref.getRewardPercent())
                : AppLanguage.str(R.string.invite_discount_generic);
        String text = AppLanguage.str(R.string.invite_text, reward);
        if (ref.getInvited() > 0) {
            // The plural form follows the invited count, and the invited and subscribed counts are
            // both passed as format arguments.
            text += "\n" + AppLanguage.plural(R.plurals.invite_invited,
                    ref.getInvited(), ref.getInvited(), ref.getSubscribed());
        }
        if (ref.getRewards() > 0) {
            text += "\n" + AppLanguage.plural(R.plurals.invite_rewards,
                    ref.getRewards(), ref.getRewards());
        }
        ((TextView) root.findViewById(R.id.invite_text)).setText(text);

        // The listener captures this call's ref, so sharing sends the code from the last bind.
        root.findViewById(R.id.invite_share).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, AppLanguage.str(R.string.invite_share_message,
                    activity.getString(R.string.app_name), ref.getCode()));
            activity.startActivity(Intent.createChooser(share, AppLanguage.str(R.string.invite_share_chooser)));
        });
    }
}
