package unnamed;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * Stand-in for the lease server, which is not reachable here. It signs a lease payload
 * (SHA256withRSA, by default with stubs/lease_private.pem, the private half of
 * res/raw/lease_public.pem), encrypts the envelope {payload, signature} with AES-GCM bound to the
 * installation, and wraps the AES key with the device's transport public key (RSA-OAEP, SHA-1):
 * the response that FiscalReceiptService.importLease takes. It also issues fiscal key material,
 * a CA and a leaf certificate signed by it, made with BouncyCastle.
 */
public final class LeaseServerStandIn {
    public final PrivateKey signingKey;

    public LeaseServerStandIn() throws Exception {
        this(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBody(Files.readString(Paths.get("stubs/lease_private.pem"))))));
    }

    public LeaseServerStandIn(PrivateKey signingKey) { this.signingKey = signingKey; }

    public String respond(JSONObject payload, PublicKey transportKey) throws Exception {
        String text = payload.toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey);
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        String envelope = new JSONObject().put("payload", text).put("signature", base64(signer.sign())).toString();
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        aes.updateAAD(("Fiskalna|cis_demo|" + payload.getString("installationId")).getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, transportKey, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return new JSONObject().put("key", base64(rsa.doFinal(key.getEncoded()))).put("iv", base64(iv))
                .put("data", base64(aes.doFinal(envelope.getBytes(StandardCharsets.UTF_8)))).toString();
    }

    /** A fresh fiscal key and certificate, its chain (the leaf, then the CA) and its SHA-256 fingerprint in hex. */
    public JSONObject material(String subject) throws Exception {
        KeyPair ca = rsaKeyPair(), leaf = rsaKeyPair();
        X509Certificate caCertificate = certificate("Fiskalna demo CA", ca.getPublic(), "Fiskalna demo CA", ca.getPrivate());
        X509Certificate leafCertificate = certificate(subject, leaf.getPublic(), "Fiskalna demo CA", ca.getPrivate());
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(leafCertificate.getEncoded())) fingerprint.append(String.format("%02x", b));
        return new JSONObject().put("privateKeyPem", pem("PRIVATE KEY", leaf.getPrivate().getEncoded()))
                .put("certificatePem", pem("CERTIFICATE", leafCertificate.getEncoded()))
                .put("certificateChainPem", pem("CERTIFICATE", leafCertificate.getEncoded()) + pem("CERTIFICATE", caCertificate.getEncoded()))
                .put("fingerprint", fingerprint.toString());
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), new X500Name("CN=" + subject), key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    static byte[] pemBody(String pem) { return Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", "")); }

    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    static String base64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
}
