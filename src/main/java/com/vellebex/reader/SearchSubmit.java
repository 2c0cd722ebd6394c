package com.vellebex.reader;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

/** Decides how a search field handles an editor action or an Enter key. */
final class SearchSubmit {
    static final int IGNORE = 0;
    static final int CONSUME = 1;
    static final int RUN = 2;

    /**
     * Without a key code only the search IME action runs. For Enter keys the first
     * down event runs; any other Enter event is consumed.
     */
    static int action(int imeAction, int keyCode, int keyAction, int repeatCount) {
        // KEYCODE_UNKNOWN stands for an editor-action callback that has no key event.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            if (imeAction == EditorInfo.IME_ACTION_SEARCH) return RUN;
            return IGNORE;
        }
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return IGNORE;
        }
        // Up events and auto-repeats are consumed, so one press runs exactly once.
        if (keyAction == KeyEvent.ACTION_DOWN && repeatCount == 0) return RUN;
        return CONSUME;
    }
}
