/*
 * Stand-in for the Windows certificate store: a JCA provider whose KeyStore "Windows-MY" reads the
 * PKCS12 file named by the system property windows-my.keystore (its password in
 * windows-my.password), so that a store loaded with no stream and a key read with no password work
 * as on Windows. Registered by stubs/windows-my.security.
 */
package winstore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStandIn", "1.0", "Windows-MY store read from a PKCS12 file");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    public static class Store extends KeyStoreSpi {

        KeyStore store;
        char[] password;

        public void engineLoad(InputStream stream, char[] unused) throws java.io.IOException {
            password = System.getProperty("windows-my.password", "").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("windows-my.keystore"))) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            }
            catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }

        interface Read<T> {
            T read() throws Exception;
        }

        // Hands on what the PKCS12 store throws (a wrong password too), unchecked
        static <T> T read(Read<T> read) {
            try {
                return read.read();
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public Key engineGetKey(String alias, char[] unused) {
            return read(() -> store.getKey(alias, password));
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return read(() -> store.getCertificateChain(alias));
        }

        public Certificate engineGetCertificate(String alias) {
            return read(() -> store.getCertificate(alias));
        }

        public Enumeration<String> engineAliases() {
            return read(() -> store.aliases());
        }

        public boolean engineIsKeyEntry(String alias) {
            return read(() -> store.isKeyEntry(alias));
        }

        // Main only reads the store: what follows is what KeyStoreSpi asks for besides.
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Writing throws here. SunMSCAPI's Windows-MY store instead writes the entry into the
         * Windows store.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        public boolean engineContainsAlias(String alias) {
            return read(() -> store.containsAlias(alias));
        }

        public int engineSize() {
            return read(() -> store.size());
        }

        public boolean engineIsCertificateEntry(String alias) {
            return read(() -> store.isCertificateEntry(alias));
        }

        public String engineGetCertificateAlias(Certificate cert) {
            // This gives null even for a certificate in the store. SunMSCAPI gives the matching
            // alias.
            return null;
        }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
