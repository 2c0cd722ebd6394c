package com.vellebex.reader;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The machine workspaces through MainActivity: photos from the camera, the desktop's replies. */
public class MachinesTest extends TerminalTestBase {
    /** A photo of a printed label with the given lines. */
    private static File label(String... lines) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1000, 60 + 90 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(52);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 30, 90 + 90 * i, paint);
        File file = File.createTempFile("label", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private MainActivity workspace(String tile) throws Exception {
        MainActivity activity = paired("main");
        act(activity, tile);
        return activity;
    }

    private static void takePhoto(MainActivity activity, File photo) throws Exception {
        act(activity, "Fotoğraf çek");
        photo(activity, photo);
    }

    @Test public void partCardIsReadFromAPhotoAndSaved() throws Exception {
        MainActivity activity = workspace("Parça ve tesis tanıtımı");
        takePhoto(activity, label("Motor Yağı 15W-40", "Seri No: AB-1234"));
        assertShows(activity, "1 fotoğraf hazır");
        act(activity, "Yazıyı oku");
        assertShows(activity, "[Parça veya tesis adı: Motor Yağı 15W-40]");
        type(activity, "Not", "Depo rafı 3");
        act(activity, "Kartı kaydet");
        assertShows(activity, "Kart kaydedildi: PTK-000001");
        assertShows(activity, "0 fotoğraf hazır");
    }

    @Test public void stockIsIdentifiedByPhoto() throws Exception {
        MainActivity activity = workspace("Parça ve tesis tanıtımı");
        takePhoto(activity, label("8690000000035"));
        act(activity, "Fotoğrafla stok bul");
        assertShows(activity, "Yakıt Filtresi (Actros)\nFLT-A01 · Stok: 15 Adet");
    }

    @Test public void modelIsBuiltFromPhotosAndShown() throws Exception {
        MainActivity activity = workspace("Model atölyesi");
        File photo = label("Model");
        for (int i = 0; i < 3; i++) takePhoto(activity, photo);
        assertShows(activity, "3 fotoğraf hazır");
        act(activity, "3B model oluştur");
        assertShows(activity, "3B modeli göster");
        act(activity, "3B modeli göster");
        assertShows(activity, "3B model hazır.");
        assertShows(activity, "← Taslağa dön");
    }

    @Test public void sketchPurchaseRequestIsSent() throws Exception {
        MainActivity activity = workspace("Krokili talep");
        act(activity, "Araç = 34 KYH 101");
        type(activity, "Malzeme", "Hidrolik hortum");
        type(activity, "Talep miktarı", "2");
        takePhoto(activity, label("Kroki"));
        act(activity, "Talebi gönder");
        assertShows(activity, "Talep kaydedildi: KT-");
    }

    @Test public void cameraReturnForAnEarlierDraftIsDropped() throws Exception {
        MainActivity activity = workspace("Krokili talep");
        act(activity, "Fotoğraf çek");
        act(activity, "Yeni taslak");
        photo(activity, label("Kroki"));
        assertShows(activity, "Eski çekim bu taslağa eklenmedi.");
        assertShows(activity, "0 fotoğraf hazır");
    }

    @Test public void linkFromASourceNotAllowedIsNotShown() throws Exception {
        MainActivity activity = workspace("Parça ve tesis tanıtımı");
        type(activity, "İnternette aranacak parça", "hidrolik hortum");
        act(activity, "İnternet önerileri");
        assertShows(activity, "hidrolik hortum · n11");
        assertShows(activity, "1 bağlantı izin verilen kaynaklardan olmadığı için gösterilmedi.");
        assertFalse(TerminalHost.screen(activity).contains("Yedek Parça Burada"));
    }
}
