package com.io.iousd.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * يُفرّق آلاف (12,345) أثناء الكتابة فيُجنّب أخطاء إدخال المبالغ الكبيرة
 * ويُعيد ترتيب المؤشر. يحفظ {@link #editing} لتفادي التكرار.
 */
public class ThousandsSeparatorTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean editing = false;

    public ThousandsSeparatorTextWatcher(EditText editText) {
        this.editText = editText;
    }

    /** Groups the field's thousands while typing. */
    public static void attach(EditText editText) {
        editText.addTextChangedListener(new ThousandsSeparatorTextWatcher(editText));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // setText re-fires this callback, and the flag stops that recursion.
        if (editing) return;
        String raw = s.toString();
        String formatted = MoneyFormat.group(raw);
        // Returning early on unchanged text also ends the recursion without setText.
        if (formatted.equals(raw)) return;
        editing = true;
        // يحفظ موضع المؤشر بالنسبة للنهاية لأن الفواصل تُضاف/تُحذف قبله.
        int cursorFromEnd = raw.length() - editText.getSelectionEnd();
        editText.setText(formatted);
        int newCursor = formatted.length() - cursorFromEnd;
        // Clamped because deleted separators can shorten the text below the saved offset.
        if (newCursor < 0) newCursor = 0;
        if (newCursor > formatted.length()) newCursor = formatted.length();
        editText.setSelection(newCursor);
        editing = false;
    }
}
