/*
 * Shows a GLB model in a full-screen dialog whose WebView hosts an inlined model-viewer script,
 * with the model streamed into the page as Base64 chunks. show() checks the trusted supplier and
 * the size, closes any earlier preview, builds the page and loads it under ORIGIN. When that page
 * finishes loading, the client starts send(0), which chains one chunk per evaluation callback
 * until finishModel turns the parts into a blob URL. close() and dispose() share the closed flag,
 * zero the model buffer and destroy the WebView, and a failed trust check before any chunk ends
 * the preview.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

final class MachinePhoto3DPreview {
    /**
     * Base URL given to loadDataWithBaseURL; onPageFinished starts the transfer only when the
     * finished URL equals it exactly.
     */
    private static final String ORIGIN = "https://vellebex-3d.invalid/";
    private final Activity activity;
    /**
     * Checked in show(), when the page finishes, and again before every chunk, so a false result
     * at any point stops the transfer.
     */
    private final BooleanSupplier trusted;
    private WebView web;
    private Dialog dialog;
    /**
     * Held from show() until the last chunk is sent or the preview is disposed, and zero-filled at
     * either point.
     */
    private byte[] modelBytes;
    /**
     * Set by dispose() and reset by show(); send() treats it as a stop signal.
     */
    private boolean closed;
    MachinePhoto3DPreview(Activity activity, BooleanSupplier trusted) { this.activity = activity; this.trusted = trusted; }
    /**
     * Reads the asset into memory, throwing once more than 1 MiB has been read, and rejects any
     * case-insensitive "</script" because the text is inlined in a script element that such a
     * sequence would end early.
     */
    private String viewerScript() throws Exception {
        try (InputStream in = activity.getAssets().open("model-viewer.min.js"); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) { out.write(buffer, 0, read); if (out.size() > 1024 * 1024) throw new Exception("3B görüntüleyici çok büyük."); }
            String script = new String(out.toByteArray(), StandardCharsets.UTF_8);
            if (script.toLowerCase(Locale.ROOT).contains("</script")) throw new Exception("3B görüntüleyici doğrulanamadı.");
            return script;
        }
    }

    void show(byte[] glb) throws Exception {
        if (!trusted.getAsBoolean()) throw new Exception("Oturum veya yetki değişti.");
        // Null input and anything above 24 MiB (25,165,824 bytes) are rejected before any UI is
        // built.
        if (glb == null || glb.length > 24 * 1024 * 1024) throw new Exception("3B model önizlemesi çok büyük.");
        // Tears down any previous dialog and WebView; close() leaves closed true through
        // dispose(), so it must be reset afterwards or send() would stop at once.
        close();
        closed = false;
        // The caller's array is kept as is and zero-filled later, so its contents are gone after
        // the transfer or a close.
        this.modelBytes = glb;
        // The policy allows inline scripts and blob: resources only. addPart decodes one Base64
        // chunk into a byte array, and finishModel joins all parts into a Blob, empties the list
        // and points the model-viewer at its object URL.
        String html = "<!doctype html><html lang='tr'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; script-src 'unsafe-inline' 'unsafe-eval' blob:; style-src 'unsafe-inline'; img-src data: blob:; connect-src blob:; worker-src blob:; object-src 'none'; base-uri 'none'; frame-src 'none'\">"
                + "<style>body{margin:12px;font:16px sans-serif;color:#222;background:#f8f6f7}model-viewer{display:block;width:100%;height:65vh;background:#e9e8e8}p{line-height:1.45}</style></head><body>"
                + "<h2>3B model incelemesi</h2><p>Model fotoğraflardan oluşturuldu. Ölçüleri ve parça konumlarını kendiniz doğrulayın.</p>"
                + "<model-viewer id='m' camera-controls touch-action='pan-y' alt='Fotoğraflardan oluşturulan 3B model'></model-viewer><p id='state'>Model yükleniyor…</p>"
                + "<script type='module'>" + viewerScript() + "</script>"
                + "<script>let parts=[];window.addPart=s=>{const x=atob(s),a=new Uint8Array(x.length);for(let i=0;i<x.length;i++)a[i]=x.charCodeAt(i);parts.push(a)};window.finishModel=()=>{const u=URL.createObjectURL(new Blob(parts,{type:'model/gltf-binary'}));parts=[];const m=document.getElementById('m');m.addEventListener('load',()=>document.getElementById('state').textContent='Model hazır; sürükleyerek döndürün.',{once:true});m.addEventListener('error',()=>document.getElementById('state').textContent='3B model görüntülenemedi.',{once:true});m.src=u};</script></body></html>";
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(activity); back.setAllCaps(false); back.setText("← Taslağa dön");
        layout.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the WebView take all space below the button.
        web = new WebView(activity); layout.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setAllowFileAccessFromFileURLs(false); web.getSettings().setAllowUniversalAccessFromFileURLs(false);
        web.getSettings().setBlockNetworkLoads(true); web.getSettings().setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient() {
            // Makes sure the transfer starts only once for this page, even if onPageFinished fires
            // again.
            private boolean sent;
            @Override public void onPageFinished(WebView view, String url) {
                if (!sent && ORIGIN.equals(url) && trusted.getAsBoolean()) { sent = true; send(0); }
            }
            // Returning true cancels every navigation, so the page never leaves ORIGIN.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        back.setOnClickListener(v -> close());
        // The dismiss listener routes system dismissals, such as the back key, through dispose()
        // as well.
        dialog.setContentView(layout); dialog.setOnDismissListener(d -> dispose()); dialog.show();
        // The secure flag is applied after show() because the window may not exist before that.
        if (dialog.getWindow() != null) { dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }
        // Runs last, after the dialog and client are in place, so onPageFinished can start
        // sending.
        web.loadDataWithBaseURL(ORIGIN, html, "text/html", "UTF-8", null);
    }

    // Sends the model to the page in Base64 chunks, each one after the previous has been evaluated.
    private void send(int offset) {
        // Any failed condition ends the whole preview instead of skipping the chunk.
        if (closed || web == null || modelBytes == null || !trusted.getAsBoolean()) { close(); return; }
        if (offset >= modelBytes.length) {
            // Offset has passed the end: the buffer is wiped before the page assembles the model.
            Arrays.fill(modelBytes, (byte) 0); modelBytes = null;
            web.evaluateJavascript("window.finishModel()", null); return;
        }
        // Chunks are 48 KiB (49,152 bytes); a 100,000-byte model is sent as 0–49,152,
        // 49,152–98,304 and 98,304–100,000, and the next call at 100,000 finishes.
        int end = Math.min(modelBytes.length, offset + 48 * 1024);
        String base64 = Base64.encodeToString(modelBytes, offset, end - offset, Base64.NO_WRAP);
        // NO_WRAP keeps the text free of line breaks, and the Base64 alphabet has no quote, so it
        // fits in the single-quoted literal; sending the next chunk from the callback keeps the
        // parts in order.
        web.evaluateJavascript("window.addPart('" + base64 + "')", value -> send(end));
    }

    /**
     * Repeat calls return early because of closed.
     */
    private void dispose() {
        if (closed) return; closed = true;
        if (modelBytes != null) { Arrays.fill(modelBytes, (byte) 0); modelBytes = null; }
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        dialog = null;
    }

    /**
     * The field is cleared before dismiss(), so a re-entrant close() does not dismiss the dialog
     * twice. The dismiss listener is dropped first: it runs later, and a show() that follows this
     * close() would have it dispose the new preview.
     */
    void close() { if (dialog != null) { Dialog open = dialog; dialog = null; open.setOnDismissListener(null); open.dismiss(); } dispose(); }
}
