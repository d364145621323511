// Stand-in for com.santalu:mask-edittext (not served by any registry): a small working mask formatter.
// In the mask, '#' takes one input character; any other mask character is a literal inserted as the user types
// (e.g. "###-####-####" turns "10120203030" into "101-2020-3030"). unformat gives the input without the literals.
package com.santalu.maskedittext;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskTextWatcher implements TextWatcher {
    private final EditText editText;
    private final String mask;
    private boolean selfChange;

    public MaskTextWatcher(EditText editText, String mask) {
        this.editText = editText;
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) return;
        String formatted = format(unformat(s));
        if (!formatted.equals(s.toString())) {
            selfChange = true;
            s.replace(0, s.length(), formatted);
            selfChange = false;
            editText.setSelection(s.length());
        }
    }

    /** The text without the mask's literal characters. */
    public String unformat(Editable s) {
        if (s == null) return "";
        StringBuilder raw = new StringBuilder();
        String text = s.toString();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i < mask.length() && mask.charAt(i) != '#' && mask.charAt(i) == c) continue;
            if (mask.indexOf(c) >= 0 && c != '#') continue;
            raw.append(c);
        }
        return raw.toString();
    }

    private String format(String raw) {
        StringBuilder out = new StringBuilder();
        int r = 0;
        for (int m = 0; m < mask.length() && r < raw.length(); m++) {
            char mc = mask.charAt(m);
            if (mc == '#') {
                out.append(raw.charAt(r++));
            } else {
                out.append(mc);
            }
        }
        return out.toString();
    }
}
