/*
 * Builds the home screen: fuel prices with their change from the previous entry, the headline
 * exchange rate and the rate list, gold and silver spot prices with per-karat tables and a
 * price-history chart, and the subscription and offer cards. When the view is created it first
 * renders whatever HomeDataCache holds. It then starts three network loads through DataRepository:
 * gold, silver, and a fuel load that chains into the exchange-rate load. Successful callbacks
 * check that the fragment is still added before they write HomeDataCache, notify PriceWatch and
 * update views. The selectedMetal field decides which details card and which chart the metal loads
 * fill. Pull-to-refresh repeats the loads, share buttons build plain text from the cache and the
 * spot fields, and backup export, import and restore run on worker threads and report back through
 * the main looper.
 */
package com.io.iousd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.io.iousd.adapter.ExchangeRateAdapter;
import com.io.iousd.data.HomeDataCache;
import com.io.iousd.data.local.BackupManager;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.ExchangeRate;
import com.io.iousd.data.model.FuelPrice;
import com.io.iousd.data.model.GoldPrice;
import com.io.iousd.data.model.MyRateResponse;
import com.io.iousd.data.model.PremiumStatusResponse;
import com.io.iousd.data.repository.DataRepository;
import com.io.iousd.tools.PriceSnapshot;
import com.io.iousd.tools.PriceWatch;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BackupUi;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.PremiumInfoDialog;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.UserNameUi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * الواجهة الرئيسية.
 * تعرض: مقدمة ترحيبية، سعر صرف الدولار، أسعار الذهب والفضة،
 * أسعار المحروقات، وقائمة أسعار الصرف التفصيلية.
 */
public class HomeFragment extends Fragment {

    /**
     * View references are assigned in initViews and stay null until onViewCreated has run, which
     * is why the public refresh methods check for a view or context first.
     */
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private TextView tvError;
    private TextView tvUserName;
    private TextView tvExchangeRateValue;
    private TextView tvRatesSection;

    private CardView cardExchangeRate;
    private CardView cardGold;
    private CardView cardSilver;
    private LinearLayout layoutGoldSilver;
    private CardView cardGoldDetails;
    private CardView cardSilverDetails;
    private RecyclerView rvHomeRates;
    private CardView cardFuelHome;
    private TextView tvHomeFuelDate;
    private TextView tvHome95;
    private TextView tvHome98;
    private TextView tvHomeDiesel;
    private TextView tvHomeGas;
    private TextView tvHome95Delta;
    private TextView tvHome98Delta;
    private TextView tvHomeDieselDelta;
    private TextView tvHomeGasDelta;
    private ImageButton btnShareFuel;
    private ImageButton btnShareAll;

    /**
     * Feeds rvHomeRates; both renderFromCache and loadMyRateData replace its whole list with the
     * current exchange rates.
     */
    private ExchangeRateAdapter rateAdapter;

    private DataRepository repository;
    /**
     * Zero means the price has not loaded yet; every display, share and details path tests for a
     * value above zero before using it.
     */
    private double goldSpotPrice = 0;
    private double silverSpotPrice = 0;
    /**
     * Set only to "XAU" or "XAG" by selectMetal; the load callbacks, renderFromCache and
     * populateChart read it to decide which card and chart colour to use.
     */
    private String selectedMetal = "XAU"; // المعدن المحدد حالياً
    private CardView cardChart;
    private LineChart chartMetal;

    /** يحدّث مرئياً فقط. */
    public void refreshUserName() {
        // Returns quietly when the view has not been created or the fragment is detached, so
        // onResume and the name dialog callback can call it at any time.
        if (tvUserName == null || getContext() == null) return;
        String n = PreferencesManager.getDeviceDisplayName(requireContext());
        // An empty stored name shows the prompt string instead, so the row still invites the user
        // to tap and set a name.
        tvUserName.setText(n.isEmpty()
                ? AppLanguage.str(R.string.add_your_name)
                : ("👤 " + n + " ✏️"));
    }

    // يحدّث الاسم وبطاقة الاشتراك فقط؛ البيانات تُجلب في onViewCreated.
    @Override
    public void onResume() {
        super.onResume();
        refreshUserName();
        refreshPremiumCard();
    }

