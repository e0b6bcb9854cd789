/*
 * Stores the notes as one list of Item objects through JsonStore, under the "notes" file and the
 * "items" key. Every save or delete loads the whole list, changes it in memory and writes the
 * whole list back. save gives a note its id and creation time the first time it is saved. The
 * other helpers order, filter and shorten notes for display.
 */
package com.io.iousd.tools;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/** Persistencia de notas (título + texto) en formato JSON. */
public final class Notes {

    private static final String FILE = "notes";
    private static final String KEY_ITEMS = "items";

    private Notes() {}

    public static class Item {
        public String id;
        public String title;
        public String text;
        public boolean pinned;
        /**
         * Both timestamps are epoch milliseconds set by save; 0 means the note was never saved.
         */
        public long created;
        public long updated;
    }

    public static ArrayList<Item> load(Context context) {
        return JsonStore.loadList(context, FILE, KEY_ITEMS, Item.class);
    }

    public static void save(Context context, Item note) {
        long now = System.currentTimeMillis();
        // A null id marks a new note: it gets a random UUID and created == updated == now. Later
        // saves keep the id and the created time and only move updated.
        if (note.id == null) {
            note.id = UUID.randomUUID().toString();
            note.created = now;
        }
        note.updated = now;
        ArrayList<Item> all = load(context);
        boolean replaced = false;
        // The loop does not stop at the first match, so every stored entry with this id is
        // replaced. With no match the note is appended.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(note.id)) {
                all.set(i, note);
                replaced = true;
            }
        }
        if (!replaced) all.add(note);
        JsonStore.saveList(context, FILE, KEY_ITEMS, all);
    }

    public static void delete(Context context, String id) {
        ArrayList<Item> all = load(context);
        all.removeIf(n -> n.id.equals(id));
        JsonStore.saveList(context, FILE, KEY_ITEMS, all);
    }

    /**
     * Overwrites the stored list with the given one without touching ids or timestamps.
     */
    public static void replaceAll(Context context, ArrayList<Item> items) {
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
    }

    /** Notas ordenadas: fijadas primero y, dentro de cada grupo, por fecha descendente. */
    public static ArrayList<Item> sorted(Context context) {
        ArrayList<Item> all = load(context);
        // A pinned note updated at 100 comes before an unpinned note updated at 500; within each
        // group the most recently updated note comes first.
        Collections.sort(all, (a, b) -> {
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            return Long.compare(b.updated, a.updated);
        });
        return all;
    }

    /** ¿La nota coincide con el texto buscado (en título o contenido)? */
    public static boolean matches(Item item, String query) {
        // A null or blank query matches every note. Otherwise the match is a case-insensitive
        // substring test on the title or the text.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        return (item.title != null && item.title.toLowerCase(Locale.ROOT).contains(q))
                || (item.text != null && item.text.toLowerCase(Locale.ROOT).contains(q));
    }

    public static String displayTitle(Item item) {
        // Falls back to the first line of the text, cut to 40 characters plus "…". A 50-character
        // first line shows its first 40 characters, trimmed, with "…"; with neither title nor text
        // the result is "".
        if (item.title != null && !item.title.trim().isEmpty()) return item.title.trim();
        String text = item.text == null ? "" : item.text.trim();
        int newline = text.indexOf('\n');
        if (newline >= 0) text = text.substring(0, newline);
        return text.length() > 40 ? text.substring(0, 40).trim() + "…" : text;
    }

    public static String preview(Item item, int max) {
        // Runs of whitespace, newlines included, collapse to one space before the text is cut to
        // max characters and "…" is added.
        String text = item.text == null ? "" : item.text.trim().replaceAll("\\s+", " ");
        return text.length() > max ? text.substring(0, max).trim() + "…" : text;
    }
}
