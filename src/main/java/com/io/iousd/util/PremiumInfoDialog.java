/*
 * Builds the subscriber's status text from the cached premium status and shows it in a styled
 * dialog whose positive button hands control back to the caller for renewal. The text starts with
 * one of three expiry states: no readable expiry, an active subscription with days left, or an
 * ended one. A plan line is added only when both the granted and expiry dates parse, and a list of
 * unlocked sections is added only when at least one tab key has a display name. The title switches
 * to an ending-soon wording when PremiumManager says the subscription is ending soon.
 */
package com.io.iousd.util;

import android.app.Activity;

import com.io.iousd.R;
import com.io.iousd.data.model.PremiumStatusResponse;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The subscriber's own status (period, expiry, days left, unlocked sections) with a renew
 *  action — opened from Home's subscription card. */
public final class PremiumInfoDialog {
    private PremiumInfoDialog() {}

    /** A server date-time as the app's dd-MM-yyyy date, or null when absent or unparsable. */
    public static String displayDate(String serverDateTime) {
        // Parsing is left to PremiumManager so the server's format is read in one place, and only
        // the output uses the app's own date format.
        Date date = PremiumManager.parseDate(serverDateTime);
        return date != null ? AppDateFormat.format(date) : null;
    }

    /**
     * onRenew is called directly from the positive button, so it must not be null.
     */
    public static void show(Activity activity, Runnable onRenew) {
        PremiumStatusResponse status = PremiumManager.getStatus(activity);
        // expires is null both when no status is cached and when its expiry text cannot be parsed;
        // the two cases are handled the same below.
        String expires = status != null ? displayDate(status.getExpiresAt()) : null;
        StringBuilder text = new StringBuilder();
        // With no readable expiry, a subscriber gets the short permanent wording and a
        // non-subscriber gets the subscribers-only wording.
        if (expires == null) {
            text.append(AppLanguage.str(PremiumManager.isSubscribed(activity)
                    ? R.string.premium_permanent_short : R.string.premium_subscribers_only));
        } else if (PremiumManager.isSubscribed(activity)) {
            text.append(AppLanguage.str(R.string.premium_active_until, expires));
            // A value of 0 means the last day, so it is shown with its own wording instead of a
            // plural such as "0 days".
            int days = PremiumManager.daysLeft(activity);
            text.append('\n').append(AppLanguage.str(R.string.premium_info_days_left, days == 0
                    ? AppLanguage.str(R.string.last_day)
                    : AppLanguage.plural(R.plurals.days_count, days, days)));
        } else {
            text.append(AppLanguage.str(R.string.premium_ended_on, expires));
        }
        // The expiry is parsed again as a Date because the period needs milliseconds, not the
        // formatted display text.
        Date granted = status != null ? PremiumManager.parseDate(status.getGrantedAt()) : null;
        Date end = status != null ? PremiumManager.parseDate(status.getExpiresAt()) : null;
        // Adding half a day before the integer division rounds to the nearest day: 29 days 13
        // hours gives (29d13h + 12h) / 1d = 30, while 29 days 11 hours gives 29.
        if (granted != null && end != null && end.after(granted)) {
            // The plan is the granted period, rounded to whole days.
            int period = (int) ((end.getTime() - granted.getTime() + TimeUnit.HOURS.toMillis(12))
                    / TimeUnit.DAYS.toMillis(1));
            text.append('\n').append(AppLanguage.str(R.string.premium_info_plan,
                    AppLanguage.plural(R.plurals.days_count, period, period), AppDateFormat.format(granted)));
        }
        StringBuilder tabs = new StringBuilder();
        if (status != null && status.getUnlockedTabs() != null) {
            // Keys with no display name are skipped, so unknown sections are left out and never
            // leave a stray separator.
            for (String key : status.getUnlockedTabs()) {
                String name = PremiumManager.tabName(key);
                if (name == null) continue;
                if (tabs.length() > 0) tabs.append("  •  ");
                tabs.append(name);
            }
        }
        if (tabs.length() > 0) {
            text.append("\n\n").append(AppLanguage.str(R.string.premium_unlocked_for_you, tabs));
        }
        // The negative button has no listener and only closes the dialog.
        new StyledDialogBuilder(activity)
                .setTitle(AppLanguage.str(PremiumManager.isEndingSoon(activity)
                        ? R.string.premium_ending_soon_title : R.string.premium_your_subscription))
                .setMessage(text)
                .setPositiveButton(AppLanguage.str(R.string.premium_info_renew), (d, w) -> onRenew.run())
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }
}
