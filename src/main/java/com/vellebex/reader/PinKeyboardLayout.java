/*
 * Adapts a PIN entry screen inside a scroll view to the space left free by the system bars,
 * display cutout and on-screen keyboard, then scrolls so the focused PIN field stays in view,
 * along with the submit button when it fits. Layout passes, inset changes and focus gains all lead
 * through posted runnables into update and revealFocusedField. Several triggers in one frame
 * therefore collapse into one run after layout. update pads the scroll view by the part of it
 * lying outside the visible area, sizes the form box, toggles a compact mode and then schedules a
 * reveal. The closed flag, set once by close, stops every later callback.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Keeps the focused PIN field and the submit button visible when the IME opens. */
final class PinKeyboardLayout {
    private final Activity activity; private final ScrollView root; private final LinearLayout surround, box; private final ImageView logo;
    private final TextView name, product, introduction, footer, title, message, label; private final EditText first, second; private final Button submit;
    /**
     * The listener and runnables are kept as fields so the same instances can be removed in close
     * and by removeCallbacks before each post.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::update; private final Runnable reveal = this::revealFocusedField;
    private final Runnable refresh = this::update;
    /**
     * compact mirrors the mode last applied by setCompact so unchanged passes skip relayout;
     * imeVisible is rewritten on each update; closed never goes back to false.
     */
    private boolean compact, imeVisible, closed;
    PinKeyboardLayout(Activity activity, ScrollView root, LinearLayout surround, LinearLayout box, ImageView logo, TextView name, TextView product, TextView introduction, TextView footer, TextView title, TextView message, TextView label, EditText first, EditText second, Button submit){
        this.activity = activity; this.root = root; this.surround = surround; this.box = box; this.logo = logo; this.name = name; this.product = product; this.introduction = introduction; this.footer = footer; this.title = title; this.message = message; this.label = label; this.first = first; this.second = second; this.submit = submit;
        // The global layout listener reruns update after every layout pass, including passes
        // caused by its own padding and width changes.
        root.setSmoothScrollingEnabled(false); root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,i)->{scheduleRefresh(); return i;}); first.setOnFocusChangeListener((v,f)->{if(f) scheduleReveal();}); second.setOnFocusChangeListener((v,f)->{if(f) scheduleReveal();});
        // Requesting insets and posting a refresh makes the first update run even if no later
        // inset change or layout pass arrives.
        ViewCompat.requestApplyInsets(root); scheduleRefresh();
    }
    /**
     * Converts dp to pixels with rounding, e.g. 440 at density 2.75 gives 1210.
     */
    private int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
    /**
     * Returns early until the scroll view has been measured. On R and newer the visible area is
     * the window bounds minus system bars and cutout, with the bottom cut only by the larger of
     * the bar and keyboard insets, so the two are not subtracted twice.
     */
    private void update(){if(closed || root.getWidth()<=0 || root.getHeight()<=0)return; WindowInsetsCompat i=ViewCompat.getRootWindowInsets(root); imeVisible=i!=null&&i.isVisible(WindowInsetsCompat.Type.ime()); Rect visible=new Rect(); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&i!=null){visible.set(activity.getWindowManager().getCurrentWindowMetrics().getBounds()); Insets b=i.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout()),k=i.getInsets(WindowInsetsCompat.Type.ime()); visible.left+=b.left; visible.top+=b.top; visible.right-=b.right; visible.bottom-=Math.max(b.bottom,k.bottom);} else {
        // Older releases fall back to the visible display frame.
            root.getWindowVisibleDisplayFrame(visible);}
        // The on-screen position is needed because overlap compares the view with a rectangle in
        // screen coordinates.
        if(visible.width()<=0||visible.height()<=0)return; int[] loc=new int[2]; root.getLocationOnScreen(loc); int[] inset=overlap(loc[0],loc[1],root.getWidth(),root.getHeight(),visible);
        // Padding is set only when a side changed, since each set requests a layout that fires the
        // global listener and calls update again.
        if(root.getPaddingLeft()!=inset[0]||root.getPaddingTop()!=inset[1]||root.getPaddingRight()!=inset[2]||root.getPaddingBottom()!=inset[3]) root.setPadding(inset[0],inset[1],inset[2],inset[3]);
        // The box is at most 440dp wide and never below 1px; compact mode is chosen when the
        // keyboard shows or the padded height is under 520dp.
        int width=Math.min(dp(440),Math.max(1,root.getWidth()-inset[0]-inset[2])); LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)box.getLayoutParams(); if(p.width!=width){p.width=width; box.setLayoutParams(p);} setCompact(imeVisible||root.getHeight()-inset[1]-inset[3]<dp(520)); scheduleReveal();}
    /**
     * Gives how far the view at x,y with size w,h sticks out past each side of visible, clamped so
     * left plus right never exceed w and top plus bottom never exceed h. Example: a 1080x2000 view
     * at 0,0 against visible 0,100 to 1080,1400 gives 0,100,0,600.
     */
    static int[] overlap(int x,int y,int w,int h,Rect visible){int l=Math.max(0,Math.min(w,visible.left-x)),t=Math.max(0,Math.min(h,visible.top-y)); return new int[]{l,t,Math.max(0,Math.min(w-l,x+w-visible.right)),Math.max(0,Math.min(h-t,y+h-visible.bottom))};}
    /**
     * Compact mode hides the header and footer texts and shrinks the logo, paddings, title size
     * and margins; leaving it restores the large values, while the box bottom padding stays 16dp
     * in both.
     */
    private void setCompact(boolean value){if(compact==value)return; compact=value; int v=value?View.GONE:View.VISIBLE; name.setVisibility(v); product.setVisibility(v); introduction.setVisibility(v); footer.setVisibility(v); logo.setLayoutParams(new LinearLayout.LayoutParams(dp(value?64:112),dp(value?40:72))); box.setPadding(dp(value?20:28),dp(value?12:28),dp(value?20:28),dp(16)); title.setTextSize(value?22:28); margin(title,value?8:24); margin(message,value?8:24); margin(label,value?8:16); margin(submit,value?12:20);}
    private void margin(View v,int topDp){LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)v.getLayoutParams(); p.topMargin=dp(topDp); v.setLayoutParams(p);}
    /**
     * Removing before posting keeps at most one pending reveal and one pending refresh.
     */
    private void scheduleReveal(){if(closed)return; root.removeCallbacks(reveal); root.post(reveal);} private void scheduleRefresh(){if(closed)return; root.removeCallbacks(refresh); root.post(refresh);}
    /**
     * Both rectangles are mapped into the scroll view's coordinates. The submit button is included
     * only when the span from the field's top to the button's bottom, plus two 8dp gaps, fits the
     * padded viewport. The result is capped at the largest scroll the content allows, surround
     * height minus viewport.
     */
    private void revealFocusedField(){if(closed)return; EditText target=second.hasFocus()?second:(first.hasFocus()?first:null); if(target==null||target.getVisibility()!=View.VISIBLE||root.getHeight()<=0)return; Rect rect=new Rect(0,0,target.getWidth(),target.getHeight()); root.offsetDescendantRectToMyCoords(target,rect); Rect actionRect=new Rect(0,0,submit.getWidth(),submit.getHeight()); root.offsetDescendantRectToMyCoords(submit,actionRect); int viewport=root.getHeight()-root.getPaddingTop()-root.getPaddingBottom(),gap=dp(8),targetBottom=rect.bottom; if(actionRect.bottom-rect.top+gap*2<=viewport) targetBottom=Math.max(targetBottom,actionRect.bottom); int y=scrollTarget(root.getScrollY(),root.getHeight(),root.getPaddingTop(),root.getPaddingBottom(),rect.top,targetBottom,gap); y=Math.min(Math.max(0,surround.getHeight()-viewport),y); if(root.getScrollY()!=y) root.scrollTo(0,y);}
    /** Returns the scroll offset that brings the range from childTop to visibleBottom into the padded viewport. */
    static int scrollTarget(int scrollY,int height,int topPadding,int bottomPadding,int childTop,int visibleBottom,int margin){int viewport=height-topPadding-bottomPadding; if(viewport<=0)return scrollY; int top=scrollY+topPadding,bottom=scrollY+height-bottomPadding; if(childTop-margin<top) return Math.max(0,childTop-topPadding-margin); if(visibleBottom+margin>bottom) return Math.max(0,visibleBottom-height+bottomPadding+margin); return scrollY;}
    /**
     * Later calls return at once. The observer is checked first because removing a listener from a
     * dead ViewTreeObserver throws. Padding and compact mode stay as last applied.
     */
    void close(){if(closed)return; closed=true; root.removeCallbacks(reveal); root.removeCallbacks(refresh); if(root.getViewTreeObserver().isAlive())root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener); ViewCompat.setOnApplyWindowInsetsListener(root,null); first.setOnFocusChangeListener(null); second.setOnFocusChangeListener(null);}
}
