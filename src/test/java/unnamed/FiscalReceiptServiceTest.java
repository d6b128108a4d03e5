package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class FiscalReceiptServiceTest extends DeviceSetup {
    /**
     * A fixed server time keeps lease contents and serverTime comparisons the same on every run.
     */
    static final Instant NOW = Instant.parse("2026-06-01T10:00:00Z");
    FiscalReceiptService service;

    @Before
    public void createService() throws Exception { service = new FiscalReceiptService(context, store); }

    String importLease(JSONObject lease) throws Exception { return service.importLease(server.respond(lease, transportKey)); }

    /**
     * Returns only the receipt object of the service's answer, dropping delivery and the XML.
     */
    JSONObject issue(String request) throws Exception { return new JSONObject(service.issueReceipt(DEVICE, request)).getJSONObject("receipt"); }

    /**
     * assertThrows fails unless the call throws a RuntimeException or a subclass, and returns it
     * so its message can be compared with the expected code.
     */
    static void refused(String code, ThrowingRunnable call) { assertEquals(code, assertThrows(RuntimeException.class, call).getMessage()); }

    @Test
    public void importLeaseStoresTheFiscalKeyAndAnswersReady() throws Exception {
        JSONObject lease = lease(NOW);
        JSONObject answer = new JSONObject(importLease(lease));
        assertTrue(answer.getBoolean("ready"));
        assertEquals(lease.getString("validUntil"), answer.getString("validUntil"));
        assertEquals("shift-1", answer.getString("shiftId"));
        // The expected key alias joins the partner id with the first 16 hex digits of the
        // certificate's SHA-256 fingerprint.
        String alias = "fiskalna-fiscal-partner-1-" + lease.getJSONObject("material").getString("fingerprint").substring(0, 16);
        assertTrue(service.keyStore.containsAlias(alias));
        JSONObject stored = new JSONObject(store.getString("lease_" + DEVICE));
        assertEquals(alias, stored.getString("alias"));
        // The stored lease names the alias but holds no key material, so the private key is kept
        // only in the key store.
        assertFalse(stored.has("material"));
    }

    @Test
    public void importLeaseRefusesLeasesItMustNotTrust() throws Exception {
        // Signed by a freshly generated key instead of the default lease key, yet still encrypted
        // correctly for this device.
        refused("invalid_server_lease", () -> service.importLease(new LeaseServerStandIn(LeaseServerStandIn.rsaKeyPair().getPrivate()).respond(lease(NOW), transportKey)));
        assertThrows(AEADBadTagException.class, () -> importLease(lease(NOW).put("installationId", "installation-2")));
        refused("wrong_installation", () -> importLease(lease(NOW).put("environment", "cis_prod")));
        importLease(lease(NOW));
        // A second lease with the same serverTime as the accepted one counts as stale.
        refused("stale_server_lease", () -> importLease(lease(NOW)));
        // Each later attempt moves serverTime forward by another minute so that staleness is never
        // the reason for its refusal.
        refused("ownership_changed", () -> importLease(lease(NOW.plusSeconds(60)).put("ownershipEpoch", "2")));
        refused("sequence_recovery_required", () -> importLease(lease(NOW.plusSeconds(120)).put("watermarks", new JSONObject().put("2026", "1"))));
        JSONObject mismatched = lease(NOW.plusSeconds(180));
        // The private key comes from other material and no longer matches the lease's certificate.
        mismatched.getJSONObject("material").put("privateKeyPem", server.material("other").getString("privateKeyPem"));
        refused("certificate_key_mismatch", () -> importLease(mismatched));
        // None of the refused leases replaced the first one that was accepted.
        assertEquals(NOW.toString(), new JSONObject(store.getString("lease_" + DEVICE)).getString("serverTime"));
    }

    @Test
    public void leaseStatusFollowsTheStoredLease() throws Exception {
        // Without a stored lease the status answers not ready rather than throwing.
        assertFalse(new JSONObject(service.leaseStatus(DEVICE, USER)).getBoolean("ready"));
        importLease(lease(NOW));
        JSONObject status = new JSONObject(service.leaseStatus(DEVICE, USER));
        assertTrue(status.getBoolean("ready"));
        assertEquals("shift-1", status.getString("shiftId"));
        refused("wrong_user", () -> service.leaseStatus(DEVICE, "user-2"));
    }

    @Test
    public void leaseIsNotReadyAfterARebootOrExpiry() throws Exception {
        importLease(lease(NOW));
        // Raising the global boot count acts as a reboot; -1 is the default when no count is set.
        int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, boot + 1);
        assertFalse(new JSONObject(service.leaseStatus(DEVICE, USER)).getBoolean("ready"));
        refused("reconnect_after_restart", () -> issue(receipt("sale", 100)));
        // Putting the count back makes the lease ready again, so readiness follows the current
        // count, not a remembered reboot.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, boot);
        assertTrue(new JSONObject(service.leaseStatus(DEVICE, USER)).getBoolean("ready"));
        // Eight hours is exactly validUntil minus serverTime, so reaching validUntil already
        // counts as expired.
        ShadowSystemClock.advanceBy(Duration.ofHours(8));
        assertFalse(new JSONObject(service.leaseStatus(DEVICE, USER)).getBoolean("ready"));
        refused("lease_expired", () -> issue(receipt("sale", 100)));
    }

    @Test
    public void issueReceiptSignsASaleAndItsRequestXml() throws Exception {
        importLease(lease(NOW));
        JSONObject issued = new JSONObject(service.issueReceipt(DEVICE, receipt("sale", 12500)));
        JSONObject receipt = issued.getJSONObject("receipt");
        assertEquals("1", receipt.getString("sequence"));
        assertEquals(2026, receipt.getInt("year"));
        assertEquals("pending", issued.getJSONObject("delivery").getString("status"));
        // zki must equal the MD5 of the decoded zkiSignature bytes in lowercase hex; BigInteger(1,
        // …) reads the digest as positive and %032x keeps leading zeros.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Base64.getDecoder().decode(receipt.getString("zkiSignature")));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), receipt.getString("zki"));
        // The first request carries the zki right before a false NakDost element, and the retry
        // copy carries it true.
        assertTrue(issued.getString("xml").contains("<tns:ZastKod>" + receipt.getString("zki") + "</tns:ZastKod><tns:NakDost>false</tns:NakDost>"));
        assertTrue(issued.getString("retryXml").contains("<tns:NakDost>true</tns:NakDost>"));
        assertTrue(signatureHolds(issued.getString("xml")));
        assertTrue(signatureHolds(issued.getString("retryXml")));
    }

    /** Validates the enveloped signature with the JDK's XML signature API and the certificate in KeyInfo. */
    static boolean signatureHolds(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups and for the DOM
        // signature API.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Marks the root's Id attribute as an XML ID so a same-document reference to it resolves
        // during validation.
        document.getDocumentElement().setIdAttribute("Id", true);
        byte[] certificate = Base64.getDecoder().decode(document.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent());
        // The key comes from the certificate inside the document, so this shows only that
        // signature and embedded certificate agree.
        DOMValidateContext context = new DOMValidateContext(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey(), document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    @Test
    public void issueReceiptRefusalsLeaveTheSequenceAsItWas() throws Exception {
        // Before any lease is imported, issuing is refused for want of a certificate.
        refused("certificate_missing", () -> issue(receipt("sale", 100)));
        importLease(lease(NOW));
        refused("invalid_payment", () -> issue(new JSONObject(receipt("sale", 100)).put("payment", "cheque").toString()));
        refused("invalid_currency", () -> issue(new JSONObject(receipt("sale", 100)).put("calculation", new JSONObject().put("currency", "HRK")).toString()));
        // Repeating a request with the same draftId must return the identical receipt, not a new
        // one.
        String draft = new JSONObject(receipt("sale", 100)).put("draftId", "draft-1").toString();
        JSONObject first = issue(draft);
        assertEquals("1", first.getString("sequence"));
        assertEquals(first.toString(), issue(draft).toString());
        // The two refusals and the repeated draft used no number, so the next receipt gets 2.
        assertEquals("2", issue(receipt("sale", 100)).getString("sequence"));
    }

    @Test
    public void aReceiptLateOnNewYearsEveInUtcCountsInZagrebsNextYear() throws Exception {
        // At 23:30 UTC on the year's last day it is already 00:30 in Zagreb, one hour ahead in
        // winter, so the receipt counts in the next year and its sequence starts again at 1.
        importLease(lease(Instant.parse("2026-12-31T23:30:00Z")));
        JSONObject receipt = issue(receipt("sale", 100));
        assertEquals(2027, receipt.getInt("year"));
        assertEquals("1", receipt.getString("sequence"));
    }

    @Test
    public void issueReceiptReversesASaleOnce() throws Exception {
        importLease(lease(NOW));
        // Sequences run sale 1 and storno 2; the refused second storno takes none, which leaves 3
        // for the next sale.
        String saleId = issue(receipt("sale", 12500)).getString("id");
        String storno = new JSONObject(receipt("storno", -12500)).put("originalId", saleId).toString();
        JSONObject reversal = issue(storno);
        assertEquals("storno", reversal.getString("kind"));
        assertEquals(saleId, reversal.getString("originalId"));
        assertEquals("2", reversal.getString("sequence"));
        refused("already_reversed", () -> issue(storno));
        assertEquals("3", issue(receipt("sale", 100)).getString("sequence"));
    }

    @Test
    public void attachDeliveryStandsOnThatReceipt() throws Exception {
        importLease(lease(NOW));
        String saleId = issue(receipt("sale", 12500)).getString("id");
        issue(receipt("sale", 100));
        // Only the sale issued first gets a delivery. The second receipt keeps its pending one,
        // and the receipts are listed in issue order.
        service.attachDelivery(DEVICE, saleId, "{\"status\":\"delivered\",\"jir\":\"jir-1\"}");
        JSONObject state = service.loadState(DEVICE);
        assertEquals("jir-1", state.getJSONArray("receipts").getJSONObject(0).getJSONObject("delivery").getString("jir"));
        assertEquals("pending", state.getJSONArray("receipts").getJSONObject(1).getJSONObject("delivery").getString("status"));
    }
}
