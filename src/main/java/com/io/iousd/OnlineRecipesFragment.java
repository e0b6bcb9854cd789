package com.io.iousd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.model.RecipeCatalogResponse;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.RecipeCatalogUi;
import com.io.iousd.util.RecipeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 🌍 مكتبة الوصفات العامة: نعرض وصفات جاهزة من السيرفر.
 * كل شيء يُمسَك من الـ backend — ما في وصفات ثابتة محلية.
 *
 * • شريط البحث + تصنيفات + مصدر (دولة) — الفلترة كلها على السيرفر.
 * • Infinite scroll: نسحب صفحة كل مرة (20 وصفة) ونطلب التالية من
 *   السيرفر لما المستخدم يقرب من آخر اللي انجلب.
 */
public class OnlineRecipesFragment extends Fragment implements MainActivity.BackHandler {

    /** عدد العناصر اللي نطلبها بكل صفحة. */
    private static final int PAGE_SIZE = 20;

    private RecyclerView rv;
    private final List<RecipeCatalogResponse.Item> items = new ArrayList<>();
    private Adapter adapter;

    private TextView tvCount;
    private EditText etSearch;

    // الحالة
    private View layoutState, progress;
    private TextView tvStateText, tvStateEmoji, btnRetry;

    // —— حالة الفلترة والـ pagination ——
    /** التصنيف الحالي (null = الكل). */
    private String category = null;
    /** المصدر (الدولة) الحالي (null = الكل). */
    private String country = null;
    /** نص البحث الحالي (فاضي = ما في بحث). */
    private String query = "";
    /** وضع التحديد: لما يصير ضغطة مطوّلة على كارت. */
    private boolean selecting = false;
    private View selectBar;
    /** الوصفات المختارة بوضع التحديد — بسلّة واحدة، تتعبّى من صفحات مختلفة. */
    private final LinkedHashMap<Integer, RecipeCatalogResponse.Item> selected = new LinkedHashMap<>();
    private TextView tvSelectCount, btnAddSelected, btnSelect;
    private boolean addingSelected = false;
    /** هل السيرفر يقدر يعطي صفحة إضافية؟ */
    private boolean hasMore = true;
    /** صفحة واحدة بالطيران بالوقت (تمنع طلبين يعملوا دبل صفحة). */
    private boolean loading = false;
    /** فشلت آخر صفحة إضافية — نعرض زر إعادة المحاولة. */
    private boolean pageFailed = false;
    /** جيل الطلبات: كل reload يرفعه فأي استجابة قديمة تنذبح (تجاوز نتائج بحث قديم). */
    private int generation = 0;
    /** نطلب الصفحة الجاية لما يوصل آخر عنصر ظاهر لهالعدد من نهاية المحمَّل. */
    private static final int PREFETCH = 6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable searchRunnable = () -> reload();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_recipes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvCount = view.findViewById(R.id.tvOnlineCount);
        etSearch = view.findViewById(R.id.etSearchOnline);
        layoutState = view.findViewById(R.id.layoutOnlineState);
        progress = view.findViewById(R.id.progressOnline);
        tvStateText = view.findViewById(R.id.tvOnlineStateText);
        tvStateEmoji = view.findViewById(R.id.tvOnlineStateEmoji);
        btnRetry = view.findViewById(R.id.btnOnlineRetry);

