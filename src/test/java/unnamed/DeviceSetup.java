package unnamed;

import android.content.Context;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What the device and the app's caller give the service, for Example and the tests. */
public abstract class DeviceSetup {
    static final String DEVICE = "device-1", USER = "user-1";
    Context context;
    KeyValueStore store;
    PublicKey transportKey;
    LeaseServerStandIn server;

    /** The device's part: its key store with the transport key; the caller's: the store with the installation id. */
    @Before
    public void startDevice() throws Exception {
        // Security.addProvider ignores a provider whose name is already installed, so stopDevice
        // must have removed the previous test's one, or its old entries would stay in use.
        Security.addProvider(new AndroidKeyStoreStandIn());
        KeyPair transport = LeaseServerStandIn.rsaKeyPair();
        // KeyStore refuses every operation until load has been called, even with a null stream as
        // here.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.setEntry("fiskalna-transport-v1", new KeyStore.PrivateKeyEntry(transport.getPrivate(),
                new Certificate[] {LeaseServerStandIn.certificate("transport", transport.getPublic(), "transport", transport.getPrivate())}),
                new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT).build());
        transportKey = transport.getPublic();
        context = RuntimeEnvironment.getApplication();
        store = new KeyValueStore(context.getSharedPreferences("fiskalna", Context.MODE_PRIVATE));
        store.putString("installationId", "installation-1");
        server = new LeaseServerStandIn();
    }

    /**
     * Removing by name lets the next test's startDevice register a new provider with an empty key
     * store.
     */
    @After
    public void stopDevice() { Security.removeProvider("AndroidKeyStore"); }

    /** A lease payload as the lease server sends it, for this installation and device. */
    JSONObject lease(Instant serverTime) throws Exception {
        // validUntil is eight hours after serverTime, and each call asks the server for fresh key
        // material with a new certificate and fingerprint.
        return new JSONObject().put("environment", "cis_demo").put("installationId", "installation-1").put("deviceId", DEVICE)
                .put("partnerId", "partner-1").put("userId", USER).put("ownershipEpoch", "1")
                .put("serverTime", serverTime.toString()).put("validUntil", serverTime.plus(8, ChronoUnit.HOURS).toString())
                .put("watermarks", new JSONObject()).put("shift", new JSONObject().put("id", "shift-1"))
                .put("issuer", new JSONObject().put("oib", "12345678903").put("in_vat", true))
                .put("premise", new JSONObject().put("code", "POS1")).put("operator", new JSONObject().put("oib", "98765432106"))
                .put("deviceCode", "1").put("certificateId", "certificate-1").put("material", server.material("Fiskalna demo partner-1"));
    }

    /**
     * Splits the total into four fifths base and one fifth tax by integer division, so 12500 gives
     * base 10000, tax 2500 and gross 12500, and -12500 gives the same values negated; amounts are
     * written as strings.
     */
    static String receipt(String kind, long totalCents) throws Exception {
        return new JSONObject().put("kind", kind).put("payment", "card").put("calculation", new JSONObject().put("currency", "EUR")
                .put("totalCents", String.valueOf(totalCents)).put("taxes", new org.json.JSONArray().put(new JSONObject().put("key", "vat:2500")
                        .put("baseCents", String.valueOf(totalCents * 4 / 5)).put("taxCents", String.valueOf(totalCents / 5))
                        .put("grossCents", String.valueOf(totalCents))))).toString();
    }
}
