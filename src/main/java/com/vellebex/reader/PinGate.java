/*
 * Shows a screenshot-blocked PIN screen built in code and runs it in three modes: unlock checks
 * the stored PIN, setup takes a new PIN twice (when none is stored or an administrator reset is
 * pending), and change verifies the current PIN before switching to setup. Hashing, storage and
 * server calls run on one background thread, and each result is posted back to the main thread,
 * where it is dropped once close() has run. The pairing key read before each task is compared
 * afterwards, so a result from before a re-pairing is not applied.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PinGate {
    private final Activity activity;
    private final Runnable unlocked,closed,cancelled;
    private final PinStore store;
    private final ReaderClient client;
    /**
     * One thread, so a verify, a store write and a reset check never overlap.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final Handler ui=new Handler(Looper.getMainLooper());
    /**
     * Set false only in close(); show() and every posted result check it, so nothing runs after
     * the gate ends.
     */
    private volatile boolean active=true;
    private ScrollView root;private EditText first,second;private TextView title,message,firstLabel,secondLabel;private Button submit,reset,closeButton;
    /**
     * busy is true while a background task runs; submit(), checkReset() and cancel() return early
     * while it is set.
     */
    private boolean showing,setup,change,busy;
    /**
     * Pending reset response from pin/status, kept with the pairing key it was fetched under;
     * submit() refuses it if the key has since changed.
     */
    private JSONObject resetRequest;private String resetDevice="";
    /**
     * Store version recorded at the last successful verify and passed to store.set(); empty until
     * this gate has verified a PIN.
     */
    private String verifiedVersion="";
    private PinKeyboardLayout keyboardLayout;
    private final TerminalStyle style;
    /**
     * changeMode starts the verify-then-set flow; closed runs on every close(), and cancelled runs
     * after it when the user backs out.
     */
    PinGate(Activity a,boolean changeMode,Runnable unlocked,Runnable closed,Runnable cancelled){
        activity=a;style=TerminalStyle.forContext(a);change=changeMode;this.unlocked=unlocked;this.closed=closed;this.cancelled=cancelled;
        store=new PinStore(a);client=new ReaderClient(a.getApplicationContext());
    }
    private int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
    private TextView caption(String text,int sp,int color,boolean bold){
        TextView v=new TextView(activity);v.setText(text);v.setTextSize(sp);v.setTextColor(color);v.setGravity(Gravity.START);
        if(bold)v.setTypeface(null,android.graphics.Typeface.BOLD);TerminalPolish.type(v);return v;
    }
    private LinearLayout.LayoutParams spaced(int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.topMargin=dp(top);return p;}
    private void styleButton(Button b,boolean primary){
        b.setAllCaps(false);b.setTextSize(primary?16:13);b.setMinHeight(dp(primary?56:48));b.setPadding(dp(12),dp(12),dp(12),dp(12));
        // The disabled state is listed first because the first matching state wins; the empty set
        // matches every other state.
        b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},new int[0]},new int[]{style.muted,primary?Color.WHITE:style.ink}));
        b.setBackground(style.action(activity,primary?style.accent:style.surface,false));
        TerminalPolish.type(b);TerminalPolish.press(activity,b);
    }
    void show(){
        // Runs at most once per gate: showing is only set back to false by close(), which also
        // clears active.
        if(!active||showing)return;showing=true;
        LinearLayout col=new LinearLayout(activity);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(dp(28),dp(28),dp(28),dp(16));
        LinearLayout brand=new LinearLayout(activity);brand.setOrientation(LinearLayout.VERTICAL);brand.setGravity(Gravity.CENTER);
        ImageView logo=new ImageView(activity);logo.setImageResource(R.drawable.vellebex_logo);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);brand.addView(logo,new LinearLayout.LayoutParams(dp(112),dp(72)));
        TextView name=caption("OBLAFEN PRO",17,style.ink,true);name.setGravity(Gravity.CENTER);brand.addView(name,spaced(10));
        TextView product=caption("EL TERMİNALİ",12,style.muted,false);product.setGravity(Gravity.CENTER);brand.addView(product,spaced(4));col.addView(brand);
        title=caption(change?"PIN kodunu değiştir":"Hoş geldiniz",28,style.ink,true);TerminalPolish.heading(title);title.setGravity(Gravity.CENTER);col.addView(title,spaced(24));
        TextView sub=caption(change?"Güvenliğiniz için önce mevcut PIN’inizi doğrulayın.":"Çalışma alanınıza güvenle devam edin.",14,style.muted,false);sub.setGravity(Gravity.CENTER);col.addView(sub,spaced(8));
        message=caption("Devam etmek için 6 haneli uygulama PIN’inizi girin.",13,style.ink,false);message.setPadding(dp(12),dp(10),dp(12),dp(10));message.setBackground(style.surface(activity,style.canvas,12,style.border));message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);col.addView(message,spaced(24));
        firstLabel=caption("Uygulama PIN’i",14,style.ink,true);secondLabel=caption("Yeni PIN · tekrar",13,style.ink,true);col.addView(firstLabel,spaced(16));
        first=field("6 haneli PIN");second=field("Yeni PIN tekrar");first.setContentDescription("Uygulama PIN kodu, 6 rakam");firstLabel.setLabelFor(first.getId());secondLabel.setLabelFor(second.getId());col.addView(first,spaced(6));col.addView(secondLabel,spaced(12));col.addView(second,spaced(6));second.setVisibility(View.GONE);secondLabel.setVisibility(View.GONE);
        // Next or Done on the first field moves to the repeat field in setup and submits
        // otherwise; returning true consumes the action.
        first.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_DONE||a==EditorInfo.IME_ACTION_NEXT){if(!busy){if(setup)second.requestFocus();else submit();}return true;}return false;});
        second.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_DONE){submit();return true;}return false;});
        submit=new Button(activity);styleButton(submit,true);submit.setText("Devam et");col.addView(submit,spaced(20));submit.setOnClickListener(v->submit());
        reset=new Button(activity);styleButton(reset,false);reset.setText("PIN’i unuttum");reset.setContentDescription("PIN’i unuttum, yönetici sıfırlamasını kontrol et");col.addView(reset,spaced(10));reset.setOnClickListener(v->checkReset(true));
        TextView privacy=caption("PIN’iniz bu cihazda doğrulanır.",12,style.muted,false);privacy.setGravity(Gravity.CENTER);col.addView(privacy,spaced(18));
        closeButton=new Button(activity);closeButton.setText(change?"Vazgeç":"Uygulamayı kapat");closeButton.setAllCaps(false);closeButton.setTextColor(style.muted);closeButton.setBackgroundColor(Color.TRANSPARENT);closeButton.setMinHeight(dp(48));LinearLayout.LayoutParams closeLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);closeLp.gravity=Gravity.CENTER;closeLp.topMargin=dp(8);col.addView(closeButton,closeLp);
        // The column is 440 dp wide or the screen width, whichever is smaller.
        LinearLayout page=new LinearLayout(activity);page.setOrientation(LinearLayout.VERTICAL);page.setGravity(Gravity.CENTER);page.setBackgroundColor(style.surface);page.addView(col,new LinearLayout.LayoutParams(Math.min(dp(440),activity.getResources().getDisplayMetrics().widthPixels),LinearLayout.LayoutParams.WRAP_CONTENT));
        root=new ScrollView(activity);root.setFillViewport(true);root.setBackgroundColor(style.surface);root.addView(page,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        // Block screenshots of the PIN screen and resize around the soft keyboard.
        Window w=activity.getWindow();w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.setContentView(root);
        keyboardLayout=new PinKeyboardLayout(activity,root,page,col,logo,name,product,sub,privacy,title,message,firstLabel,first,second,submit);
        closeButton.setOnClickListener(v->cancel());
        // setup is chosen by whether the store already holds a PIN; if that check throws, its
        // message is shown and submit stays disabled.
        try{setup=!store.configured();showMode();}catch(Exception e){message.setText(e.getMessage());submit.setEnabled(false);}
    }
    private EditText field(String hint){
        // Digits only, masked, at most six characters; saved state and autofill are off so typed
        // digits are not restored or offered elsewhere.
        EditText e=new EditText(activity);e.setId(View.generateViewId());e.setHint(hint);e.setContentDescription(hint);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});e.setSaveEnabled(false);e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);e.setLongClickable(false);e.setTextColor(style.ink);e.setHintTextColor(style.muted);e.setTextSize(23);e.setGravity(Gravity.CENTER);e.setMinHeight(dp(64));e.setPadding(dp(12),dp(14),dp(12),dp(14));e.setBackground(style.field(activity));e.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);return e;
    }
    /**
     * Setup takes precedence over change, so the change flow's second step shows the setup label.
     */
    private String submitLabel(){return setup?"PIN belirle ve devam et":change?"Mevcut PIN ile doğrula":"Terminali aç";}
    /**
     * Clears both fields on every mode switch; only setup mode replaces the message, so an error
     * set just before stays visible otherwise.
     */
    private void showMode(){second.setVisibility(setup?View.VISIBLE:View.GONE);secondLabel.setVisibility(setup?View.VISIBLE:View.GONE);title.setText(setup?"Yeni PIN belirleyin":change?"PIN kodunu değiştir":"Hoş geldiniz");firstLabel.setText(setup?"Yeni PIN · 6 rakam":"Uygulama PIN’i");first.setImeOptions((setup?EditorInfo.IME_ACTION_NEXT:EditorInfo.IME_ACTION_DONE)|EditorInfo.IME_FLAG_NO_EXTRACT_UI);submit.setText(submitLabel());first.setText("");second.setText("");if(setup)message.setText("Yalnız rakamlardan oluşan 6 haneli yeni PIN belirleyin ve tekrar yazın.");}
    private void busy(boolean b){busy=b;closeButton.setEnabled(!b);submit.setEnabled(!b);reset.setEnabled(!b);first.setEnabled(!b);second.setEnabled(!b);submit.setText(b?"Doğrulanıyor…":submitLabel());}
    /**
     * Pairing key built from the stored device id and identity; compared before and after
     * background work to spot a re-pairing.
     */
    private String device(){return client.prefs.getString("deviceId","")+"|"+client.prefs.getString("identity","");}
    /**
     * Asks the server for a pending administrator reset and, if one is found that the store has
     * not yet applied, switches to setup mode and leaves change mode. user is true for the button
     * press; when false, nothing is shown unless a reset is found. Results are ignored if the gate
     * closed or the pairing changed during the request.
     */
    void checkReset(boolean user){
        // Without a token there is no server to ask, so only a button press gets an explanation.
        if(busy)return;if(!client.hasToken()){if(user)message.setText("Eşleştirilmiş cihaz yok. PIN unutulduysa yöneticinizle görüşün; uygulama verilerini silmeyin.");return;}
        // A pending reset that the store already applied is only confirmed again with
        // pin/complete. Clearing r then, or when that confirmation fails, keeps the user from
        // being asked for a new PIN twice; a failure is shown instead.
        busy(true);String id=device();worker.execute(()->{JSONObject r=null;String err=null;try{r=client.terminalRequest("pin/status",null);if(r.optBoolean("pending")&&store.applied(id,r)){client.terminalRequest("pin/complete",new JSONObject().put("generation",r.getInt("generation")).put("resetId",r.getString("resetId")));r=null;}}catch(Exception e){r=null;err="Yönetici sıfırlaması kontrol edilemedi. Mevcut PIN ile çevrimdışı giriş yapabilirsiniz. PIN unutulduysa ana programda Yönetim → Terminaller ve Yetkiler → PIN sıfırla kullanılmalı; ardından telefon bilgisayara bağlanmalıdır.";}final JSONObject out=r;final String fail=err;ui.post(()->{if(!active)return;busy(false);if(!id.equals(device()))return;if(out!=null&&out.optBoolean("pending")){resetRequest=out;resetDevice=id;setup=true;change=false;showMode();return;}if(user)message.setText(fail==null?"Yöneticiden bekleyen PIN sıfırlama isteği yok. Ana programda Yönetim → Terminaller ve Yetkiler bölümünden isteyin.":fail);});});
    }
    private void submit(){
        // PinEngine.valid requires exactly six digits, so "12345" fails; in setup the repeat must
        // also match.
        if(busy)return;String p=first.getText().toString(),c=second.getText().toString();if(!PinEngine.valid(p)||(setup&&!p.equals(c))){message.setText(setup?"İki alana aynı 6 rakamı yazın.":"PIN tam 6 rakam olmalı.");return;}
        // Mode, reset request and pairing key are captured before the fields are cleared, so later
        // UI changes do not affect this attempt.
        final boolean wasSetup=setup;final JSONObject req=resetRequest;final String id=device();busy(true);first.setText("");second.setText("");
        // Setup refuses a reset fetched under another pairing, saves the PIN with the reset's
        // generation and id (zero and an empty id without a reset), then confirms on the server; a
        // failed confirmation is reported as an error although the PIN is already saved. Verify
        // runs the check and the version read together under the PinStore class lock.
        worker.execute(()->{boolean ok=false;String err=null;try{if(wasSetup){if(req!=null&&!id.equals(resetDevice))throw new Exception("Eşleştirme değişti; sıfırlamayı yeniden kontrol edin.");store.set(p,id,req==null?0:req.getInt("generation"),req==null?"":req.getString("resetId"),verifiedVersion);if(req!=null)try{client.terminalRequest("pin/complete",new JSONObject().put("generation",req.getInt("generation")).put("resetId",req.getString("resetId")));}catch(Exception ignored){throw new Exception("Yeni PIN telefonda kaydedildi. Bilgisayar onayı bekleniyor; sıfırlamayı kontrol et düğmesiyle tekrar deneyin.");}ok=true;}else{synchronized(PinStore.class){ok=store.verify(p);if(ok)verifiedVersion=store.version();}if(!ok)err="PIN yanlış. Tekrarlanan yanlış denemelerde bekleme uygulanır.";}}catch(Exception e){err=e.getMessage();}final boolean gate=ok;final String finalErr=err;
        // In change mode a correct current PIN only switches to setup; the next submit saves the
        // new PIN and unlocks. close() runs before unlocked, so the closed callback fires first. A
        // failed reset setup returns to unlock mode and forgets the request, so the reset must be
        // checked again.
        ui.post(()->{if(!active)return;busy(false);if(!id.equals(device())){message.setText("Eşleştirme değişti. Girişi yeniden açın.");return;}if(gate&&change&&!wasSetup){setup=true;showMode();return;}if(gate){close();unlocked.run();}else{message.setText(finalErr);if(wasSetup&&req!=null){setup=false;resetRequest=null;showMode();message.setText(finalErr);}}});
        });
    }
    boolean isShowing(){return active&&showing;}
    /**
     * Ignored while a task runs; otherwise close() runs the closed callback and then cancelled
     * runs.
     */
    void cancel(){if(isShowing()&&!busy){close();cancelled.run();}}
    /**
     * Repeat calls return at once because active is cleared first. shutdown() lets an
     * already-queued task finish, but its posted result is dropped since active is false.
     */
    void close(){if(!active)return;active=false;showing=false;if(keyboardLayout!=null){keyboardLayout.close();keyboardLayout=null;}if(first!=null){first.setText("");first.clearFocus();}if(second!=null){second.setText("");second.clearFocus();}if(root!=null){InputMethodManager imm=(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);if(imm!=null)imm.hideSoftInputFromWindow(root.getWindowToken(),0);}worker.shutdown();closed.run();}
}
