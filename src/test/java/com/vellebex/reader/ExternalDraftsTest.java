/*
 * Drives external service drafts from an e-invoice file through MainActivity. pickDraft writes a
 * UBL-TR XML file and opens it. The tests save the draft to the phone, then send it from the draft
 * list to the desktop. sends wraps the desktop's real POST handler for the draft path, so each
 * exchange is recorded and, when asked, the first reply is swapped for a 502 after the desktop has
 * handled it. The tests check what was sent, that a resend reuses the request and gets the same
 * record id, and that a line without a vehicle is stopped before any POST.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertEquals;

import com.vellebex.reader.stubs.StandInDesktop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

/** External service drafts kept encrypted on the phone, picked as a UBL-TR invoice and sent to the desktop. */
public class ExternalDraftsTest extends TerminalTestBase {
    /**
     * List entries read as this prefix followed by the draft's state, so fromList matches an entry
     * by appending the state text.
     */
    private static final String DRAFT = "Fatura · DOS2026000000031 · Demir Oto Servis Ltd. Şti. · ";

    /** A UBL-TR e-invoice with one service line; note is free text (a plate names the vehicle). */
    private static File invoiceXml(String note) throws Exception {
        // The totals agree: one line of 2 at 500.00 is 1000.00 net and 1200.00 with tax; the note
        // goes into cbc:Note as given, and a plate written there is how the line gets a vehicle.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\""
                + " xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\""
                + " xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">"
                + "<cbc:ID>DOS2026000000031</cbc:ID><cbc:IssueDate>2026-03-10</cbc:IssueDate><cbc:Note>" + note + "</cbc:Note>"
                + "<cbc:DocumentCurrencyCode>TRY</cbc:DocumentCurrencyCode>"
                + "<cac:AccountingSupplierParty><cac:Party><cac:PartyName><cbc:Name>Demir Oto Servis Ltd. Şti.</cbc:Name>"
                + "</cac:PartyName></cac:Party></cac:AccountingSupplierParty>"
                + "<cac:LegalMonetaryTotal><cbc:LineExtensionAmount currencyID=\"TRY\">1000.00</cbc:LineExtensionAmount>"
                + "<cbc:TaxInclusiveAmount currencyID=\"TRY\">1200.00</cbc:TaxInclusiveAmount>"
                + "<cbc:PayableAmount currencyID=\"TRY\">1200.00</cbc:PayableAmount></cac:LegalMonetaryTotal>"
                + "<cac:InvoiceLine><cbc:ID>1</cbc:ID><cbc:InvoicedQuantity unitCode=\"C62\">2</cbc:InvoicedQuantity>"
                + "<cbc:LineExtensionAmount currencyID=\"TRY\">1000.00</cbc:LineExtensionAmount>"
                + "<cac:Item><cbc:Name>Fren bakımı</cbc:Name></cac:Item>"
                + "<cac:Price><cbc:PriceAmount currencyID=\"TRY\">500.00</cbc:PriceAmount></cac:Price></cac:InvoiceLine></Invoice>";
        File file = File.createTempFile("e-fatura-", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Picks the invoice file on the document page; ends in the draft editor. */
    private MainActivity pickDraft(String note) throws Exception {
        MainActivity activity = paired("main");
        act(activity, "Evrak");
        act(activity, "Dosya seç");
        pick(activity, invoiceXml(note));
        // This sentence confirms the file was read with its one line and the draft editor is open.
        assertShows(activity, "Taslak açıldığında 1 kalem bulundu.");
        return activity;
    }

    /**
     * The desktop's draft sends as they arrive, each {request, reply}; with loseFirst the first
     * reply is lost on the way back, after the desktop has handled it.
     */
    private List<JSONObject> sends(boolean loseFirst) {
        String path = "/terminal/external-service-draft";
        // The route already registered is fetched before being replaced, so the wrapper can still
        // call the real handler.
        StandInDesktop.Route real = desktop.route("POST", path);
        // Synchronized because the handler may run on a thread other than the test's while the
        // test reads the list.
        List<JSONObject> seen = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean lose = new AtomicBoolean(loseFirst);
        desktop.route("POST", path, call -> {
            // The real handler runs before the reply is chosen, so even a lost reply leaves the
            // desktop having handled the draft.
            StandInDesktop.Reply reply = real.handle(call);
            seen.add(new JSONObject().put("request", call.body).put("reply", reply.body()));
            // getAndSet(false) makes only the first call lossy: with loseFirst true the first
            // returns 502 and clears the flag, and every later call gets the real reply.
            return lose.getAndSet(false) ? StandInDesktop.Reply.error(502, "Bağlantı kesildi.") : reply;
        });
        return seen;
    }

    /** Opens the saved drafts and runs choice on the one in the given state. */
    private static void fromList(MainActivity activity, String state, String choice) throws Exception {
        act(activity, "Dış iş taslakları");
        assertShows(activity, DRAFT + state);
        act(activity, DRAFT + state);
        act(activity, choice);
    }

    @Test public void pickedInvoiceIsEditedSentAndSaved() throws Exception {
        MainActivity activity = pickDraft("Plaka: 34 KYH 101");
        List<JSONObject> sends = sends(false);
        // The description is edited before saving, so the sent line must carry the edited text.
        type(activity, "Mal / hizmet adı", "Fren bakımı ve balata");
        act(activity, "Telefona kaydet");
        fromList(activity, "Telefonda taslak", "Merkeze gönder");
        assertShows(activity, "Taslak merkeze kaydedildi");
        assertEquals(1, sends.size());
        JSONObject line = sends.get(0).getJSONObject("request").getJSONArray("lines").getJSONObject(0);
        assertEquals("Fren bakımı ve balata", line.getString("description"));
        // The line's vehicle comes from the plate in the invoice note.
        assertEquals("veh-1", line.getString("vehicleId"));
        act(activity, "Tamam");
        act(activity, "Dış iş taslakları");
        // Once sent, the draft lists under the Merkeze kaydedildi state.
        assertShows(activity, DRAFT + "Merkeze kaydedildi");
    }

    @Test public void resendAfterALostReplyIsAnsweredWithTheSameRecord() throws Exception {
        MainActivity activity = pickDraft("Plaka: 34 KYH 101");
        List<JSONObject> sends = sends(true);
        act(activity, "Telefona kaydet");
        fromList(activity, "Telefonda taslak", "Merkeze gönder");
        // The desktop handled the draft but the phone saw a 502, so it reports failure and lists
        // the draft as awaiting a send result.
        assertShows(activity, "Taslak gönderilemedi");
        act(activity, "Tamam");
        fromList(activity, "Gönderim sonucu bekleniyor", "Gönderimi tekrar dene");
        assertShows(activity, "Taslak merkeze kaydedildi");
        assertEquals(2, sends.size());
        JSONObject first = sends.get(0), again = sends.get(1);
        // Both sends carry one requestId and both replies name DIT-000001, so the retry is
        // answered with the first record rather than a second.
        assertEquals(first.getJSONObject("request").getString("requestId"), again.getJSONObject("request").getString("requestId"));
        assertEquals("DIT-000001", first.getJSONObject("reply").getString("id"));
        assertEquals("DIT-000001", again.getJSONObject("reply").getString("id"));
    }

    @Test public void lineWithoutAVehicleIsRefusedBeforeSending() throws Exception {
        // The note holds no plate, so the line has no vehicle.
        MainActivity activity = pickDraft("Servis formu");
        List<JSONObject> sends = sends(false);
        act(activity, "Telefona kaydet");
        fromList(activity, "Telefonda taslak", "Merkeze gönder");
        assertShows(activity, "1. kalemde etkin araç, açıklama ve birim gerekli.");
        // No POST was made, so the refusal comes from the phone's own check.
        assertEquals(0, sends.size());
    }
}