    // يُنفَّذ عند انتهاء العرض لتحديث واجهة الاشتراك.
    private final Runnable offerEndCheck = () -> {
        // The runnable is posted with a delay, so the fragment may have detached by the time it
        // runs. MainActivity's refreshPremiumUi is preferred when available, and only this
        // fragment's card is refreshed otherwise.
        if (!isAdded()) return;
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).refreshPremiumUi();
        else refreshPremiumCard();
    };

    /** عرض العرض الترويجي الحالي (خصم تجاري/شخصي) أو إخفاؤه. */
    private void refreshOfferBanner(View root) {
        // With no current offer the card is hidden and any running pulse is cleared, so a hidden
        // card never keeps animating.
        View card = root.findViewById(R.id.cardOffer);
        PremiumStatusResponse.Offer offer = PremiumManager.currentOffer(requireContext());
        if (offer == null) {
            card.clearAnimation();
            card.setVisibility(View.GONE);
            return;
        }
        // Captured before the card is made visible, so the pulse below plays only when the card
        // turns from hidden to shown, not on every refresh.
        boolean wasHidden = (card.getVisibility() != View.VISIBLE);
        card.setVisibility(View.VISIBLE);
        ((TextView) root.findViewById(R.id.tvOfferTitle)).setText(
                (offer.isPersonal() ? "🎁 " : "") + offer.getTitle());
        ((TextView) root.findViewById(R.id.tvOfferLabel)).setText(offer.getLabel());
        ((TextView) root.findViewById(R.id.tvOfferLeft)).setText(
                PremiumManager.timeLeftText(offer.getEndsAt()));
        card.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).showPremiumDialog();
        });
        // Any pending end check is removed before a new one may be posted, so repeated refreshes
        // leave at most one check queued on the card.
        card.removeCallbacks(offerEndCheck);
        // Example: an offer ending in 5,000 ms posts the check after 6,000 ms; an offer already
        // past its end (say −3,000 ms) is clamped to 1,000 ms; an offer more than a day away posts
        // nothing.
        long toEnd = PremiumManager.millisUntil(offer.getEndsAt());
        if (toEnd < TimeUnit.DAYS.toMillis(1)) {
            // عرض ينتهي قريباً: نضبط الانتقال للوضع العادي عند انتهائه بالضبط
            card.postDelayed(offerEndCheck, Math.max(1000, toEnd + 1000));
        }

        // توهّج متكرر مرة واحدة فقط عند ظهور العرض،
        // كي لا يلفت وجوده كل الانتباه طوال الوقت.
        if (wasHidden) {
            // Scales the icon from 100% to 103% around its own centre; with REVERSE and a repeat
            // count of 5 it runs six 700 ms passes, about 4.2 seconds in all, then stops.
            ScaleAnimation pulse =
                    new ScaleAnimation(
                            1f, 1.03f, 1f, 1.03f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(700);
            pulse.setRepeatMode(android.view.animation.Animation.REVERSE);
            pulse.setRepeatCount(5);
            root.findViewById(R.id.tvOfferIcon).startAnimation(pulse);
        }
    }

    /** يُظهر بطاقة الاشتراك النشط أو يُخفيها حسب الحالة. */
    public void refreshPremiumCard() {
        // getView is null before onCreateView and after the view is destroyed, and onResume or the
        // refresh callback may arrive in either state.
        View root = getView();
        if (root == null || getContext() == null) return;

        // The offer banner is refreshed before the subscription check, so a user who is not
        // subscribed still sees a current offer.
        refreshOfferBanner(root);

        View card = root.findViewById(R.id.cardPremium);
        if (!PremiumManager.isSubscribed(requireContext())) {
            card.setVisibility(View.GONE);
            return;
        }
        card.setVisibility(View.VISIBLE);
        boolean soon = PremiumManager.isEndingSoon(requireContext());
        card.setBackgroundResource(soon ? R.drawable.bg_premium_home_soon
                : R.drawable.bg_premium_home);

        int days = PremiumManager.daysLeft(requireContext());
        PremiumStatusResponse st = PremiumManager.getStatus(requireContext());
        // until stays null when no stored status exists; the string resources below then receive
        // null as their argument.
        String until = (st != null) ? PremiumInfoDialog.displayDate(st.getExpiresAt()) : null;

        TextView t = root.findViewById(R.id.tvPremiumTitle);
        TextView u = root.findViewById(R.id.tvPremiumUntil);
        TextView d = root.findViewById(R.id.tvPremiumDays);
        TextView dl = root.findViewById(R.id.tvPremiumDaysLabel);
        android.widget.ProgressBar pb = root.findViewById(R.id.pbPremium);

        t.setText(AppLanguage.str(soon ? R.string.premium_ending_soon_title
                : R.string.premium_your_subscription));
        // A negative day count is treated as a permanent subscription: it shows the infinity sign,
        // an empty label and no progress bar.
        if (days < 0) {
            u.setText(AppLanguage.str(R.string.premium_permanent_short));
            d.setText("♾");
            dl.setText("");
            pb.setVisibility(View.GONE);
        } else {
            u.setText(soon
                    ? AppLanguage.str(R.string.premium_tap_renew_until, until)
                    : AppLanguage.str(R.string.premium_active_until_short, until));
            // Zero days shows the "today" word instead of a number, together with the last-day
            // label.
            d.setText(days == 0 ? AppLanguage.str(R.string.today) : String.valueOf(days));
            // نصغّر الحجم عند عرض كلمة "اليوم" بدل الرقم.
            d.setTextSize(days == 0 ? 20f : 30f);
            dl.setText(AppLanguage.str(days == 0
                    ? R.string.last_day : R.string.premium_day_left));
            pb.setVisibility(View.VISIBLE);
            // The bar shows the share of the subscription period still remaining, as returned by
            // PremiumManager.percentLeft.
            pb.setProgress(PremiumManager.percentLeft(requireContext()));
        }
        // The dialog's renew action calls back into MainActivity.showPremiumDialog; outside
        // MainActivity a tap does nothing.
        card.setOnClickListener(v -> {
            if (!(getActivity() instanceof MainActivity)) return;
            MainActivity act = (MainActivity) getActivity();
            PremiumInfoDialog.show(act, () -> act.showPremiumDialog());
        });
    }

    // ── تصدير/استيراد النسخ الاحتياطي (ملف .zip) ────────────────
    private ActivityResultLauncher<String> backupExportLauncher;
    private ActivityResultLauncher<String[]> backupImportLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // مراحل مطلوبة دوماً — لا تُسجَّل تحت الشروط.
        // التصدير ينشئ ملف .zip في المكان الذي يختاره المستخدم.
        backupExportLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("application/zip"),
                uri -> { if (uri != null && isAdded()) exportBackup(uri); });
        // OpenDocument takes an array of MIME types; the backup button passes a list that ends in
        // a wildcard, so any file can be picked and BackupManager.read decides whether it is
        // usable.
        backupImportLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> { if (uri != null && isAdded()) importBackup(uri); });
    }

    private void exportBackup(Uri uri) {
        // The worker thread and the toast use the application context, which stays valid after the
        // fragment detaches; requireContext is only called here, on the main thread, while the
        // fragment is attached.
        final Context app = requireContext().getApplicationContext();
        final AlertDialog wait =
                BackupUi.showWorking(requireContext(), AppLanguage.str(R.string.backup_working));
        // The backup is written off the main thread; any exception from writeBackup is turned into
        // a failure toast instead of escaping the thread.
        new Thread(() -> {
            boolean ok;
            try { BackupManager.writeBackup(app, uri); ok = true; }
            catch (Exception e) { ok = false; }
            final boolean saved = ok;
            // The result goes back through the main looper; the wait dialog is dismissed only if
            // it is still showing and the fragment is added, but the toast is shown either way.
            new Handler(Looper.getMainLooper())
                    .post(() -> {
                        if (wait.isShowing() && isAdded()) wait.dismiss();
                        Toast.makeText(app, AppLanguage.str(
                                saved ? R.string.backup_saved
                                        : R.string.file_save_failed),
                                Toast.LENGTH_SHORT).show();
                    });
        }, "backup-export").start();
    }

    /**
     * Reading and confirming are separate steps: the file is parsed on a worker thread, and
     * nothing is overwritten until the user accepts the confirmation dialog.
     */
    private void importBackup(Uri uri) {
        final Context app = requireContext().getApplicationContext();
        final Handler main =
                new Handler(Looper.getMainLooper());
        final AlertDialog wait =
                BackupUi.showWorking(requireContext(), AppLanguage.str(R.string.backup_reading));
        new Thread(() -> {
            BackupManager.Pending p = null;
            // Both an exception and a null result leave pend null, and both end in the
            // invalid-file toast.
            try { p = BackupManager.read(app, uri); } catch (Exception ignored) { }
            final BackupManager.Pending pend = p;
            main.post(() -> {
                if (wait.isShowing() && isAdded()) wait.dismiss();
                // If the fragment detached while the file was read, no confirmation dialog is
                // opened, since requireContext would throw.
                if (!isAdded()) return;
                if (pend == null) {
                    Toast.makeText(app, AppLanguage.str(R.string.backup_file_invalid),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                BackupUi.confirmRestore(requireContext(), pend,
                        () -> runRestore(pend));
            });
        }, "backup-read").start();
    }

    /**
     * Restore runs in three steps whose order matters: photos on a worker thread, then data on the
     * main thread, then relinking on another worker thread, and finally the activity is recreated.
     */
    private void runRestore(BackupManager.Pending pend) {
        final Context app = requireContext().getApplicationContext();
        final Handler main =
                new Handler(Looper.getMainLooper());
        final AlertDialog wait =
                BackupUi.showWorking(requireContext(), AppLanguage.str(R.string.restore_working));
        new Thread(() -> {
            // ١) الصور أولاً على خيط خلفي.
            boolean photosOk;
            try { BackupManager.restorePhotos(app, pend); photosOk = true; }
            catch (Exception e) { photosOk = false; }
            // Only photo failures are reported separately; the final toast picks the
            // restore_done_no_photos message when this is false.
            final boolean photosRestored = photosOk;

            // ٢) البيانات على الخيط الرئيسي.
            main.post(() -> {
                // restoreData runs on the main looper, between the two background stages, so
                // relinking always sees the restored data.
                BackupManager.restoreData(app, pend);

                // ٣) إعادة ربط الصور، أيضاً على خيط خلفي.
                new Thread(() -> {
                    // Runs only after restoreData has finished, because it is started from inside
                    // the same main-thread task.
                    BackupManager.relink(app, pend);
                    main.post(() -> {
                        if (wait.isShowing() && isAdded()) wait.dismiss();
                        Toast.makeText(app, photosRestored
                                        ? AppLanguage.str(R.string.restore_done)
                                        : AppLanguage.str(R.string.restore_done_no_photos),
                                Toast.LENGTH_LONG).show();
                        // إعادة بناء النشاط لتحميل البيانات المُستعادة.
                        if (getActivity() != null) getActivity().recreate();
                    });
                }, "backup-relink").start();
            });
        }, "backup-restore").start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh repository is created each time a view is created, so callbacks from loads
        // started here belong to this view's lifetime.
        repository = new DataRepository();

        // Order matters: initViews fills the view fields that setupAdapters and setupListeners
        // use, and renderFromCache needs rateAdapter from setupAdapters.
        initViews(view);
        setupAdapters(view);
        setupListeners(view);
        // عرض سريع من الذاكرة إن وُجدت بيانات من جلسة سابقة (استمرارية الواجهة)،
        // ثم يُجدَّد بأحدث الأسعار من الشبكة.
        if (HomeDataCache.hasAnyData()) {
            renderFromCache();
            progressBar.setVisibility(View.GONE);
        }
        // The three loads run in parallel. Gold and silver each fill their own card, and loadData
        // fetches fuel and then the exchange rate.
        loadGoldData();
        loadSilverData();
        loadData();
    }

    /** يعرض فوراً آخر نسخة معروفة من البيانات دون انتظار الشبكة. */
    private void renderFromCache() {
        // Each cached section is rendered on its own; a section whose cache entry is missing keeps
        // the state initViews gave it (hidden or "loading").
        if (HomeDataCache.fuelPrice != null) {
            com.io.iousd.data.model.FuelPrice f = HomeDataCache.fuelPrice;
            tvHomeFuelDate.setText(AppLanguage.str(R.string.last_updated, f.getFuelDate()));
            String c = AppLanguage.str(R.string.currency_lbp);
            tvHome95.setText(MoneyFormat.group(f.getPrice95()) + " " + c);
            tvHome98.setText(MoneyFormat.group(f.getPrice98()) + " " + c);
            tvHomeDiesel.setText(MoneyFormat.group(f.getMazot()) + " " + c);
            tvHomeGas.setText(MoneyFormat.group(f.getGaz()) + " " + c);
            cardFuelHome.setVisibility(View.VISIBLE);
            // The previous fuel entry only feeds the change labels; without it bindFuelDelta
            // clears them.
            com.io.iousd.data.model.FuelPrice p = HomeDataCache.previousFuelPrice;
            bindFuelDelta(tvHome95Delta, f.getPrice95(), p != null ? p.getPrice95() : null);
            bindFuelDelta(tvHome98Delta, f.getPrice98(), p != null ? p.getPrice98() : null);
            bindFuelDelta(tvHomeDieselDelta, f.getMazot(), p != null ? p.getMazot() : null);
            bindFuelDelta(tvHomeGasDelta, f.getGaz(), p != null ? p.getGaz() : null);
        }
        if (HomeDataCache.exchangeRates != null && !HomeDataCache.exchangeRates.isEmpty()) {
            // The first rate in the list is the headline value, shown by its buy rate in Lebanese
            // pounds.
            ExchangeRate r = HomeDataCache.exchangeRates.get(0);
            tvExchangeRateValue.setText(MoneyFormat.group(r.getRBuy())
                    + " " + AppLanguage.str(R.string.currency_lbp));
            cardExchangeRate.setVisibility(View.VISIBLE);
            rateAdapter.setData(HomeDataCache.exchangeRates);
            rvHomeRates.setVisibility(View.VISIBLE);
            tvRatesSection.setVisibility(View.VISIBLE);
        }
        // The cached spot price is copied into the field so that selectMetal, the details cards
        // and sharing can use it before the network answers.
        if (HomeDataCache.goldSpotPrice > 0) {
            goldSpotPrice = HomeDataCache.goldSpotPrice;
            cardGold.setVisibility(View.VISIBLE);
            layoutGoldSilver.setVisibility(View.VISIBLE);
            TextView tv = requireView().findViewById(R.id.tvGoldPrice);
            if (tv != null) tv.setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldSpotPrice)) + " / oz");
        }
        if (HomeDataCache.silverSpotPrice > 0) {
            silverSpotPrice = HomeDataCache.silverSpotPrice;
            cardSilver.setVisibility(View.VISIBLE);
            layoutGoldSilver.setVisibility(View.VISIBLE);
            TextView tv = requireView().findViewById(R.id.tvSilverPrice);
            if (tv != null) tv.setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverSpotPrice)) + " / oz");
        }
        // The details card is filled only for the selected metal and only when its price is known.
        if (selectedMetal.equals("XAU") && goldSpotPrice > 0) showGoldDetails();
        else if (selectedMetal.equals("XAG") && silverSpotPrice > 0) showSilverDetails();
        // Any value other than "XAU" picks the silver history; the chart shows only when that
        // history is non-empty.
        List<String[]> hist = selectedMetal.equals("XAU")
                ? HomeDataCache.goldHistory : HomeDataCache.silverHistory;
        if (hist != null && !hist.isEmpty()) {
            cardChart.setVisibility(View.VISIBLE);
            populateChart(hist);
        }
    }

    /**
     * يعرض فرق السعر الحالي عن السعر السابق، ملوّناً حسب اتجاه التغيّر.
     */
    private void bindFuelDelta(TextView tv, String cur, String prev) {
        // Without a previous price the label is cleared, so stale text from an earlier render does
        // not remain.
        if (prev == null) {
            tv.setText("");
            return;
        }
        // Example: a current price of 1,850,000 and a previous one of 1,800,000 give a diff of
        // 50,000, shown in fuel_green; a drop shows in fuel_red and zero in text_secondary.
        long diff = Math.round(MoneyFormat.parseAmount(cur)
                - MoneyFormat.parseAmount(prev));
        tv.setText(MoneyFormat.formatDelta(diff));
        int colorRes = diff > 0 ? R.color.fuel_green
                : (diff < 0 ? R.color.fuel_red : R.color.text_secondary);
        tv.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
    }

    private void initViews(View view) {
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        progressBar = view.findViewById(R.id.progressBar);
        tvError = view.findViewById(R.id.tvError);
        tvExchangeRateValue = view.findViewById(R.id.tvExchangeRateValue);
        
        cardExchangeRate = view.findViewById(R.id.cardExchangeRate);
        cardGold = view.findViewById(R.id.cardGold);
        cardSilver = view.findViewById(R.id.cardSilver);
        layoutGoldSilver = view.findViewById(R.id.layoutGoldSilver);
        cardFuelHome = view.findViewById(R.id.cardFuelHome);
        tvHomeFuelDate = view.findViewById(R.id.tvHomeFuelDate);
        tvHome95 = view.findViewById(R.id.tvHome95);
        tvHome98 = view.findViewById(R.id.tvHome98);
        tvHomeDiesel = view.findViewById(R.id.tvHomeDiesel);
        tvHomeGas = view.findViewById(R.id.tvHomeGas);
        tvHome95Delta = view.findViewById(R.id.tvHome95Delta);
        tvHome98Delta = view.findViewById(R.id.tvHome98Delta);
        tvHomeDieselDelta = view.findViewById(R.id.tvHomeDieselDelta);
        tvHomeGasDelta = view.findViewById(R.id.tvHomeGasDelta);
        btnShareFuel = view.findViewById(R.id.btnShareFuel);
        btnShareAll = view.findViewById(R.id.btnShareAll);

        tvUserName = view.findViewById(R.id.tvUserName);
        // The name dialog calls refreshUserName when it finishes, so the header reflects the new
        // name without waiting for onResume.
        tvUserName.setOnClickListener(v -> UserNameUi.showChangeNameDialog(requireContext(), this::refreshUserName));
        refreshUserName();

        // زر زاوية شاشة الترحيب العلوي: تبديل العربية/الإنجليزية.
        view.findViewById(R.id.btnLanguage).setOnClickListener(v -> AppLanguage.toggle(requireContext()));

        cardGoldDetails = view.findViewById(R.id.cardGoldDetails);
        cardSilverDetails = view.findViewById(R.id.cardSilverDetails);

        tvRatesSection = view.findViewById(R.id.tvRatesSection);

        rvHomeRates = view.findViewById(R.id.rvHomeRates);

        // مخطط الذهب/الفضة
        cardChart = view.findViewById(R.id.cardChart);
        chartMetal = view.findViewById(R.id.chartGoldSilver);
        // The chart's axes and legend are styled once here; populateChart later only swaps the
        // data and the X label formatter.
        setupChart(chartMetal);

        // إعداد نصوص أولية
        TextView tvGold = view.findViewById(R.id.tvGoldPrice);
        TextView tvSilver = view.findViewById(R.id.tvSilverPrice);
        // Both metal labels show the loading string until their price arrives from the cache or
        // the network.
        tvGold.setText(R.string.gold_loading);
        tvSilver.setText(R.string.gold_loading);
        
        // إظهار تفاصيل الذهب افتراضياً
        cardGoldDetails.setVisibility(View.VISIBLE);
        cardSilverDetails.setVisibility(View.GONE);
    }

    /** يضبط شكل مخطط الذهب/الفضة. */
    private void setupChart(LineChart chart) {
        chart.getDescription().setEnabled(false);
        chart.setNoDataText(AppLanguage.str(R.string.no_data_yet));
        // تفاعل: تمرير + تقريب بضغطتين أو بإصبعين
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(true);
        // محور X في الأسفل
        XAxis x = chart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 keeps the X labels on whole indices, which the index-to-date
        // formatter in populateChart relies on.
        x.setGranularity(1f);
        x.setTextColor(Color.parseColor("#666666"));
        // Forces exactly five evenly spaced X labels whatever the number of points.
        x.setLabelCount(5, true);
        // محور Y الأيمن معطّل
        chart.getAxisLeft().setTextColor(Color.parseColor("#666666"));
        chart.getAxisRight().setEnabled(false);


        // الأسطورة في الأعلى — أفقية
        Legend legend = chart.getLegend();
        legend.setTextColor(Color.parseColor("#1C1B1F"));
        legend.setVerticalAlignment(Legend
                .LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend
                .LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend
                .LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setYOffset(0f);
    }

    private void setupAdapters(View view) {
        // The adapter starts empty; its rows arrive through setData from the cache or the rate
        // load.
        rateAdapter = new ExchangeRateAdapter();
        rvHomeRates.setLayoutManager(new LinearLayoutManager(getContext()));
        rvHomeRates.setAdapter(rateAdapter);
    }

    private void setupListeners(View view) {
        swipeRefresh.setColorSchemeColors(0xFF1565C0);
        swipeRefresh.setProgressBackgroundColorSchemeColor(0xFFF0F0F0);
        // Pull-to-refresh starts the same three loads as onViewCreated; loadMyRateData's callbacks
        // stop the refresh indicator.
        swipeRefresh.setOnRefreshListener(() -> {
            loadGoldData();
            loadSilverData();
            loadData();
            // نجدّد العرض المحلي فوراً قبل أن تجيء نتيجة الجلب من الشبكة.
            refreshPremiumCard();
            // ثم نحدّث حالة الاشتراك ونعيد رسم البطاقة.
            PremiumManager.refresh(requireContext(), () -> {
                if (isAdded()) refreshPremiumCard();
            });
        });

        // Tapping a metal card switches the details card and the chart to that metal.
        cardGold.setOnClickListener(v -> selectMetal("XAU"));
        cardSilver.setOnClickListener(v -> selectMetal("XAG"));

        // زر المطاعم
        view.findViewById(R.id.btnRestaurants).setOnClickListener(v -> {
            // Replaces detail_container with the restaurants list, using the back-stack name
            // "full_screen"; the hospitals button below does the same.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_container, new com.io.iousd.RestaurantsFragment())
                    .addToBackStack("full_screen")
                    .commit();
        });

        // زر الأخبار: ضغطة تفتح الأخبار، وضغطتان تفتحان محرّر الأخبار
        View btnNews = view.findViewById(R.id.btnNews);
        Runnable openNews = () -> { if (isAdded()) ((MainActivity) requireActivity()).openNews(); };
        // A one-element array lets the click lambda keep the time of the last tap between calls.
        final long[] lastTap = {0};
        btnNews.setOnClickListener(v -> {
            long now = SystemClock.uptimeMillis();
            // A first tap stores its time and posts openNews after the double-tap timeout. A
            // second tap within that timeout cancels the pending open and opens the news editor.
            // Example with a 300 ms timeout: taps at 1,000 and 1,200 ms open the editor; a single
            // tap opens the news at 1,300 ms.
            if (now - lastTap[0] <= ViewConfiguration.getDoubleTapTimeout()) {
                // ضغطتان سريعتان: افتح شاشة الأخبار اليدوية مباشرة
                lastTap[0] = 0;
                v.removeCallbacks(openNews);
                ((MainActivity) requireActivity()).openNewsEditor();
            } else {
                lastTap[0] = now;
                // ضغطة واحدة: نؤخر الفتح قليلاً للتأكد من عدم الضغطة الثانية
                v.postDelayed(openNews, ViewConfiguration.getDoubleTapTimeout());
            }
        });

        // تنبيهات الأسعار
        view.findViewById(R.id.btnPriceAlerts).setOnClickListener(v ->
                ((MainActivity) requireActivity()).openTool("price_alerts"));

        // مراجع الأدوية والعقاقير
        view.findViewById(R.id.btnMedicines).setOnClickListener(v ->
                ((MainActivity) requireActivity()).openTool("medicines"));

        // شؤون السيارة
        view.findViewById(R.id.btnCarCare).setOnClickListener(v ->
                ((MainActivity) requireActivity()).openTool("car_care"));

        // زر المستشفيات
        view.findViewById(R.id.btnHospitals).setOnClickListener(v -> {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_container, new com.io.iousd.HospitalsFragment())
                    .addToBackStack("full_screen")
                    .commit();
        });

        // بطاقة المحروقات → شاشة المحروقات
        CardView cardFuel = view.findViewById(R.id.cardFuelHome);
        // This is the same view as cardFuelHome, since it is looked up by the same id; a tap opens
        // the full fuel screen on the back stack.
        cardFuel.setClickable(true);
        cardFuel.setOnClickListener(v -> {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_container, new FuelFragment())
                    .addToBackStack(null)
                    .commit();
        });

        btnShareFuel.setOnClickListener(v -> shareFuelPrices());
        btnShareAll.setOnClickListener(v -> shareAllPrices());

        // زر النسخ الاحتياطي → اختيار: إنشاء نسخة احتياطية/استعادتها.
        view.findViewById(R.id.btnBackupAll).setOnClickListener(v -> BackupUi.showMenu(requireContext(),
                () -> backupExportLauncher.launch(BackupManager.suggestedFileName()),
                // نقبل أي نوع ملف عند الاستعادة.
                () -> backupImportLauncher.launch(new String[]{
                        "application/zip", "application/json",
                        "application/octet-stream", "*/*"})));
    }

    private void shareFuelPrices() {
        com.io.iousd.data.model.FuelPrice f = HomeDataCache.fuelPrice;
        // Sharing needs the cached fuel entry; without it the user gets a toast and no share sheet
        // opens.
        if (f == null) {
            android.widget.Toast.makeText(getContext(), AppLanguage.str(R.string.fuel_data_unavailable),
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        com.io.iousd.data.model.FuelPrice p = HomeDataCache.previousFuelPrice;
        StringBuilder sb = new StringBuilder();
        sb.append(AppLanguage.str(R.string.share_fuel_title, f.getFuelDate())).append("\n\n");
        appendFuelShareLine(sb, "⛽", "95", f.getPrice95(), p != null ? p.getPrice95() : null);
        appendFuelShareLine(sb, "⛽", "98", f.getPrice98(), p != null ? p.getPrice98() : null);
        appendFuelShareLine(sb, "🚛", AppLanguage.str(R.string.fuel_diesel), f.getMazot(), p != null ? p.getMazot() : null);
        appendFuelShareLine(sb, "🛢️", AppLanguage.str(R.string.fuel_gas), f.getGaz(), p != null ? p.getGaz() : null);

        // trim removes the trailing newline left by the last price line.
        startShareIntent(sb.toString().trim());
    }

    private void appendFuelShareLine(StringBuilder sb, String emoji, String label,
                                     String price, String prevPrice) {
        // Each line reads "- [emoji] label: grouped price currency", plus the change in brackets
        // when a previous price exists; a null emoji leaves the emoji out.
        sb.append("- ");
        if (emoji != null) {
            sb.append(emoji).append(" ");
        }
        sb.append(label).append(": ").append(MoneyFormat.group(price))
                .append(" ").append(AppLanguage.str(R.string.currency_lbp));
        if (prevPrice != null) {
            // Same rounding as bindFuelDelta, so the shared change matches the one shown on
            // screen.
            long diff = Math.round(MoneyFormat.parseAmount(price)
                    - MoneyFormat.parseAmount(prevPrice));
            sb.append(" (").append(MoneyFormat.formatDelta(diff)).append(")");
        }
        sb.append("\n");
    }

    private void shareAllPrices() {
        // Fuel, gold and silver sections are each added only when their data exists, separated by
        // a blank line; any missing section is skipped.
        StringBuilder sb = new StringBuilder();
        com.io.iousd.data.model.FuelPrice f = HomeDataCache.fuelPrice;
        if (f != null) {
            com.io.iousd.data.model.FuelPrice p = HomeDataCache.previousFuelPrice;
            sb.append(AppLanguage.str(R.string.share_fuel_title_icon, f.getFuelDate())).append("\n\n");
            appendFuelShareLine(sb, null, "95", f.getPrice95(), p != null ? p.getPrice95() : null);
            appendFuelShareLine(sb, null, "98", f.getPrice98(), p != null ? p.getPrice98() : null);
            appendFuelShareLine(sb, null, AppLanguage.str(R.string.fuel_diesel), f.getMazot(), p != null ? p.getMazot() : null);
            appendFuelShareLine(sb, null, AppLanguage.str(R.string.fuel_gas), f.getGaz(), p != null ? p.getGaz() : null);
        }
        if (goldSpotPrice > 0) {
            if (sb.length() > 0) sb.append("\n");
            // GRAMS_PER_OUNCE (31.1035) is grams per troy ounce. At a spot price of 2000 the price per
            // gram is about 64.30.
            double pricePerGram = goldSpotPrice / PriceSnapshot.GRAMS_PER_OUNCE;
            // The lira figure is the 21-karat (0.875) gram price times 8, the same value as the
            // last row of the gold table. At 64.30 per gram that is 64.30 × 0.875 × 8 ≈ 450.10.
            double priceLira = pricePerGram * 0.875 * 8;
            sb.append(AppLanguage.str(R.string.share_gold_title)).append("\n\n");
            sb.append(AppLanguage.str(R.string.share_ounce_line,
                            MoneyFormat.group(String.format(Locale.US, "%.2f", goldSpotPrice))))
                    .append("\n");
            sb.append(AppLanguage.str(R.string.share_lira_line,
                            MoneyFormat.group(String.format(Locale.US, "%.2f", priceLira))))
                    .append("\n");
        }
        if (silverSpotPrice > 0) {
            if (sb.length() > 0) sb.append("\n");
            // Kilo price is the ounce price scaled to 1,000 grams. Example: a spot price of 25
            // gives 25 × 1000 / 31.1035 ≈ 803.77.
            double priceKilo = (silverSpotPrice * 1000) / PriceSnapshot.GRAMS_PER_OUNCE;
            sb.append(AppLanguage.str(R.string.share_silver_title)).append("\n\n");
            sb.append(AppLanguage.str(R.string.share_ounce_line,
                            MoneyFormat.group(String.format(Locale.US, "%.2f", silverSpotPrice))))
                    .append("\n");
            sb.append(AppLanguage.str(R.string.share_kilo_line,
                            MoneyFormat.group(String.format(Locale.US, "%.2f", priceKilo))))
                    .append("\n");
        }
        // An empty builder means no fuel, gold or silver data was available, so a toast is shown
        // instead of an empty share.
        if (sb.length() > 0) {
            startShareIntent(sb.toString().trim());
        } else {
            android.widget.Toast.makeText(getContext(), AppLanguage.str(R.string.data_unavailable),
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void startShareIntent(String text) {
        // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app each time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, AppLanguage.str(R.string.share_prices_chooser)));
    }

    private void selectMetal(String symbol) {
        // منع إعادة التحديد إذا كان المعدن مفعلاً مسبقاً
        if (symbol.equals(selectedMetal) && cardGoldDetails.getVisibility() == View.VISIBLE) {
            if ((symbol.equals("XAU") && goldSpotPrice > 0)
                    || (symbol.equals("XAG") && silverSpotPrice > 0)) {
                return;
            }
        }
        selectedMetal = symbol;
        if (symbol.equals("XAU")) {
            cardGoldDetails.setVisibility(View.VISIBLE);
            cardSilverDetails.setVisibility(View.GONE);
            // With no price yet only the cards switch; the metal's load callback later fills the
            // table and history, because it checks selectedMetal when it arrives.
            if (goldSpotPrice > 0) { showGoldDetails(); loadMetalHistory("XAU"); }
        } else {
            cardSilverDetails.setVisibility(View.VISIBLE);
            cardGoldDetails.setVisibility(View.GONE);
            if (silverSpotPrice > 0) { showSilverDetails(); loadMetalHistory("XAG"); }
        }
    }

    private void showGoldDetails() {
        // Rows use purity fractions of karat/24: 12 gives 0.5, 14 gives 0.5833, 18 gives 0.75, 21
        // gives 0.875, 22 gives 0.9167 and 24 gives the full gram price. Example: a spot price of
        // 2000 gives about 64.30 per gram, so 18 karat is about 48.23. The last row is the
        // 21-karat price times 8.
        double goldPerGram = goldSpotPrice / PriceSnapshot.GRAMS_PER_OUNCE;
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail1Label)).setText(AppLanguage.str(R.string.karat, 12));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail2Label)).setText(AppLanguage.str(R.string.karat, 14));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail3Label)).setText(AppLanguage.str(R.string.karat, 18));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail4Label)).setText(AppLanguage.str(R.string.karat, 21));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail5Label)).setText(AppLanguage.str(R.string.karat, 22));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail6Label)).setText(AppLanguage.str(R.string.karat, 24));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail7Label)).setText(AppLanguage.str(R.string.ounce));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail8Label)).setText(AppLanguage.str(R.string.gold_lira));
        
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail1Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldPerGram * 0.5)));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail2Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldPerGram * 0.5833)));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail3Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldPerGram * 0.75)));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail4Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldPerGram * 0.875)));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail5Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldPerGram * 0.9167)));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail6Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldPerGram)));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail7Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldSpotPrice)));
        ((TextView)cardGoldDetails.findViewById(R.id.tvDetail8Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldPerGram * 0.875 * 8)));
    }

    private void showSilverDetails() {
        // Fills the silver table with the same karat/24 fractions applied to the silver gram
        // price; the eighth row gives the price of 1,000 grams instead of the lira figure.
        double silverPerGram = silverSpotPrice / PriceSnapshot.GRAMS_PER_OUNCE;
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail1Label)).setText(AppLanguage.str(R.string.karat, 12));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail2Label)).setText(AppLanguage.str(R.string.karat, 14));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail3Label)).setText(AppLanguage.str(R.string.karat, 18));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail4Label)).setText(AppLanguage.str(R.string.karat, 21));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail5Label)).setText(AppLanguage.str(R.string.karat, 22));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail6Label)).setText(AppLanguage.str(R.string.karat, 24));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail7Label)).setText(AppLanguage.str(R.string.ounce));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail8Label)).setText(AppLanguage.str(R.string.kilo));

        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail1Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverPerGram * 0.5)));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail2Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverPerGram * 0.5833)));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail3Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverPerGram * 0.75)));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail4Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverPerGram * 0.875)));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail5Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverPerGram * 0.9167)));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail6Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverPerGram)));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail7Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverSpotPrice)));
        ((TextView)cardSilverDetails.findViewById(R.id.tvDetail8Value)).setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverSpotPrice * 1000 / PriceSnapshot.GRAMS_PER_OUNCE)));
    }

    // ── Data Loading ──────────────────────────────────────────

    private void loadData() {
        // The spinner is shown only when nothing is cached, so a screen already filled from the
        // cache is not covered during the refresh.
        if (!HomeDataCache.hasAnyData()) progressBar.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);
        repository.getFuelPrices(new DataRepository.DataCallback<List<FuelPrice>>() {
            @Override
            public void onSuccess(List<FuelPrice> dataList) {
                if (!isAdded()) return; // يتجاهل التحديث إن تم فصل الواجهة خلال الجلب
                if (dataList != null && !dataList.isEmpty()) {
                    FuelPrice f = dataList.get(0);
                    // The code treats index 0 as the current entry and index 1, when present, as
                    // the previous one used for the change labels.
                    FuelPrice p = dataList.size() > 1 ? dataList.get(1) : null;
                    HomeDataCache.fuelPrice = f;
                    HomeDataCache.previousFuelPrice = p;
                    // PriceWatch is informed before the views are updated, on every successful
                    // fuel load with data.
                    PriceWatch.onFuelLoaded(requireContext(), f);
                tvHomeFuelDate.setText(AppLanguage.str(R.string.last_updated, f.getFuelDate()));
                String c = AppLanguage.str(R.string.currency_lbp);
                tvHome95.setText(MoneyFormat.group(f.getPrice95()) + " " + c);
                tvHome98.setText(MoneyFormat.group(f.getPrice98()) + " " + c);
                tvHomeDiesel.setText(MoneyFormat.group(f.getMazot()) + " " + c);
                tvHomeGas.setText(MoneyFormat.group(f.getGaz()) + " " + c);
                cardFuelHome.setVisibility(View.VISIBLE);
                    
                // Compare with previous data if available
                bindFuelDelta(tvHome95Delta, f.getPrice95(), p != null ? p.getPrice95() : null);
                bindFuelDelta(tvHome98Delta, f.getPrice98(), p != null ? p.getPrice98() : null);
                bindFuelDelta(tvHomeDieselDelta, f.getMazot(), p != null ? p.getMazot() : null);
                bindFuelDelta(tvHomeGasDelta, f.getGaz(), p != null ? p.getGaz() : null);
                }

                // جلب بيانات سعر الصرف
                loadMyRateData();
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!isAdded()) return;
                // حتى لو فشل جلب المحروقات، حاول جلب سعر الصرف
                loadMyRateData();
            }
        });
    }

    private void loadMyRateData() {
        repository.getMyRate(new DataRepository.DataCallback<List<MyRateResponse>>() {
            @Override
            public void onSuccess(List<MyRateResponse> dataList) {
                if (!isAdded()) return; // يتجاهل التحديث إن تم فصل الواجهة خلال الجلب
                // This callback ends the loading state for the whole loadData chain; the metal
                // loads never touch the spinner or the refresh indicator.
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                if (dataList != null && !dataList.isEmpty()) {
                    MyRateResponse data = dataList.get(0);
                    if (data.getExchangeRates() != null && !data.getExchangeRates().isEmpty()) {
                        // The whole rate list is cached, and its first entry becomes the headline
                        // rate, just as renderFromCache does.
                        HomeDataCache.exchangeRates = data.getExchangeRates();
                        ExchangeRate mainRate = data.getExchangeRates().get(0);
                        PriceWatch.onRateLoaded(requireContext(), mainRate);
                        tvExchangeRateValue.setText(MoneyFormat.group(
                                mainRate.getRBuy()) + " "
                                + AppLanguage.str(R.string.currency_lbp));
                        cardExchangeRate.setVisibility(View.VISIBLE);

                        rateAdapter.setData(data.getExchangeRates());
                        rvHomeRates.setVisibility(View.VISIBLE);
                        tvRatesSection.setVisibility(View.VISIBLE);
                    }
                    // تمرير المطاعم إلى النشاط
                    if (data.getRestaurants() != null) {
                        ((MainActivity) requireActivity()).setRestaurants(data.getRestaurants());
                    }
                    // تمرير المستشفيات إلى النشاط
                    if (data.getHospitals() != null) {
                        ((MainActivity) requireActivity()).setHospitals(data.getHospitals());
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                // إذا لم تعرض أي قسم آخر بيانات (أول إقلاع)، أظهر خطأ
                if (!HomeDataCache.hasAnyData()) {
                    tvError.setText(AppLanguage.str(R.string.load_failed_pull));
                    tvError.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadGoldData() {
        // Gold is requested with the "XAU" symbol; a null payload leaves the card and field
        // unchanged.
        repository.getGoldPrice("XAU", new DataRepository.DataCallback<GoldPrice>() {
            @Override public void onSuccess(GoldPrice data) {
                if (!isAdded()) return; // يتجاهل التحديث إن تم فصل الواجهة خلال الجلب
                if (data != null) {
                    // The field and HomeDataCache get the same value, so sharing and selectMetal
                    // see it and the next view creation can render it at once.
                    goldSpotPrice = data.getPrice();
                    HomeDataCache.goldSpotPrice = goldSpotPrice;
                    PriceWatch.onMetalLoaded(requireContext(), "XAU", goldSpotPrice);
                    cardGold.setVisibility(View.VISIBLE);
                    layoutGoldSilver.setVisibility(View.VISIBLE);

                    // Update simple view
                    TextView tvGold = getView().findViewById(R.id.tvGoldPrice);
                    if(tvGold != null) tvGold.setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", goldSpotPrice)) + " / oz");

                    // If gold is selected, update details
                    if (selectedMetal.equals("XAU")) {
                        showGoldDetails();
                        loadMetalHistory("XAU");
                    }
                }
            }
            @Override public void onFailure(String msg) {
                // حتى لو فشل السعر الحالي، جرّب التاريخ (ربما ينجح)
                if (selectedMetal.equals("XAU")) loadMetalHistory("XAU");
            }
        });
    }

    private void loadSilverData() {
        // Silver uses the same repository call as gold, with the "XAG" symbol, and the same update
        // rules.
        repository.getGoldPrice("XAG", new DataRepository.DataCallback<GoldPrice>() {
            @Override public void onSuccess(GoldPrice data) {
                if (!isAdded()) return; // يتجاهل التحديث إن تم فصل الواجهة خلال الجلب
                if (data != null) {
                    silverSpotPrice = data.getPrice();
                    HomeDataCache.silverSpotPrice = silverSpotPrice;
                    PriceWatch.onMetalLoaded(requireContext(), "XAG", silverSpotPrice);
                    cardSilver.setVisibility(View.VISIBLE);
                    layoutGoldSilver.setVisibility(View.VISIBLE);

                    TextView tvSilver = getView().findViewById(R.id.tvSilverPrice);
                    if(tvSilver != null) tvSilver.setText("$" + MoneyFormat.group(String.format(Locale.US, "%.2f", silverSpotPrice)) + " / oz");

                    // As with gold, the table and chart follow only while silver is the selected
                    // metal.
                    if (selectedMetal.equals("XAG")) {
                        showSilverDetails();
                        loadMetalHistory("XAG");
                    }
                }
            }
            @Override public void onFailure(String msg) {
                // حتى لو فشل السعر الحالي، جرّب التاريخ (ربما ينجح)
                if (selectedMetal.equals("XAG")) loadMetalHistory("XAG");
            }
        });
    }

    /** يحمّل تاريخ المعدن المختار ويرسمه في المخطط. */
    private void loadMetalHistory(String symbol) {
        // The history is cached for either metal, but it is drawn only if that metal is still
        // selected when the answer arrives, since the user may have switched cards in the
        // meantime.
        repository.getMetalHistory(symbol, new DataRepository.DataCallback<List<String[]>>() {
            @Override
            public void onSuccess(List<String[]> history) {
                if (!isAdded()) return; // يتجاهل التحديث إن تم فصل الواجهة خلال الجلب
                if (history == null || history.isEmpty()) return;
                // نُخزّن المصفوفة الأصلية [timestamp, price] كما هي في الذاكرة
                if ("XAU".equals(symbol)) HomeDataCache.goldHistory = history;
                else HomeDataCache.silverHistory = history;
                // A late answer for the metal that is no longer selected stops here, after
                // caching, so it cannot overwrite the chart of the current one.
                if (!symbol.equals(selectedMetal)) return;
                cardChart.setVisibility(View.VISIBLE);
                populateChart(history);
            }
            @Override
            public void onFailure(String msg) { /* لا تُظهر خطأ في الواجهة الرئيسية */ }
        });
    }

    /** يرسم مصفوفة التاريخ في مخطط الذهب/الفضة مع تواريخ على محور X. */
    private void populateChart(List<String[]> history) {
        // آخر 50 سعر. الأوائل تُتجاهل إذا زاد الطول عن هذا الحد.
        int start = Math.max(0, history.size() - 50);

        List<Entry> entries = new ArrayList<>();
        // نُخزّن نص التاريخ لكل إدخال لاستخدامه في محور X
        final List<String> finalLabels = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.ENGLISH);

        // labelIdx counts only accepted points, so skipped rows leave no gap and each entry's X
        // value is exactly its index in finalLabels.
        int labelIdx = 0;
        for (int i = start; i < history.size(); i++) {
            String[] point = history.get(i);
            // Rows with fewer than two fields or with unparseable numbers are skipped rather than
            // failing the whole chart.
            if (point.length < 2) continue;
            double ts, price;
            try {
                ts = Double.parseDouble(point[0]);
                // Example: 1.7e9 is below the threshold and becomes 1.7e12 milliseconds; values
                // already in milliseconds are left as they are.
                if (ts < 1_000_000_000_000.0) ts *= 1000; // تحويل الثواني إلى مللي ثانية
                price = Double.parseDouble(point[1]);
            } catch (NumberFormatException ex) { continue; }

            entries.add(new Entry(labelIdx, (float) price));
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis((long) ts);
            finalLabels.add(sdf.format(cal.getTime()));
            labelIdx++;
        }

        // When every row was rejected the old data is cleared and the no-data text shows, so the
        // previous metal's line does not remain.
        if (entries.isEmpty()) {
            chartMetal.clear();
            chartMetal.setNoDataText(AppLanguage.str(R.string.no_data));
            chartMetal.invalidate();
            return;
        }

        // Colour and legend label follow selectedMetal at draw time, which loadMetalHistory has
        // just checked against the history's symbol.
        int color = Color.parseColor(selectedMetal.equals("XAU") ? "#1565C0" : "#78909C");
        String label = AppLanguage.str(selectedMetal.equals("XAU") ? R.string.gold : R.string.silver);
        LineDataSet set = new LineDataSet(entries, label);
        set.setColor(color);
        set.setCircleColor(color);
        set.setCircleRadius(3f);
        set.setLineWidth(2f);
        // Point values are hidden and the area under the line is filled with the line colour at a
        // low alpha of 40.
        set.setDrawValues(false);
        set.setDrawFilled(true);
        set.setFillAlpha(40);
        set.setFillColor(color);

        LineData lineData = new LineData(set);
        chartMetal.setData(lineData);

        // محور X يعرض التواريخ بدل أرقام الفهارس
        chartMetal.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The cast truncates, so a value such as 3.6 uses the label at index 3.
                int idx = (int) value;
                if (idx >= 0 && idx < finalLabels.size()) return finalLabels.get(idx);
                return "";
            }
        });

        // invalidate redraws the chart with the new data set and formatter.
        chartMetal.invalidate();
    }
}
