package com.io.iousd.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;

/**
 * Shared helper for the icon-picker chip groups offering vehicle, wallet, and
 * todo-list icons.
 */
public final class IconPicker {

    public static final String[] VEHICLE_ICONS = {
        "\uD83D\uDE97",      // 🚗 Car
        "\uD83D\uDE99",      // 🚙 SUV
        "\uD83D\uDE95",      // 🚕 Taxi
        "\uD83D\uDE90",      // 🚐 Van
        "\uD83D\uDE9A",      // 🚚 Delivery truck
        "\uD83D\uDE9B",      // 🚛 Lorry
        "\uD83C\uDFCD\uFE0F", // 🏍️ Motorcycle
        "\uD83D\uDEF5",      // 🛵 Scooter
        "\uD83D\uDEB2",      // 🚲 Bicycle
        "\uD83D\uDE8C",      // 🚌 Bus
        "\uD83D\uDE9C",      // 🚜 Tractor
        "\u26FD",             // ⛽ Fuel
        "\uD83D\uDEE2\uFE0F", // 🛢️ Oil drum
        "\uD83D\uDD27",       // 🔧 Wrench
        "\uD83E\uDDF0",       // 🧰 Toolkit
        "\uD83D\uDD0B"        // 🔋 Battery/EV
    };

    /**
     * The zero-width-joiner sequences below, such as the family, are each one icon and one chip,
     * despite spanning several chars.
     */
    public static final String[] WALLET_ICONS = {
        // Currency & payment
        "\uD83D\uDCB0",      // 💰 Money bag
        "\uD83D\uDCB5",      // 💵 Dollar bill
        "\uD83D\uDCB4",      // 💴 Yen bill
        "\uD83D\uDCB6",      // 💶 Euro bill
        "\uD83D\uDCB7",      // 💷 Pound bill
        "\uD83D\uDCB3",      // 💳 Credit card
        "\uD83E\uDE99",      // 🪙 Coin
        "\uD83E\uDDFE",      // 🧾 Receipt
        "\uD83D\uDCB8",      // 💸 Money with wings
        "\uD83C\uDFE6",      // 🏦 Bank
        "\uD83D\uDCC8",      // 📈 Trending up
        "\uD83D\uDCC9",      // 📉 Trending down
        "\uD83D\uDCB9",      // 💹 Chart increasing with yen
        "\uD83E\uDD11",      // 🤑 Money-mouth face
        "\uD83C\uDFE7",      // 🏧 ATM
        // Shopping & retail
        "\uD83D\uDED2",      // 🛒 Shopping cart
        "\uD83D\uDECD\uFE0F", // 🛍️ Shopping bags
        "\uD83C\uDFEC",      // 🏬 Department store
        "\uD83C\uDFEA",      // 🏪 Convenience store
        // Generic & gift
        "\uD83C\uDFF7\uFE0F", // 🏷️ Label
        "\uD83D\uDCE6",      // 📦 Package
        "\uD83C\uDF81",      // 🎁 Gift
        "\uD83E\uDD1D",      // 🤝 Handshake
        "\uD83D\uDCBC",      // 💼 Briefcase
        "\uD83D\uDCCB",      // 📋 Clipboard
        // People & groups
        "\uD83D\uDC68",      // 👨 Man
        "\uD83D\uDC69",      // 👩 Woman
        "\uD83E\uDDD1",      // 🧑 Person
        "\uD83D\uDC74",      // 👴 Old man
        "\uD83D\uDC75",      // 👵 Old woman
        "\uD83E\uDDD3",      // 🧓 Older person
        "\uD83D\uDC76",      // 👶 Baby
        "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66", // 👨‍👩‍👧‍👦 Family
        "\uD83D\uDE4B",      // 🙋 Person raising hand
        "\uD83D\uDE4B\u200D\u2640\uFE0F", // 🙋‍♀️ Woman raising hand
        "\uD83D\uDE4B\u200D\u2642\uFE0F", // 🙋‍♂️ Man raising hand
        // Professions
        "\uD83D\uDC68\u200D\uD83D\uDCBC", // 👨‍💼 Businessman
        "\uD83D\uDC69\u200D\uD83D\uDCBC", // 👩‍💼 Businesswoman
        "\uD83D\uDC68\u200D\u2695\uFE0F", // 👨‍⚕️ Male doctor
        "\uD83D\uDC69\u200D\u2695\uFE0F", // 👩‍⚕️ Female doctor
        "\uD83D\uDC68\u200D\uD83C\uDF73", // 👨‍🍳 Male cook
        "\uD83D\uDC69\u200D\uD83C\uDF73", // 👩‍🍳 Female cook
        "\uD83D\uDC68\u200D\uD83C\uDF93", // 👨‍🎓 Male student
        "\uD83D\uDC69\u200D\uD83C\uDF93", // 👩‍🎓 Female student
        "\uD83D\uDC68\u200D\uD83C\uDFEB", // 👨‍🏫 Male teacher
        "\uD83D\uDC69\u200D\uD83C\uDFEB", // 👩‍🏫 Female teacher
        "\uD83E\uDDD1\u200D\uD83D\uDCBB", // 🧑‍💻 Technologist
        "\uD83E\uDDD1\u200D\uD83C\uDF3E", // 🧑‍🌾 Farmer
        "\uD83D\uDC77",      // 👷 Worker
        "\uD83D\uDC77\u200D\u2640\uFE0F", // 👷‍♀️ Woman construction worker
        // Places & transport
        "\uD83C\uDFE0",      // 🏠 House
        "\uD83D\uDE97",      // 🚗 Car
        "\u26FD",             // ⛽ Fuel
        "\uD83C\uDF7D\uFE0F", // 🍽️ Dining
        "\u2615",             // ☕ Coffee
        "\uD83C\uDF55",      // 🍕 Food
        "\uD83C\uDFE5",      // 🏥 Hospital
        "\uD83D\uDC8A",      // 💊 Medicine
        "\uD83D\uDCF1",      // 📱 Mobile
        "\uD83D\uDCBB",      // 💻 Computer
        "\uD83C\uDF93",      // 🎓 Education
        "\u2708\uFE0F",       // ✈️ Travel
        // Activities
        "\uD83C\uDFAE",      // 🎮 Gaming
        "\uD83D\uDCDA",      // 📚 Books / study
        "\uD83C\uDFAC",      // 🎬 Movies
        "\uD83C\uDFB5",      // 🎵 Music
        "\u26BD",             // ⚽ Sports
        "\uD83C\uDFCB\uFE0F", // 🏋️ Fitness
        "\uD83E\uDDD8",      // 🧘 Wellness
        // Pets & misc
        "\uD83D\uDC3E",      // 🐾 Pets
        "\uD83D\uDC57",      // 👗 Clothing
        "\uD83D\uDC5F",      // 👟 Shoes
        "\uD83D\uDD27",      // 🔧 Repairs
        "\uD83D\uDD11",      // 🔑 Keys
        "\uD83D\uDCA1",      // 💡 Utilities
        "\uD83C\uDF89",      // 🎉 Celebration
        "\uD83D\uDCCC",      // 📌 Pin
        "\u2795"              // ➕ Plus
    };

