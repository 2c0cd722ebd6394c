/*
 * Builds an editing dialog where a user checks a read-in external work order draft and corrects it
 * before it is saved. create makes a deep copy of the source JSON to use as the working draft.
 * Every text field, spinner and checkbox writes straight into that draft's header object or line
 * objects as the user edits. A self-referencing refresh runnable rebuilds the line views whenever
 * lines are added, removed or replaced by table-read candidates. Saving copies the draft again and
 * passes the copy to the Save callback on a background thread, and the form stays locked until the
 * result comes back on the UI thread.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExternalDraftEditor {
    /**
     * Each spec is {JSON key, visible label}. field() uses index 0 as the key into the header or
     * line object and index 1 as both the label text and the input's content description.
     */
    private static final String[][] DOCUMENT={
            {"supplier","Düzenleyen firma / servis"},{"buyer","Alıcı firma"}
    };
    private static final String[][] SERVICE={
            {"vehicleKm","Araç kilometresi"},{"serviceKm","Servis kilometresi"},
            {"engineHours","Motor saati"},{"driver","Şoför"},{"personnel","Sorumlu personel"},
            {"performedBy","İşlemi yapan"},{"operationType","İşlem tipi"},
            {"damageType","Hasar türü"},{"damageNo","Hasar no"},{"insurancePolicy","Kasko poliçesi"},
            {"insuranceFileNo","Kasko dosya no"},{"workOrderNo","İş emri no"},
            {"workOrderStatus","İş emri durumu"},
            {"orderDate","Açılış tarihi · YYYY-AA-GG"},{"orderTime","Açılış saati · SS:DD"},
            {"closeDate","Kapanış tarihi · YYYY-AA-GG"},{"closeTime","Kapanış saati · SS:DD"},
            {"startDateTime","Başlangıç tarih ve saati · YYYY-AA-GG T SS:DD"},
            {"endDateTime","Bitiş tarih ve saati · YYYY-AA-GG T SS:DD"},
            {"driverComplaint","Şoför şikâyeti / açıklama"}
    };
    /**
     * Every key here is also listed in numeric(), so field() gives each total a decimal number
     * input and the amount keyboard.
     */
    private static final String[][] TOTALS={
            {"subtotal","Mal / hizmet toplamı"},{"documentDiscount","Toplam iskonto"},
            {"vatTotal","Hesaplanan KDV"},{"total","Vergiler dahil toplam tutar"},
            {"payable","Ödenecek tutar"}
    };
    /**
     * Of these line keys, qty, unitPrice, discount, vatRate, net and vat are numeric. limit() caps
     * description at 200 characters, detail at 500 and the rest at 120.
     */
    private static final String[][] LINE={
            {"itemCode","Mal / hizmet kodu"},{"description","Mal / hizmet adı"},
            {"detail","Açıklama"},{"qty","Miktar"},{"unit","Birim"},{"unitPrice","Birim fiyat"},
            {"discount","İskonto"},{"vatRate","KDV (%)"},{"net","Mal / hizmet tutarı"},
            {"vat","KDV tutarı"}
    };
    private static final String[][] FLAGS={
            {"doneFlag","Yapıldı"},{"cascoFlag","Kasko"},{"depreciationFlag","Amortisman"}
    };

    /**
     * Receives the candidate line objects and the OCR text they were read from. create shows them
     * for confirmation and, if the user accepts, puts them in place of the draft lines and stores
     * the text under _localCropOcrText.
     */
    interface TableResult{void accept(JSONArray candidates,String ocrText);}

    /**
     * create passes the working draft, dialog::isShowing as the liveness check and the candidate
     * callback. Exceptions, or an OutOfMemoryError, thrown synchronously from start become toasts.
     */
    interface TableRead{
        void start(JSONObject draft,BooleanSupplier alive,TableResult done) throws Exception;
    }

    /**
     * Receives a separate copy of the draft, never the live object, and is called off the UI
     * thread. If it throws, the dialog stays open and the exception's message, when there is one,
     * is shown.
     */
    interface Save{void save(JSONObject draft) throws Exception;}

    /**
     * Plain membership test over a fixed key list. A true result switches field() to a decimal
     * number input, but the value is still stored as the typed string, not as a JSON number.
     */
    private static boolean numeric(String key){
        return Arrays.asList("vehicleKm","serviceKm","engineHours","subtotal","documentDiscount",
                "discountedSubtotal","vatTotal","total","payable","withholding","otv","gekap",
                "otherTaxes","qty","warehouseQty","unitPrice","vatRate","discount","discountRate",
                "net","vat").contains(key);
    }

    /**
     * Character cap for the LengthFilter in field(): driverComplaint 3000, detail 500,
     * description/supplier/buyer 200, and 120 for every other key.
     */
    private static int limit(String key){
        if("driverComplaint".equals(key)) return 3000;
        if("detail".equals(key)) return 500;
        if(Arrays.asList("description","supplier","buyer").contains(key)) return 200;
        return 120;
    }

    /**
     * Converts dp to pixels and rounds the result; for example, 16 dp at density 2.0 gives 32 px.
     */
    private static int dp(Context c,int v){
        return Math.round(v*c.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns "" both for a missing key and for JSON null. Without the isNull check, optString
     * would turn a JSON null into the text "null".
     */
    private static String value(JSONObject o,String key){
        return o.isNull(key)?"":o.optString(key,"");
    }

    private static void heading(Context c,LinearLayout root,String text){
        TextView view=new TextView(c);
        view.setText(text);view.setTextSize(18);view.setTypeface(null,Typeface.BOLD);
        view.setPadding(0,dp(c,16),0,dp(c,6));root.addView(view);
    }

    /**
     * Adds a label and an EditText for one spec, seeded from object. From then on every keystroke
     * writes the whole current text back into the same object, so edits reach the live draft at
     * once. Only driverComplaint is multi-line.
     */
    private static void field(Context c,LinearLayout root,JSONObject object,String[] spec){
        String key=spec[0];
        TextView label=new TextView(c);label.setText(spec[1]);
        label.setPadding(0,dp(c,8),0,0);root.addView(label);
        EditText input=new EditText(c);input.setTextSize(16);
        input.setSingleLine(!"driverComplaint".equals(key));
        input.setInputType(numeric(key)?InputType.TYPE_CLASS_NUMBER|
                        InputType.TYPE_NUMBER_FLAG_DECIMAL
                        :InputType.TYPE_CLASS_TEXT|(
                        "driverComplaint".equals(key)?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0));
        if(numeric(key)) InvoiceLineEditor.amountKeyboard(input);
        // The filter is set before setText, so a stored value longer than the limit is displayed
        // cut to the limit.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit(key))});
        input.setText(value(object,key));input.setContentDescription(spec[1]);
        root.addView(input,new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // The watcher is added after setText, so filling in the initial text does not write back
        // into the object.
        input.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int start,int before,int count){}
            public void onTextChanged(CharSequence s,int start,int before,int count){
                try{object.put(key,s.toString());}catch(Exception ignored){}}
            public void afterTextChanged(Editable s){}
        });
    }

    /**
     * Three-state spinner: position 0 stores JSON null, 1 stores true and 2 stores false. A
     * missing or null key starts at 0. Any other value goes through optBoolean, so "true" selects
     * 1 and any non-true value selects 2.
     */
    private static void flag(Context c,LinearLayout root,JSONObject object,String[] spec){
        TextView label=new TextView(c);label.setText(spec[1]);root.addView(label);
        Spinner spinner=new Spinner(c);
        spinner.setAdapter(new ArrayAdapter<>(c,android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Belirtilmedi","Evet","Hayır"}));
        spinner.setSelection(object.isNull(spec[0])?0:object.optBoolean(spec[0])?1:2);
        root.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent,View v,int position,long id){
                try{object.put(spec[0],position==0?JSONObject.NULL:(position==1));}
                catch(Exception ignored){}
            }
            public void onNothingSelected(AdapterView<?> p){}
        });
    }
    /**
     * Fills the spinner with active vehicle options; options default to active when the flag is
     * missing. Entries that are not objects or have no id are skipped. Each entry shows its plate,
     * or its id when there is no plate.
     */
    private static void vehicle(Context c,LinearLayout root,JSONObject object,String key,
            JSONArray options,boolean required){
        TextView label=new TextView(c);
        label.setText(required?"Araç / tesis · zorunlu"
                :"İş emri aracı / tesis · isteğe bağlı");
        root.addView(label);
        ArrayList<String> ids=new ArrayList<>(),labels=new ArrayList<>();
        // Index 0 is a placeholder with id "", so choosing it writes an empty id. If the stored id
        // is not among the active options, the selection stays here and the id is kept.
        ids.add("");labels.add(required?"Araç / tesis seçin":"Belirtilmedi");
        int selected=0;
        for(int i=0;options!=null&&i<options.length();i++){
            JSONObject option=options.optJSONObject(i);
            if(option==null||!option.optBoolean("active",true)||option.optString("id").isEmpty())
                continue;
            ids.add(option.optString("id"));
            labels.add(option.optString("plate",option.optString("id")));
            // Compares each added id with the stored one. If the same id appears more than once,
            // the last match becomes the selection.
            if(ids.get(ids.size()-1).equals(value(object,key)))selected=ids.size()-1;
        }
        Spinner spinner=new Spinner(c);
        spinner.setAdapter(new ArrayAdapter<>(c,
                android.R.layout.simple_spinner_dropdown_item,labels));
        spinner.setSelection(selected);root.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> p,View v,int pos,long id){
                // The first automatic selection of the placeholder keeps a stored id that is
                // not among the options.
                if(pos==0&&!ids.contains(value(object,key)))return;
                try{object.put(key,ids.get(pos));}catch(Exception ignored){}}
            public void onNothingSelected(AdapterView<?> p){}
        });
    }

    /**
     * Clears host and rebuilds one block per line from the array. Remove and add change the
     * JSONArray and then call changed, which in create is the refresh that runs rows again, so the
     * views always match the array. Null entries are skipped but still use up a number: with a
     * null at index 1, the next block is headed "Kalem 3".
     */
    private static void rows(Context c,LinearLayout root,JSONArray lines,
            JSONArray vehicles,Runnable changed){
        root.removeAllViews();
        for(int i=0;i<lines.length();i++){
            JSONObject line=lines.optJSONObject(i);if(line==null)continue;
            heading(c,root,"Kalem "+(i+1));
            String evidence=InvoiceLineEditor.evidenceNotice(line);
            if(!evidence.isEmpty()){
                TextView warning=new TextView(c);warning.setText(evidence);
                root.addView(warning);
            }
            vehicle(c,root,line,"vehicleId",vehicles,true);
            for(String[] spec:LINE)field(c,root,line,spec);
            Button remove=new Button(c);remove.setAllCaps(false);
            remove.setText("Bu kalemi kaldır");root.addView(remove);
            // Holds a copy of i for the lambda. This stays correct because every removal rebuilds
            // all rows at once, so no older index is ever reused after the array shifts.
            int index=i;
            remove.setOnClickListener(v->{lines.remove(index);changed.run();});
        }
        Button add=new Button(c);add.setAllCaps(false);add.setText("＋ Kalem ekle");
        root.addView(add);
        add.setOnClickListener(v->{
            // The 100-line cap applies only to this button.
            if(lines.length()>=100){
                Toast.makeText(c,"En fazla 100 kalem eklenebilir.",Toast.LENGTH_LONG).show();
                return;
            }
            lines.put(new JSONObject());changed.run();
        });
    }

    /**
     * Enables or disables a view and all of its descendants recursively. The dialog's own buttons
     * are outside body, so the save path toggles them separately.
     */
    private static void enableTree(View view,boolean enabled){
        view.setEnabled(enabled);
        if(view instanceof ViewGroup){
            ViewGroup group=(ViewGroup)view;
            for(int i=0;i<group.getChildCount();i++)enableTree(group.getChildAt(i),enabled);
        }
    }

    /**
     * The context is cast to Activity for the preview and for runOnUiThread. The dialog is
     * returned unshown. Its button handlers are attached in onShow because getButton has no button
     * to return before the dialog is shown.
     */
    static AlertDialog create(Context c,JSONObject source,JSONArray vehicles,
            Save save,TableRead tableRead) throws Exception{
        // Round-trips the source through a string so that edits and cancelling never touch the
        // caller's object.
        JSONObject draft=new JSONObject(source.toString());
        JSONObject header=draft.optJSONObject("header");
        if(header==null){header=new JSONObject();draft.put("header",header);}
        // Alias that is effectively final, so lambdas can capture it. lineList below serves the
        // same purpose.
        JSONObject headerFields=header;
        JSONArray lines=draft.optJSONArray("lines");
        if(lines==null){lines=new JSONArray();draft.put("lines",lines);}
        JSONArray lineList=lines;
        // The count is taken before the blank placeholder line is added, so a draft with no lines
        // reports 0 found but shows one empty row.
        int firstLineCount=lines.length();
        if(lines.length()==0)lines.put(new JSONObject());
        // A "source" object is expected here and at the format check below. A kind of "invoice"
        // switches the headings and labels between invoice and waybill wording.
        boolean invoice="invoice".equals(draft.optJSONObject("source")
                .optString("kind"));
        LinearLayout body=new LinearLayout(c);body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(c,18),dp(c,8),dp(c,18),dp(c,16));
        TextView notice=new TextView(c);
        notice.setText("Dış iş emri taslağı · Okuma hatalı veya eksik olabilir. "
                +"Evrakla karşılaştırın. Kayıt stok veya gider oluşturmaz. "
                +"Her kalemde araç / tesis seçin.");
        body.addView(notice);
        // True when any of the eight header keys has a non-null, non-blank value. The empty-read
        // hint appears only when this stays false.
        boolean headerSeen=false;
        for(String key:new String[]{"documentNo","documentDate","supplier","buyer",
                "total","payable","subtotal","vatTotal"})if(!header.isNull(key)
                &&!header.optString(key).trim().isEmpty())headerSeen=true;
        // Lines present in the incoming draft also count as read content
        if(!headerSeen&&source.optJSONArray("lines")!=null
                &&source.optJSONArray("lines").length()>0)headerSeen=true;
        if(!headerSeen){
            TextView empty=new TextView(c);
            empty.setText("Okunan yazıdan taslak alanları belirlenemedi. Asıl "
                    +"evrakla karşılaştırıp alanları elle doldurun veya kayıtlı "
                    +"taslaklarda Evrakı yeniden oku seçeneğini deneyin.");
            empty.setTextColor(Color.rgb(150,45,20));body.addView(empty);
        }
        JSONArray localWarnings=draft.optJSONArray("_localWarnings");
        if(localWarnings!=null&&localWarnings.length()>0){
            StringBuilder warningText=new StringBuilder("Okuma kontrolü:");
            // Uses at most the first 10 warnings. Each message is trimmed and cut to 300
            // characters, and null items or blank messages are skipped.
            for(int i=0;i<localWarnings.length()&&i<10;i++){
                JSONObject item=localWarnings.optJSONObject(i);
                String message=item==null?"":item.optString("message","").trim();
                if(!message.isEmpty()){
                    warningText.append("\n• ").append(message.substring(
                            0,Math.min(message.length(),300)));
                }
            }
            // The prefix is 15 characters and each bullet adds at least 4, so this is true only
            // when at least one message was appended.
            if(warningText.length()>16){
                TextView warnings=new TextView(c);
                warnings.setText(warningText.toString());
                body.addView(warnings);
            }
        }
        Button originalSource=new Button(c);originalSource.setAllCaps(false);
        originalSource.setText("Asıl evrakı göster");body.addView(originalSource);
        originalSource.setOnClickListener(v->{
            try{
                ExternalDraftPreview.open((Activity)c,draft.getJSONObject("source"));
            }catch(Exception e){
                Toast.makeText(c,e.getMessage()==null
                        ?"Evrak açılamadı; orijinal dosyayı kontrol edin."
                        :e.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
        // The button is created for every draft but added to the layout only for photo sources.
        // Its click handler is attached in onShow, where the dialog reference is available.
        Button rereadTable=new Button(c);rereadTable.setAllCaps(false);
        rereadTable.setText("Fotoğrafta tabloyu seç ve tekrar oku");
        if("photo".equals(draft.getJSONObject("source").optString("format")))
            body.addView(rereadTable);
        if(!draft.optString("_localOcrText").isEmpty()){
            Button ocrText=new Button(c);ocrText.setAllCaps(false);
            ocrText.setText("İlk okunan metni göster");body.addView(ocrText);
            ocrText.setOnClickListener(v->{
                TextView text=new TextView(c);text.setText(draft.optString("_localOcrText"));
                // The text can be selected and copied. FLAG_SECURE stops screenshots of this
                // window.
                text.setTextIsSelectable(true);
                text.setPadding(dp(c,16),dp(c,12),dp(c,16),dp(c,12));
                ScrollView scroll=new ScrollView(c);scroll.addView(text);
                AlertDialog dialog=new AlertDialog.Builder(c)
                        .setTitle("İlk okunan metin · kontrol edin").setView(scroll)
                        .setPositiveButton("Kapat",null).create();
                dialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SECURE);
                dialog.show();
            });
        }
        heading(c,body,invoice?"Fatura bilgileri":"İrsaliye bilgileri");
        for(String[] spec:DOCUMENT)field(c,body,header,spec);
        field(c,body,header,new String[]{"documentNo",invoice?"Fatura numarası":"İrsaliye numarası"});
        field(c,body,header,new String[]{"documentDate",invoice?"Fatura tarihi · YYYY-AA-GG":"İrsaliye tarihi · YYYY-AA-GG"});
        heading(c,body,"Araç / tesis");
        // The header vehicle is optional, unlike the required vehicle on each line, and is stored
        // under headerVehicleId.
        vehicle(c,body,header,"headerVehicleId",vehicles,false);
        heading(c,body,"Belge kalemleri");
        TextView lineNotice=new TextView(c);
        lineNotice.setText("Taslak açıldığında "+firstLineCount+" kalem bulundu. "
                +"Sayıyı ve her miktarı asıl evrakla karşılaştırın; eksik kalemleri "
                +"ekleyin. Küçük yazılar için daha yakın çekim veya XML kullanın.");
        body.addView(lineNotice);
        LinearLayout lineHost=new LinearLayout(c);lineHost.setOrientation(LinearLayout.VERTICAL);
        body.addView(lineHost);
        // Self-referencing refresh so row edits can rebuild the line list
        Runnable[] refreshRef=new Runnable[1];
        // The one-element array lets the lambda refer to itself, so rows receives the same
        // runnable as its changed callback and can trigger its own rebuild.
        refreshRef[0]=()->rows(c,lineHost,lineList,vehicles,refreshRef[0]);
        refreshRef[0].run();
        if(!invoice){
            TextView info=new TextView(c);
            info.setText("İrsaliye fatura değildir. Tutarları yalnızca "
                    +"evrakta varsa girin.");
            body.addView(info);
        }
        heading(c,body,invoice?"Fatura toplamları":"İsteğe bağlı tutarlar");
        field(c,body,header,new String[]{"currency","Para birimi · TRY, EUR, USD"});
        // The confirmation checkbox appears only when sourceHeader is absent or its currency is
        // blank. Checking it writes currencyConfirmed into the header.
        if(draft.optJSONObject("sourceHeader")==null
                ||draft.optJSONObject("sourceHeader")
                .optString("currency","").trim().isEmpty()){
            CheckBox trCurrency=new CheckBox(c);
            trCurrency.setText("Evraktaki para biriminin TRY olduğunu doğruluyorum");
            trCurrency.setChecked(header.optBoolean("currencyConfirmed",false));
            trCurrency.setOnCheckedChangeListener((b,checked)->{try{
                headerFields.put("currencyConfirmed",checked);}catch(Exception ignored){}});
            body.addView(trCurrency);
        }
        for(String[] spec:TOTALS)field(c,body,header,spec);
        ScrollView scroll=new ScrollView(c);scroll.addView(body);
        // The positive button gets a null listener here and is rewired in onShow, so a tap does
        // not dismiss the dialog automatically. Dismissal happens only after a successful save.
        AlertDialog dialog=new AlertDialog.Builder(c).setTitle("Dış iş emri taslağı").setView(scroll)
                .setNegativeButton("Vazgeç",null)
                .setPositiveButton("Telefona kaydet",null).create();
        dialog.setOnShowListener(d->{
            rereadTable.setOnClickListener(v->{
                try{
                    // The dialog may have closed while the read was running, so isShowing is
                    // checked again before any result is shown. In the preview, a missing qty
                    // appears as "? ".
                    tableRead.start(draft,dialog::isShowing,(candidates,ocrText)->{
                        if(!dialog.isShowing())return;
                        StringBuilder preview=new StringBuilder();
                        for(int i=0;i<candidates.length();i++){
                            JSONObject item=candidates.optJSONObject(i);
                            if(item==null)continue;
                            String itemCode=item.optString("itemCode","");
                            preview.append(i+1).append(". ").append(item.optString(
                                    "description","(adı okunamadı)"));
                            if(!itemCode.isEmpty())
                                preview.append(" · kod: ").append(itemCode);
                            preview.append(" · ")
                                    .append(item.optString("qty","? "))
                                    .append(" ").append(item.optString("unit","")).append('\n');
                        }
                        String message=candidates.length()==0
                                ?"Seçili alanda kalem belirlenemedi. Daha yakın fotoğraf "
                                +"veya farklı bir alan deneyin."
                                :candidates.length()+" aday kalem bulundu. Her adı, kodu ve miktarı fotoğrafla karşılaştırın. Seçerseniz mevcut taslak satırları bu adaylarla değiştirilir; araç / tesis seçimini yeniden yapın.\n\n"+preview;
                        AlertDialog.Builder candidatesBuilder=new AlertDialog.Builder(c)
                                .setTitle("Okunan tablo adayları").setMessage(message)
                                .setNegativeButton("Vazgeç",null);
                        if(candidates.length()>0)candidatesBuilder.setPositiveButton("Bu adayları kullan",(x,y)->{
                            while(lineList.length()>0)lineList.remove(lineList.length()-1);
                            for(int i=0;i<candidates.length();i++)
                                lineList.put(candidates.optJSONObject(i));
                            try{draft.put("_localCropOcrText",ocrText);}catch(Exception ignored){}
                            refreshRef[0].run();
                        });
                        AlertDialog candidatesDialog=candidatesBuilder.create();
                        candidatesDialog.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_SECURE);
                        candidatesDialog.show();
                    });
                }catch(OutOfMemoryError e){
                    Toast.makeText(c,"Fotoğraf belleğe sığmadı; daha küçük dosya seçin.",
                            Toast.LENGTH_LONG).show();
                }catch(Exception e){
                    Toast.makeText(c,e.getMessage()==null?"Tablo okunamadı."
                            :e.getMessage(),Toast.LENGTH_LONG).show();
                }
            });
            Button saveButton=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setOnClickListener(v->{
                JSONObject preparedDraft;
                try{
                    // Serialising here on the UI thread gives the worker its own copy, so it never
                    // reads the live draft that the listeners write to.
                    preparedDraft=new JSONObject(draft.toString());
                }catch(Exception e){
                    Toast.makeText(c,"Taslak hazırlanamadı; bilgiler korunuyor.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Locks every input, the back/outside cancel and both buttons before the thread
                // starts, so the draft cannot change during the save.
                enableTree(body,false);dialog.setCancelable(false);
                saveButton.setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                new Thread(()->{
                    Exception error=null;
                    try{save.save(preparedDraft);}catch(Exception e){error=e;}
                    Exception finalError=error;
                    ((Activity)c).runOnUiThread(()->{
                        if(!dialog.isShowing())return;
                        if(finalError==null){dialog.dismiss();return;}
                        enableTree(body,true);dialog.setCancelable(true);
                        saveButton.setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setEnabled(true);
                        Toast.makeText(c,finalError.getMessage()==null
                                        ?"Taslak kaydedilemedi; bilgiler korunuyor."
                                        :finalError.getMessage(),
                                Toast.LENGTH_LONG).show();
                    });
                },"external-draft-save").start();
            });
        });
        // FLAG_SECURE on the main dialog stops screenshots of the draft's contents.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);return dialog;
    }
}
