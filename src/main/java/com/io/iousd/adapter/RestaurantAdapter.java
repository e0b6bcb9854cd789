/*
 * Shows restaurant rows with a name, an optional location, a remote image that falls back to a
 * text icon, a favorite star and an optional menu link. setData diffs the new list against the
 * current one, swaps it in and then dispatches row updates. favoriteIds is the favorite state read
 * by every row: setFavorites replaces it and rebinds all rows. A star tap toggles one id, saves it
 * through PreferencesManager, redraws only that row's star and reports a copy of the set to the
 * optional listener. A favorite tap never reorders rows; order changes only through setData.
 */
package com.io.iousd.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.Restaurant;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * RecyclerView adapter for restaurants.
 * Restaurant images are loaded from remote URLs using Glide.
 */
public class RestaurantAdapter extends RecyclerView.Adapter<RestaurantAdapter.ViewHolder> {

    /**
     * setData keeps the caller's list by reference rather than copying it, so the caller should
     * not change it afterwards.
     */
    private List<Restaurant> restaurantList = new ArrayList<>();
    /**
     * Optional; while it is null, favorite taps are still stored locally and saved through
     * PreferencesManager.
     */
    private OnFavoriteChangedListener favoriteListener;

    /** Base URL for restaurant images */
    private static final String IMAGE_BASE_URL = "http://restaurant-images.example/files/images/restaurant/";

    /**
     * Receives a snapshot of the whole favorite set and whether the tapped restaurant has just
     * become a favorite.
     */
    public interface OnFavoriteChangedListener {
        void onFavoriteChanged(Set<String> favoriteIds, boolean isFavorite);
    }

    /** Local favorite state by restaurant id. */
    private final Set<String> favoriteIds = new HashSet<>();

    public void setOnFavoriteChangedListener(OnFavoriteChangedListener listener) {
        this.favoriteListener = listener;
    }

    /**
     * Diff-updates the list, matching items by id (or identity when an id is missing).
     */
    public void setData(List<Restaurant> newList) {
        // The current list is captured before the field is reassigned, so the diff callback
        // compares the old rows with the new ones.
        List<Restaurant> oldList = restaurantList;
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldList.size(); }
            @Override public int getNewListSize() { return newList.size(); }

            // Items match by id when both have one. If either id is null, they match only when
            // they are the same object, so two id-less copies of one restaurant are diffed as a
            // removal plus an insertion.
            @Override
            public boolean areItemsTheSame(int i, int j) {
                Restaurant a = oldList.get(i), b = newList.get(j);
                return (a.getId() != null && b.getId() != null)
                        ? a.getId().equals(b.getId()) : a == b;
            }

