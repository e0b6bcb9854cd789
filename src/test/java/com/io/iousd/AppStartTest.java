/*
 * Launches the main activity under Robolectric, then selects each bottom navigation item in turn.
 * After each selection it checks that the pager moved to the expected page and that the page holds
 * the right fragment with its view created.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndEachTabOpensFromTheBottomNavigation() {
        // setup() takes the activity through create, start and resume, so its views and pager
        // exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        int[] items = {R.id.nav_recipes, R.id.nav_saved, R.id.nav_wallet, R.id.nav_todo, R.id.nav_home};
        Class<?>[] screens = {RecipesFragment.class, SavedFuelFragment.class, WalletFragment.class,
                TodoFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            // Running the main looper's pending work lets the page change and its fragment
            // transaction finish before the assertions.
            shadowOf(Looper.getMainLooper()).idle();
            // The items are listed from pager page 1 onward, with Home last at page 0: recipes at
            // i = 0 gives (0 + 1) % 5 = 1, and Home at i = 4 gives 5 % 5 = 0.
            int position = (i + 1) % 5;
            assertEquals(position, pager.getCurrentItem());
            // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, and
            // the default item id equals the position.
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
            assertNotNull(page);
            assertEquals(screens[i], page.getClass());
            assertNotNull(page.getView());
        }
    }
}
