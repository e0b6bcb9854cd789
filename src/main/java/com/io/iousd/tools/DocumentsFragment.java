/*
 * Lists stored documents as cards inside ToolListFragment's frame and edits them in a dialog. bind
 * loads every item from Documents, sorts favourites first and then by days to expiry, and adds a
 * card for each item matching the search query. The editor works on a copy of the photo list in
 * editorPhotos and records every image it copied into storage in addedPhotos; the two launchers
 * registered in onCreate feed picked or captured images through addPhoto. On save, the saved paths
 * are taken out of addedPhotos; the dismiss listener then deletes whatever copies are left. Saving
 * and deleting both write through Documents and then call refresh.
 */
package com.io.iousd.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.WalletImageStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/** Documents vault: papers with their numbers, dates and photos, and a reminder before expiry. */
public class DocumentsFragment extends ToolListFragment {

    /** An expiry this close (in days) puts the card and the subtitle on alert. */
    private static final int SOON_DAYS = 30;

    /**
     * Reset to empty in onCreateView, so a recreated view never keeps an old query that its new,
     * empty search field no longer shows.
     */
    private String query = "";
    /**
     * Hidden by bind while there are no documents at all.
     */
    private View searchBar;

    /**
     * Both launchers are registered in onCreate, because registerForActivityResult must be called
     * before the fragment is started.
     */
    private ActivityResultLauncher<String> pickPhoto;
    private ActivityResultLauncher<Uri> takePhoto;
    /**
     * Capture target kept between launchCamera and the TakePicture result; cleared once that
     * result arrives.
     */
    private File cameraFile;
    private Uri cameraUri;
    // The open editor's photo list and its thumbnail row; photos added there are deleted again
    // unless the editor saves them.
    private ArrayList<String> editorPhotos;
    /**
     * Copies made in storage during the current editor session that no save has claimed yet.
     */
    private final ArrayList<String> addedPhotos = new ArrayList<>();
    /**
     * Null whenever no editor is open; renderPhotos returns early in that case.
     */
    private LinearLayout photoRow;

    @Override protected int accentColor() { return R.color.docs_accent; }
    @Override protected int headerBackground() { return R.drawable.bg_stat_tile; }
    @Override protected String headerIcon() { return "🗂️"; }
    @Override protected String title() { return AppLanguage.str(R.string.docs_title); }
    @Override protected int headerInfo() { return R.string.docs_info; }
    @Override protected String emptyIcon() { return "🪪"; }
    @Override protected String emptyTitle() { return AppLanguage.str(R.string.docs_empty_title); }
    @Override protected String emptySubtitle() { return AppLanguage.str(R.string.docs_empty_subtitle); }
    @Override protected String addLabel() { return AppLanguage.str(R.string.docs_add); }
    @Override protected void onAdd() { showEditor(null); }

