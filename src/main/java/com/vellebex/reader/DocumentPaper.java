/*
 * Shows a snapshot as an HTML page built from bundled CSS, script and logo assets, inside a
 * full-screen dialog whose buttons report navigation as action strings. The constructor reads the
 * assets, lays out the controls and configures a WebView that loads nothing from outside and
 * passes only tapped field or row links to action. open must be called first; it shows the dialog
 * and calls refresh, which rebuilds the page from a fresh snapshot. The checkbox gates the confirm
 * button and is cleared on every render and every field or row tap, so confirming needs a new tick
 * each time.
 */
package com.vellebex.reader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Review dialog that renders a document snapshot as a paper view in a sandboxed WebView. */
final class DocumentPaper extends Dialog {
    private final WebView web;
    private final Supplier<JSONObject> snapshot;
    private final Consumer<String> action;
    private final CheckBox checked;
    private final Button confirm;
    /**
     * Read once in the constructor and reused by every refresh; logo holds the SVG as a base64
     * data URI.
     */
    private String css, js, logo;

    /**
     * Throws if any asset cannot be read, before any view is built.
     */
    DocumentPaper(Context context, Supplier<JSONObject> snapshot, Consumer<String> action) throws Exception {
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        this.snapshot = snapshot;
        this.action = action;
        css = asset("order-print.css") + "\n" + asset("document-paper.css");
        js = asset("order-print.js") + "\n" + asset("document-paper.js");
        logo = "data:image/svg+xml;base64," + Base64.encodeToString(asset("logo.svg")
            .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(242, 244, 247));
        TextView note = new TextView(context);
        note.setText("İş emri kağıdı · İnceleme taslağı\nOkuma eksik veya yanlış olabilir. Renkli alanlara dokunarak evrakla karşılaştırın.");
        note.setTextSize(16);
        note.setTextColor(Color.rgb(37, 51, 68));
        note.setPadding(20, 18, 20, 12);
        root.addView(note);

        LinearLayout pages = new LinearLayout(context);
        root.addView(pages);
        // These buttons only pass fixed commands to action; the caller decides what previous,
        // photo and next do.
        button(pages, "‹ Önceki", () -> action.accept("previous"));
        button(pages, "Asıl evrak", () -> action.accept("photo"));
        button(pages, "Sonraki ›", () -> action.accept("next"));

        web = new WebView(context);
        web.setBackgroundColor(Color.rgb(233, 237, 241));
        WebSettings settings = web.getSettings();
        // Script is needed for renderDocumentPaper, while file, content, network and DOM storage
        // access are switched off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setDomStorageEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation. Only a main-frame link with the custom
            // scheme and host field or row is passed on, as host plus path such as row/3.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (request.isForMainFrame() && "vellebex-paper".equals(uri.getScheme())
                        && ("field".equals(uri.getHost()) || "row".equals(uri.getHost()))) {
                    // checked is assigned further down the constructor; this runs only on a tap
                    // after refresh has loaded a page.
                    DocumentPaper.this.checked.setChecked(false);
                    action.accept(uri.getHost() + uri.getPath());
                }
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only base64 SVG data URIs, the form the logo uses, load normally; every other
                // request gets an empty plain-text response.
                if ("data".equals(request.getUrl().getScheme())
                        && request.getUrl().toString().startsWith("data:image/svg+xml;base64,")) return null;
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            // Returning true after dismissing tells the WebView the app handled the renderer loss,
            // so the app process is not killed.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                dismiss();
                return true;
            }
        });
        // Full width, zero height and weight 1 let the page take all the space the other rows
        // leave.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        checked = new CheckBox(context);
        checked.setText("Bu iş emri kağıdındaki alanları ve malzemeleri evrakla karşılaştırdım.");
        checked.setTextSize(14);
        root.addView(checked);
        LinearLayout bottom = new LinearLayout(context);
        root.addView(bottom);
        button(bottom, "Taslağa dön", this::dismiss);
        confirm = button(bottom, "Doğrula ve devam et", () -> action.accept("review"));
        // Confirming stays disabled until the box is ticked and follows its state from then on.
        confirm.setEnabled(false);
        checked.setOnCheckedChangeListener((control, value) -> {
            confirm.setEnabled(value);
        });
        setContentView(root);
        // The WebView is destroyed on dismiss, so reopening this dialog would not render a page
        // again.
        setOnDismissListener(dialog -> {
            web.stopLoading();
            web.destroy();
        });
    }

    /**
     * Width 0 with weight 1 gives each button an equal share of the row, at wrap-content height.
     */
    private Button button(LinearLayout row, String label, Runnable run) {
        Button control = new Button(getContext());
        control.setText(label);
        control.setAllCaps(false);
        control.setTextSize(13);
        row.addView(control, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        control.setOnClickListener(view -> run.run());
        return control;
    }

    /**
     * Reads the whole file from the document-paper asset folder and decodes it as UTF-8;
     * try-with-resources closes the stream even on failure.
     */
    private String asset(String name) throws IOException {
        try (InputStream input = getContext().getAssets().open("document-paper/" + name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
            return output.toString("UTF-8");
        }
    }

    void open() {
        // FLAG_SECURE keeps the content out of screenshots and the recent-apps preview; setLayout
        // after show makes the window fill the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        show();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        refresh();
    }

    /** Renders the latest snapshot and clears the acknowledgement on each render. */
    void refresh() {
        // Does nothing while hidden, so open must have run first.
        if (!isShowing()) return;
        checked.setChecked(false);
        try {
            JSONObject json = snapshot.get();
            json.put("logo", logo);
            String data = json.toString().replace("<", "\\u003c").replace(">", "\\u003e")
                .replace("&", "\\u0026").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            // The policy allows only inline script and style and data: images, matching what the
            // request interceptor lets through.
            String document = "<!doctype html><html lang=\"tr\"><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; "
                + "script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data:; "
                + "base-uri 'none'; form-action 'none'\">"
                + "<style>" + css + "</style><body><aside id=\"warnings\" hidden></aside>"
                + "<main id=\"paper\"></main><script>" + js + "\nrenderDocumentPaper(" + data + ");</script></body></html>";
            // The base URL gives the page an https origin; network loads stay blocked regardless.
            web.loadDataWithBaseURL("https://vellebex-paper.invalid/", document, "text/html", "UTF-8", null);
        } catch (Exception failure) {
            Toast.makeText(getContext(), "İş emri görünümü hazırlanamadı. Taslak alanlarına dönün.", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }
}
