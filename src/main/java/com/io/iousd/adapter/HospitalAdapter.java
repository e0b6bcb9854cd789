package com.io.iousd.adapter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.Hospital;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class HospitalAdapter extends RecyclerView.Adapter<HospitalAdapter.ViewHolder> {

    private List<Hospital> hospitalList = new ArrayList<>();

    /**
     * Favorite ids are persisted through {@link com.io.iousd.data.local.PreferencesManager};
     * this set is their in-memory mirror, seeded through {@link #setFavorites(Set)}.
     */
    private final Set<String> favoriteIds = new HashSet<>();

    /**
     * Optional; when it is null, a star tap still updates and persists the favorite but notifies
     * nobody.
     */
    private OnFavoriteChangedListener favoriteListener;

    /** Called when a star is toggled. */
    public interface OnFavoriteChangedListener {
        /**
         * favoriteIds is a copy taken after the toggle, so the receiver can keep it or change it
         * without affecting the adapter.
         */
        void onFavoriteChanged(Set<String> favoriteIds, boolean nowFavorite);
    }

    public void setOnFavoriteChangedListener(OnFavoriteChangedListener listener) {
        this.favoriteListener = listener;
    }

    /** Seeds the in-memory favorite mirror and redraws so the stars match. */
    public void setFavorites(Set<String> ids) {
        // Clearing first drops ids missing from the new set; a null set leaves no favorites.
        favoriteIds.clear();
        if (ids != null) favoriteIds.addAll(ids);
        notifyDataSetChanged();
    }

    public void setData(List<Hospital> data) {
        // Diffed instead of notifyDataSetChanged(), so only changed rows are rebound.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return hospitalList.size(); }
            @Override public int getNewListSize() { return data.size(); }

            @Override
            public boolean areItemsTheSame(int oldPos, int newPos) {
                Hospital a = hospitalList.get(oldPos);
                Hospital b = data.get(newPos);
                // Without ids on both sides, two hospitals count as the same row only if they are
                // the same object.
                if (a.getId() == null || b.getId() == null) return a == b;
                return a.getId().equals(b.getId());
            }

            @Override
            public boolean areContentsTheSame(int oldPos, int newPos) {
                Hospital a = hospitalList.get(oldPos);
                Hospital b = data.get(newPos);
                // Only the name and the three phone fields are compared; favorite state is left
                // out because setFavorites and star taps repaint stars themselves.
                return a == b
                        || (Objects.equals(a.getName(), b.getName())
                        && Objects.equals(a.getPhone(), b.getPhone())
                        && Objects.equals(a.getPhone1(), b.getPhone1())
                        && Objects.equals(a.getPhone2(), b.getPhone2()));
            }
        });
        // Assigned before dispatching, so the rows rebound by the dispatched updates read the new
        // list.
        this.hospitalList = data;
        diff.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_hospital, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Hospital hospital = hospitalList.get(position);
        holder.tvName.setText(hospital.getName());

        // Tap the name for the full text when it is cut off.
        FullTextPopup.attach(holder.tvName, hospital.getName(),
                AppLanguage.str(R.string.hospital_name), "🏥",
                FullTextPopup.Accent.HOSPITAL);

        // ---- Favorite star -------------------------------------------------
        bindFavorite(holder, favoriteIds.contains(hospital.getId()));
        // The click listener is set again on every bind and captures this bind's hospital, so a
        // recycled holder never toggles the previous hospital.
        holder.btnFavorite.setOnClickListener(v -> {
            String id = hospital.getId();
            if (id == null) return; // can't key a favorite without an id
            // The toggle reads and writes the in-memory set, which must have been seeded by
            // setFavorites to match storage.
            boolean nowFavorite = !favoriteIds.contains(id);
            if (nowFavorite) favoriteIds.add(id); else favoriteIds.remove(id);

            // Persist first, then repaint -- so the star never shows a state
            // the storage doesn't agree with.
            PreferencesManager.setHospitalFavorite(v.getContext(), id, nowFavorite);
            bindFavorite(holder, nowFavorite);
            popStar(holder.btnFavorite);

            // Read into a local once, so the null check and the call use the same listener.
            OnFavoriteChangedListener l = favoriteListener;
            if (l != null) l.onFavoriteChanged(new HashSet<>(favoriteIds), nowFavorite);
        });

        // ---- Phone rows ----------------------------------------------------
        List<String> phones = new ArrayList<>();
        // The order phone, phone1, phone2 is kept, and trimmed blank values are skipped. For
        // example, " 123 ", "", "456" gives ["123", "456"].
        addIfPresent(phones, hospital.getPhone());
        addIfPresent(phones, hospital.getPhone1());
        addIfPresent(phones, hospital.getPhone2());

        // Recycled holders still hold the previous hospital's rows, so they are removed before
        // rebuilding.
        holder.layoutPhones.removeAllViews();
        for (String number : phones) {
            holder.layoutPhones.addView(makePhoneRow(holder.itemView.getContext(), number));
        }
        holder.layoutPhones.setVisibility(phones.isEmpty() ? View.GONE : View.VISIBLE);

        // Quick-dial button uses the first present number.
        if (!phones.isEmpty()) {
            // Copied into a local so the lambda captures a fixed number.
            String primary = phones.get(0);
            holder.btnCall.setVisibility(View.VISIBLE);
            holder.btnCall.setOnClickListener(v ->
                    dial(v.getContext(), primary));
        } else {
            // Hidden when no number exists, so a recycled button never dials the previous
            // hospital's number.
            holder.btnCall.setVisibility(View.GONE);
        }
    }

    /**
     * The drawable, its tint and the content description are all driven by
     * the same boolean, so they can't disagree.
     */
    private void bindFavorite(ViewHolder holder, boolean isFavorite) {
        // Runs both on bind and after a tap, so recycled rows and toggled rows end up looking the
        // same.
        holder.btnFavorite.setImageResource(
                isFavorite ? R.drawable.ic_star : R.drawable.ic_star_outline);
        holder.btnFavorite.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(holder.itemView.getContext(),
                        isFavorite ? R.color.gold_color : R.color.text_tertiary)));
        holder.btnFavorite.setContentDescription(
                AppLanguage.str(isFavorite ? R.string.favorite_remove : R.string.favorite_add));
    }

    /** A small spring so the tap visibly registers. */
    private void popStar(View star) {
        // Cancelling first lets a quick second tap restart from 0.6 instead of continuing the
        // running animation.
        star.animate().cancel();
        star.setScaleX(0.6f);
        star.setScaleY(0.6f);
        star.animate()
                .scaleX(1f).scaleY(1f)
                .setDuration(280)
                .setInterpolator(new OvershootInterpolator(3f))
                .start();
    }

    private static void addIfPresent(List<String> list, String value) {
        // Stores the trimmed value, so both the shown text and the dial string have no outer
        // spaces.
        if (value != null && !value.trim().isEmpty()) list.add(value.trim());
    }

    /** A tappable, copyable phone row; the whole line is one target. */
    private TextView makePhoneRow(Context context, String number) {
        TextView row = new TextView(context);
        row.setText(number);
        row.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);

        // A phone number is digits: keep them in a left-to-right run even inside
        // an Arabic listing, or grouped numbers render in an order nobody reads.
        row.setTextDirection(View.TEXT_DIRECTION_LTR);
        // View start follows the layout direction, so the row aligns right in an RTL layout while
        // its digits stay in LTR order.
        row.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        int pad = dp(context, 4);
        row.setPadding(0, pad, 0, pad);
        row.setCompoundDrawablePadding(dp(context, 6));

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_phone);
        if (icon != null) {
            // mutate gives this row its own drawable state, so the tint does not change the shared
            // phone icon elsewhere.
            icon = icon.mutate();
            icon.setTint(ContextCompat.getColor(context, R.color.text_tertiary));
            int size = dp(context, 14);
            icon.setBounds(0, 0, size, size);
            // The relative start slot puts the icon on the left in LTR and on the right in RTL.
            row.setCompoundDrawablesRelative(icon, null, null, null);
        }

        TypedValue ripple = new TypedValue();
        // Resolving the theme attribute gives the standard touch feedback resource for a
        // background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);

        row.setOnClickListener(v -> dial(v.getContext(), number));
        // Returning true consumes the long press, so the click that would dial is not triggered as
        // well.
        row.setOnLongClickListener(v -> {
            ClipboardManager cm = (ClipboardManager)
                    v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("phone", number));
                Toast.makeText(v.getContext(),
                        AppLanguage.str(R.string.number_copied, number),
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        return row;
    }

    private static void dial(Context context, String number) {
        // Strip anything that isn't dialable before opening the dialer.
        String cleaned = number.replaceAll("[^0-9+]", "");
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cleaned));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No dialer on this device; the number can still be copied with a long press.
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with rounding. For example, 14 dp at density 2.75 is 38.5, which
        // becomes 39 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getItemCount() {
        return hospitalList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView btnFavorite;
        TextView tvName;
        LinearLayout layoutPhones;
        ImageView btnCall;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            btnFavorite = itemView.findViewById(R.id.btnFavoriteHospital);
            tvName = itemView.findViewById(R.id.tvHospitalName);
            layoutPhones = itemView.findViewById(R.id.layoutHospitalPhones);
            btnCall = itemView.findViewById(R.id.btnCall);
        }
    }
}