    /**
     * Reloads the items rather than trusting count, because it needs their expiry dates; already
     * expired documents have negative days and so also count as needing attention.
     */
    @Override
    protected String subtitle(int count) {
        if (count == 0) return AppLanguage.str(R.string.docs_subtitle_empty);
        int attention = 0;
        for (Documents.Item d : Documents.load(requireContext())) {
            // daysUntil gives null for an undated document, so those are never counted.
            Long days = ToolReminders.daysUntil(d.expiryDate);
            if (days != null && days <= SOON_DAYS) attention++;
        }
        String text = AppLanguage.plural(R.plurals.docs_count, count, count);
        return attention == 0 ? text
                : text + " · " + AppLanguage.plural(R.plurals.docs_attention, attention, attention);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GetContent returns null when the user backs out; isAdded guards against a result that
        // arrives after the fragment has been detached.
        pickPhoto = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null && isAdded()) addPhoto(uri);
        });
        // ok is false when the capture was cancelled; the temporary file is removed either way.
        takePhoto = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            if (isAdded() && Boolean.TRUE.equals(ok) && cameraUri != null) addPhoto(cameraUri);
            // The capture lives in the cache only until it is copied.
            if (cameraFile != null) cameraFile.delete();
            cameraFile = null;
            cameraUri = null;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        query = "";
        View root = super.onCreateView(inflater, container, savedInstanceState);
        View header = root.findViewById(R.id.toolHeader);
        // No header drawable of its own: the neutral tile takes the documents colour.
        header.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.docs_container)));
        ((LinearLayout) header.getParent()).addView(searchBar = searchBar(requireContext(),
                AppLanguage.str(R.string.docs_search_hint), q -> {
                    // Each edit replaces the query and rebuilds the list; the bar is inserted at
                    // index 1, directly after the header inside its parent.
                    query = q;
                    refresh();
                }), 1);
        return root;
    }

    /** A search pill under a tool header; every edit reports the whole text. */
    static View searchBar(Context ctx, String hint, Consumer<String> onQuery) {
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int p = DialogStyler.dp(ctx, 16);
        wrap.setPadding(p, DialogStyler.dp(ctx, 12), p, 0);
        EditText field = new EditText(ctx);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextSize(14);
        field.setBackgroundResource(R.drawable.bg_search_pill);
        field.setPadding(p, DialogStyler.dp(ctx, 10), p, DialogStyler.dp(ctx, 10));
        // The text direction follows the locale instead of the first strong character typed, so a
        // query in mixed scripts keeps the screen's direction.
        field.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Fires on every change with the full current text, including the empty string once
            // the field is cleared.
            @Override public void afterTextChanged(Editable s) { onQuery.accept(s.toString()); }
        });
        wrap.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /** Days to expiry for sorting: expired first, then the nearest, undated last. */
    private static long sortDays(Documents.Item d) {
        Long days = ToolReminders.daysUntil(d.expiryDate);
        // Long.MAX_VALUE puts undated items after every dated one; expired items have negative
        // days and sort first. Example: days -5, 12 and null sort as -5, 12, undated.
        return days == null ? Long.MAX_VALUE : days;
    }

    @Override
    protected int bind() {
        ArrayList<Documents.Item> all = Documents.load(requireContext());
        // searchBar stays null until onCreateView has added it, so this check lets bind run before
        // that.
        if (searchBar != null) searchBar.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
        // Starred items first; within the same star state, by sortDays. Example: a starred undated
        // item still sorts above an unstarred item that expired three days ago.
        all.sort((a, b) -> a.favorite != b.favorite ? (a.favorite ? -1 : 1)
                : Long.compare(sortDays(a), sortDays(b)));
        int shown = 0;
        for (Documents.Item d : all) {
            if (!d.matches(query)) continue;
            addDocumentCard(d);
            shown++;
        }
        // Shown only when documents exist but none matches; with no documents at all nothing is
        // added here.
        if (shown == 0 && !all.isEmpty()) addSectionLabel(AppLanguage.str(R.string.no_results));
        // Returns the total, not the number shown, so subtitle(count) reflects all documents
        // whatever the filter.
        return all.size();
    }

    private void addDocumentCard(Documents.Item d) {
        StringBuilder sub = new StringBuilder(Documents.typeName(d.type));
        if (d.owner != null) sub.append(" · ").append(d.owner);
        // U+2066 and U+2069 wrap the number in a left-to-right isolate, so its characters keep
        // their order inside right-to-left text.
        if (d.number != null) sub.append("\n#\u2066").append(d.number).append("\u2069");
        if (d.issueDate != null) sub.append("\n").append(AppLanguage.str(R.string.docs_line_issued, d.issueDate));
        if (d.expiryDate != null) sub.append("\n").append(AppLanguage.str(R.string.docs_line_expires, d.expiryDate));
        if (!d.photos.isEmpty()) sub.append("\n📷 ").append(d.photos.size());
        if (d.notes != null) sub.append("\n").append(d.notes);

        // Status by days to expiry: below zero is red "expired"; 0 to SOON_DAYS is orange; above
        // that is green; no date means no badge and the muted icon. Example: 30 days is orange, 31
        // is green.
        Long days = ToolReminders.daysUntil(d.expiryDate);
        String badge = null;
        int color = R.color.docs_accent;
        int iconBg = R.drawable.bg_icon_circle_muted;
        if (days != null && days < 0) {
            badge = AppLanguage.str(R.string.docs_status_expired);
            color = R.color.fuel_red;
            iconBg = R.drawable.bg_icon_circle_red;
        } else if (days != null) {
            badge = AppLanguage.str(R.string.docs_status_expires, ToolReminders.whenText(days));
            if (days <= SOON_DAYS) {
                color = R.color.fuel_orange;
                iconBg = R.drawable.bg_icon_circle_orange;
            } else {
                iconBg = R.drawable.bg_icon_circle_green;
            }
        }
        // addCard returns the card view, which then gets the long-press toggle below.
        addCard(Documents.icon(d.type), iconBg, (d.favorite ? "⭐ " : "") + d.displayTitle(),
                sub.toString(), badge, color, null, null, v -> showEditor(d))
                .setOnLongClickListener(v -> {
                    // A long press pins the document to the top, or unpins it.
                    d.favorite = !d.favorite;
                    // The same item object is flipped and saved, then the list is rebuilt so the
                    // star and the sort order update.
                    Documents.save(requireContext(), d);
                    Toast.makeText(requireContext(), AppLanguage.str(d.favorite
                            ? R.string.doc_favorite_added : R.string.doc_favorite_removed), Toast.LENGTH_SHORT).show();
                    refresh();
                    return true;
                });
    }

    // ------------------------------------------------------------------ editor

    private void showEditor(Documents.Item existing) {
        Context ctx = requireContext();
        // For a new document a fresh Item is filled in; an existing one is changed only when Save
        // runs, so cancelling leaves it untouched.
        Documents.Item d = existing != null ? existing : new Documents.Item();
        LinearLayout body = ToolUi.form(ctx);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.docs_type));
        ChipGroup type = ToolUi.chipGroup(ctx, body, true);
        for (String t : Documents.TYPES) {
            // Each chip's tag is its type key, and the chip is checked when that key equals the
            // stored type.
            ToolUi.chip(ctx, type, Documents.icon(t) + " " + Documents.typeName(t), t, t.equals(d.type));
        }
        // A stored type outside the list still needs a checked chip.
        if (ToolUi.checkedTag(type) == null) ((Chip) type.getChildAt(type.getChildCount() - 1)).setChecked(true);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.docs_name));
        EditText title = ToolUi.field(ctx, body, AppLanguage.str(R.string.docs_name_hint), d.title,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ToolUi.label(ctx, body, AppLanguage.str(R.string.docs_owner));
        EditText owner = ToolUi.field(ctx, body, AppLanguage.str(R.string.docs_owner_hint), d.owner,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ToolUi.label(ctx, body, AppLanguage.str(R.string.docs_number));
        EditText number = ToolUi.field(ctx, body, "", d.number,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        CheckBox issue = dateRow(body, AppLanguage.str(R.string.docs_issue_date), "📅 ", d.issueDate);
        CheckBox expiry = dateRow(body, AppLanguage.str(R.string.docs_expiry_date), "⏳ ", d.expiryDate);

        TextView remindLabel = ToolUi.label(ctx, body, AppLanguage.str(R.string.docs_remind));
        ChipGroup remind = ToolUi.chipGroup(ctx, body, true);
        // Lead times in days: -1 means no reminder and 0 means on the expiry day. A stored value
        // not in this list is appended as one more chip, so it stays selected. Example: 14 gives
        // -1, 0, 7, 30, 60, 90, 14.
        ArrayList<Integer> leads = new ArrayList<>(Arrays.asList(-1, 0, 7, 30, 60, 90));
        if (!leads.contains(d.remindDays)) leads.add(d.remindDays);
        for (int lead : leads) {
            ToolUi.chip(ctx, remind, lead < 0 ? AppLanguage.str(R.string.docs_remind_off)
                    : lead == 0 ? AppLanguage.str(R.string.docs_remind_same_day)
                    : AppLanguage.plural(R.plurals.docs_remind_before, lead, lead), lead, lead == d.remindDays);
        }
        // The reminder counts back from the expiry date, so it shows only with one.
        Runnable syncRemind = () -> {
            int vis = expiry.isChecked() ? View.VISIBLE : View.GONE;
            remindLabel.setVisibility(vis);
            remind.setVisibility(vis);
        };
        // Run once now so the reminder rows match the stored expiry before the user touches
        // anything.
        syncRemind.run();
        // A click listener rather than a checked-change listener, because dateRow has already set
        // the box's checked-change listener and setting another would replace it.
        expiry.setOnClickListener(v -> syncRemind.run());

        ToolUi.label(ctx, body, AppLanguage.str(R.string.docs_photos));
        // Works on a copy, so removing thumbnails changes nothing on the item until Save.
        editorPhotos = new ArrayList<>(d.photos);
        // Drops any leftovers from an earlier editor session.
        addedPhotos.clear();
        HorizontalScrollView strip = new HorizontalScrollView(ctx);
        photoRow = new LinearLayout(ctx);
        strip.addView(photoRow);
        body.addView(strip);
        renderPhotos();

        ToolUi.label(ctx, body, AppLanguage.str(R.string.detail_notes));
        EditText notes = ToolUi.field(ctx, body, "", d.notes, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        ScrollView sv = new ScrollView(ctx);
        sv.addView(body);
        StyledDialogBuilder b = new StyledDialogBuilder(ctx);
        b.setTitle(AppLanguage.str(existing == null ? R.string.docs_add : R.string.docs_edit))
                .setView(sv)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            // Delete is only offered for an existing document; the editor closes first, and
            // confirmDelete asks again before deleting anything.
            b.setNeutralButton(AppLanguage.str(R.string.btn_delete), (di, w) -> confirmDelete(existing));
        }
        AlertDialog dlg = b.create();
        // Whatever closes the editor without saving drops the photos added in it.
        dlg.setOnDismissListener(di -> {
            for (String p : addedPhotos) new File(p).delete();
            addedPhotos.clear();
            editorPhotos = null;
            photoRow = null;
        });
        // Replacing the positive button's listener after show bypasses AlertDialog's automatic
        // dismiss, so the handler closes the dialog itself once saving is done.
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            d.type = (String) ToolUi.checkedTag(type);
            d.title = text(title);
            d.owner = text(owner);
            d.number = text(number);
            d.issueDate = picked(issue);
            d.expiryDate = picked(expiry);
            // Unboxes the chip's Integer tag; the stored lead is always among the chips, so one of
            // them starts out checked.
            d.remindDays = (Integer) ToolUi.checkedTag(remind);
            d.notes = text(notes);
            d.photos = new ArrayList<>(editorPhotos);
            // Paths that are saved stay on disk; photos added and then removed again in this
            // session remain in addedPhotos, and the dismiss listener deletes them.
            addedPhotos.removeAll(d.photos);
            // Notification permission is requested only when a reminder could actually fire: there
            // is an expiry date and the lead is not -1.
            if (d.expiryDate != null && d.remindDays >= 0) ToolUi.requestNotificationPermission(requireActivity());
            Documents.save(requireContext(), d);
            dlg.dismiss();
            refresh();
        }));
        dlg.show();
    }

    /** Trimmed text, or null when blank. */
    static String text(EditText field) {
        // Blank or whitespace-only input is stored as null, so the card then leaves that line out.
        String s = field.getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    /** An optional date: a checkbox that shows a picker row. The box's tag holds the date. */
    private CheckBox dateRow(LinearLayout body, String label, String icon, String value) {
        Context ctx = requireContext();
        // A one-element array, so the picker lambda can update the date; with no stored date it
        // starts at today, which is what ticking the box then shows.
        String[] date = {value != null ? value : AppDateFormat.today()};
        CheckBox box = new CheckBox(ctx);
        box.setText(label);
        box.setChecked(value != null);
        box.setTag(date);
        body.addView(box);
        TextView row = ToolUi.pickerRow(ctx, body, icon + date[0]);
        row.setVisibility(value != null ? View.VISIBLE : View.GONE);
        row.setOnClickListener(v -> ToolUi.pickDate(getParentFragmentManager(), date[0],
                picked -> { date[0] = picked; row.setText(icon + picked); }));
        // Unticking only hides the row and keeps the date in the array; picked returns null while
        // the box is unticked.
        box.setOnCheckedChangeListener((c, on) -> row.setVisibility(on ? View.VISIBLE : View.GONE));
        return box;
    }

    private static String picked(CheckBox box) {
        return box.isChecked() ? ((String[]) box.getTag())[0] : null;
    }

    private void renderPhotos() {
        // Guards against a callback that arrives after the editor has closed.
        if (photoRow == null) return;
        Context ctx = requireContext();
        photoRow.removeAllViews();
        int size = dp(72);
        for (String path : editorPhotos) {
            ImageView thumb = new ImageView(ctx);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setContentDescription(AppLanguage.str(R.string.image_view));
            Glide.with(this).load(new File(path)).into(thumb);
            thumb.setOnClickListener(v -> showPhoto(path));
            thumb.setOnLongClickListener(v -> {
                // A long press only takes the path out of the editor's list; the file itself is
                // deleted on dismiss only if it was added in this session.
                editorPhotos.remove(path);
                renderPhotos();
                return true;
            });
            photoRow.addView(thumb, tileParams(size));
        }
        TextView add = new TextView(ctx);
        add.setText("➕📷");
        add.setGravity(Gravity.CENTER);
        add.setBackgroundResource(R.drawable.bg_stat_tile);
        add.setContentDescription(AppLanguage.str(R.string.add_photo));
        add.setOnClickListener(v -> new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.add_photo))
                .setItems(new String[]{AppLanguage.str(R.string.photo_take), AppLanguage.str(R.string.photo_gallery)},
                        (di, which) -> {
                            if (which == 0) launchCamera();
                            else pickPhoto.launch("image/*");
                        })
                .show());
        // The add tile always comes last, after every thumbnail.
        photoRow.addView(add, tileParams(size));
    }

    private LinearLayout.LayoutParams tileParams(int size) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginEnd(dp(8));
        return lp;
    }

    private void launchCamera() {
        Context ctx = requireContext();
        // With no app able to take a picture, a toast is shown and no capture file is created.
        if (new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(ctx.getPackageManager()) == null) {
            Toast.makeText(ctx, AppLanguage.str(R.string.no_camera_app), Toast.LENGTH_SHORT).show();
            return;
        }
        // A timestamped name in the cache dir. The URI comes from the FileProvider with this
        // authority, which has to be declared and has to cover the cache path.
        cameraFile = new File(ctx.getCacheDir(), "document_capture_" + System.currentTimeMillis() + ".jpg");
        cameraUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".newsprovider", cameraFile);
        takePhoto.launch(cameraUri);
    }

    private void addPhoto(Uri uri) {
        // Copies the image into Documents.PHOTO_FOLDER; a null result means the copy failed and
        // nothing is added.
        String stored = WalletImageStorage.copyToInternalStorage(requireContext(), uri, Documents.PHOTO_FOLDER);
        if (stored == null) return;
        // With the editor gone the copy has no owner.
        if (editorPhotos == null) {
            new File(stored).delete();
            return;
        }
        // Recorded in both lists: as part of the editor's photos, and as a copy to delete if the
        // editor is not saved.
        editorPhotos.add(stored);
        addedPhotos.add(stored);
        renderPhotos();
    }

    /** Full-screen zoomable photo with close and share. */
    private void showPhoto(String path) {
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_image_preview, null);
        Glide.with(this).load(new File(path)).into((ImageView) v.findViewById(R.id.ivImagePreview));
        // A full-screen black theme without a title bar, so the photo fills the screen.
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(v);
        v.findViewById(R.id.btnCloseImagePreview).setOnClickListener(x -> dialog.dismiss());
        v.findViewById(R.id.btnShareImagePreview).setOnClickListener(x -> {
            try {
                // getUriForFile throws for a path outside the provider's configured roots; that
                // case and a failing chooser both end in the toast below.
                Uri uri = FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".newsprovider", new File(path));
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        AppLanguage.str(R.string.share_image_chooser)));
            } catch (Exception e) {
                Toast.makeText(requireContext(), AppLanguage.str(R.string.share_image_failed), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    /**
     * Removes the document by its id and then rebuilds the list.
     */
    private void confirmDelete(Documents.Item d) {
        new StyledDialogBuilder(requireContext())
                .setMessage(AppLanguage.str(R.string.tool_delete_confirm, d.displayTitle()))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (di, w) -> {
                    Documents.delete(requireContext(), d.id);
                    refresh();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
    }
}