            // Only the four displayed text and link fields are compared; favorite state is not,
            // which is why setFavorites rebinds everything instead of relying on the diff.
            @Override
            public boolean areContentsTheSame(int i, int j) {
                Restaurant a = oldList.get(i), b = newList.get(j);
                return a == b
                        || (Objects.equals(a.getName(), b.getName())
                        && Objects.equals(a.getLocation(), b.getLocation())
                        && Objects.equals(a.getImage(), b.getImage())
                        && Objects.equals(a.getMenuLink(), b.getMenuLink()));
            }
        });
        // The field is assigned before dispatching, because the resulting notifications can
        // trigger binds that read restaurantList.
        this.restaurantList = newList;
        result.dispatchUpdatesTo(this);
    }

    /** Replaces the local favorite set and rebinds all rows. */
    public void setFavorites(Set<String> ids) {
        favoriteIds.clear();
        // A null argument clears every favorite.
        if (ids != null) {
            favoriteIds.addAll(ids);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_restaurant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Restaurant restaurant = restaurantList.get(position);
        holder.tvName.setText(restaurant.getName());
        FullTextPopup.attach(holder.tvName, restaurant.getName(),
                AppLanguage.str(R.string.restaurant_name), "\uD83C\uDF7D", FullTextPopup.Accent.RESTAURANT);

        String location = restaurant.getLocation();
        // A location of only whitespace counts as missing. The click listener is then removed as
        // well, so a recycled row does not open the previous restaurant's popup.
        boolean hasLocation = location != null && !location.trim().isEmpty();
        holder.tvLocation.setText(hasLocation ? location.trim() : "");
        holder.tvLocation.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
        holder.tvLocation.setOnClickListener(hasLocation ? v -> FullTextPopup.show(v.getContext(),
                restaurant.getName(), location.trim(), "\uD83D\uDCCD", FullTextPopup.Accent.RESTAURANT) : null);
        holder.tvLocation.setClickable(hasLocation);

        // A restaurant without an id is never found in the set, so it always shows an empty star.
        boolean isFav = favoriteIds.contains(restaurant.getId());
        bindFavorite(holder, isFav);
        // The lambda reads favoriteIds at tap time, so the toggle follows the current state rather
        // than the isFav value from binding.
        holder.btnFavorite.setOnClickListener(v -> {
            String id = restaurant.getId();
            // Restaurants without an id cannot be favorited, so the tap is ignored.
            if (id == null) return;

            // Update local state first — no list re-sort, just animate the tap.
            boolean becameFav = !favoriteIds.contains(id);
            // Example: if id r1 is absent, becameFav is true, r1 is added and saved as a favorite,
            // the star is filled and the pop animation runs; a second tap reverses each step.
            if (becameFav) favoriteIds.add(id); else favoriteIds.remove(id);
            PreferencesManager.setRestaurantFavorite(v.getContext(), id, becameFav);
            bindFavorite(holder, becameFav);
            popStar(holder.btnFavorite);

            if (favoriteListener != null) {
                // A copy is passed so the listener cannot change the adapter's set and keeps a
                // stable snapshot.
                favoriteListener.onFavoriteChanged(new HashSet<>(favoriteIds), becameFav);
            }
        });

        // Load image from remote URL using Glide
        String imageUrl = restaurant.getImage();
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            // Build full URL if relative path
            String url = imageUrl;
            // An image value without an http or https prefix is treated as relative: for example,
            // pizza.jpg is trimmed and appended to what RetrofitClient.base returns for the
            // default and path given.
            if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                url = com.io.iousd.data.api.RetrofitClient.base(IMAGE_BASE_URL, "files/images/restaurant/") + imageUrl.trim();
            }
            holder.tvIcon.setVisibility(View.GONE);
            holder.ivImage.setVisibility(View.VISIBLE);
            Glide.with(holder.itemView.getContext())
                    .load(url)
                    .centerCrop()
                    .listener(new RequestListener<Drawable>() {
                        // On failure the row switches back to the text icon; returning false lets
                        // Glide finish its normal failure handling.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.ivImage.setVisibility(View.GONE);
                            holder.tvIcon.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.ivImage);
        } else {
            holder.ivImage.setVisibility(View.GONE);
            holder.tvIcon.setVisibility(View.VISIBLE);
        }

        // The menu button shows only for a non-empty link; a tap opens it with an ACTION_VIEW
        // intent in whatever app handles it.
        if (restaurant.getMenuLink() != null && !restaurant.getMenuLink().isEmpty()) {
            holder.btnMenu.setVisibility(View.VISIBLE);
            holder.btnMenu.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(restaurant.getMenuLink()));
                try {
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open this link, so the tap does nothing.
                }
            });
        } else {
            holder.btnMenu.setVisibility(View.GONE);
        }
    }

    /**
     * The icon, tint and accessibility description all depend on isFav, so the drawn star and the
     * spoken label stay in step.
     */
    private void bindFavorite(ViewHolder holder, boolean isFav) {
        holder.btnFavorite.setImageResource(isFav ? R.drawable.ic_star : R.drawable.ic_star_outline);
        holder.btnFavorite.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(holder.itemView.getContext(),
                        isFav ? R.color.gold_color : R.color.text_tertiary)));
        holder.btnFavorite.setContentDescription(AppLanguage.str(
                isFav ? R.string.favorite_remove : R.string.favorite_add));
    }

    /**
     * Any running animation is cancelled first, so rapid taps restart the pop from scale 0.6
     * instead of stacking. Overshoot tension 3 carries the scale past 1 before it settles at 1
     * within 280 ms.
     */
    private void popStar(View v) {
        v.animate().cancel();
        v.setScaleX(0.6f);
        v.setScaleY(0.6f);
        v.animate().scaleX(1f).scaleY(1f)
         .setDuration(280).setInterpolator(new OvershootInterpolator(3f)).start();
    }

    @Override
    public int getItemCount() {
        return restaurantList.size();
    }

    /**
     * The fields are assigned once in the constructor and reused on every bind of this row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvLocation, tvIcon;
        ImageView ivImage, btnMenu, btnFavorite;

        ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvRestaurantName);
            tvLocation = view.findViewById(R.id.tvRestaurantLocation);
            tvIcon = view.findViewById(R.id.tvRestaurantIcon);
            ivImage = view.findViewById(R.id.ivRestaurantImage);
            btnMenu = view.findViewById(R.id.btnViewMenu);
            btnFavorite = view.findViewById(R.id.btnFavoriteRestaurant);
        }
    }
}
