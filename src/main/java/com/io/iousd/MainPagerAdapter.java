/*
 * Maps each page index of the activity's ViewPager2 to a newly created tab fragment;
 * FragmentStateAdapter calls createFragment when a page needs a fragment and getItemCount to size
 * the pager, so the constants and the count must stay in step.
 */
package com.io.iousd;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Supplies the tab pages for {@link MainActivity}'s swipe pager:
 * Home, Recipes, Saved-fuel, Wallet, Todo.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    public static final int POSITION_HOME = 0;
    public static final int POSITION_RECIPES = 1;
    public static final int POSITION_SAVED = 2;
    public static final int POSITION_WALLET = 3;
    public static final int POSITION_TODO = 4;

    public MainPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any index not matching a constant, including out-of-range ones, falls through to the
        // Home page.
        switch (position) {
            case POSITION_RECIPES:
                return new RecipesFragment();
            case POSITION_SAVED:
                return new SavedFuelFragment();
            case POSITION_WALLET:
                return new WalletFragment();
            case POSITION_TODO:
                return new TodoFragment();
            case POSITION_HOME:
            default:
                return new HomeFragment();
        }
    }

    @Override
    public int getItemCount() {
        // One page per POSITION_ constant, so indices 0 to 4 reach createFragment.
        return 5;
    }
}
