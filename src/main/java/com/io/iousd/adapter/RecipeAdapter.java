/*
 * Turns a list of Recipe objects into card rows. setItems copies the caller's list and redraws
 * every card, onCreateViewHolder inflates a card, and Holder looks up its child views once.
 * onBindViewHolder then fills those views from one recipe. Taps on a card or on its favorite
 * control go to the Listener passed to the constructor, and the adapter never changes a recipe
 * itself.
 */
package com.io.iousd.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.RecipeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Card-style list for the recipe screen.
 */
public class RecipeAdapter extends RecyclerView.Adapter<RecipeAdapter.Holder> {

    /**
     * Callbacks supplied by the host screen; the adapter only hands over the tapped Recipe, and
     * the host decides what opening or toggling means.
     */
    public interface Listener {
        void onOpen(Recipe recipe);
        void onToggleFavorite(Recipe recipe);
    }

    private final Listener listener;
    private final List<Recipe> items = new ArrayList<>();

    public RecipeAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later edits to the caller's list show
     * only after another setItems call; every card is rebound because no diff is computed.
     */
    public void setItems(List<Recipe> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recipe_card, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Recipe r = items.get(position);
        Context ctx = h.itemView.getContext();

        h.tvEmoji.setText(r.getIcon());

        // The photo appears only when the path is non-null and the file exists. Otherwise the
        // Glide request is cleared so that a recycled card does not keep the previous recipe's
        // photo. The emoji text is set in both cases.
        File imageFile = r.getImagePath() != null ? new File(r.getImagePath()) : null;
        if (imageFile != null && imageFile.exists()) {
            h.ivPhoto.setVisibility(View.VISIBLE);
            Glide.with(h.ivPhoto)
                    .load(imageFile)
                    .centerCrop()
                    .into(h.ivPhoto);
        } else {
            Glide.with(h.ivPhoto).clear(h.ivPhoto);
            h.ivPhoto.setVisibility(View.GONE);
        }

        // The glyph reflects isFavorite as bound; a tap only notifies the listener, so the glyph
        // changes only after the host updates the data and calls setItems again.
        h.tvFavorite.setText(r.isFavorite() ? "\u2B50" : "\u2606");
        h.tvFavorite.setTextColor(ContextCompat.getColor(ctx, R.color.recipe_accent));
        h.tvFavorite.setOnClickListener(v -> listener.onToggleFavorite(r));

        // A null or empty category hides the chip; otherwise the label is RecipeUtils' emoji, a
        // space, then the display name.
        String category = r.getCategory();
        if (category != null && !category.isEmpty()) {
            h.tvCategory.setVisibility(View.VISIBLE);
            h.tvCategory.setText(RecipeUtils.categoryEmoji(category) + " "
                    + BuiltInNames.display(category));
            h.tvCategory.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.recipe_accent)));
        } else {
            h.tvCategory.setVisibility(View.GONE);
        }

        h.tvTitle.setText(r.getTitle());

        // Example: 45 total minutes, 4 servings and 6 ingredients gives the time part, a bullet,
        // the servings part, a bullet and the count 6. Time is left out when it is zero or less,
        // and the count when the list is empty; servings always appear. getIngredients must not
        // return null here.
        StringBuilder meta = new StringBuilder();
        if (r.getTotalMinutes() > 0) {
            meta.append("\u23F1 ").append(RecipeUtils.minutesText(r.getTotalMinutes())).append("  \u2022  ");
        }
        meta.append("\uD83D\uDC65 ").append(r.getServings());
        if (!r.getIngredients().isEmpty()) {
            meta.append("  \u2022  \uD83E\uDDC2 ").append(r.getIngredients().size());
        }
        h.tvMeta.setText(meta.toString());

        // The creator line shows only for recipes with a sync creator id that differs from this
        // device's id. A null or empty creator name falls back to the localized member string.
        String creatorId = r.getSyncCreatedBy();
        if (creatorId != null && !creatorId.equals(PreferencesManager.getDeviceId(ctx))) {
            String creatorName = r.getSyncCreatedByName();
            h.tvBy.setText("\uD83D\uDC64 " + (creatorName == null || creatorName.isEmpty()
                    ? AppLanguage.str(R.string.member) : creatorName));
            h.tvBy.setVisibility(View.VISIBLE);
        } else {
            h.tvBy.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> listener.onOpen(r));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches each card's child views so findViewById runs once per inflated card rather than on
     * every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView tvEmoji;
        final ImageView ivPhoto;
        final TextView tvFavorite;
        final TextView tvCategory;
        final TextView tvTitle;
        final TextView tvMeta;
        final TextView tvBy;

        Holder(@NonNull View v) {
            super(v);
            tvEmoji = v.findViewById(R.id.tvRecipeCardEmoji);
            ivPhoto = v.findViewById(R.id.ivRecipeCardPhoto);
            tvFavorite = v.findViewById(R.id.tvRecipeCardFavorite);
            tvCategory = v.findViewById(R.id.tvRecipeCardCategory);
            tvTitle = v.findViewById(R.id.tvRecipeCardTitle);
            tvMeta = v.findViewById(R.id.tvRecipeCardMeta);
            tvBy = v.findViewById(R.id.tvRecipeCardBy);
        }
    }
}
