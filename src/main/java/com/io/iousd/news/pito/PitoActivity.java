/*
 * Runs a text-editing screen. The user pastes or types into one editor, then taps buttons that run
 * PitoTextUtils formatters and cleaners on the editor text, or on the clipboard when the editor is
 * blank. Each result replaces the editor and is copied to the clipboard through publish. A watcher
 * on the editor records undo snapshots and refreshes the bullet count, the keyword chips and the
 * find/replace highlights on every change. The programmaticChange and restoringUndo flags are
 * raised around setText calls so snapshot can tell code-driven edits from typing. Keywords are
 * kept as JSON in SharedPreferences, and user filters through PitoFilterStore, whose list is
 * reloaded each time it is shown or edited.
 */
package com.io.iousd.news.pito;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.StyledDialogBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class PitoActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file that holds the hashtag switch state and the keyword
     * list as a JSON string.
     */
    private static final String PREFS = "pito_prefs";
    private static final String PREF_HASHTAG = "hashtag_switch_state";
    private static final String PREF_KEYWORDS = "keywords_list";

    private SharedPreferences prefs;
    private ClipboardManager clipboard;

    private TextInputEditText social_txt, editFind, editReplace;
    private TextInputLayout findLayout, replaceLayout;
    private TextView btn_count, hashtagLabel;
    private ImageButton btn_clear, btnUndoText;
    private MaterialButton btn_undo;

    private LinearLayout wordsContainer;
    private GridLayout filterContainer;
    private ViewGroup content;

    /**
     * Text as it was before the last find/replace; an empty value means there is nothing for
     * btn_undo to revert. This one-step revert is separate from undoStack.
     */
    private String lastText = "";
    private boolean ishashtag;
    /**
     * Set by the first back press that clears the editor, and reset 2000 ms later by a posted
     * callback.
     */
    private boolean isBackPressedOnce = false;

    // --- Keywords
    private final List<String> wordsList = new ArrayList<>();

    // --- Undo
    private final Deque<String> undoStack = new ArrayDeque<>();
    /**
     * The undo stack is capped at 50 entries; when a push exceeds this, the oldest entry at the
     * bottom is dropped.
     */
    private static final int MAX_UNDO = 50;
    /**
     * Edits less than this far apart, measured from the previous edit, are merged into one undo
     * snapshot.
     */
    private static final long UNDO_TYPING_GAP_MS = 1000L;
    /**
     * True only while setEditorText runs setText, so the watcher's snapshot records the replaced
     * text at once instead of merging it into a typing session.
     */
    private boolean programmaticChange = false;
    /**
     * True only while undo runs setText, so the watcher does not push the text being replaced back
     * onto the stack.
     */
    private boolean restoringUndo = false;
    /**
     * Uptime of the last edit seen by snapshot. setEditorText, undo and resetEditor reset it to 0
     * so the next keystroke starts a new snapshot.
     */
    private long lastSnapshotTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pito_activity);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // --- Bind views
        social_txt = findViewById(R.id.social_txt);
        // The framework will not restore this editor's text from saved instance state, so a
        // recreated activity opens with an empty editor.
        social_txt.setSaveEnabled(false);
        editFind = findViewById(R.id.edit_find);
        editReplace = findViewById(R.id.edit_replace);
        findLayout = findViewById(R.id.find_layout);
        replaceLayout = findViewById(R.id.replace_layout);
        btn_count = findViewById(R.id.btn_count);
        btn_clear = findViewById(R.id.btn_clear);
        btnUndoText = findViewById(R.id.btn_undo_text);
        btn_undo = findViewById(R.id.btn_undo);
        hashtagLabel = findViewById(R.id.hashtag_label);
        wordsContainer = findViewById(R.id.wordsContainer);
        filterContainer = findViewById(R.id.filterContainer);
        content = findViewById(R.id.pito_content);

        MaterialSwitch hashtagSwitch = findViewById(R.id.hashtag);

        // --- Collapsible blocks
        setupBlock(R.id.block_format_header, R.id.block_format_content, R.id.block_format_arrow);
        setupBlock(R.id.block_replace_header, R.id.block_replace_content, R.id.block_replace_arrow);
        setupBlock(R.id.block_filters_header, R.id.filterContainer, R.id.block_filters_arrow);

        // --- Hashtag switch
        ishashtag = prefs.getBoolean(PREF_HASHTAG, false);
        hashtagSwitch.setChecked(ishashtag);
        updateHashtagLabel();
        hashtagSwitch.setOnCheckedChangeListener((b, c) -> {
            ishashtag = c;
            prefs.edit().putBoolean(PREF_HASHTAG, c).apply();
            updateHashtagLabel();
        });

        // --- Markers
        loadKeywords();
        loadFilterButtons();
        // An index of -1 tells both dialogs to add a new entry instead of editing one.
        findViewById(R.id.addwords).setOnClickListener(v -> showKeywordDialog(-1));
        findViewById(R.id.addkeywords).setOnClickListener(v -> showFilterDialog(-1));

        // --- Text buttons
        findViewById(R.id.bullets).setOnClickListener(v -> transform(PitoTextUtils::addBullets));
        findViewById(R.id.news_title).setOnClickListener(v -> transform(PitoTextUtils::boldTitles));
        findViewById(R.id.social_multiple).setOnClickListener(v ->
                transform(text -> PitoTextUtils.formatTelegramText(text, ishashtag)));

        // Bayan
        findViewById(R.id.social_bayan).setOnClickListener(v -> {
            // Drops a first line that ends with a colon, then publishes only if a colon is still
            // left in the text; otherwise the tap does nothing.
            String source = sourceText();
            if (source.isEmpty()) return;
            String text = PitoTextUtils.removeFirstLineIfEndsWithColon(source);
            if (text.contains(":")) {
                publish(PitoTextUtils.formatHeaderWithBullets(text, ishashtag));
            }
        });

        // Paste
        findViewById(R.id.social_paste).setOnClickListener(v -> {
            // Pasting replaces the whole editor content rather than inserting at the cursor, and
            // it does not touch the clipboard.
            String clip = clipboardText();
            if (!clip.isEmpty()) setEditorText(clip);
        });

        // Clear editor
        findViewById(R.id.social_clear).setOnClickListener(v -> {
            // The current text is copied to the clipboard before the editor is emptied, so it can
            // be pasted back.
            if (editorText().isEmpty()) return;
            copy(editorText());
            setEditorText("");
        });

        // Find & Replace
        findViewById(R.id.social_change).setOnClickListener(v -> {
            // Replaces literally. Pattern.quote keeps regex characters in the find term literal,
            // and quoteReplacement does the same for $ and \ in the replacement. For example, find
            // "a.b" with replace "$1" turns "a.b axb" into "$1 axb".
            String text = editorText();
            String f = (editFind.getText() != null) ? editFind.getText().toString() : "";
            String r = (editReplace.getText() != null) ? editReplace.getText().toString() : "";
            if (f.isEmpty()) return;
            // The pre-replace text is saved before publish, so btn_undo can restore it.
            lastText = text;
            publish(text.replaceAll(Pattern.quote(f), Matcher.quoteReplacement(r)));
            // Clearing both fields fires findReplaceWatcher, which removes the highlights and
            // count suffixes for the old terms.
            editFind.getText().clear();
            editReplace.getText().clear();
            btn_undo.setVisibility(View.VISIBLE);
        });

        // Reverts only the latest find/replace, then clears lastText and hides itself, so a second
        // tap is not possible.
        btn_undo.setOnClickListener(v -> {
            if (lastText.isEmpty()) return;
            publish(lastText);
            lastText = "";
            btn_undo.setVisibility(View.GONE);
            editFind.getText().clear();
            editReplace.getText().clear();
        });

        // btnUndoText walks back through undoStack. btn_clear empties the editor without copying;
        // because it goes through setEditorText, the cleared text is pushed onto the undo stack.
        btnUndoText.setOnClickListener(v -> undo());
        btn_clear.setOnClickListener(v -> setEditorText(""));

        // --- Editor watchers
        social_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged still sees the old content, so each snapshot stores the text
                // as it was before the change.
                if (!restoringUndo) snapshot(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, whether typed or set by code; updateWordList re-inflates
                // every keyword chip each time.
                btn_count.setText(String.format(Locale.ENGLISH, "%d", PitoTextUtils.countBullets(s)));
                btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateWordList();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Highlights are recomputed once the text change is complete.
                applyHighlights();
            }
        });

        // One watcher is shared by both fields, so editing either the find term or the replace
        // term re-highlights the editor.
        TextWatcher findReplaceWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                applyHighlights();
            }
        };
        editFind.addTextChangedListener(findReplaceWatcher);
        editReplace.addTextChangedListener(findReplaceWatcher);

        // Keep nested scrolling working inside the editor
        social_txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down on the editor, the parent is asked not to steal the
                // gesture, so the editor scrolls its own text. This is released on ACTION_UP.
                // Returning false leaves normal handling to the editor.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        // --- Back handler
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With text present, the first back press clears it (pushing it onto the undo
                // stack, not copying it) and opens a 2000 ms window. Any press with an empty
                // editor, or a press inside the window, finishes the activity.
                if (!isBackPressedOnce && !editorText().isEmpty()) {
                    isBackPressedOnce = true;
                    setEditorText("");
                    Toast.makeText(PitoActivity.this, AppLanguage.str(R.string.press_again_to_go_back), Toast.LENGTH_SHORT).show();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> isBackPressedOnce = false, 2000);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. The editor and its whole undo
        // history are then reset.
        setIntent(intent);
        resetEditor();
    }

    /**
     * The order matters: setEditorText pushes the old text onto the stack, and the clear that
     * follows removes it, so the fresh editor starts with no history.
     */
    private void resetEditor() {
        setEditorText("");
        undoStack.clear();
        lastSnapshotTime = 0L;
        updateUndoButton();
    }

    // ----- Collapsible block --------------------------------------------

    private void setupBlock(int headerId, int contentId, int arrowId) {
        View blockContent = findViewById(contentId);
        View arrow = findViewById(arrowId);
        findViewById(headerId).setOnClickListener(v -> {
            // The state to switch to is read from the current visibility. beginDelayedTransition
            // must come before the visibility change so the layout change animates over 200 ms,
            // while the arrow turns to 180° when open and back to 0°.
            boolean willShow = blockContent.getVisibility() != View.VISIBLE;
            TransitionManager.beginDelayedTransition(content,
                    new AutoTransition().setDuration(200));
            blockContent.setVisibility(willShow ? View.VISIBLE : View.GONE);
            arrow.animate().rotation(willShow ? 180f : 0f).setDuration(200).start();
        });
    }

    // ----- Text access helpers ------------------------------------------

    private String editorText() {
        return social_txt.getText() != null ? social_txt.getText().toString() : "";
    }

    private String clipboardText() {
        // Returns "" when there is no clipboard service, no clip or no items. Only the first item
        // is read, and coerceToText turns non-text items into text.
        if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() <= 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text != null ? text.toString() : "";
    }

    /** Editor text, falling back to clipboard when the editor is blank. */
    private String sourceText() {
        // A whitespace-only editor counts as blank here, so its content is ignored in favor of the
        // clipboard.
        String editor = editorText();
        return editor.trim().isEmpty() ? clipboardText() : editor;
    }

    private void copy(String text) {
        // The clip is labeled "pito"; nothing is copied if the clipboard service is missing.
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText("pito", text));
    }

    private void setEditorText(String s) {
        // The flag is raised only around setText, where the watcher runs. The timestamp reset
        // afterwards makes the next keystroke start its own snapshot.
        programmaticChange = true;
        social_txt.setText(s);
        programmaticChange = false;
        lastSnapshotTime = 0L;
    }

    /**
     * The editor and the clipboard always receive the same string, whether the source was the
     * editor or the clipboard.
     */
    private void publish(String s) {
        setEditorText(s);
        copy(s);
    }

    /**
     * An empty source does nothing. Otherwise the operator's result replaces the editor even when
     * the input came from the clipboard.
     */
    private void transform(UnaryOperator<String> op) {
        String src = sourceText();
        if (src.isEmpty()) return;
        publish(op.apply(src));
    }

    private void updateHashtagLabel() {
        hashtagLabel.setText(AppLanguage.str(ishashtag
                ? R.string.pito_with_hashtag_word : R.string.pito_activity_hashtag_label));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(46) is 126.5,
     * which rounds to 127.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ----- Undo ---------------------------------------------------------

    private void snapshot(String before) {
        // uptimeMillis is monotonic, so wall-clock changes cannot split or merge typing sessions.
        long now = SystemClock.uptimeMillis();
        // Coalesce the keystrokes of one fast typing session into a single
        // snapshot; anything outside user typing is recorded immediately.
        boolean freshSession = programmaticChange || now - lastSnapshotTime > UNDO_TYPING_GAP_MS;
        // The timestamp is updated even for skipped edits, so the gap runs from the previous
        // keystroke. Keystrokes at 5000, 5400 and 5900 ms push one snapshot (at 5000); a pause
        // until 7100 ms pushes another.
        lastSnapshotTime = now;
        if (!freshSession) return;
        // Skip text identical to the one already on top of the stack.
        if (!undoStack.isEmpty() && undoStack.peekFirst().equals(before)) return;
        // New entries go on the head, the same end peekFirst checks. If a push makes the size 51,
        // removeLast drops the oldest, bringing it back to 50.
        undoStack.push(before);
        if (undoStack.size() > MAX_UNDO) undoStack.removeLast();
        updateUndoButton();
    }

    private void undo() {
        // The popped text is restored with restoringUndo raised, so it is not pushed again. This
        // makes undo one-way, with no redo. The cursor then moves to the end, and the timestamp
        // reset makes the next typing start a new snapshot.
        if (undoStack.isEmpty()) return;
        String previous = undoStack.pop();
        restoringUndo = true;
        social_txt.setText(previous);
        restoringUndo = false;
        social_txt.setSelection(previous.length());
        lastSnapshotTime = 0L;
        updateUndoButton();
    }

    private void updateUndoButton() {
        // With an empty stack the button is disabled and dimmed to 30% opacity.
        boolean hasHistory = !undoStack.isEmpty();
        btnUndoText.setEnabled(hasHistory);
        btnUndoText.setAlpha(hasHistory ? 1f : 0.3f);
    }

    // ----- Find / Replace highlighting ----------------------------------

    private static final int FIND_HIGHLIGHT = 0x99FFC107;    // semi-transparent amber
    private static final int REPLACE_HIGHLIGHT = 0x663FC08A; // semi-transparent green

    /** Marker span type so our highlights can be swept without touching other spans. */
    private static class HighlightSpan extends BackgroundColorSpan {
        HighlightSpan(int color) {
            super(color);
        }
    }

    private void applyHighlights() {
        Editable editable = social_txt.getText();
        if (editable == null) return;
        // Old highlights are removed first. Both terms are then searched in the same text, so
        // their ranges can overlap.
        for (HighlightSpan span : editable.getSpans(0, editable.length(), HighlightSpan.class)) {
            editable.removeSpan(span);
        }
        String text = editable.toString();
        String find = editFind.getText() != null ? editFind.getText().toString() : "";
        String replace = editReplace.getText() != null ? editReplace.getText().toString() : "";
        int findCount = highlight(editable, text, find, FIND_HIGHLIGHT);
        int replaceCount = highlight(editable, text, replace, REPLACE_HIGHLIGHT);
        // The field suffix shows the match count and is hidden (null) while the term is empty.
        findLayout.setSuffixText(find.isEmpty() ? null
                : String.format(Locale.ENGLISH, "%d", findCount));
        replaceLayout.setSuffixText(replace.isEmpty() ? null
                : String.format(Locale.ENGLISH, "%d", replaceCount));
    }

    /** Colors every literal occurrence of {@code term} and returns how many were found. */
    private int highlight(Editable editable, String text, String term, int color) {
        // The empty-term check is required: indexOf("") matches at 0, and advancing by a length of
        // 0 would never end. Matches do not overlap, because each search resumes after the
        // previous match; "aaaa" with term "aa" gives matches at 0 and 2, a count of 2.
        if (term.isEmpty()) return 0;
        int count = 0;
        int index = text.indexOf(term);
        while (index >= 0) {
            editable.setSpan(new HighlightSpan(color), index, index + term.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            count++;
            index = text.indexOf(term, index + term.length());
        }
        return count;
    }

    // ----- Keywords -----------------------------------------------------

    private void updateWordList() {
        // Rebuilds every chip from wordsList. Both the text and each keyword are lowercased with
        // the default locale, so counting ignores case.
        wordsContainer.removeAllViews();
        String text = editorText().toLowerCase(Locale.getDefault());
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < wordsList.size(); i++) {
            String word = wordsList.get(i);
            int count = PitoTextUtils.countOccurrences(text, word.toLowerCase(Locale.getDefault()));

            View item = inflater.inflate(R.layout.pito_keyword_chip, wordsContainer, false);
            TextView name = item.findViewById(R.id.pito_keyword_name);
            TextView countView = item.findViewById(R.id.pito_keyword_count);

            name.setText(word);
            countView.setText(String.format(Locale.ENGLISH, "%d", count));
            // Keywords with no matches get the zero-count background and the secondary text color.
            countView.setBackgroundResource(count > 0
                    ? R.drawable.pito_keyword_count_bg : R.drawable.pito_keyword_count_zero_bg);
            countView.setTextColor(ContextCompat.getColor(this,
                    count > 0 ? R.color.white : R.color.text_secondary));

            // The index is captured when the chip is built; the chips are rebuilt after every list
            // change, so it matches wordsList when the chip is long-pressed.
            final int index = i;
            item.setOnLongClickListener(v -> {
                showKeywordOptionsDialog(index, word);
                return true;
            });
            wordsContainer.addView(item);
        }
    }

    private void showKeywordOptionsDialog(int index, String word) {
        new StyledDialogBuilder(this)
                .setTitle(word)
                .setItems(new String[]{AppLanguage.str(R.string.edit), AppLanguage.str(R.string.delete)}, (d, which) -> {
                    if (which == 0) {
                        showKeywordDialog(index);
                    } else {
                        // The option at position 1 deletes the keyword, saves the list and
                        // rebuilds the chips.
                        wordsList.remove(index);
                        saveKeywords();
                        updateWordList();
                    }
                })
                .show();
    }

    private void showKeywordDialog(int index) {
        View d = LayoutInflater.from(this).inflate(R.layout.pito_dialog_keyword, null);
        TextInputEditText input = d.findViewById(R.id.inputKeyword);

        if (index >= 0) {
            String existing = wordsList.get(index);
            input.setText(existing);
            input.setSelection(existing.length());
        }

        // The Save button gets a null listener here and a real one in onShowListener; calling
        // setOnClickListener directly on the button keeps the dialog open when the input is
        // rejected. getButton only returns the button once the dialog is shown.
        AlertDialog dialog = new StyledDialogBuilder(this)
                .setTitle(AppLanguage.str(index >= 0 ? R.string.pito_edit_marker : R.string.pito_add_marker))
                .setView(d)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .create();

        dialog.setOnShowListener(di ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // The word is trimmed, and a blank entry shows a toast and leaves the dialog
                    // open. Duplicates are not checked.
                    String word = input.getText() != null ? input.getText().toString().trim() : "";
                    if (word.isEmpty()) {
                        Toast.makeText(this, AppLanguage.str(R.string.pito_enter_valid_word), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (index >= 0) wordsList.set(index, word);
                    else wordsList.add(word);
                    saveKeywords();
                    updateWordList();
                    dialog.dismiss();
                }));

        dialog.show();
        input.requestFocus();
    }

    private void saveKeywords() {
        // The whole list is stored as one JSON array string of the keywords in display order.
        prefs.edit().putString(PREF_KEYWORDS, new JSONArray(wordsList).toString()).apply();
    }

    private void loadKeywords() {
        // With nothing saved, wordsList keeps its current contents. A parse failure is caught and
        // printed. The chips are rebuilt in every case.
        String saved = prefs.getString(PREF_KEYWORDS, null);
        if (saved != null) {
            try {
                JSONArray array = new JSONArray(saved);
                wordsList.clear();
                for (int i = 0; i < array.length(); i++) {
                    wordsList.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateWordList();
    }

    // ----- Filter buttons -----------------------------------------------

    /**
     * The three built-in cleaners first, then the user-made filters. Tap
     * applies, long-press edits (only user-made filters can be edited).
     */
    private void loadFilterButtons() {
        // The grid is rebuilt from scratch with three columns, so the three built-in cleaners fill
        // the first row.
        filterContainer.removeAllViews();
        filterContainer.setColumnCount(3);

        // Built-in cleaners cannot be edited or deleted; the hashtag
        // cleaner's long-press removes the '#' sign and keeps the words.
        MaterialButton hashtag = addFilterButton(AppLanguage.str(R.string.pito_filter_hashtag), true);
        // A tap removes hashtags and shows a toast; a long press only unwraps them and shows no
        // toast.
        hashtag.setOnClickListener(v -> applyCleaner(PitoTextUtils::removeHashtags,
                AppLanguage.str(R.string.pito_hashtags_removed)));
        hashtag.setOnLongClickListener(v -> {
            applyCleaner(PitoTextUtils::unwrapHashtags, null);
            return true;
        });
        MaterialButton links = addFilterButton(AppLanguage.str(R.string.pito_filter_links), true);
        links.setOnClickListener(v -> applyCleaner(PitoTextUtils::removeLinks,
                AppLanguage.str(R.string.pito_links_removed)));
        MaterialButton symbols = addFilterButton(AppLanguage.str(R.string.pito_filter_symbols), true);
        symbols.setOnClickListener(v -> applyCleaner(PitoTextUtils::removeSymbols,
                AppLanguage.str(R.string.pito_symbols_removed)));

        // The user's own filters, after the built-in ones.
        List<PitoFilterItem> filters = PitoFilterStore.loadFilters(this);
        for (int i = 0; i < filters.size(); i++) {
            PitoFilterItem item = filters.get(i);
            MaterialButton button = addFilterButton(item.name, false);
            button.setOnClickListener(v ->
                    applyCleaner(text -> PitoTextUtils.applyFilter(text, item), null));
            final int index = i;
            // The captured index is a position in loadFilters' list; showFilterDialog reloads that
            // list and looks the filter up again by the same position.
            button.setOnLongClickListener(v -> {
                showFilterDialog(index);
                return true;
            });
        }
    }

    /**
     * The fixed flag picks the layout for built-in buttons. A width of 0 with column weight 1
     * gives every column an equal share, with a height of 46 dp and 4 dp margins.
     */
    private MaterialButton addFilterButton(String label, boolean fixed) {
        MaterialButton button = (MaterialButton) LayoutInflater.from(this).inflate(
                fixed ? R.layout.pito_filter_button_fixed : R.layout.pito_filter_button,
                filterContainer, false);
        button.setText(label);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = dp(46);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        button.setLayoutParams(params);
        filterContainer.addView(button);
        return button;
    }

    private void applyCleaner(UnaryOperator<String> cleaner, String toastMessage) {
        String source = sourceText();
        // Unlike transform, this also ignores a source that is only whitespace.
        if (source.trim().isEmpty()) return; // nothing to clean
        publish(cleaner.apply(source));
        if (toastMessage != null) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    // ----- Filter editor ------------------------------------------------

    /** @param index position in {@link PitoFilterStore#loadFilters}, or -1 for a new filter. */
    private void showFilterDialog(int index) {
        // The list is reloaded so edits apply to current storage. An index that is negative or
        // past the end opens the dialog as a new filter.
        List<PitoFilterItem> filters = PitoFilterStore.loadFilters(this);
        PitoFilterItem existing = (index >= 0 && index < filters.size())
                ? filters.get(index) : null;

        View d = LayoutInflater.from(this).inflate(R.layout.pito_dialog_filter, null);
        TextInputEditText inputName = d.findViewById(R.id.inputName);
        TextInputEditText inputKeywords = d.findViewById(R.id.inputKeywords);
        TextInputEditText inputReplace = d.findViewById(R.id.inputReplace);

        if (existing != null) {
            inputName.setText(existing.name);
            // For display, the stored keywords are joined with the localized list_separator
            // string.
            inputKeywords.setText(TextUtils.join(AppLanguage.str(R.string.list_separator), existing.keywords));
            inputReplace.setText(existing.replacement);
        }

        // A builder is kept so the Delete (neutral) button is added only when editing an existing
        // filter.
        AlertDialog.Builder builder = new StyledDialogBuilder(this)
                .setTitle(AppLanguage.str(existing != null ? R.string.pito_edit_filter : R.string.pito_add_filter))
                .setView(d)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete), null);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String name = inputName.getText() != null
                        ? inputName.getText().toString().trim() : "";
                String rawKeywords = inputKeywords.getText() != null
                        ? inputKeywords.getText().toString() : "";
                String replacement = inputReplace.getText() != null
                        ? inputReplace.getText().toString() : "";

                // The name is trimmed but the keyword text is not. An empty name or empty keyword
                // text shows a toast and keeps the dialog open.
                if (name.isEmpty() || rawKeywords.isEmpty()) {
                    Toast.makeText(this, AppLanguage.str(R.string.pito_filter_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Keywords are separated by Latin or Arabic commas.
                List<String> keywords = new ArrayList<>();
                // Splits on either the ASCII comma or the Arabic comma U+060C, drops blank parts,
                // and keeps the rest untrimmed; "a, b,,c" yields "a", " b" and "c".
                for (String part : rawKeywords.split("[,\u060C]")) {
                    if (!part.trim().isEmpty()) keywords.add(part);
                }

                PitoFilterItem item = new PitoFilterItem(name, keywords, replacement);
                // An edit overwrites the filter at its index and a new filter is appended. The
                // list is then saved and the grid rebuilt.
                if (existing != null) {
                    filters.set(index, item);
                } else {
                    filters.add(item);
                }
                PitoFilterStore.saveFilters(this, filters);
                loadFilterButtons();
                dialog.dismiss();
            });

            // Only existing filters get the red Delete button. It asks for confirmation; Yes
            // removes the filter by index, saves, rebuilds the grid and closes the editor.
            if (existing != null) {
                Button delete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                delete.setTextColor(ContextCompat.getColor(this, R.color.fuel_red));
                delete.setOnClickListener(v -> new StyledDialogBuilder(this)
                        .setTitle(AppLanguage.str(R.string.confirm_delete))
                        .setMessage(AppLanguage.str(R.string.pito_delete_filter_confirm, existing.name))
                        .setPositiveButton(AppLanguage.str(R.string.btn_yes), (cd, w) -> {
                            filters.remove(index);
                            PitoFilterStore.saveFilters(this, filters);
                            loadFilterButtons();
                            dialog.dismiss();
                        })
                        .setNegativeButton(AppLanguage.str(R.string.btn_no), null)
                        .show());
            }
        });

        dialog.show();
    }
}
