/*
 * Keeps a list of priced items, each holding dated price entries, persisted through `JsonStore` as
 * one list under a fixed file and key. Every lookup reloads the full list and every change writes
 * the whole list back, so callers see storage and not a cached copy. Items are found by id or by a
 * title normalized for case and spacing, and `addEntry` combines that title lookup with `save`,
 * which also assigns missing ids and the update time.
 */
package com.io.iousd.tools;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The price book: a record of what things cost and where. Items are defined by title;
 * each holds every price entry seen for it.
 */
public final class PriceBook
{
    private static final String FILE = "price_book";
    private static final String KEY_ITEMS = "items";

    private PriceBook()
    {
    }

    /**
     * When parsing yields null, 0 is used, so those entries sort after every dated one in the
     * newest-first order.
     */
    static long dateMillis(String date)
    {
        java.util.Date parsed = com.io.iousd.util.AppDateFormat.parse(date);
        return parsed != null ? parsed.getTime() : 0L;
    }

    public static class Item
    {
        public String id;
        public String title;
        /**
         * Can come back null from stored JSON; `load` replaces it with an empty list.
         */
        public ArrayList<Entry> entries = new ArrayList<>();
        public long updated;

        /** Entries newest first. */
        public ArrayList<Entry> sortedEntries()
        {
            // Sorts a copy, so the stored entry order is untouched.
            ArrayList<Entry> sorted = new ArrayList<>(entries);
            java.util.Collections.sort(sorted, (a, b) ->
                    Long.compare(dateMillis(b.date), dateMillis(a.date)));
            return sorted;
        }
    }

    public static class Entry
    {
        public String id;
        public double price;
        /**
         * New entries default to "usd" unless a currency is set.
         */
        public String currency = "usd";
        public String place;
        public String details;
        public String date;
        public String note;
    }

    public static ArrayList<Item> load(Context context)
    {
        ArrayList<Item> items = JsonStore.loadList(context, FILE, KEY_ITEMS, Item.class);
        for (Item item : items)
        {
            if (item.entries == null)
            {
                item.entries = new ArrayList<>();
            }
        }
        return items;
    }

    public static Item find(Context context, String id)
    {
        for (Item item : load(context))
        {
            // Returns the first item whose id matches, or null.
            if (item.id.equals(id))
            {
                return item;
            }
        }
        return null;
    }

    public static Item findByTitle(Context context, String title)
    {
        String key = normalize(title);
        for (Item item : load(context))
        {
            if (normalize(item.title).equals(key))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Trims, collapses whitespace runs and lowercases, so "  Olive   Oil " and "olive oil" match.
     * A null title becomes "".
     */
    private static String normalize(String title)
    {
        return title == null ? "" : title.trim().replaceAll("\\s+", " ")
                .toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Gives missing ids to the item and its entries and stamps the update time. It then replaces
     * every stored item with the same id, or appends the item when none matched.
     */
    public static void save(Context context, Item item)
    {
        if (item.id == null)
        {
            item.id = UUID.randomUUID().toString();
        }
        for (Entry entry : item.entries)
        {
            if (entry.id == null)
            {
                entry.id = UUID.randomUUID().toString();
            }
        }
        item.updated = System.currentTimeMillis();
        ArrayList<Item> items = load(context);
        boolean replaced = false;
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).id.equals(item.id))
            {
                items.set(i, item);
                replaced = true;
            }
        }
        if (!replaced)
        {
            items.add(item);
        }
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
    }

    public static void delete(Context context, String id)
    {
        ArrayList<Item> items = load(context);
        // Removes every item with that id and rewrites the list even when nothing matched.
        items.removeIf(item -> item.id.equals(id));
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
    }

    /** Find an item by title (or create a blank one) and append the entry to it. */
    public static Item addEntry(Context context, String title, Entry entry)
    {
        // An existing item keeps its stored title, and a new item is titled with the trimmed
        // input. Both paths go through `save`, which assigns the entry id.
        Item item = findByTitle(context, title);
        if (item == null)
        {
            item = new Item();
            item.title = title.trim();
        }
        item.entries.add(entry);
        save(context, item);
        return item;
    }

    public static void replaceAll(Context context, ArrayList<Item> items)
    {
        // Writes the list exactly as given, with no id assignment and no update timestamps.
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
    }

    public static boolean matches(Item item, String query)
    {
        // The query is trimmed and lowercased but its inner spaces are not collapsed. An empty or
        // null query matches every item.
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty())
        {
            return true;
        }
        if (item.title != null && item.title.toLowerCase(java.util.Locale.ROOT).contains(q))
        {
            return true;
        }
        // Besides the title, a case-insensitive substring hit in any entry's place, details or
        // note counts as a match.
        for (Entry entry : item.entries)
        {
            for (String field : new String[]{entry.place, entry.details, entry.note})
            {
                if (field != null && field.toLowerCase(java.util.Locale.ROOT).contains(q))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static ArrayList<String> titles(Context context)
    {
        ArrayList<String> result = new ArrayList<>();
        // Titles come out in stored order, including any null or duplicate ones.
        for (Item item : load(context))
        {
            result.add(item.title);
        }
        return result;
    }
}
