package analytics;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * The digits typed on an on-screen keypad. attach wires the keypad's buttons: a button showing one
 * digit appends it, and (when clearable) a button showing "C" or "<" removes the last digit.
 * Text watchers hear each change.
 */
public class NumberPad {
    private final Editable text = new SpannableStringBuilder();
    private final List<TextWatcher> watchers = new ArrayList<>();

    public void attach(View keypad, boolean clearable) {
        if (keypad instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) keypad;
            for (int i = 0; i < group.getChildCount(); i++) {
                attach(group.getChildAt(i), clearable);
            }
        } else if (keypad instanceof Button) {
            final String label = ((Button) keypad).getText().toString().trim();
            if (label.length() == 1 && Character.isDigit(label.charAt(0))) {
                keypad.setOnClickListener(v -> setText(getText() + label));
            } else if (clearable && (label.equals("C") || label.equals("<"))) {
                keypad.setOnClickListener(v -> {
                    String current = getText();
                    setText(current.isEmpty() ? current : current.substring(0, current.length() - 1));
                });
            }
        }
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String value) {
        String before = text.toString();
        for (TextWatcher watcher : watchers) {
            watcher.beforeTextChanged(before, 0, before.length(), value.length());
        }
        text.replace(0, text.length(), value);
        for (TextWatcher watcher : watchers) {
            watcher.onTextChanged(text, 0, before.length(), value.length());
        }
        for (TextWatcher watcher : watchers) {
            watcher.afterTextChanged(text);
        }
    }

    public void addTextWatcher(TextWatcher watcher) {
        watchers.add(watcher);
    }

    public void removeTextWatcher(TextWatcher watcher) {
        watchers.remove(watcher);
    }
}
