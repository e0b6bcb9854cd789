package com.io.iousd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Hospital;
import com.io.iousd.data.model.Restaurant;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.home.MyDayLayout;
import com.io.iousd.home.QuickAddSheet;
import com.io.iousd.news.NewsFragment;
import com.io.iousd.news.pito.PitoActivity;
import com.io.iousd.tools.CarCareFragment;
import com.io.iousd.tools.DebtsFragment;
import com.io.iousd.tools.DocumentsFragment;
import com.io.iousd.tools.MedicinesFragment;
import com.io.iousd.tools.MonthlyReportDialog;
import com.io.iousd.tools.NotesFragment;
import com.io.iousd.tools.PriceAlertsFragment;
import com.io.iousd.tools.PriceBookFragment;
import com.io.iousd.tools.ToolListFragment;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.AppUpdate;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.widget.QuickAddHostActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private List<Restaurant> restaurants;
    private List<Hospital> hospitals;
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    /** Last tab the user actually opened — where we bounce back from locked tabs. */
    private int lastOpenPosition = MainPagerAdapter.POSITION_HOME;
    /** The premium dialog currently on screen, if any (so state changes can refresh it). */
    private AlertDialog premiumDialog;

    /**
     * Base (unlocked) icons of the bottom-nav items, captured from the menu XML at startup
     * so locked tabs can show the lock icon and restore the original afterwards.
     */
    private final java.util.Map<Integer, android.graphics.drawable.Drawable> navIcons = new java.util.HashMap<>();

    // ── Widget entry points (the extras below are fired by the home-screen widgets) ──
    /** {@link Intent} extra naming the home-screen widget that was tapped. */
    public static final String EXTRA_WIDGET_TARGET = "widget_target";
    /**
     * These values are compared with equals and switch below, so a sender must use these exact
     * strings.
     */
    public static final String WIDGET_TARGET_HOME = "home";
    public static final String WIDGET_TARGET_TODO = "todo";
    public static final String WIDGET_TARGET_FUEL = "fuel";
    public static final String WIDGET_TARGET_WALLET = "wallet";
    /** Optional {@link Intent} extra: the wallet category tapped in the Wallet widget. */
    public static final String EXTRA_WIDGET_CATEGORY = "widget_category";
    /** Optional {@link Intent} extras: the list/task tapped in the To-Do widget. */
    public static final String EXTRA_WIDGET_LIST_ID = "widget_list_id";
    public static final String EXTRA_WIDGET_TASK_ID = "widget_task_id";
    /** Tapping the widget header opens Recipes to this meal date. */
    public static final String EXTRA_MEAL_DATE = "meal_date";
    public static final String WIDGET_TARGET_NEWS = "news";
    public static final String WIDGET_TARGET_RECIPES = "recipes";
    // Asks to show the update dialog.
    public static final String EXTRA_CHECK_UPDATE = "check_update";
    // Asks to open the premium dialog.
    public static final String EXTRA_OPEN_PREMIUM = "open_premium";
    /** Tool entry points (see {@link #openTool}). */
    public static final String EXTRA_OPEN_TOOL = "open_tool";
    /**
     * Tool keys are handled in openTool. Any other value is ignored.
     */
    public static final String TOOL_MEDICINES = "medicines";
    public static final String TOOL_CAR_CARE = "car_care";
    public static final String TOOL_PRICE_ALERTS = "price_alerts";
    public static final String TOOL_MONTHLY_REPORT = "monthly_report";
    private boolean pendingCheckUpdate;
    private boolean pendingOpenPremium;
    private String pendingOpenTool;
    private String pendingWidgetTarget;
    private String pendingWidgetCategory;
    private String pendingWidgetListId;
    private String pendingWidgetTaskId;
    private String pendingMealDate;
    private String pendingRecipeImportCode;

    private ViewPager2 viewPager;
    private BottomNavigationView bottomNav;
    private MainPagerAdapter pagerAdapter;
    private View detailContainer;

    /**
     * Name of the back-stack entry that puts a detail screen in full-screen mode, hiding
     * the bottom navigation (News uses it). Any other detail entry keeps the nav visible,
     * so the bottom bar always stays for switching between pages.
     */
    public static final String BACK_STACK_FULL_SCREEN = "full_screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.io.iousd.util.AppLanguage.ensureApplied(this);
        setContentView(R.layout.activity_main);

        // The launcher must be registered here, before the activity is started. Registering later,
        // for example on first use, throws IllegalStateException. The result is ignored on
        // purpose, since notifications are checked again on the next launch.
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> { /* no-op */ });

        com.io.iousd.util.TodoSyncScheduler.schedule(this);
        com.io.iousd.util.WalletSyncEngine.schedulePeriodic(this);
        com.io.iousd.util.RecipeSyncEngine.schedulePeriodic(this);
        com.io.iousd.tools.MedicineSyncEngine.schedulePeriodic(this);
        com.io.iousd.util.TodoPushRegistrar.registerCurrentToken(this);
        checkNotificationsEnabled();

        viewPager = findViewById(R.id.view_pager);
        detailContainer = findViewById(R.id.detail_container);
        bottomNav = findViewById(R.id.bottom_nav);

        // The nav bar stays visible while a detail screen is open (switch pages anytime) —
        // except for full-screen back-stack entries.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            int entryCount = fm.getBackStackEntryCount();
            boolean detailOpen = entryCount > 0;
            detailContainer.setVisibility(detailOpen ? View.VISIBLE : View.GONE);
            // Never swipe pages underneath an open detail screen.
            viewPager.setUserInputEnabled(!detailOpen);
            // Full screen depends only on the bottom entry (index 0). A full-screen screen opened
            // first keeps the nav hidden under anything pushed on top of it. A full-screen entry
            // pushed above an ordinary one leaves the nav visible.
            boolean fullScreen = detailOpen && BACK_STACK_FULL_SCREEN.equals(
                    fm.getBackStackEntryAt(0).getName());
            bottomNav.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            // The detail screen always ends above the nav bar — never underneath it,
            // so its back (and other) buttons are never hidden behind it.
            android.view.ViewGroup.MarginLayoutParams p =
                    (android.view.ViewGroup.MarginLayoutParams) detailContainer.getLayoutParams();
            // The margin matches the nav bar height in dp. For example, at density 2.75 it is 66 ×
            // 2.75 = 181.5, rounded to 182 px. Full screen drops it to 0 so the detail fills the
            // space the hidden nav left.
            int bottomMargin = fullScreen ? 0 : Math.round(66 * getResources().getDisplayMetrics().density);
            // Set the params only when the value changes, so a back-stack change that keeps the
            // same mode causes no extra layout pass.
            if (p.bottomMargin != bottomMargin) {
                p.bottomMargin = bottomMargin;
                detailContainer.setLayoutParams(p);
            }
        });

        pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keep the far pages alive.
        viewPager.setOffscreenPageLimit(4);

        bottomNav.setOnItemSelectedListener(item -> {
            int position = positionForItemId(item.getItemId());
            if (position < 0) return false;
            // Locked tab → show the premium dialog and stay where we are.
            // Any open detail screen stays underneath.
            if (PremiumManager.isPositionLocked(this, position)) {
                showPremiumDialog();
                // Returning false keeps the previous item highlighted, so the locked tab never
                // looks selected.
                return false;
            }
            // Selecting a tab from the nav bar brings you to that tab — never leave a
            // detail screen buried in the back stack.
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // Popping the bottom entry inclusively clears the whole back stack. The pop is
                // asynchronous here. Swipes are disabled while a detail is open, so the page
                // switch below cannot race a swipe.
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            viewPager.setCurrentItem(position, true);
            return true;
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Bounce back if a locked page gets selected.
                if (PremiumManager.isPositionLocked(MainActivity.this, position)) {
                    int bounce = lastOpenPosition;
                    // The bounce is posted instead of run inline so setCurrentItem is not
                    // re-entered from inside the page-change callback. The target is copied to a
                    // local so a later change to lastOpenPosition cannot move it.
                    viewPager.post(() -> viewPager.setCurrentItem(bounce, false));
                    showPremiumDialog();
                    return;
                }
                lastOpenPosition = position;
                int itemId = itemIdForPosition(position);
                // The guard stops a loop. setSelectedItemId fires the item-selected listener,
                // which calls setCurrentItem for the same page.
                if (bottomNav.getSelectedItemId() != itemId) {
                    bottomNav.setSelectedItemId(itemId);
                }
            }
        });

        // Snapshot the menu's unlocked icons so lock/unlock can swap them in place.
        android.view.Menu navMenu = bottomNav.getMenu();
        // This must run before updatePremiumLocks(). Otherwise a tab that starts locked would have
        // the lock icon captured as its "original".
        for (int i = 0; i < navMenu.size(); i++) {
            navIcons.put(navMenu.getItem(i).getItemId(), navMenu.getItem(i).getIcon());
        }
        updatePremiumLocks();

        // Handle a widget ("iousd://recipe/<code>" import link, or a tap on one of the
        // home-screen widgets) delivered on a cold start. onResume opens it once the
        // pager and fragments are ready.
        handleWidgetIntent(getIntent());
    }

    /** Bottom-nav position for each tab — the pages map 1:1 onto the nav items. */
    private static int itemIdForPosition(int position) {
        // This must stay the inverse of positionForItemId and match the pager's page order.
        // Out-of-range positions fall back to Home.
        switch (position) {
            case MainPagerAdapter.POSITION_HOME: return R.id.nav_home;
            case MainPagerAdapter.POSITION_RECIPES: return R.id.nav_recipes;
            case MainPagerAdapter.POSITION_SAVED: return R.id.nav_saved;
            case MainPagerAdapter.POSITION_WALLET: return R.id.nav_wallet;
            case MainPagerAdapter.POSITION_TODO: return R.id.nav_todo;
            default: return R.id.nav_home;
        }
    }

    private static int positionForItemId(int itemId) {
        if (itemId == R.id.nav_home) return MainPagerAdapter.POSITION_HOME;
        if (itemId == R.id.nav_recipes) return MainPagerAdapter.POSITION_RECIPES;
        if (itemId == R.id.nav_saved) return MainPagerAdapter.POSITION_SAVED;
        if (itemId == R.id.nav_wallet) return MainPagerAdapter.POSITION_WALLET;
        if (itemId == R.id.nav_todo) return MainPagerAdapter.POSITION_TODO;
        // -1 marks a menu item with no page. The listeners and updatePremiumLocks treat it as "not
        // a tab".
        return -1;
    }

    /**
     * Mark locked tabs (lock icon + a numberless red badge while an offer runs)
     * and push that state to the live tab fragments. Safe to call before the fragments
     * exist (cold start) and on every tier/offer change.
     */
    private void updatePremiumLocks() {
        android.view.Menu menu = bottomNav.getMenu();
        // The red badge only shows while an offer is running — without one, a locked
        // tab looks exactly like an unlocked one except the lock icon.
        boolean offerRunning = PremiumManager.currentOffer(this) != null;
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            int position = positionForItemId(item.getItemId());
            boolean locked = position >= 0 && PremiumManager.isPositionLocked(this, position);
            // Locked tabs show a lock icon instead of the tab icon.
            item.setIcon(locked
                    ? androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_nav_lock)
                    : navIcons.get(item.getItemId()));
            if (locked && offerRunning) {
                com.google.android.material.badge.BadgeDrawable badge =
                        bottomNav.getOrCreateBadge(item.getItemId());
                badge.clearNumber(); // dot with no number — just a signal
                badge.setBackgroundColor(0xFFE2451B);
                badge.setVisible(true);
            } else {
                bottomNav.removeBadge(item.getItemId());
            }
        }
        // If the tab we were sitting on just got locked, fall back to Home — both the
        // page memory and the displayed page.
        if (PremiumManager.isPositionLocked(this, lastOpenPosition)) lastOpenPosition = MainPagerAdapter.POSITION_HOME;
        // The pager is checked apart from lastOpenPosition because the page shown and the page
        // remembered can differ right after a bounce.
        if (PremiumManager.isPositionLocked(this, viewPager.getCurrentItem())) {
            // Detail screens are popped synchronously before the page changes, so no detail from
            // the locked tab stays over Home.
            closeDetailScreens();
            viewPager.setCurrentItem(MainPagerAdapter.POSITION_HOME, false);
        }
        // Home's premium card is refreshed only when its fragment exists. On a cold start it
        // builds its own state later.
        Fragment home = pagerAdapter != null ? getTabFragment(MainPagerAdapter.POSITION_HOME) : null;
        if (home instanceof HomeFragment) ((HomeFragment) home).refreshPremiumCard();
    }

    /** Public hook for fragments: recompute the locked tabs right away. */
    public void refreshPremiumUi() {
        if (isFinishing() || isDestroyed()) return;
        updatePremiumLocks();
    }

    /**
     * The premium hub, shown centered when the user taps a locked tab. One dialog for
     * every state: trial promo, upgrade plans, the subscriber's own status — plus the
     * shared request flows (trial, device number, subscription, renewal) and the
     * referral code box.
     */
    public void showPremiumDialog() {
        // Only one hub dialog at a time. Repeated taps on locked tabs, or a pending open from
        // onResume, return here instead of stacking copies.
        if (premiumDialog != null && premiumDialog.isShowing()) return;
        String deviceId = com.io.iousd.data.local.PreferencesManager.getDeviceId(this);
        com.io.iousd.data.model.PremiumStatusResponse status = PremiumManager.getStatus(this);
        com.io.iousd.data.model.PremiumStatusResponse.Config config =
                status != null ? status.getConfig() : null;
        boolean subscribed = PremiumManager.isSubscribed(this);
        String expiryText = com.io.iousd.util.PremiumInfoDialog
                .displayDate(status != null ? status.getExpiresAt() : null);

        // plans is non-empty only when config is non-null. The branches below that use
        // config.getPayment() rely on this, and showTrial likewise implies a non-null config.
        java.util.List<com.io.iousd.data.model.PremiumStatusResponse.Plan> plans = (config != null
                && config.isSubscribeEnabled() && config.getPlans() != null)
                ? config.getPlans() : new java.util.ArrayList<>();
        boolean showTrial = config != null && config.isTrialAvailable() && !subscribed;

        String waNumber = (config != null) ? config.getWhatsapp() : null;
        String appName = getString(R.string.app_name);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_premium, null);
        TextView title = dialogView.findViewById(R.id.premium_title);
        TextView statusView = dialogView.findViewById(R.id.premium_status);
        TextView featuresView = dialogView.findViewById(R.id.premium_features);
        TextView plansLabel = dialogView.findViewById(R.id.premium_plans_label);
        LinearLayout plansView = dialogView.findViewById(R.id.premium_plans);
        TextView deviceIdView = dialogView.findViewById(R.id.premium_device_id);
        TextView subBtn = dialogView.findViewById(R.id.premium_subscribe);
        TextView trialBtn = dialogView.findViewById(R.id.premium_trial);

        title.setText(AppLanguage.str(subscribed
                ? R.string.premium_your_subscription : R.string.premium_sections));
        if (subscribed) {
            statusView.setText(expiryText != null
                    ? AppLanguage.str(R.string.premium_active_until, expiryText)
                    : AppLanguage.str(R.string.premium_active_sub));
        } else if (expiryText != null) {
            // A past expiry with no active subscription means a lapsed subscriber, so the end date
            // is shown instead of the generic "subscribers only" text.
            statusView.setText(AppLanguage.str(R.string.premium_ended_on, expiryText));
        } else {
            statusView.setText(AppLanguage.str(R.string.premium_subscribers_only));
        }

        StringBuilder tabsLabel = new StringBuilder();
        if (status != null && status.getLockedTabs() != null) {
            for (String key : status.getLockedTabs()) {
                String label = premiumTabName(key);
                // Lock keys with no display name (see premiumTabName) are skipped, so "saved •
                // wallet" never gets an empty item between separators.
                if (label == null) continue;
                if (tabsLabel.length() > 0) tabsLabel.append("  •  ");
                tabsLabel.append(label);
            }
        }
        if (tabsLabel.length() > 0) {
            // The "data kept" note is added only for a lapsed subscriber: not subscribed and an
            // expiry date present.
            featuresView.setText((subscribed
                    ? AppLanguage.str(R.string.premium_unlocked_for_you, tabsLabel)
                    : AppLanguage.str(R.string.premium_subscribe_to_unlock, tabsLabel))
                    + (!subscribed && expiryText != null ? AppLanguage.str(R.string.premium_data_kept) : ""));
        } else {
            featuresView.setVisibility(View.GONE);
        }

        // Special-offer block — the live offer, or a personal one aimed at this device.
        com.io.iousd.data.model.PremiumStatusResponse.Offer offer =
                PremiumManager.currentOffer(this);
        if (offer != null) {
            dialogView.findViewById(R.id.premium_offer).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.premium_offer_title))
                    .setText((offer.isPersonal() ? "🎁 " : "") + offer.getTitle());
            ((TextView) dialogView.findViewById(R.id.premium_offer_text)).setText(offer.getLabel());
            ((TextView) dialogView.findViewById(R.id.premium_offer_left))
                    .setText(PremiumManager.timeLeftText(offer.getEndsAt()));
            // Gift-box bounce — only inside the offer block, never the whole dialog.
            android.view.animation.ScaleAnimation bounce =
                    new android.view.animation.ScaleAnimation(1f, 1.12f, 1f, 1.12f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            // The bounce plays 1 + 5 = 6 runs of 650 ms with REVERSE, which is three
            // grow-and-shrink cycles. That is about 3.9 s after the 250 ms start delay, and then
            // it stops.
            bounce.setDuration(650);
            bounce.setStartOffset(250);
            bounce.setRepeatMode(android.view.animation.Animation.REVERSE);
            bounce.setRepeatCount(5);
            dialogView.findViewById(R.id.premium_offer_icon).startAnimation(bounce);
        }

        // This is a one-element array because the row click lambdas must write it and Java lambdas
        // capture only effectively-final locals. The index starts at 0 to match the first row
        // being preselected below.
        final int[] selectedPlan = {0};
        if (plans.isEmpty()) {
            plansLabel.setVisibility(View.GONE);
            plansView.setVisibility(View.GONE);
        } else {
            plansLabel.setText(AppLanguage.str(subscribed
                    ? R.string.premium_choose_plan_renew : R.string.premium_choose_plan));
            for (int i = 0; i < plans.size(); i++) {
                com.io.iousd.data.model.PremiumStatusResponse.Plan plan = plans.get(i);
                View row = getLayoutInflater().inflate(R.layout.item_premium_plan, plansView, false);
                ((TextView) row.findViewById(R.id.plan_name)).setText(plan.getName());
                ((TextView) row.findViewById(R.id.plan_days)).setText(
                        AppLanguage.plural(R.plurals.days_count, plan.getDays(), plan.getDays()));
                TextView priceView = row.findViewById(R.id.plan_price);
                // An offer price wins over the list price. The old price is struck through, and
                // the offer label falls back to a generic badge when the server sends none.
                if (plan.hasOffer()) {
                    TextView oldView = row.findViewById(R.id.plan_old_price);
                    oldView.setVisibility(View.VISIBLE);
                    oldView.setText(plan.getPrice());
                    oldView.setPaintFlags(oldView.getPaintFlags()
                            | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                    priceView.setText(plan.getOfferPrice());
                    priceView.setTextColor(0xFFE2451B);
                    TextView badge = row.findViewById(R.id.plan_badge);
                    badge.setVisibility(View.VISIBLE);
                    badge.setText(plan.getOfferLabel() != null
                            ? plan.getOfferLabel() : AppLanguage.str(R.string.premium_offer_badge));
                } else if (plan.getPrice() != null && !plan.getPrice().isEmpty()) {
                    priceView.setText(plan.getPrice());
                } else {
                    priceView.setVisibility(View.GONE);
                }
                final int index = i;
                // Only the first row starts selected, matching selectedPlan[0] = 0. A click clears
                // every other row so exactly one stays selected.
                row.setSelected(i == 0);
                row.setOnClickListener(v -> {
                    selectedPlan[0] = index;
                    for (int j = 0; j < plansView.getChildCount(); j++) {
                        plansView.getChildAt(j).setSelected(j == index);
                    }
                });
                plansView.addView(row);
            }
        }

        deviceIdView.setText(deviceId);
        dialogView.findViewById(R.id.premium_copy).setOnClickListener(v -> {
            android.content.ClipboardManager cb =
                    (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb != null) {
                cb.setPrimaryClip(android.content.ClipData.newPlainText("device_id", deviceId));
                Toast.makeText(this, AppLanguage.str(R.string.device_number_copied),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Name box — only asked when no name is saved for this device yet.
        EditText nameInput = dialogView.findViewById(R.id.premium_name);
        // premiumRequestName reads this box only when no name is saved. When a name exists the box
        // stays hidden and is never read.
        if (!com.io.iousd.util.UserNameUi.hasName(this)) {
            dialogView.findViewById(R.id.premium_name_box).setVisibility(View.VISIBLE);
        }

        // Referral box — only until the subscription actually starts.
        EditText refInput = dialogView.findViewById(R.id.premium_ref_code);
        com.io.iousd.data.model.PremiumStatusResponse.Referral referral =
                status != null ? status.getReferral() : null;
        // The referral box shows only while a code may still be entered and the device is not
        // subscribed. premiumReferralLine treats a hidden box as "no code".
        if (referral != null && referral.canEnterCode() && !subscribed) {
            dialogView.findViewById(R.id.premium_ref_box).setVisibility(View.VISIBLE);
        }
        com.io.iousd.util.PremiumInviteUi.bind(this, dialogView);

        premiumDialog = new com.io.iousd.util.StyledDialogBuilder(this)
                .setView(dialogView)
                .create();

        // Subscribe / renew buttons — build a ready-made WhatsApp request for the admin.
        if (!plans.isEmpty()) {
            subBtn.setText(AppLanguage.str(config.getPayment() != null
                    ? (subscribed ? R.string.premium_renew_whish : R.string.premium_subscribe_whish)
                    : (subscribed ? R.string.premium_renew_whatsapp : R.string.premium_subscribe_whatsapp)));
            subBtn.setOnClickListener(v -> {
                String name = premiumRequestName(nameInput);
                // A null name means the name field was flagged and focused. The dialog stays open
                // so the user can type it.
                if (name == null) return; // asked for the name instead
                com.io.iousd.data.model.PremiumStatusResponse.Plan plan = plans.get(selectedPlan[0]);
                String refLine = premiumReferralLine(refInput);
                // The hub is dismissed before the pay dialog or the share intent opens. Because of
                // this, the pay dialog's Back button can reopen it without tripping the showing
                // guard.
                premiumDialog.dismiss();
                StringBuilder msg = new StringBuilder("*")
                        .append(subscribed ? "طلب تجديد الاشتراك" : "طلب اشتراك")
                        .append(" في تطبيق ").append(appName).append("*\n\n")
                        .append("- الاسم: ").append(name).append("\n")
                        .append("- الباقة: ").append(plan.getName())
                        .append(" (").append(plan.getDays()).append(" يوم)");
                // Offer id 0 means "no offer" elsewhere (see recordPremiumRequest). The offer
                // title is added only when the live offer is the one this plan carries.
                if (plan.hasOffer()) {
                    msg.append("\n- السعر: ").append(plan.getOfferPrice())
                            .append(" بدلاً من ").append(plan.getPrice())
                            .append("\n- العرض: #").append(plan.getOfferId())
                            .append(offer != null && offer.getId() == plan.getOfferId()
                                    ? " " + offer.getTitle() : "");
                } else if (plan.getPrice() != null && !plan.getPrice().isEmpty()) {
                    msg.append("\n- السعر: ").append(plan.getPrice());
                }
                msg.append(refLine)
                        .append("\n- رقم الجهاز: ").append(deviceId);
                String text = msg.toString();
                com.io.iousd.data.model.PremiumStatusResponse.Payment payment =
                        config.getPayment();
                // With payment configured, the request is recorded only when the user confirms
                // Send in the pay dialog. Backing out records nothing.
                if (payment != null) {
                    // Payment configured → show the Whish payment details.
                    showPremiumPayDialog(payment, plan, waNumber, text);
                } else {
                    // No payment configured → plain admin-request flow.
                    recordPremiumRequest("plan", plan);
                    sendPremiumRequest(waNumber, text);
                }
            });
        } else if (!showTrial) {
            subBtn.setText(AppLanguage.str(R.string.premium_send_device_number));
            subBtn.setOnClickListener(v -> {
                String name = premiumRequestName(nameInput);
                if (name == null) return;
                premiumDialog.dismiss();
                recordPremiumRequest("id", null);
                sendPremiumRequest(waNumber, "*طلب تفعيل الأقسام المميزة في تطبيق "
                        + appName + "*\n\n- الاسم: " + name
                        + "\n- رقم الجهاز: " + deviceId);
            });
        } else {
            subBtn.setVisibility(View.GONE);
        }

        // Free-trial button.
        if (showTrial) {
            int days = config.getTrialDays();
            trialBtn.setText(AppLanguage.plural(R.plurals.premium_try_free, days, days));
            trialBtn.setOnClickListener(v -> {
                String name = premiumRequestName(nameInput);
                if (name == null) return;
                // Apply the typed referral code first.
                String refLine = premiumReferralLine(refInput);
                premiumDialog.dismiss();
                recordPremiumRequest("trial", null);
                sendPremiumRequest(waNumber, "*طلب تجربة مجانية في تطبيق " + appName
                        + "*\n\n- الاسم: " + name
                        + "\n- المدة: " + days + " يوم" + refLine
                        + "\n- رقم الجهاز: " + deviceId);
            });
        } else {
            trialBtn.setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.premium_close).setOnClickListener(v -> premiumDialog.dismiss());
        premiumDialog.show();

        // Refresh with live data; rebuild the dialog only if it's still showing.
        PremiumManager.refresh(this, () -> {
            if (isFinishing() || isDestroyed()) return;
            updatePremiumLocks();
            if (premiumDialog != null && premiumDialog.isShowing()) {
                EditText nameBox = premiumDialog.findViewById(R.id.premium_name);
                // Only the typed name is carried across the rebuild. Every other field starts
                // fresh.
                String typedName = nameBox != null ? nameBox.getText().toString() : "";
                premiumDialog.dismiss();
                showPremiumDialog();
                EditText nameAgain = premiumDialog.findViewById(R.id.premium_name);
                if (nameAgain != null && !typedName.isEmpty()) nameAgain.setText(typedName);
            }
        });
    }

    /**
     * The Whish Money payment instructions — shown right after picking a plan when
     * a payment option is configured. Send opens WhatsApp (or the plain share menu)
     * with the request plus a Whish payment line.
     */
    private void showPremiumPayDialog(
            com.io.iousd.data.model.PremiumStatusResponse.Payment payment,
            com.io.iousd.data.model.PremiumStatusResponse.Plan plan,
            String waNumber, String baseMessage) {
        // This is the price shown in the pay dialog and the message: the offer price, then the
        // list price, then a generic "per plan" text when the plan has no price.
        String price = plan.hasOffer() ? plan.getOfferPrice()
                : (plan.getPrice() != null && !plan.getPrice().isEmpty()
                        ? plan.getPrice() : AppLanguage.str(R.string.premium_per_plan));

        View v = getLayoutInflater().inflate(R.layout.dialog_premium_pay, null);
        ((TextView) v.findViewById(R.id.pay_plan)).setText(
                AppLanguage.plural(R.plurals.premium_plan_line, plan.getDays(),
                        plan.getDays(), plan.getName())
                        + (plan.hasOffer() ? " · 🔥 " + plan.getOfferLabel() : ""));
        ((TextView) v.findViewById(R.id.pay_amount)).setText(price);
        ((TextView) v.findViewById(R.id.pay_steps)).setText(AppLanguage.str(R.string.premium_pay_steps, price));
        TextView noteView = v.findViewById(R.id.pay_note);
        if (payment.getNote() != null && !payment.getNote().isEmpty()) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText("ℹ️ " + payment.getNote());
        }

        AlertDialog dialog = new com.io.iousd.util.StyledDialogBuilder(this).setView(v).create();

        // Whish app not installed → button that opens its Play Store page
        // (market:// first, the web page as fallback).
        if (getPackageManager().getLaunchIntentForPackage("money.whish.android") == null) {
            View get = v.findViewById(R.id.pay_get_whish);
            get.setVisibility(View.VISIBLE);
            get.setOnClickListener(g -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            android.net.Uri.parse("market://details?id=money.whish.android")));
                } catch (android.content.ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            android.net.Uri.parse(
                                    "https://play.google.com/store/apps/details?id="
                                            + "money.whish.android")));
                }
            });
        }
        v.findViewById(R.id.pay_send).setOnClickListener(s -> {
            dialog.dismiss();
            recordPremiumRequest("plan", plan);
            sendPremiumRequest(waNumber, baseMessage
                    + "\n\n*💳 طريقة الدفع: Whish Money*"
                    + "\n\n- المبلغ: " + price
                    + "\n- أرجو إرسال رقم Whish لأحوّل المبلغ");
        });
        // Back returns to the hub. It is rebuilt from scratch, so a name typed in it is now saved
        // and a typed referral code is gone.
        v.findViewById(R.id.pay_back).setOnClickListener(b -> {
            dialog.dismiss();
            showPremiumDialog();
        });
        dialog.show();
    }

    /**
     * Reads + applies the referral code box, if it's visible. Returns the message line
     * to append to the request (empty when no code was typed). The code is tied to this
     * device server-side.
     */
    private String premiumReferralLine(EditText refInput) {
        // isShown() also fails when any ancestor, such as the referral box, is hidden, so a box
        // the user never saw gives "".
        if (refInput == null || refInput.getVisibility() != View.VISIBLE
                || !refInput.isShown()) return "";
        // Locale.ROOT keeps the upper-casing stable under every device language. For example, "
        // ab12 " becomes "AB12".
        String code = refInput.getText().toString().trim().toUpperCase(java.util.Locale.ROOT);
        if (code.isEmpty()) return "";
        // The code is sent in the background, and its line is returned at once whatever the server
        // answers. The request message always names the typed code.
        com.io.iousd.data.api.RetrofitClient.getMainApi().premiumSetReferrer(
                com.io.iousd.data.local.PreferencesManager.getDeviceId(this), code)
                .enqueue(new retrofit2.Callback<com.io.iousd.data.model.TodoBasicResponse>() {
                    @Override
                    public void onResponse(
                            retrofit2.Call<com.io.iousd.data.model.TodoBasicResponse> call,
                            retrofit2.Response<com.io.iousd.data.model.TodoBasicResponse> response) {
                        com.io.iousd.data.model.TodoBasicResponse body = response.body();
                        // Only the "not_found" and "self" errors reach the user. Any other error,
                        // a null body or a finishing activity shows nothing, and the status is
                        // still refreshed.
                        String err = body != null && !body.isSuccess() && !isFinishing()
                                ? ("not_found".equals(body.getError())
                                        ? AppLanguage.str(R.string.invite_code_wrong)
                                        : "self".equals(body.getError())
                                                ? AppLanguage.str(R.string.invite_code_own) : null)
                                : null;
                        if (err != null) {
                            Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
                        }
                        PremiumManager.refresh(MainActivity.this, null);
                    }

                    @Override
                    public void onFailure(
                            retrofit2.Call<com.io.iousd.data.model.TodoBasicResponse> call,
                            Throwable t) {
                        // Ignored.
                    }
                });
        return "\n- كود الدعوة: " + code;
    }

    /**
     * The name every premium request carries: the saved name, or a just-typed one
     * (saved for good + shown on Home right away). Returns null — with a focused,
     * error-flagged field — when a name is needed but missing.
     */
    private String premiumRequestName(EditText nameInput) {
        // A saved name always wins over whatever is in the box.
        if (com.io.iousd.util.UserNameUi.hasName(this)) {
            return com.io.iousd.data.local.PreferencesManager.getDeviceDisplayName(this);
        }
        String typed = nameInput.getText().toString().trim();
        if (typed.isEmpty()) {
            nameInput.setError(AppLanguage.str(R.string.enter_your_name_first));
            nameInput.requestFocus();
            return null;
        }
        // The typed name is saved before the request goes out, so later requests and the daily
        // prompt see it. Home is refreshed because it may be alive under a detail screen.
        com.io.iousd.util.UserNameUi.applyName(this, typed);
        refreshHomeUserName();
        return typed;
    }

    /** Home might be alive under the hood (detail screen on top) — re-read its name. */
    private void refreshHomeUserName() {
        Fragment home = getTabFragment(MainPagerAdapter.POSITION_HOME);
        if (home instanceof HomeFragment) ((HomeFragment) home).refreshUserName();
    }

    /**
     * These keys must match the lock keys in the premium status. An unknown key returns null and
     * is left out of the label.
     */
    private static String premiumTabName(String key) {
        switch (key) {
            case "saved": return AppLanguage.str(R.string.bottom_nav_menu_nav_saved);
            case "recipes": return AppLanguage.str(R.string.fragment_recipes_text);
            case "wallet": return AppLanguage.str(R.string.fragment_wallet_text);
            case "todo": return AppLanguage.str(R.string.fragment_todo_text);
            default: return null;
        }
    }

    /**
     * Logs a premium request on the server, identified by the device id.
     * {@code type}: "trial" | "id" | "plan".
     */
    private void recordPremiumRequest(String type,
            com.io.iousd.data.model.PremiumStatusResponse.Plan plan) {
        // With no plan ("trial" and "id" requests), name and price are null and the offer id is 0.
        // An offer plan reports its offer price and offer id.
        String price = plan == null ? null
                : (plan.hasOffer() ? plan.getOfferPrice() : plan.getPrice());
        // This is fire-and-forget: both callbacks are empty, so a failed log never blocks or
        // changes the request the user sends.
        com.io.iousd.data.api.RetrofitClient.getMainApi().premiumRequest(
                com.io.iousd.data.local.PreferencesManager.getDeviceId(this),
                com.io.iousd.data.local.PreferencesManager.getDeviceDisplayName(this),
                type, plan != null ? plan.getName() : null, price,
                plan != null && plan.hasOffer() ? plan.getOfferId() : 0)
                .enqueue(new retrofit2.Callback<com.io.iousd.data.model.TodoBasicResponse>() {
                    @Override
                    public void onResponse(
                            retrofit2.Call<com.io.iousd.data.model.TodoBasicResponse> c,
                            retrofit2.Response<com.io.iousd.data.model.TodoBasicResponse> r) {}

                    @Override
                    public void onFailure(
                            retrofit2.Call<com.io.iousd.data.model.TodoBasicResponse> c,
                            Throwable t) {}
                });
    }

    /**
     * Delivers the request: opens WhatsApp straight to {@code number} when one is
     * configured, otherwise (or when WhatsApp isn't installed) a plain share chooser.
     */
    private void sendPremiumRequest(String number, String message) {
        // An empty or null number skips the direct link. Uri.encode keeps the message's newlines
        // and '*' marks intact in the query string.
        if (number != null && !number.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(message))));
                return;
            } catch (android.content.ActivityNotFoundException ignored) {
                // WhatsApp not installed — fall through to the share chooser.
            }
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(share, AppLanguage.str(R.string.send_request_chooser)));
    }

    /**
     * Background alerts need OS permission to post. Android 13+ asks for it on the
     * spot; otherwise offer to open the system notification settings right from
     * the prompt.
     */
    private void checkNotificationsEnabled() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
        // Android 13+ without the runtime permission asks the system directly. If the permission
        // is granted but notifications are still switched off, control falls through to the
        // settings prompt below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        new com.io.iousd.util.StyledDialogBuilder(this)
                .setTitle(AppLanguage.str(R.string.notifications_off_title))
                .setMessage(AppLanguage.str(R.string.notifications_off_message))
                .setPositiveButton(AppLanguage.str(R.string.btn_open_settings), (d, w) -> {
                    Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    // Some devices have no app-notification settings screen. Any failure falls
                    // back to this app's general details page.
                    try {
                        startActivity(settings);
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_later), null)
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the new launch. The extras removed below are then
        // removed from the intent a recreated activity will see again.
        setIntent(intent);
        handleWidgetIntent(intent);
    }

    /**
     * Parses a widget launch: either a shared-recipe link ("iousd://recipe/<code>")
     * or a widget tap ({@link #EXTRA_WIDGET_TARGET}). Parked in fields and acted on
     * in {@link #onResume()} once the pager is initialised.
     */
    private void handleWidgetIntent(Intent intent) {
        if (intent == null) return;
        // A notification asked to open the update dialog.
        if (intent.getBooleanExtra(EXTRA_CHECK_UPDATE, false)) {
            pendingCheckUpdate = true;
            // Extras are removed once parked, so a recreation (rotation, for example) does not
            // fire the same request twice.
            intent.removeExtra(EXTRA_CHECK_UPDATE);
        }
        // A notification asked to open the premium dialog.
        if (intent.getBooleanExtra(EXTRA_OPEN_PREMIUM, false)) {
            pendingOpenPremium = true;
            intent.removeExtra(EXTRA_OPEN_PREMIUM);
        }
        String tool = intent.getStringExtra(EXTRA_OPEN_TOOL);
        // A tool request ends parsing, so a widget target or recipe link in the same intent is
        // ignored. The update and premium flags above are not exclusive and can come along with
        // any of them.
        if (tool != null) {
            pendingOpenTool = tool;
            intent.removeExtra(EXTRA_OPEN_TOOL);
            return;
        }
        android.net.Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
                && "iousd".equals(data.getScheme()) && "recipe".equals(data.getHost())) {
            String code = data.getLastPathSegment();
            // The data is cleared even when the code is empty, so a malformed link is dropped for
            // good instead of being parsed again.
            intent.setData(null); // don't reprocess
            if (code != null && !code.isEmpty()) {
                pendingWidgetTarget = WIDGET_TARGET_RECIPES;
                pendingRecipeImportCode = code;
            }
            return;
        }
        String target = intent.getStringExtra(EXTRA_WIDGET_TARGET);
        if (target == null) return;
        intent.removeExtra(EXTRA_WIDGET_TARGET); // don't reprocess on rotation
        pendingWidgetTarget = target;
        // Missing optional extras park null, so a stale category, list or task from an earlier tap
        // never carries over.
        pendingWidgetCategory = intent.getStringExtra(EXTRA_WIDGET_CATEGORY);
        intent.removeExtra(EXTRA_WIDGET_CATEGORY);
        pendingWidgetListId = intent.getStringExtra(EXTRA_WIDGET_LIST_ID);
        intent.removeExtra(EXTRA_WIDGET_LIST_ID);
        pendingWidgetTaskId = intent.getStringExtra(EXTRA_WIDGET_TASK_ID);
        intent.removeExtra(EXTRA_WIDGET_TASK_ID);
        pendingMealDate = intent.getStringExtra(EXTRA_MEAL_DATE);
        intent.removeExtra(EXTRA_MEAL_DATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locks are redrawn from cached status first, then again when the refresh below returns.
        updatePremiumLocks();
        // Refresh the premium status and react live to changes while the app is open.
        PremiumManager.Listener premiumListener = () -> {
            if (isFinishing() || isDestroyed()) return;
            updatePremiumLocks();
        };
        // The live listener is set only between onResume and onPause, so premium changes in the
        // background never touch a stopped activity.
        PremiumManager.setActiveListener(premiumListener);
        PremiumManager.refresh(this, premiumListener);
        // The premium dialog was requested this visit → open it.
        if (pendingOpenPremium) {
            pendingOpenPremium = false;
            viewPager.post(this::showPremiumDialog);
        } else if (pendingOpenTool != null) {
            // A tool was requested this visit.
            String tool = pendingOpenTool;
            pendingOpenTool = null;
            viewPager.post(() -> { if (!isFinishing() && !isDestroyed()) openTool(tool); });
        } else if (pendingWidgetTarget == null) {
            // No widget was tapped: check for a pending app update and then prompt
            // for a name if this device doesn't have one yet.
            boolean checkUpdate = pendingCheckUpdate;
            pendingCheckUpdate = false;
            viewPager.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                // A premium dialog is already open — don't stack the update dialog on top of it.
                if (premiumDialog != null && premiumDialog.isShowing()) return;
                // The name prompt runs only when no update dialog was shown, so the two never
                // stack.
                if (!AppUpdate.onResume(this, checkUpdate)) {
                    com.io.iousd.util.UserNameUi.showDailyPromptIfNeeded(this,
                            this::refreshHomeUserName);
                }
            });
        }
        // The widget fields are copied and cleared before they are applied, so a re-entrant
        // resume, for example from the premium dialog, cannot apply them twice.
        if (pendingWidgetTarget == null) return;
        String target = pendingWidgetTarget;
        String category = pendingWidgetCategory;
        String listId = pendingWidgetListId;
        String taskId = pendingWidgetTaskId;
        pendingWidgetTarget = null;
        pendingWidgetCategory = null;
        pendingWidgetListId = null;
        pendingWidgetTaskId = null;
        applyWidgetTarget(target, category, listId, taskId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PremiumManager.setActiveListener(null);
    }

    /**
     * Opens a tool screen full-screen above everything, with the same no-nav treatment
     * as News. The monthly report checks the wallet tab lock instead.
     */
    public void openTool(String tool) {
        // The monthly report is a dialog, not a screen, and is gated by the wallet tab's lock
        // rather than a pager position.
        if (TOOL_MONTHLY_REPORT.equals(tool)) {
            if (PremiumManager.isTabLocked(this, "wallet")) showPremiumDialog();
            else MonthlyReportDialog.showPreviousMonth(this);
            return;
        }
        ToolListFragment fragment;
        if (TOOL_PRICE_ALERTS.equals(tool)) fragment = new PriceAlertsFragment();
        else if (TOOL_MEDICINES.equals(tool)) fragment = new MedicinesFragment();
        else if (TOOL_CAR_CARE.equals(tool)) fragment = new CarCareFragment();
        else if ("debts".equals(tool)) fragment = new com.io.iousd.tools.DebtsFragment();
        else if ("documents".equals(tool)) fragment = new com.io.iousd.tools.DocumentsFragment();
        else return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, fragment)
                .addToBackStack(BACK_STACK_FULL_SCREEN)
                .commit();
    }

    /** Re-reads the wallet tab after another screen changed its records (a debt paid, say). */
    public void reloadWallet() {
        Fragment wallet = getTabFragment(MainPagerAdapter.POSITION_WALLET);
        if (wallet instanceof WalletFragment && wallet.getView() != null) ((WalletFragment) wallet).loadData();
    }

    /** A Quick Add pick (QuickAddSheet keys): the tab's add dialog, or the tool's add screen. */
    public void quickAdd(String key) {
        if (QuickAddSheet.TASK.equals(key)) {
            applyWidgetTarget(WIDGET_TARGET_TODO, null, null, null);
            if (PremiumManager.isPositionLocked(this, MainPagerAdapter.POSITION_TODO)) return;
            ArrayList<TodoList> lists = PreferencesManager.loadTodoLists(this);
            viewPager.post(() -> {
                Fragment todo = getTabFragment(MainPagerAdapter.POSITION_TODO);
                if (todo instanceof TodoFragment && !lists.isEmpty()) {
                    ((TodoFragment) todo).openAddDialogForList(lists.get(0).getId());
                }
            });
            return;
        }
        if (QuickAddSheet.SUBSCRIPTION.equals(key)) {
            if (PremiumManager.isSubscriptionsLocked(this)) { showPremiumDialog(); return; }
            dismissAnyOpenAddDialogs();
            viewPager.setCurrentItem(MainPagerAdapter.POSITION_WALLET, false);
            viewPager.post(() -> {
                Fragment wallet = getTabFragment(MainPagerAdapter.POSITION_WALLET);
                if (wallet instanceof WalletFragment) ((WalletFragment) wallet).openAddRecurringDialog();
            });
            return;
        }
        if (QuickAddSheet.EXPENSE.equals(key) || QuickAddSheet.FUEL.equals(key)) {
            applyWidgetTarget(QuickAddSheet.FUEL.equals(key) ? WIDGET_TARGET_FUEL : WIDGET_TARGET_WALLET,
                    null, null, null);
            return;
        }
        Fragment tool = QuickAddHostActivity.screenFor(key);
        if (tool == null) return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, tool)
                .addToBackStack(BACK_STACK_FULL_SCREEN)
                .commit();
    }

    private void applyWidgetTarget(String target, String category, String listId, String taskId) {
        // The Quick Add pop-up hands a pick it can't open itself to the app.
        if ("quick_add".equals(target)) {
            if (category != null) quickAdd(category);
            return;
        }
        // A My Day pick opens the screen that holds that card's items (the job card has none).
        if ("my_day".equals(target)) {
            Fragment list = null;
            switch (category != null ? category : "") {
                case MyDayLayout.MEDICINES: openTool(TOOL_MEDICINES); break;
                case MyDayLayout.CAR: openTool(TOOL_CAR_CARE); break;
                case MyDayLayout.TASKS: bottomNav.setSelectedItemId(R.id.nav_todo); break;
                case MyDayLayout.MEAL: bottomNav.setSelectedItemId(R.id.nav_recipes); break;
                case MyDayLayout.MONEY: case MyDayLayout.SPENDING: case MyDayLayout.SUBSCRIPTIONS:
                    bottomNav.setSelectedItemId(R.id.nav_wallet); break;
                case MyDayLayout.DEBTS: list = new DebtsFragment(); break;
                case MyDayLayout.DOCUMENTS: list = new DocumentsFragment(); break;
                case MyDayLayout.BUTTON_NOTES: list = new NotesFragment(); break;
                case MyDayLayout.BUTTON_PRICE_BOOK: list = new PriceBookFragment(); break;
                default: break;
            }
            if (list != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, list)
                        .addToBackStack(BACK_STACK_FULL_SCREEN).commit();
            }
            return;
        }
        if (WIDGET_TARGET_RECIPES.equals(target)) {
            // A stale add-sheet from another tab must not sit open over Recipes.
            dismissAnyOpenAddDialogs();
            // Position 1 is Recipes. Both the import code and the meal date are dropped when it is
            // locked, so they do not fire once it unlocks later.
            if (PremiumManager.isPositionLocked(this, MainPagerAdapter.POSITION_RECIPES)) {
                pendingRecipeImportCode = null;
                pendingMealDate = null;
                showPremiumDialog();
                return;
            }
            String recipeCode = pendingRecipeImportCode;
            pendingRecipeImportCode = null;
            String mealDate = pendingMealDate;
            pendingMealDate = null;
            // A shared-recipe import wins over a meal date, and a meal date wins over a plain
            // open. In the plain case taskId is used as the recipe id.
            if (recipeCode != null) openRecipesImport(recipeCode);
            else if (mealDate != null) openRecipesForDay(mealDate);
            else openRecipes(taskId);
            return;
        }
        if (WIDGET_TARGET_NEWS.equals(target)) {
            // Same as Recipes: a stale add-sheet must not cover the News screen.
            dismissAnyOpenAddDialogs();
            // News isn't a tab — its widget opens the standalone News screen.
            openNews();
            return;
        }
        int position;
        // Recipes and News are handled above, so any other unknown target is ignored here.
        switch (target) {
            case WIDGET_TARGET_HOME:   position = MainPagerAdapter.POSITION_HOME; break;
            case WIDGET_TARGET_FUEL:
            case "fuel_oil": // OilReminder's notification (widget_category = the vehicle)
            case "fuel_tab": // FuelSyncEngine's notices
                position = MainPagerAdapter.POSITION_SAVED; break;
            case WIDGET_TARGET_WALLET: position = MainPagerAdapter.POSITION_WALLET; break;
            case WIDGET_TARGET_TODO:   position = MainPagerAdapter.POSITION_TODO; break;
            default: return;
        }
        // A locked tab opens the upgrade dialog instead of the tab itself.
        if (PremiumManager.isPositionLocked(this, position)) {
            dismissAnyOpenAddDialogs();
            showPremiumDialog();
            return;
        }
        // Any open add-sheet on another tab must not sit on top of the one we open —
        // close it first, then show the requested one.
        dismissAnyOpenAddDialogs();
        viewPager.setCurrentItem(position, false);
        // The fragment is looked up after a post so the page switch above has taken effect. Each
        // tab acts only when its fragment is the expected type.
        viewPager.post(() -> {
            Fragment fragment = getTabFragment(position);
            if (fragment instanceof SavedFuelFragment) {
                // Open the add-sheet: set to oil for the due vehicle; none for a sync notice.
                if ("fuel_oil".equals(target)) ((SavedFuelFragment) fragment).openAddOilDialog(category);
                else if (WIDGET_TARGET_FUEL.equals(target)) ((SavedFuelFragment) fragment).openAddDialog();
            } else if (fragment instanceof WalletFragment) {
                // A category was tapped → open it; otherwise open the add-sheet.
                if (category != null) ((WalletFragment) fragment).openCategory(category);
                else ((WalletFragment) fragment).openAddDialog();
            } else if (fragment instanceof TodoFragment && listId != null && taskId != null) {
                // A task was tapped → jump to its list and open it.
                ((TodoFragment) fragment).openTask(listId, taskId);
            }
        });
    }

    /** Closes any open add-sheet on the fuel, wallet and to-do tabs. */
    private void dismissAnyOpenAddDialogs() {
        Fragment fuel = getTabFragment(MainPagerAdapter.POSITION_SAVED);
        if (fuel instanceof SavedFuelFragment) {
            ((SavedFuelFragment) fuel).dismissActiveAddDialog();
        }
        Fragment wallet = getTabFragment(MainPagerAdapter.POSITION_WALLET);
        if (wallet instanceof WalletFragment) {
            ((WalletFragment) wallet).dismissActiveAddDialog();
        }
        Fragment todo = getTabFragment(MainPagerAdapter.POSITION_TODO);
        if (todo instanceof TodoFragment) {
            ((TodoFragment) todo).dismissActiveAddDialog();
        }
    }

    /** The live fragment of a pager page, or null if it hasn't been created yet. */
    private Fragment getTabFragment(int position) {
        long itemId = pagerAdapter.getItemId(position);
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so this
        // lookup only works while MainPagerAdapter keeps that tagging. A page never created yet
        // gives null, and every caller checks with instanceof.
        return getSupportFragmentManager().findFragmentByTag("f" + itemId);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        // A detail screen may handle back itself before anything else sees it.
        Fragment detail = fm.findFragmentById(R.id.detail_container);
        // A detail screen's own back handling comes first and can keep it open. isVisible() skips
        // a fragment that is still attached but hidden.
        if (detail instanceof BackHandler && detail.isVisible()
                && ((BackHandler) detail).handleBack()) {
            return;
        }
        // News intercepts back to close its open piece before the detail screen is popped.
        if (detail instanceof NewsFragment && detail.isVisible()
                && ((NewsFragment) detail).collapseTransientUiState()) {
            return;
        }
        // Back has three steps: close the detail screen, then return to Home, then exit.
        if (fm.getBackStackEntryCount() > 0) {
            // Close the open detail screen first.
            fm.popBackStack();
        } else if (viewPager.getCurrentItem() != MainPagerAdapter.POSITION_HOME) {
            // Then step back to the Home tab before exiting the app.
            viewPager.setCurrentItem(MainPagerAdapter.POSITION_HOME, true);
        } else {
            // On Home with nothing open — exit the app.
            super.onBackPressed();
        }
    }

    /** Pops every back-stacked detail screen at once. */
    private void closeDetailScreens() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // popBackStackImmediate is used, unlike the nav listener, because callers switch pages
            // or add a new screen right after. The stack must already be empty by then.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Runs an action against the live Recipes tab fragment, switching to the tab first
     * (used by shared-recipe links and widget taps). Closes any open detail screen and
     * shows no pager animation.
     */
    private void withRecipesTab(java.util.function.Consumer<RecipesFragment> action) {
        // The lock is checked again here because openRecipes is public and can be called without
        // going through applyWidgetTarget.
        if (PremiumManager.isPositionLocked(this, MainPagerAdapter.POSITION_RECIPES)) {
            showPremiumDialog();
            return;
        }
        closeDetailScreens();
        viewPager.setCurrentItem(MainPagerAdapter.POSITION_RECIPES, false);
        viewPager.post(() -> {
            Fragment fragment = getTabFragment(MainPagerAdapter.POSITION_RECIPES);
            // getView() != null means the fragment's view exists, so the action can touch its UI.
            if (fragment instanceof RecipesFragment && fragment.getView() != null) {
                action.accept((RecipesFragment) fragment);
            }
        });
    }

    /** Opens Recipes — on the given recipe's detail when it's still saved, else as-is. */
    public void openRecipes(String recipeId) {
        withRecipesTab(r -> {
            // A missing or deleted recipe still leaves the user on the Recipes tab, just without a
            // detail screen.
            if (recipeId == null || RecipeStore.get(this, recipeId) == null) return;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_container, RecipeDetailFragment.newInstance(recipeId))
                    .addToBackStack(null)
                    .commit();
        });
    }

    private void openRecipesImport(String code) {
        withRecipesTab(r -> r.importSharedCode(code));
    }

    /** The widget header was tapped → meal picker for that day. */
    private void openRecipesForDay(String dateIso) {
        withRecipesTab(r -> r.pickMealForDay(dateIso));
    }

    /** Opens the News screen (above everything, no nav bar). */
    public void openNews() {
        FragmentManager fm = getSupportFragmentManager();
        // Already open → just refresh it instead of stacking another copy.
        Fragment current = fm.findFragmentById(R.id.detail_container);
        // A NewsFragment counts as open only while it has a back-stack entry. Otherwise a new one
        // is opened in its place.
        if (current instanceof NewsFragment && fm.getBackStackEntryCount() > 0) {
            ((NewsFragment) current).refreshNews();
            return;
        }
        closeDetailScreens(); // never stack News on itself
        fm.beginTransaction()
                .replace(R.id.detail_container, new NewsFragment())
                .addToBackStack(BACK_STACK_FULL_SCREEN)
                .commit();
    }

    /** Opens the Pito news editor. */
    public void openNewsEditor() {
        startActivity(new Intent(this, PitoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * The activity holds these lists for its fragments. The lists are stored as given, and null
     * until set.
     */
    public void setRestaurants(List<Restaurant> restaurants) {
        this.restaurants = restaurants;
    }

    public List<Restaurant> getRestaurants() {
        return restaurants;
    }

    public void setHospitals(List<Hospital> hospitals) {
        this.hospitals = hospitals;
    }

    public List<Hospital> getHospitals() {
        return hospitals;
    }

    /**
     * Implemented by detail screens that handle back presses themselves before
     * {@link #onBackPressed} closes the screen.
     */
    public interface BackHandler {
        /** @return true if the back press was handled (the screen stays open). */
        boolean handleBack();
    }
}