    /**
     * Order here is the order chips appear in the group.
     */
    public static final String[] TODO_LIST_ICONS = {
        // General & productivity
        "\uD83D\uDCDD",          // 📝 Memo
        "\u2705",                 // ✅ Check mark
        "\uD83D\uDCCB",          // 📋 Clipboard
        "\uD83D\uDDD3\uFE0F",    // 🗓️ Spiral calendar
        "\uD83D\uDCC5",          // 📅 Date
        "\u2B50",                 // ⭐ Star
        "\uD83C\uDFAF",          // 🎯 Target
        "\uD83D\uDCCC",          // 📌 Pin
        "\uD83D\uDCA1",          // 💡 Idea
        "\uD83D\uDD16",          // 🔖 Bookmark
        "\uD83D\uDCCE",          // 📎 Paperclip
        "\uD83D\uDDC2\uFE0F",    // 🗂️ Card index dividers
        // Home & household
        "\uD83C\uDFE0",          // 🏠 House
        "\uD83E\uDDF9",          // 🧹 Broom
        "\uD83E\uDDFA",          // 🧺 Basket
        "\uD83E\uDDFD",          // 🧽 Sponge
        "\uD83D\uDECF\uFE0F",    // 🛏️ Bed
        "\uD83D\uDEBF",          // 🚿 Shower
        "\uD83E\uDEB4",          // 🪴 Potted plant
        "\uD83D\uDD27",          // 🔧 Wrench
        "\uD83D\uDD11",          // 🔑 Key
        "\uD83D\uDDD1\uFE0F",    // 🗑️ Wastebasket
        // Work & school
        "\uD83D\uDCBC",          // 💼 Briefcase
        "\uD83C\uDF93",          // 🎓 Graduation cap
        "\uD83D\uDCDA",          // 📚 Books
        "\uD83D\uDCBB",          // 💻 Laptop
        "\uD83D\uDD8A\uFE0F",    // 🖊️ Pen
        "\uD83D\uDCCA",          // 📊 Chart
        "\uD83E\uDDD1\u200D\uD83D\uDCBB", // 🧑‍💻 Technologist
        // Shopping
        "\uD83D\uDED2",          // 🛒 Shopping cart
        "\uD83D\uDECD\uFE0F",    // 🛍️ Shopping bags
        "\uD83C\uDFEA",          // 🏪 Convenience store
        "\uD83D\uDCB3",          // 💳 Credit card
        "\uD83D\uDCE6",          // 📦 Package
        "\uD83C\uDF81",          // 🎁 Gift
        // People
        "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66", // 👨‍👩‍👧‍👦 Family
        "\uD83D\uDE4B",          // 🙋 Person raising hand
        "\uD83D\uDE4B\u200D\u2640\uFE0F", // 🙋‍♀️ Woman raising hand
        "\uD83D\uDE4B\u200D\u2642\uFE0F", // 🙋‍♂️ Man raising hand
        "\uD83E\uDD1D",          // 🤝 Handshake
        "\uD83D\uDC65",          // 👥 People
        // Travel
        "\u2708\uFE0F",           // ✈️ Airplane
        "\uD83E\uDDF3",          // 🧳 Luggage
        "\uD83D\uDDFA\uFE0F",    // 🗺️ World map
        "\uD83D\uDE97",          // 🚗 Car
        "\u26FA",                 // ⛺ Tent (camping)
        // Health & fitness
        "\uD83C\uDFCB\uFE0F",    // 🏋️ Weight lifter
        "\uD83E\uDDD8",          // 🧘 Lotus position
        "\uD83C\uDFC3",          // 🏃 Running
        "\uD83D\uDC8A",          // 💊 Pill
        "\uD83C\uDFE5",          // 🏥 Hospital
        // Food & cooking
        "\uD83C\uDF4E",          // 🍎 Apple
        "\uD83C\uDF7D\uFE0F",    // 🍽️ Dining
        "\uD83C\uDF55",          // 🍕 Pizza
        "\u2615",                 // ☕ Coffee
        "\uD83E\uDD57",          // 🥗 Salad
        // Celebration & misc
        "\uD83C\uDF89",          // 🎉 Celebration
        "\uD83C\uDFAC",          // 🎬 Movies
        "\uD83C\uDFB5",          // 🎵 Music
        "\u26BD",                 // ⚽ Sports
        "\uD83C\uDFAE",          // 🎮 Gaming
        "\uD83D\uDC3E",          // 🐾 Pets
        "\uD83C\uDF31",          // 🌱 Plant
        "\uD83C\uDFA8"           // 🎨 Art
    };

