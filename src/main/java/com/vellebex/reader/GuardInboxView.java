/*
 * Builds the vertical notification inbox screen from a TerminalViewModel and rebuilds every child
 * view on each update() call. Unread entries appear as cards first, and read ones appear only
 * after the toggle button flips showRead. A refresh button and fixed explanatory text close the
 * list. Every button click hands its action to the unlock consumer, so the action runs only if and
 * when that consumer invokes it.
 */
package com.vellebex.reader;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class GuardInboxView extends LinearLayout {
    private final TerminalViewModel model;
    private final Consumer<Runnable> unlock;
    private final TerminalStyle style;
    private final int ink;
    private final int muted;
    private final int accent;
    /**
     * Survives rebuilds because update() clears only child views, so the read section stays
     * expanded until it is toggled again.
     */
    private boolean showRead = false;

    GuardInboxView(Context c, TerminalViewModel model, Consumer<Runnable> unlock) {
        super(c);
        style = TerminalStyle.forContext(c);
        ink = style.ink;
        muted = style.muted;
        accent = style.accent;
        this.model = model;
        this.unlock = unlock;
        setOrientation(VERTICAL);
        setPadding(0, dp(12), 0, dp(12));
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel; with
     * density 2.75, dp(12) is 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Strong labels get the ink colour and bold type, and others get the muted colour; the label
     * is returned so callers can set extra properties such as a live region.
     */
    private TextView text(LinearLayout parent, String value, int size, boolean strong) {
        TextView label = new TextView(getContext());
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(strong ? ink : muted);
        if (strong) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setPadding(0, dp(5), 0, dp(5));
        parent.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return label;
    }

    private void button(LinearLayout parent, String value, boolean enabled, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(accent);
        button.setMinHeight(dp(48));
        button.setBackground(style.action(getContext(), style.surface, false));
        button.setEnabled(enabled);
        // The click does not run the action directly; it passes the action to unlock, which
        // decides whether it runs.
        button.setOnClickListener(view -> unlock.accept(action));
        parent.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void update() {
        // Clearing first lets update() be called repeatedly, including from its own toggle action,
        // without duplicating views.
        removeAllViews();
        // Comparing from the literal means a null connection state simply counts as disconnected.
        boolean connected = "connected".equals(model.connectionState.getValue());
        text(this, "Bildirimler", 19, true);
        text(this, "Okundu bilgisi bu terminal için saklanır. Okumak, sorunun onarıldığı anlamına gelmez.", 13, false);
        if (!model.guardReadMessage.isEmpty()) {
            TextView result = text(this, model.guardReadMessage, 14, true);
            // A polite live region lets accessibility services announce the read result when it
            // changes.
            result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
        if (!connected) text(this, "Bağlantı yok · Son alınan bildirimler. Okundu bilgisi için ana bilgisayara bağlantı gerekir.", 14, false);
        GuardInbox inbox = model.guardInbox;
        if (!inbox.loaded) {
            text(this, "Güncel bildirimler henüz alınmadı.", 14, false);
        } else {
            // At most one of these two warnings shows, and the unsupported warning takes
            // precedence over the storage warning.
            if (!inbox.supported) {
                text(this, "Okundu seçeneği için ana OBLAFEN güncellemesi gerekiyor.", 14, false);
            } else if (!inbox.storage) {
                text(this, "Okundu bilgisi bilgisayarda saklanamıyor. Bildirimler korunuyor; yönetici kontrol etmelidir.", 14, false);
            }
            if (inbox.unread() == 0) text(this, "Okunmamış bildirim yok", 15, true);
            // Entries not marked unread count as read; with 5 entries and 2 unread, readCount is 3
            // and the toggle label ends in (3).
            int readCount = inbox.entries().size() - inbox.unread();
            for (GuardInbox.Entry entry : inbox.entries()) {
                if (entry.unread) card(entry, connected);
            }
            if (readCount > 0) {
                // The toggle flips showRead and calls update() again, which rebuilds the whole
                // screen with the read cards shown or hidden.
                button(this, (showRead ? "Okunanları gizle" : "Okunanlar · İnceleme sürüyor") + " (" + readCount + ")",
                        true, () -> { showRead = !showRead; update(); });
                if (showRead) {
                    for (GuardInbox.Entry entry : inbox.entries()) {
                        if (!entry.unread) card(entry, connected);
                    }
                }
            }
        }
        // Refresh is disabled while offline or while a read request is in progress.
        button(this, "Bildirimleri yenile", connected && !model.guardReadBusy, model::refreshGuard);
        text(this, "Otomatik onarım · Ana OBLAFEN yönetir", 14, true);
        text(this, "GUARD, desteklenen güvenli onarımları ana bilgisayarda yapar. Onay veya farklı bir müdahale gereken bulguları yönetici inceler. Telefon stok, iş emri, yetki veya Windows güvenlik ayarlarını onarmaz.", 13, false);
    }

    /**
     * Cards are appended to this view after whatever was added before, so the call order in
     * update() sets their position.
     */
    private void card(GuardInbox.Entry entry, boolean connected) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setPadding(dp(14), dp(10), dp(14), dp(10));
        style.card(box);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        addView(box, params);
        text(box, entry.unread ? "Okunmamış · İnceleme gerekiyor" : "Okundu · İnceleme devam ediyor", 13, true);
        text(box, entry.title, 15, true);
        text(box, "Neden ve çözüm adımları için yöneticiniz ana OBLAFEN → GUARD → İncelenecek bulgular ekranını açabilir.", 13, false);
        if (entry.unread) {
            // Only unread cards get a read button, and it is enabled only when connected, with no
            // read in progress, and when the inbox reports the entry as readable.
            button(box, model.guardReadBusy ? "Kaydediliyor…" : "Okundu",
                    connected && !model.guardReadBusy && model.guardInbox.readable(entry),
                    () -> model.readGuardNotice(entry));
        }
    }
}