        view.findViewById(R.id.btnOnlineBack).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().popBackStack());
        btnRetry.setOnClickListener(v -> reload());

        // —— وضع التحديد الجماعي ——
        selectBar = view.findViewById(R.id.layoutOnlineSelectBar);
        tvSelectCount = view.findViewById(R.id.tvOnlineSelectCount);
        btnAddSelected = view.findViewById(R.id.btnOnlineAddSelected);
        btnSelect = view.findViewById(R.id.btnOnlineSelect);
        btnSelect.setOnClickListener(v -> setSelecting(!selecting));
        view.findViewById(R.id.btnOnlineSelectCancel).setOnClickListener(v -> setSelecting(false));
        view.findViewById(R.id.btnOnlineSelectAll).setOnClickListener(v -> selectAllShown());
        btnAddSelected.setOnClickListener(v -> addSelected());

        adapter = new Adapter();
        rv = view.findViewById(R.id.rvOnlineRecipes);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 2);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // The footer spans both grid columns, and cards take one each.
            @Override public int getSpanSize(int position) {
                // الفوتر (المؤشر/زر إعادة المحاولة) بيمتدّ للعرض كله
                return adapter.getItemViewType(position) == Adapter.TYPE_FOOTER ? 2 : 1;
            }
        });
        rv.setLayoutManager(glm);
        rv.setAdapter(adapter);
        // Infinite scroll: لما تقترب من آخر المعروض اطلب الصفحة اللي بعدها.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Upward and zero scrolls are ignored, so layout passes and scrolling back up
                // never fetch.
                if (dy <= 0) return; // فقط لما ينزل
                int last = glm.findLastVisibleItemPosition();
                // نسحب الصفحة اللي بعدها وأحنا PREFETCH عناصر ورا آخر اللي تحمّل
                // بحيث ما ينقطع الـ scroll بطلب الشبكة.
                if (last >= items.size() - PREFETCH) loadNextPage();
            }
        });

        // البحث (debounced + من السيرفر): كتبت → بعد 450ms نعيد الجلب بـ q.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                handler.removeCallbacks(searchRunnable);
                // Every keystroke cancels the pending search and schedules a new one. Only text
                // left unchanged for 450ms triggers a reload, which reads the field at that
                // moment.
                handler.postDelayed(searchRunnable, 450);
            }
        });

        // تصنيفات
        ChipGroup cgCat = view.findViewById(R.id.chipGroupOnlineCategories);
        cgCat.setSingleSelection(true);
        cgCat.setSelectionRequired(true);
        addChip(cgCat, AppLanguage.str(R.string.chip_all), null, true);
        for (int i = 0; i < RecipeUtils.CATEGORY_NAMES.length; i++) {
            String label = RecipeUtils.CATEGORY_EMOJIS[i] + " "
                    + BuiltInNames.display(RecipeUtils.CATEGORY_NAMES[i]);
            addChip(cgCat, label, RecipeUtils.CATEGORY_NAMES[i], false);
        }

        // المطابخ (بلد المصدر) — مفتاح مستقر عربي للأعلام + عرض لغوي
        ChipGroup cgCnt = view.findViewById(R.id.chipGroupOnlineCountries);
        cgCnt.setSingleSelection(true);
        cgCnt.setSelectionRequired(true);
        addCountryChip(cgCnt, AppLanguage.str(R.string.chip_all_cuisines), null, true);
        // Only the first four country entries get chips. Every other cuisine is grouped under the
        // extra chip whose key is passed to the server as is.
        for (int i = 0; i < 4; i++) {
            String lbl = RecipeUtils.COUNTRY_FLAGS[i] + " "
                    + BuiltInNames.display(RecipeUtils.COUNTRY_NAMES[i]);
            addCountryChip(cgCnt, lbl, RecipeUtils.COUNTRY_NAMES[i], false);
        }
        // مطابخ أخرى — مفتاحها «أخرى»
        addCountryChip(cgCnt, AppLanguage.str(R.string.chip_other_cuisines), "أخرى", false);

        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // رجع للمكتبة بعد ما ضاف وصفة → حدّث الكروت المضافة بلا جلب جديد
        if (adapter != null) adapter.refreshAdded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending search keeps a scheduled reload from running against this destroyed
        // view.
        handler.removeCallbacks(searchRunnable);
    }

    /** الرجوع: أولاً يلغي التحديد، بعدها يطلع من الشاشة. */
    @Override
    public boolean handleBack() {
        // Back is consumed while a batch add runs and while selection mode is on. In any other
        // case false is returned and normal back handling proceeds.
        if (selecting && !addingSelected) {
            setSelecting(false);
            return true;
        }
        return addingSelected; // أثناء الإضافة ما نطلع تنقطع بالمنتصف
    }

    /** يفعّل/يلغي وضع التحديد الجماعي (بوصفات المكتبة). */
    private void setSelecting(boolean on) {
        // Selection mode cannot be entered or left during a batch add, so the basket is not
        // cleared mid-batch.
        if (addingSelected) return;
        selecting = on;
        // Leaving the mode empties the basket. Reloads do not, so picks survive new searches and
        // filters.
        if (!on) selected.clear();
        selectBar.setVisibility(on ? View.VISIBLE : View.GONE);
        btnSelect.setBackgroundResource(on ? R.drawable.bg_circle_white
                : R.drawable.bg_icon_badge_translucent);
        // شريط الإضافة المثبّت يغطي آخر صفوف الشبكة — نوسّع الـ padding
        // السفلي بوضع التحديد عشان آخر كارت يقدر ينسحب فوقه.
        rv.setPadding(rv.getPaddingLeft(), rv.getPaddingTop(), rv.getPaddingRight(),
                DialogStyler.dp(requireContext(), on ? 96 : 24));
        updateSelectBar();
        // Every card is rebound to show or hide its badge. The footer lies outside this range.
        adapter.notifyItemRangeChanged(0, items.size());
    }

    /** يبدّل تحديد وصفة (الضغطة/الضغطة المطوّلة). */
    private void toggle(RecipeCatalogResponse.Item item) {
        // Recipes already in the book cannot be picked. They only produce a toast.
        if (adapter.isInBook(item)) {
            Toast.makeText(requireContext(),
                    AppLanguage.str(R.string.recipe_already_mine), Toast.LENGTH_SHORT).show();
            return;
        }
        // Picks are keyed by catalog id. A null from remove means the id was absent, so it is
        // added, and each call flips that id.
        if (selected.remove(item.getId()) == null) selected.put(item.getId(), item);
        updateSelectBar();
        int pos = items.indexOf(item);
        // The position is -1 when the item is not in the shown list. Then there is no card to
        // rebind.
        if (pos >= 0) adapter.notifyItemChanged(pos);
    }

    /** يختار كل الوصفات المعروضة غير المضافة (أو يلغي إذا كلها مختارة). */
    private void selectAllShown() {
        // allOn stays true only if every shown recipe not in the book is already picked. For an
        // empty list it stays true and nothing changes.
        boolean allOn = true;
        for (RecipeCatalogResponse.Item it : items) {
            if (!adapter.isInBook(it) && !selected.containsKey(it.getId())) { allOn = false; break; }
        }
        for (RecipeCatalogResponse.Item it : items) {
            if (adapter.isInBook(it)) continue;
            // Only shown recipes are affected. Picks made under other filters or searches stay in
            // the basket.
            if (allOn) selected.remove(it.getId());
            else selected.put(it.getId(), it);
        }
        updateSelectBar();
        adapter.notifyItemRangeChanged(0, items.size());
    }

    private void updateSelectBar() {
        int n = selected.size();
        tvSelectCount.setText(n == 0
                ? AppLanguage.str(R.string.choose_recipes)
                : AppLanguage.plural(R.plurals.recipes_selected, n, n));
        btnAddSelected.setText(n == 0 ? AppLanguage.str(R.string.add_plus)
                : AppLanguage.str(R.string.add_plus_count, n));
        // With nothing picked, the add button is disabled and half transparent.
        btnAddSelected.setAlpha(n == 0 ? 0.5f : 1f);
        btnAddSelected.setEnabled(n > 0);
    }

    /** يضيف الوصفات المختارة للمكتبة بدفعة واحدة (مع مؤشر تقدّم). */
    private void addSelected() {
        if (selected.isEmpty() || addingSelected) return;
        // The batch works on a copy. Later changes to the selection do not alter what is being
        // added, and the progress total stays fixed.
        List<RecipeCatalogResponse.Item> picked = new ArrayList<>(selected.values());
        addingSelected = true;
        btnAddSelected.setEnabled(false);
        tvSelectCount.setText(AppLanguage.str(R.string.adding_progress, 0, picked.size()));
        // The application context is used because the callbacks may arrive after this fragment is
        // gone. The toast still shows, and views are touched only while the view exists.
        android.content.Context appCtx = requireContext().getApplicationContext();
        RecipeCatalogUi.addAll(appCtx,
                picked,
                done -> {
                    if (!isAdded()) return;
                    tvSelectCount.setText(AppLanguage.str(R.string.adding_progress, done, picked.size()));
                },
                added -> {
                    // The flag is cleared even when detached, so the guards on back, selection and
                    // long press never stay stuck.
                    addingSelected = false;
                    Toast.makeText(appCtx,
                            added == 0
                                    ? AppLanguage.str(R.string.recipes_already_mine)
                                    : (AppLanguage.plural(R.plurals.recipes_added, added, added)
                                            + (com.io.iousd.util.RecipeSyncEngine.isLinked(appCtx)
                                                    ? AppLanguage.str(R.string.recipes_will_reach_linked) : "")),
                            Toast.LENGTH_LONG).show();
                    if (isAdded() && getView() != null) {
                        setSelecting(false);
                        adapter.refreshAdded();
                    }
                });
    }

    /** Chip تصنيف واحد داخل مجموعة. {@code value=null} يعني "الكل". */
    private void addChip(ChipGroup group, String label, @Nullable String value, boolean initial) {
        addChip(group, label, initial, () -> category = value);
    }

    /** Chip مصدر/دولة واحد — نفس شكل chip التصنيف بس يفلتر الدولة. */
    private void addCountryChip(ChipGroup group, String label, @Nullable String value, boolean initial) {
        addChip(group, label, initial, () -> country = value);
    }

    /** الشكل والسلوك المشترك — {@code onPick} يحفظ قيمة الفلتر ثم يعيد الجلب. */
    private void addChip(ChipGroup group, String label, boolean initial, Runnable onPick) {
        // ناخد الـ chip من الليآوت بشكل التطبيق ونضيفه للـ ChipGroup
        Chip chip = (Chip) LayoutInflater.from(requireContext())
                .inflate(R.layout.chip_recipe_choice, group, false);
        chip.setText(label);
        // Each chip gets a unique id because the ChipGroup tracks its single checked chip by view
        // id.
        chip.setId(View.generateViewId());
        // The initial check is set before the listener is attached, so it does not fire a reload.
        // The first fetch comes from the explicit reload at the end of onViewCreated.
        chip.setChecked(initial);
        chip.setOnCheckedChangeListener((b, isChecked) -> {
            // In single-selection mode, switching chips also reports the old chip as unchecked.
            // Only the newly checked chip stores its value and reloads, so a switch costs one
            // fetch.
            if (!isChecked) return;
            onPick.run();
            reload(); // الفلترة تغيّرت — نرجع من صفحة 1 بالفلتر الجديد
        });
        group.addView(chip);
    }

    /**
     * يرجع للبداية: يمسح العناصر ويجلب أول صفحة بالفلترة/البحث الحالية.
     * الحالة (تحميل/خطأ/فاضي/عداد) تبقى على أول صفحة بس؛ الصفحات اللاحقة
     * تزيد القائمة بصمت وبمؤشر صغير بالأسفل.
     */
    private void reload() {
        if (!isAdded()) return;
        query = etSearch.getText().toString().trim();
        generation++; // يذبح أي استجابة معلّقة لاستعلام قديم
        items.clear();
        hasMore = true;
        // Loading is cleared even if an older call is still in flight. Its callback returns on the
        // generation check without resetting anything, so the new first page must not wait on it.
        loading = false;
        pageFailed = false;
        // The footer flag is reset before notifyDataSetChanged so the item count matches the now
        // empty list.
        adapter.footerShown = false;
        adapter.notifyDataSetChanged();
        showState(null, AppLanguage.str(R.string.loading_recipes), true, false);
        loadNextPage();
    }

    /** يسحب الصفحة الجاية من السيرفر ويزيدها للقائمة. */
    private void loadNextPage() {
        // Only one page request runs at a time. Once the server reports no more, scrolling stops
        // asking until the next reload.
        if (loading || !hasMore || !isAdded()) return;
        loading = true;
        pageFailed = false;
        adapter.notifyFooter(); // يظهر مؤشر التحميل بالأسفل

        // The generation is captured here and compared in both callbacks. A reload bumps it, so a
        // reply to an older query or filter is dropped and never touches items, loading or the
        // footer.
        final int gen = generation;
        // The offset is the number of items already held. After two full pages the next call asks
        // for offset 40 and limit 20. An empty query is sent as null so the server sees no search
        // at all.
        RetrofitClient.getMainApi().recipeCatalogList(items.size(), PAGE_SIZE,
                query.isEmpty() ? null : query,
                category,
                country)
                .enqueue(new Callback<RecipeCatalogResponse>() {
            @Override
            public void onResponse(@NonNull Call<RecipeCatalogResponse> call,
                                   @NonNull Response<RecipeCatalogResponse> response) {
                // If the fragment is detached or this is a stale generation, nothing is done.
                // Loading is then left to whatever reload already set.
                if (!isAdded() || gen != generation) return; // استعلام ملغي
                loading = false;
                RecipeCatalogResponse body = response.body();
                if (body == null || !body.isSuccess() || body.getRecipes() == null) {
                    onPageFailed("😕", AppLanguage.str(R.string.recipes_load_failed));
                    return;
                }

                // The old size is taken before addAll. The new rows are announced at that
                // position, and the footer that sat there is pushed to the new end.
                int start = items.size();
                items.addAll(body.getRecipes());
                // total = العدد الكلي المطابق للفلتر (يتغير مع البحث/التصنيف).
                // hasMore يجي من السيرفر، مو من استلام صفحة ناقصة.
                hasMore = body.hasMore();

                adapter.onPageAdded(start, body.getRecipes().size());

                // عداد الوصفات — يعكس الفلتر الحالي ويُحدَّث كل صفحة
                boolean unfiltered = query.isEmpty() && category == null && country == null;
                // The count is the server's total for the current filter, not the number loaded so
                // far.
                tvCount.setText(AppLanguage.plural(R.plurals.recipes_count, body.getTotal(), body.getTotal())
                        + (unfiltered ? AppLanguage.str(R.string.tap_recipe_to_view) : ""));

                // The list can be empty only when the first page returned nothing. The message
                // then depends on whether any filter or search is active.
                if (items.isEmpty()) {
                    showState("🍽", AppLanguage.str(unfiltered ? R.string.no_public_recipes : R.string.no_results),
                            false, false);
                } else {
                    layoutState.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<RecipeCatalogResponse> call, @NonNull Throwable t) {
                if (!isAdded() || gen != generation) return;
                loading = false;
                onPageFailed("📡", AppLanguage.str(R.string.no_internet));
            }
        });
    }

    /** فشل جلب صفحة: إن كانت الأولى نعرض ملء الحالة، وإلا نظهر زر إعادة محاولة في الفوتر. */
    private void onPageFailed(String emoji, String msg) {
        // A failed first page shows the full-screen retry, which calls reload. A failed later page
        // keeps the loaded cards and flips the footer to its retry, which calls loadNextPage.
        if (items.isEmpty()) {
            showState(emoji, msg, false, true);
        } else {
            pageFailed = true;
            adapter.notifyFooter();
        }
    }

    // ——— إظهار حالة (تحميل/فاضي/خطأ) — فقط خلال أول صفحة ———
    private void showState(String emoji, String msg, boolean isLoading, boolean showRetry) {
        layoutState.setVisibility(View.VISIBLE);
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        tvStateEmoji.setVisibility(emoji != null ? View.VISIBLE : View.GONE);
        if (emoji != null) tvStateEmoji.setText(emoji);
        tvStateText.setText(msg);
        btnRetry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    // ——— فتح تفاصيل وصفة عامة ———
    private void open(RecipeCatalogResponse.Item it) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.detail_container,
                        com.io.iousd.RecipeDetailFragment.newPreviewInstance(it))
                .addToBackStack(null)
                .commit();
    }

    // ================= Adapter (مع CardHolder مخفف وINFINITE SCROLL FOOTER) =================
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int TYPE_CARD = 0;
        static final int TYPE_FOOTER = 1;

        /** هل الفوتر (مؤشر تحميل/إعادة محاولة) ظاهر حالياً. */
        private boolean footerShown = false;
        /** مُعرّفات الكتالوج المضافة فعلاً للمكتبة (تُحدَّث بـ refreshAdded). */
        private final java.util.Set<Integer> addedIds = new java.util.HashSet<>();

        private boolean wantFooter() {
            // The footer never shows while the list is empty. First-page loading and errors go to
            // the full-screen state view instead.
            return !items.isEmpty() && (loading || pageFailed);
        }

        /** يُنفَّذ بعد ما تنضاف صفحة جديدة للقائمة ابتداءً من start. */
        void onPageAdded(int start, int count) {
            // Added ids are re-read from the local store on every page, so new cards bind with
            // current badges.
            refreshAddedIdsOnly();
            notifyItemRangeInserted(start, count);
            notifyFooter();
        }

        /** يحدّث حضور الفوتر (مؤشر/إعادة محاولة) بحسب حالة loading/pageFailed. */
        void notifyFooter() {
            // The footer's position is always items.size(), so this must run only after the
            // adapter has been told about any inserted cards. Otherwise the inserted, removed or
            // changed index points at a card.
            boolean want = wantFooter();
            if (want && !footerShown) {
                footerShown = true;
                notifyItemInserted(items.size());
            } else if (!want && footerShown) {
                footerShown = false;
                notifyItemRemoved(items.size());
            } else if (want) {
                // The footer is rebound so it can switch between spinner and retry text.
                notifyItemChanged(items.size()); // تبديل بين مؤشر ↔ إعادة محاولة
            }
        }

        /** يعيد مسح الكتالوجات المضافة ويعيد رسم الكروت (بدون إعادة جلب). */
        void refreshAdded() {
            refreshAddedIdsOnly();
            notifyDataSetChanged();
        }

        /** هل هذي الوصفة الجاهزة مضافة عندنا فعلاً؟ */
        boolean isInBook(RecipeCatalogResponse.Item it) {
            return addedIds.contains(it.getId());
        }

        private void refreshAddedIdsOnly() {
            addedIds.clear();
            for (com.io.iousd.data.model.Recipe r :
                    com.io.iousd.data.local.RecipeStore.load(requireContext())) {
                if (r.getCatalogId() != null) addedIds.add(r.getCatalogId());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The one position past the last card is the footer.
            return position < items.size() ? TYPE_CARD : TYPE_FOOTER;
        }

        @Override
        public int getItemCount() {
            return items.size() + (footerShown ? 1 : 0);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                android.content.Context ctx = parent.getContext();
                FrameLayout box = new FrameLayout(ctx);
                box.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DialogStyler.dp(ctx, 72)));
                ProgressBar spin = new ProgressBar(ctx);
                spin.setIndeterminateTintList(android.content.res.ColorStateList
                        .valueOf(ContextCompat.getColor(ctx, R.color.recipe_accent)));
                box.addView(spin, new FrameLayout.LayoutParams(DialogStyler.dp(ctx, 34), DialogStyler.dp(ctx, 34), Gravity.CENTER));
                TextView retry = new TextView(ctx);
                retry.setText(AppLanguage.str(R.string.load_more_failed));
                retry.setTextColor(ContextCompat.getColor(ctx, R.color.recipe_accent));
                retry.setTextSize(13.5f);
                retry.setGravity(Gravity.CENTER);
                box.addView(retry, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new FooterHolder(box, spin, retry);
            }
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recipe_card, parent, false);
            return new CardHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterHolder) {
                FooterHolder fh = (FooterHolder) holder;
                // The spinner shows while loading and the retry text after a failure, never both.
                fh.spinner.setVisibility(pageFailed ? View.GONE : View.VISIBLE);
                fh.retry.setVisibility(pageFailed ? View.VISIBLE : View.GONE);
                fh.retry.setOnClickListener(v -> loadNextPage());
                return;
            }

            CardHolder h = (CardHolder) holder;
            final RecipeCatalogResponse.Item it = items.get(position);
            com.io.iousd.data.model.Recipe r = RecipeCatalogUi.toRecipe(it);
            android.content.Context c = h.itemView.getContext();

            // أيقونة الكارت — الإيموجي
            h.emoji.setText(r.getIcon());
            // صورة الوصفة إن وُجد رابط لها
            if (it.getImageUrl() != null && !it.getImageUrl().isEmpty()) {
                h.photo.setVisibility(View.VISIBLE);
                Glide.with(h.photo).load(it.getImageUrl()).centerCrop().into(h.photo);
            } else {
                // The load is cleared before hiding so a recycled card does not keep or later
                // receive another recipe's photo.
                Glide.with(h.photo).clear(h.photo);        // لا تبقى صورة قديمة بعد recycle
                h.photo.setVisibility(View.GONE);
            }

            boolean inBook = addedIds.contains(it.getId());
            boolean isSel = selected.containsKey(it.getId());
            // شارة الحالة: بوضع التحديد دائماً (مربع/صح)، برا الوضع بس للمضافة (صح أخضر)
            h.badge.setVisibility((selecting || inBook) ? View.VISIBLE : View.GONE);
            // A recipe in the book shows the green check even when it is also in the basket.
            h.badge.setText(inBook ? "✅" : (isSel ? "☑️" : "⬜"));
            // Any badge listener is cleared so taps fall through to the card.
            h.badge.setOnClickListener(null);
            // Recipes already in the book are dimmed in selection mode to mark them as not
            // pickable.
            h.itemView.setAlpha(selecting && inBook ? 0.45f : 1f);
            // إطار الاختيار حول الكارت كاملاً
            if (h.itemView instanceof com.google.android.material.card.MaterialCardView) {
                com.google.android.material.card.MaterialCardView mc =
                        (com.google.android.material.card.MaterialCardView) h.itemView;
                mc.setStrokeColor(ContextCompat.getColor(c, R.color.recipe_accent));
                // The stroke is set on every bind: 3dp around a picked card, none otherwise, so
                // recycled cards never keep a frame.
                mc.setStrokeWidth(isSel ? DialogStyler.dp(c, 3) : 0);
            }
            String cat = r.getCategory();
            boolean hasCat = cat != null && !cat.isEmpty();
            // The chip is hidden when there is no category. Its text is still set from the empty
            // value.
            h.category.setVisibility(hasCat ? View.VISIBLE : View.GONE);
            h.category.setText(RecipeUtils.categoryEmoji(cat) + " "
                    + BuiltInNames.display(cat));
            h.category.setBackgroundTintList(android.content.res.ColorStateList
                    .valueOf(ContextCompat.getColor(c, R.color.recipe_accent)));
            h.title.setText(r.getTitle());

            StringBuilder meta = new StringBuilder();
            if (r.getCountry() != null && !r.getCountry().isEmpty()) {
                meta.append(RecipeUtils.countryFlag(r.getCountry())).append("  ");
            }
            // Time appears only when positive. Servings always appear, and the add count only when
            // above zero.
            if (r.getTotalMinutes() > 0) {
                meta.append("⏱ ")
                        .append(RecipeUtils.minutesText(r.getTotalMinutes()))
                        .append("  •  ");
            }
            meta.append("👥 ").append(r.getServings());
            if (it.getAdds() > 0) meta.append("  •  ➕ ").append(it.getAdds());
            h.meta.setText(meta.toString());

            if (it.getBy() != null && !it.getBy().isEmpty()) {
                h.by.setVisibility(View.VISIBLE);
                h.by.setText("👤 " + it.getBy());
            } else {
                h.by.setVisibility(View.GONE);
            }

            h.itemView.setOnClickListener(v -> {
                if (selecting) toggle(it); else open(it);
            });
            h.itemView.setOnLongClickListener(v -> {
                // A long press during a batch is consumed with no effect.
                if (addingSelected) return true; // دفعة قيد التنفيذ — ما ندخل تحديد
                // A long press enters selection mode and flips this card. For a recipe already in
                // the book the mode still opens, but only the toast appears.
                if (!selecting) setSelecting(true);
                toggle(it);
                return true;
            });
        }

        class CardHolder extends RecyclerView.ViewHolder {
            final TextView emoji, badge, category, title, meta, by;
            final android.widget.ImageView photo;
            CardHolder(@NonNull View v) {
                super(v);
                emoji = v.findViewById(R.id.tvRecipeCardEmoji);
                photo = v.findViewById(R.id.ivRecipeCardPhoto);
                badge = v.findViewById(R.id.tvRecipeCardFavorite);   // شارة ✅/☑️/⬜
                category = v.findViewById(R.id.tvRecipeCardCategory);
                title = v.findViewById(R.id.tvRecipeCardTitle);
                meta = v.findViewById(R.id.tvRecipeCardMeta);
                by = v.findViewById(R.id.tvRecipeCardBy);
            }
        }

        class FooterHolder extends RecyclerView.ViewHolder {
            final ProgressBar spinner;
            final TextView retry;
            FooterHolder(@NonNull View v, ProgressBar spinner, TextView retry) {
                super(v);
                this.spinner = spinner;
                this.retry = retry;
            }
        }
    }
}