    /**
     * Holds only constants and static helpers, so no instances.
     */
    private IconPicker() {}

    /**
     * Fills {@code chipGroup} in single-selection mode with one chip per
     * {@code icons[i]}, and checks the chip matching {@code selected}.
     */
    public static void populate(Context context, ChipGroup chipGroup, String selected, String[] icons) {
        // Clearing first lets populate be called again on the same group without duplicating chips
        // or leaving old listeners behind.
        chipGroup.removeAllViews();
        // Single selection is also enforced by the click listener below, which unchecks every
        // other chip itself.
        chipGroup.setSingleSelection(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String emoji : icons) {
            // The root of item_vehicle_chip must be a Chip, since all three icon sets share it.
            // Passing false for attachToRoot keeps the return value the chip itself, not the
            // group, so the cast holds; the group is still used to build the chip's layout params.
            Chip chip = (Chip) inflater.inflate(R.layout.item_vehicle_chip, chipGroup, false);
            chip.setText(emoji);
            // A null selected, or one not in icons, leaves every chip unchecked, and getSelected
            // then returns null. If icons held the same string twice, both chips would start
            // checked.
            chip.setChecked(emoji.equals(selected));
            // CompoundButton toggles the chip before this listener runs. Re-checking the clicked
            // chip here means a second tap on the checked chip leaves it checked instead of
            // clearing the selection, so the group keeps one chip checked once one has been
            // chosen.
            chip.setOnClickListener(v -> {
                for (int i = 0; i < chipGroup.getChildCount(); i++) {
                    View child = chipGroup.getChildAt(i);
                    // Only Chip children take part in selection; any other view in the group is
                    // skipped.
                    if (child instanceof Chip) {
                        ((Chip) child).setChecked(child == v);
                    }
                }
            });
            // The chip is added only after its checked state and listener are set, and the
            // listener reads the group's children at click time, so later chips are included.
            chipGroup.addView(chip);
        }
    }

    /** Returns the emoji of the currently checked chip, or null if none. */
    public static String getSelected(ChipGroup chipGroup) {
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            View child = chipGroup.getChildAt(i);
            // The first checked chip wins; with the listener above at most one is checked after a
            // click.
            if (child instanceof Chip && ((Chip) child).isChecked()) {
                return ((Chip) child).getText().toString();
            }
        }
        // Also reached when the group is empty or holds no Chip children.
        return null;
    }
}
