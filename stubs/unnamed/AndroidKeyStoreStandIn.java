package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's Android key store, which Robolectric lacks: a Provider named
 * "AndroidKeyStore" whose KeyStore keeps private key entries in memory, shared by every KeyStore
 * that this provider makes. Register it with Security.addProvider before the service is created,
 * as the device's system does, and remove it afterwards. Only the calls that are made work.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's Android key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) { return new Spi(entries); }
        });
    }

    static final class Spi extends KeyStoreSpi {
        final Map<String, KeyStore.PrivateKeyEntry> entries;

        Spi(Map<String, KeyStore.PrivateKeyEntry> entries) { this.entries = entries; }

        @Override
        public void engineLoad(InputStream stream, char[] password) {}

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }

        /** The JDK's default accepts only a password; the device takes a KeyProtection. */
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            // Ignores the KeyProtection and casts to a private key entry, unlike Android's store,
            // which enforces its purposes and also takes secret keys.
            entries.put(alias, (KeyStore.PrivateKeyEntry) entry);
        }

        // Not called by the service or its callers
        @Override
        public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }

        @Override
        public int engineSize() { throw new UnsupportedOperationException(); }

        @Override
        public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
