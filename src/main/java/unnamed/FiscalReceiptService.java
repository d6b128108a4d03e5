/*
 * Imports a server lease that installs an RSA signing key and certificate chain in the Android
 * keystore, then issues sequentially numbered receipts signed with that key, each with a signed
 * XML request. importLease has to succeed for a device before issueReceipt or leaseStatus can
 * report ready, because both read the "lease_"+deviceId entry and the keystore alias it records.
 * Each device has two JSON entries in the store: "fiscal_"+deviceId holds the per-year "next"
 * counters, the "receipts" archive, the ownership epoch and the last lease time, and
 * "lease_"+deviceId holds the lease without its key material. The methods that write these entries
 * are synchronized, so their read-modify-write steps do not interleave within one instance.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import com.magnamobilitas.fiskalna.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance has no mutable fields and keeps all persistent state in store and keyStore, so two
 * instances over the same store share counters but not the lock taken by the synchronized methods.
 */
public final class FiscalReceiptService {
    /**
     * Used to open the raw lease public key resource and to read the global boot count setting.
     */
    public final Context context;
    /**
     * Holds every device's state and lease as JSON text, and getString returning null is read as
     * "nothing stored yet".
     */
    public final KeyValueStore store;
    /**
     * One Android keystore handle holds both the transport key used to unwrap leases and every
     * imported receipt signing key.
     */
    public final KeyStore keyStore;
    /**
     * Namespace bound to the tns prefix that wrapElement puts on every element of the request
     * body.
     */
    public final String namespace = "http://www.apis-it.hr/fin/2012/types/f73";
    /**
     * Default namespace of the Signature element and the base of the enveloped-signature transform
     * identifier.
     */
    public final String dsigNamespace = "http://www.w3.org/2000/09/xmldsig#";
    public final String c14nNamespace = "http://www.w3.org/2001/10/xml-exc-c14n#";
    /**
     * Only written into SignedInfo as the digest method, and buildReceiptXml computes the
     * DigestValue with SHA-256 to match it.
     */
    public final String digestUri = "http://www.w3.org/2001/04/xmlenc#sha256";
    /**
     * Written as the SignatureMethod, and it matches the SHA256withRSA signature that sign
     * produces over SignedInfo.
     */
    public final String signatureUri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * load(null) initializes the Android keystore without a stream or password, and getKey,
     * containsAlias and setEntry need that first.
     */
    public FiscalReceiptService(Context context, KeyValueStore store) throws IOException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException { this.context = context; this.store = store; keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null); }

    /**
     * Returns {"ready", "validUntil", "shiftId"} or throws, and each failed check raises
     * IllegalArgumentException whose message is a short code. The fiscal state gets the new epoch
     * and lease time before the key is imported, so a failure during import leaves that state
     * updated while no lease_ entry is written.
     */
    public synchronized String importLease(String leaseResponse) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.SignatureException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject wrapped=new JSONObject(leaseResponse);
        // If installationId is absent the value is null, the AAD then contains the text "null",
        // and the installation check rejects any lease because a JSON string never equals null.
        String installationId=(String)store.getAll().get("installationId");
        // The AES key is wrapped with the device transport key; the payload is bound to this installation via AAD
        Cipher rsa=Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        // Android keystore keys take no password, and getKey returns null when the alias does not
        // exist.
        Key wrappingKey=keyStore.getKey("fiskalna-transport-v1",null);
        // Digest and MGF1 digest are both set to SHA-1 explicitly so the unwrap uses the same OAEP
        // parameters the wrapped key was produced with.
        rsa.init(Cipher.DECRYPT_MODE, wrappingKey, new OAEPParameterSpec("SHA-1","MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        // key is the raw AES key and is zeroed in the finally below whether or not decryption
        // succeeds, while data is assigned inside the try.
        byte[] key=rsa.doFinal(Base64.decode(wrapped.getString("key"),Base64.DEFAULT)),data;
        try{
            Cipher aes=Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit GCM tag is expected, and the IV comes Base64-encoded from the response.
            aes.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,Base64.decode(wrapped.getString("iv"),Base64.DEFAULT)));
            // The AAD must be supplied before doFinal, and a payload sealed for another
            // installation or environment fails the tag check there with an AEADBadTagException,
            // which is a BadPaddingException.
            aes.updateAAD(("Fiskalna|cis_demo|"+installationId).getBytes(StandardCharsets.UTF_8));
            data=aes.doFinal(Base64.decode(wrapped.getString("data"),Base64.DEFAULT));
        }finally{Arrays.fill(key,0,key.length,(byte)0);}
        // The decrypted plaintext is zeroed at the end whatever the outcome.
        try{
            JSONObject envelope=new JSONObject(new String(data,StandardCharsets.UTF_8));
            // The signature covers the exact UTF-8 bytes of this payload string, so it is only
            // parsed as JSON after verification succeeds.
            String payload=envelope.getString("payload"),pem;
            // Reads the whole bundled PEM resource into pem in 8 KB chunks.
            try(BufferedReader reader=new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.lease_public),StandardCharsets.UTF_8),8192)){StringWriter writer=new StringWriter();char[] buffer=new char[8192];for(int read=reader.read(buffer);read>=0;read=reader.read(buffer))writer.write(buffer,0,read);pem=writer.toString();}
            Signature verifier=Signature.getInstance("SHA256withRSA");
            // The regex removes the dash-delimited BEGIN and END lines and all whitespace, which
            // leaves the Base64 of the X.509 SubjectPublicKeyInfo.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(Pattern.compile("-----[^-]+-----|\\s").matcher(pem).replaceAll(""),Base64.DEFAULT))));
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            if(!verifier.verify(Base64.decode(envelope.getString("signature"),Base64.DEFAULT)))throw new IllegalArgumentException("invalid_server_lease");
            JSONObject lease=new JSONObject(payload);
            // A lease is accepted only for the cis_demo environment and for this installation's
            // id.
            if(!Objects.equals(lease.getString("environment"),"cis_demo")||!Objects.equals(lease.getString("installationId"),installationId))throw new IllegalArgumentException("wrong_installation");
            String device=lease.getString("deviceId");
            // A device with no saved state starts from loadState's default, an empty next object
            // and empty receipts. In the following loop a watermark of "57" for a year key
            // requires the local next value for that key to be at least 57, so a new device passes
            // only where the watermarks are 0.
            JSONObject state=loadState(device),marks=lease.getJSONObject("watermarks"),next=state.getJSONObject("next");
            // Local sequence counters must not be behind what the server has already seen
            for(java.util.Iterator<String>i=marks.keys();i.hasNext();){String y=i.next();if(next.optLong(y,0)<Long.parseLong(marks.getString(y)))throw new IllegalArgumentException("sequence_recovery_required");}
            // The first import adopts whatever epoch the lease carries, and later leases must
            // carry the same one.
            if(state.has("ownershipEpoch")&&!Objects.equals(state.getString("ownershipEpoch"),lease.getString("ownershipEpoch")))throw new IllegalArgumentException("ownership_changed");
            // serverTime must be strictly later than the last accepted lease, so replaying the
            // same lease fails as stale, and Instant.parse needs ISO-8601 UTC text.
            if(state.has("lastLease") && Instant.parse(lease.getString("serverTime")).toEpochMilli() <= Instant.parse(state.getString("lastLease")).toEpochMilli())throw new IllegalArgumentException("stale_server_lease");
            // The fiscal state is persisted here, before any key material is handled.
            state.put("ownershipEpoch",lease.getString("ownershipEpoch"));state.put("lastLease",lease.getString("serverTime"));store.putString("fiscal_"+device,state.toString());JSONObject material=lease.getJSONObject("material");
            // The alias combines partnerId with the first 16 characters of the fingerprint, so the
            // same material always maps to the same alias, and a fingerprint shorter than 16
            // characters throws.
            String alias="fiskalna-fiscal-"+lease.getString("partnerId")+"-"+material.getString("fingerprint").substring(0, 16),base=Pattern.compile("-----[^-]+-----|\\s").matcher(material.getString("privateKeyPem")).replaceAll("");
            // PKCS#8 DER bytes of the private key, zeroed in the finally below.
            byte[] encoded=Base64.decode(base,Base64.DEFAULT);
            try{java.security.PrivateKey privateKey=KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
            // The chain PEM may also contain the leaf certificate, and all certificates in it are
            // parsed.
            Iterable<? extends Certificate> issuers=CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(material.getString("certificateChainPem").getBytes(StandardCharsets.UTF_8)));
            Certificate certificate=CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(material.getString("certificatePem").getBytes(StandardCharsets.UTF_8)));
            Collection<Certificate> leaf=Collections.singletonList(certificate);
            ArrayList<Certificate> additional=new ArrayList<>();
            // Certificates are compared by their DER encoding, which drops any copy of the leaf
            // from the issuer list.
            for(Certificate c:issuers) if(!Arrays.equals(c.getEncoded(),certificate.getEncoded())) additional.add(c);
            // Leaf certificate first, followed by the rest of the chain without duplicates of the leaf
            ArrayList<Certificate> chain=new ArrayList<>(leaf.size()+additional.size());chain.addAll(leaf);
            // An existing alias is left as it is and the new private key is not written, and the
            // protection limits the key to signing with SHA-256 and PKCS#1 padding, which is what
            // sign uses.
            chain.addAll(additional);if(!keyStore.containsAlias(alias))keyStore.setEntry(alias,new KeyStore.PrivateKeyEntry(privateKey,chain.toArray(new Certificate[0])),new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            // The certificate is read back from the keystore, so the proof below tests what the
            // entry actually holds.
            Certificate stored=keyStore.getCertificate(alias);
            // Sign a random challenge to prove the stored key matches the stored certificate
            byte[] challenge=UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);Signature proof=Signature.getInstance("SHA256withRSA");
            // A signature made with the stored key over a random UUID must verify with the stored
            // certificate, otherwise the import fails.
            proof.initVerify(stored);proof.update(challenge);if(!proof.verify(sign(alias,challenge)))throw new IllegalArgumentException("certificate_key_mismatch");}
            finally{Arrays.fill(encoded,0,encoded.length,(byte)0);}
            // The key material is removed so it never reaches the store. elapsedRealtime and the
            // boot count (-1 when the setting is absent) are recorded for trustedTimeMillis, which
            // advances serverTime by later realtime and rejects a changed boot count.
            lease.remove("material");lease.put("alias",alias);lease.put("elapsed",SystemClock.elapsedRealtime());lease.put("boot",Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1));
            store.putString("lease_"+device,lease.toString());
            // Same shape as leaseStatus's ready response.
            return new JSONObject().put("ready",true).put("validUntil",lease.getString("validUntil")).put("shiftId",lease.getJSONObject("shift").getString("id")).toString();}
        finally{Arrays.fill(data,0,data.length,(byte)0);}}

    /**
     * The path is: read the stored lease and trusted time, validate the request, return an earlier
     * result for a repeated draft, allocate the year's next number, build and sign the receipt and
     * its two XML forms, then persist.
     */
    public synchronized String issueReceipt(String deviceId, String requestJson) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.SignatureException, java.security.UnrecoverableKeyException, java.security.cert.CertificateEncodingException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // trustedTimeMillis throws IllegalStateException after a reboot, a backward clock or
        // expiry, so no receipt is issued then, and only payments of banknotes or card and the
        // currency EUR are accepted.
        String leaseText=store.getString("lease_"+deviceId); if(leaseText==null) throw new IllegalStateException("certificate_missing"); JSONObject lease=new JSONObject(leaseText); long trusted=trustedTimeMillis(lease); JSONObject req=new JSONObject(requestJson); if(!java.util.Arrays.asList("banknotes","card").contains(req.getString("payment"))) throw new IllegalArgumentException("invalid_payment"); JSONObject c=req.getJSONObject("calculation"); if(!Objects.equals(c.getString("currency"),"EUR")) throw new IllegalArgumentException("invalid_currency");
        // The year comes from the trusted time in the Europe/Zagreb zone, so just after local
        // midnight on New Year's Day, while UTC is still in the old year, numbering already uses
        // the new year's counter.
        JSONObject state=loadState(deviceId); String year=new java.text.SimpleDateFormat("yyyy", Locale.ROOT){{setTimeZone(TimeZone.getTimeZone("Europe/Zagreb"));}}.format(new java.util.Date(trusted)); JSONObject next=state.getJSONObject("next"); JSONArray receipts=state.getJSONArray("receipts");
        // A repeated draft returns the receipt already issued for it
        if(req.has("draftId")){for(int i=0;i<receipts.length();i++){JSONObject old=receipts.getJSONObject(i);if(Objects.equals(old.getJSONObject("receipt").optString("draftId"),req.getString("draftId")))return old.toString();}}
        // The first receipt of a year gets 1. The bounds reject a stored value that is negative or
        // has overflowed, and any number from 10^12 up.
        long n=next.optLong(year,0)+1L; if(n<1L||n>=1_000_000_000_000L) throw new IllegalArgumentException("sequence_exhausted");
        // Receipts are never removed here, so the archive stops accepting receipts at 10000
        // entries.
        String kind=req.optString("kind","sale"); if(receipts.length() >= 10000) throw new IllegalArgumentException("archive_full");
        // A storno is rejected when any archived receipt already carries the same originalId.
        if(Objects.equals(kind,"storno")){String original=req.getString("originalId");for(int i=0;i<receipts.length();i++)if(Objects.equals(receipts.getJSONObject(i).getJSONObject("receipt").optString("originalId"),original))throw new IllegalArgumentException("already_reversed");}
        // createdAt is UTC with milliseconds and a literal Z so that Instant.parse in
        // formatTimestamp can read it, and the sequence is stored as a string.
        JSONObject r=new JSONObject().put("id",UUID.randomUUID().toString()).put("environment","cis_demo").put("kind",kind).put("year",Integer.parseInt(year)).put("sequence",String.valueOf(n)).put("createdAt",new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT){{setTimeZone(TimeZone.getTimeZone("UTC"));}}.format(new java.util.Date(trusted))).put("partnerId",lease.getString("partnerId")).put("deviceId",deviceId).put("userId",lease.getString("userId")).put("ownershipEpoch",lease.getString("ownershipEpoch")).put("shiftId",lease.getJSONObject("shift").getString("id")).put("issuer",lease.getJSONObject("issuer")).put("premise",lease.getJSONObject("premise")).put("operator",lease.getJSONObject("operator")).put("deviceCode",lease.getString("deviceCode")).put("certificateId",lease.getString("certificateId")).put("payment",req.getString("payment")).put("calculation",c);
        if(req.has("buyer")) r.put("buyer",req.getJSONObject("buyer"));
        if(Objects.equals(kind,"storno")) r.put("originalId",req.getString("originalId")); if(req.has("draftId")) r.put("draftId",req.getString("draftId"));
        // ZKI: MD5 hex of the RSA signature over the concatenated receipt fields
        String zki=r.getJSONObject("issuer").getString("oib")+formatTimestamp(r.getString("createdAt"),true)+n+r.getJSONObject("premise").getString("code")+r.getString("deviceCode")+formatCents(c.getString("totalCents"));
        // The signature is made with the lease's alias, which importLease stored.
        byte[] zkiBytes=zki.getBytes(StandardCharsets.UTF_8), zkiSig=sign(lease.getString("alias"),zkiBytes); r.put("zkiSignature",Base64.encodeToString(zkiSig,Base64.NO_WRAP));
        // %02x on a byte gives two lowercase hex digits even for negative values, so the MD5 of
        // the signature becomes 32 characters.
        StringBuilder hex=new StringBuilder();for(byte b:MessageDigest.getInstance("MD5").digest(zkiSig))hex.append(String.format("%02x",b));r.put("zki",hex.toString());
        // The two XML forms differ only in the NakDost flag, and each new receipt starts with
        // delivery status pending.
        JSONObject out=new JSONObject().put("receipt",r).put("xml",buildReceiptXml(r,lease.getString("alias"),false)).put("retryXml",buildReceiptXml(r,lease.getString("alias"),true)).put("delivery",new JSONObject().put("status","pending"));
        // The counter and the archive are written only after signing and XML building succeed, so
        // a failure above uses no sequence number.
        receipts.put(out);next.put(year,n);state.put("next",next);store.putString("fiscal_"+deviceId,state.toString());return out.toString();
    }

    /**
     * Replaces the delivery of every archived row whose id matches, and deliveryJson is parsed
     * only for a match. With an unknown id the state is still written back unchanged.
     */
    public synchronized void attachDelivery(String deviceId,String receiptId,String deliveryJson) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {JSONObject state=loadState(deviceId);JSONArray receipts=state.getJSONArray("receipts");for(int i=0;i<receipts.length();i++){JSONObject row=receipts.getJSONObject(i);if(Objects.equals(row.getJSONObject("receipt").getString("id"),receiptId))row.put("delivery",new JSONObject(deliveryJson));}store.putString("fiscal_"+deviceId,state.toString());}

    /**
     * A user mismatch throws because it is outside the try. Any failure of trustedTimeMillis, such
     * as a reboot or expiry, becomes {"ready":false}, as does a missing lease.
     */
    public synchronized String leaseStatus(String deviceId, String userId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {String value=store.getString("lease_"+deviceId);if(value==null)return "{\"ready\":false}";JSONObject lease=new JSONObject(value);if(!Objects.equals(lease.getString("userId"),userId))throw new IllegalArgumentException("wrong_user");try{trustedTimeMillis(lease);return new JSONObject().put("ready",true).put("validUntil",lease.getString("validUntil")).put("shiftId",lease.getJSONObject("shift").getString("id")).toString();}catch(Exception ignored){return "{\"ready\":false}";}}

    // Server time of the lease advanced by the realtime elapsed since it was stored; rejected after a reboot, a clock going back or expiry
    public long trustedTimeMillis(JSONObject lease) throws JSONException { if(lease.getInt("boot")!=Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1)){Log.error("reconnect_after_restart");throw new IllegalStateException("reconnect_after_restart");}long elapsed=SystemClock.elapsedRealtime()-lease.getLong("elapsed");if(elapsed<0){Log.error("untrusted_clock");throw new IllegalStateException("untrusted_clock");}long trusted=Instant.parse(lease.getString("serverTime")).toEpochMilli()+elapsed;if(trusted<Instant.parse(lease.getString("validUntil")).toEpochMilli())return trusted;Log.error("lease_expired");throw new IllegalStateException("lease_expired");}
    /**
     * Signs with the private key stored under alias, and it works for keys imported with the
     * SHA-256 and PKCS#1 restrictions.
     */
    public byte[] sign(String alias,byte[] data)throws java.security.InvalidKeyException,java.security.KeyStoreException,java.security.NoSuchAlgorithmException,java.security.SignatureException,java.security.UnrecoverableKeyException{Signature s=Signature.getInstance("SHA256withRSA");s.initSign((java.security.PrivateKey)keyStore.getKey(alias,null));s.update(data);return s.sign();}

    // Builds the RacunZahtjev request with an enveloped XML signature over it
    public String buildReceiptXml(JSONObject receipt,String alias,boolean retry) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException, JSONException {
        // Tax entries keyed "vat:" become Porez rows, and every other entry adds its grossCents to
        // exempt.
        JSONObject issuer=receipt.getJSONObject("issuer"),calculation=receipt.getJSONObject("calculation");JSONArray taxes=calculation.getJSONArray("taxes");
        StringBuilder vat=new StringBuilder();BigInteger exempt=BigInteger.ZERO;
        // For a key "vat:2500" the rate text is "2500" and formatCents writes it as 25.00.
        for(int i=0;i<taxes.length();i++){JSONObject tax=taxes.getJSONObject(i);if(tax.getString("key").startsWith("vat:"))vat.append("<tns:Porez>"+wrapElement("Stopa",formatCents(tax.getString("key").substring(4)))+wrapElement("Osnovica",formatCents(tax.getString("baseCents")))+wrapElement("Iznos",formatCents(tax.getString("taxCents")))+"</tns:Porez>");else exempt=exempt.add(new BigInteger(tax.getString("grossCents")));}
        // buyer is optional, so optJSONObject returns null when it is absent.
        String id=receipt.getString("id");JSONObject buyer=receipt.optJSONObject("buyer");
        // The Id attribute equals the receipt id, which Reference URI "#id" points to. The exempt
        // total's element name depends on in_vat, payment maps banknotes to G and anything else to
        // K, and the buyer's OIB is written only when it is non-empty.
        String body="<tns:RacunZahtjev xmlns:tns=\""+namespace+"\" Id=\""+id+"\"><tns:Zaglavlje>"+wrapElement("IdPoruke",receipt.getString("id"))+wrapElement("DatumVrijeme",formatTimestamp(receipt.getString("createdAt"),false))+"</tns:Zaglavlje><tns:Racun>"+wrapElement("Oib",issuer.getString("oib"))+wrapElement("USustPdv",issuer.getBoolean("in_vat"))+wrapElement("DatVrijeme",formatTimestamp(receipt.getString("createdAt"),false))+wrapElement("OznSlijed","N")+"<tns:BrRac>"+wrapElement("BrOznRac",receipt.getString("sequence"))+wrapElement("OznPosPr",receipt.getJSONObject("premise").getString("code"))+wrapElement("OznNapUr",receipt.getString("deviceCode"))+"</tns:BrRac>"+(vat.length()>0?"<tns:Pdv>"+vat+"</tns:Pdv>":"")+(exempt.signum()!=0?wrapElement(issuer.getBoolean("in_vat")?"IznosOslobPdv":"IznosNePodlOpor",formatCents(exempt.toString())):"")+wrapElement("IznosUkupno",formatCents(calculation.getString("totalCents")))+wrapElement("NacinPlac",Objects.equals(receipt.getString("payment"),"banknotes")?"G":"K")+wrapElement("OibOper",receipt.getJSONObject("operator").getString("oib"))+wrapElement("ZastKod",receipt.getString("zki"))+wrapElement("NakDost",retry)+(buyer!=null&&buyer.optString("oib","").length()>0?wrapElement("OibPrimateljaRacuna",receipt.getJSONObject("buyer").getString("oib")):"")+"</tns:Racun></tns:RacunZahtjev>";
        // The digest covers body as concatenated, before the signature is inserted, which matches
        // what the enveloped-signature transform leaves for a verifier.
        String digest=Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);
        // The signed bytes of SignedInfo include its own default namespace declaration.
        String signedInfo="<SignedInfo xmlns=\""+dsigNamespace+"\"><CanonicalizationMethod Algorithm=\""+c14nNamespace+"\"></CanonicalizationMethod><SignatureMethod Algorithm=\""+signatureUri+"\"></SignatureMethod><Reference URI=\"#"+receipt.getString("id")+"\"><Transforms><Transform Algorithm=\""+dsigNamespace+"enveloped-signature\"></Transform><Transform Algorithm=\""+c14nNamespace+"\"></Transform></Transforms><DigestMethod Algorithm=\""+digestUri+"\"></DigestMethod><DigestValue>"+digest+"</DigestValue></Reference></SignedInfo>";
        // The RSA signature covers the UTF-8 bytes of SignedInfo, not of the body.
        String signatureValue=Base64.encodeToString(sign(alias,signedInfo.getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);
        // The DER encoding of the alias's certificate goes into KeyInfo.
        String certificate=Base64.encodeToString(keyStore.getCertificate(alias).getEncoded(),Base64.NO_WRAP);
        // The signature goes inside the root element; SignedInfo inherits the namespace from Signature there
        return body.replace("</tns:RacunZahtjev>","<Signature xmlns=\""+dsigNamespace+"\">"+signedInfo.replace(" xmlns=\""+dsigNamespace+"\"","")+"<SignatureValue>"+signatureValue+"</SignatureValue><KeyInfo><X509Data><X509Certificate>"+certificate+"</X509Certificate></X509Data></KeyInfo></Signature></tns:RacunZahtjev>");
    }

    /**
     * An unknown device gets an empty counter object and an empty archive, which nothing is
     * written back for until a caller saves.
     */
    public JSONObject loadState(String deviceId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {String value=store.getString("fiscal_"+deviceId);return new JSONObject(value==null?"{\"next\":{},\"receipts\":[]}":value);}

    /**
     * & is escaped first so that the entities added after it are not escaped twice, and booleans
     * are written as true or false.
     */
    public static String wrapElement(String name,Object value){String escaped=value.toString().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("\r","&#xD;");return "<tns:"+name+">"+escaped+"</tns:"+name+">";}
    /**
     * The value is an integer count of cents: 12345 gives "123.45", 100 gives "1.00" and -5 gives
     * "-0.05". Text that is not an integer throws NumberFormatException.
     */
    public static String formatCents(String amount){BigInteger value=new BigInteger(amount);String sign=value.signum()<0?"-":"";BigInteger absolute=value.abs();StringBuilder cents=new StringBuilder(absolute.mod(BigInteger.valueOf(100)).toString());while(cents.length()<2)cents.insert(0,'0');return sign+absolute.divide(BigInteger.valueOf(100))+"."+cents;}
    /**
     * Converts an ISO instant to Europe/Zagreb local time without milliseconds, with a space for
     * the ZKI text or a T for the XML.
     */
    public static String formatTimestamp(String iso,boolean withSpace){java.text.DateFormat f=new java.text.SimpleDateFormat(withSpace?"dd.MM.yyyy HH:mm:ss":"dd.MM.yyyy'T'HH:mm:ss",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("Europe/Zagreb"));return f.format(new java.util.Date(Instant.parse(iso).toEpochMilli()));}
}
