/*
 * Signs an XML document with XAdES using a private key and certificate chain taken from the
 * Windows personal certificate store, and runs from the command line. main opens a log file in the
 * temp directory and records the environment and arguments. It then checks that the source file
 * exists and calls getKeyAndCert, which fills the shared static key and chain for the certificate
 * whose serial matches args[2]. Next it adds references to the document and to attachment files
 * found beside it, optionally adds commitment indications, signs, optionally adds a time-stamp and
 * saves the result to args[1]. The static logWriter is shared by every method, and
 * showErrorMessage closes it, so each error path returns right after reporting.
 */
package garvaro;

import abc.xades.CommitmentTypeIndication;
import abc.xades.XAdESObject;
import abc.xades.XAdESOptions;
import abc.xades.XmlSignedDoc;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.embit.scard.SCardHelper;

/**
 * Aplikacja służąca do podpisywania plików XML
 */
public class Main {

    /**
     * Names of system properties whose values are written to the log at startup.
     */
    public static final String[] ENV_PROPS = {
        "os.name",
        "os.version",
        "os.arch",
        "java.version",
        "java.vendor",
        "java.class.version",
        "java.vm.version",
        "java.vm.vendor",
        "java.vm.name"
    };

    /**
     * Default time-stamp server, replaced by args[6] when args[4] requests a time-stamp.
     */
    public static String timeStamperURL = "http://time.certum.pl";
    /**
     * The log file is placed in the JVM temporary directory.
     */
    public static String logPath = System.getProperty("java.io.tmpdir");
    /**
     * Nazwa programu
     */
    public static final String APPLICATION_NAME = "Edytor Aktów Prawnych XML";
    /**
     * Keystore type for the current user's personal store of the Windows crypto provider; it is
     * loaded without a stream or password.
     */
    public static final String DEFAULT_STORE = "Windows-MY";

    /**
     * Set by getKeyAndCert and passed to sign; main resets it before the search.
     */
    static List<X509Certificate> chain = null;
    static PrivateKey key = null;
    /**
     * Optional requestor key number from args[7], passed to the time-stamp request and left null
     * when absent.
     */
    static String requestorKeyNo = null;
    /**
     * Null until createLogWriter succeeds and again after showErrorMessage closes it.
     */
    static PrintWriter logWriter = null;
    static String logName = null;

    /**
     * Writes the exception text and then each stack frame on its own line; logWriter must be open.
     */
    static void dumpException(Exception e) {
        logWriter.println(e.toString());
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null) {
            for (int i=0; i<stackTrace.length; i++)
                logWriter.println(stackTrace[i].toString());
        }
    }


    /**
     * Tworzenie pliku logu
     * @return  prawda jeśli utworzenie pliku zakończyło się sukcesem
     */
    static boolean createLogWriter() {
        // logName holds the raw path first so the failure dialog can name it, and is replaced by
        // the canonical path on success.
        logName = logPath + File.separator + "GarvaRo.log";
        File logFile = new File(logName);
        try {
            logFile.createNewFile();
            // PrintWriter on an existing file truncates it, so each run overwrites the previous
            // log.
            logWriter = new PrintWriter(logFile);
            logName = logFile.getCanonicalPath();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                    "Błąd przy tworzeniu pliku " + logName, APPLICATION_NAME,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }


    /**
     * The log is flushed and closed before the modal dialog blocks, and the field is nulled so the
     * final close in main is skipped; logging after this call would throw, so callers return
     * straight away.
     */
    static void showErrorMessage(String msg) {
        logWriter.println("Display: " + msg);
        logWriter.flush();
        logWriter.close();
        logWriter = null;
        JOptionPane.showMessageDialog(null, msg, APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Adds the log file location so the user can find the details.
     */
    static void showErrorAndMore(String msg) {
        showErrorMessage(msg + "\r\nWięcej informacji w pliku " + logName);
    }

    /**
     * Wyświetlanie informacji o wyjątku
     * @param msg   informacja użytkownika
     * @param e     wyjątek
     */
    static void showException(String msg, Exception e) {
        dumpException(e);
        showErrorAndMore(msg);
    }

    /**
     * Wczytanie klucza prywatnego i listy certyfikatów 
     * @param serialNumber numer certyfikatu i klucza prywatnego
     * @return czy operacja zakończyła się powodzeniem?
     */
    static boolean getKeyAndCert(BigInteger serialNumber) {
        // The serial is logged in decimal and hex, for example 255 appears as "255(ff)".
        logWriter.println("Szukanie certyfikatu " + serialNumber.toString(10)
                + "(" + serialNumber.toString(16) + ")");
        try {
            // Clearing both outputs first means a failed search never leaves a key or chain from
            // an earlier call.
            key = null;
            chain = new ArrayList<X509Certificate>();
            KeyStore keyStore = KeyStore.getInstance(DEFAULT_STORE);
            keyStore.load(null, null);

            boolean certificateFound = false;

            for (Enumeration<String> it = keyStore.aliases(); it.hasMoreElements();) {
                String alias = it.nextElement();
                // Only key entries are examined; certificate-only entries cannot sign.
                if (keyStore.isKeyEntry(alias)) {
                    logWriter.print("Sprawdzanie pozycji " + alias + ": ");
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509cert = (X509Certificate)cert;
                        BigInteger issuerSerial = x509cert.getSerialNumber();
                        logWriter.println(issuerSerial.toString(10)
                                + "(" + issuerSerial.toString(16) + ")");
                        if (issuerSerial.equals(serialNumber)) {
                            logWriter.println("Znaleziono certyfikat o numerze " + serialNumber.toString(10)
                                    + "(" + serialNumber.toString(16) + ")");
                            // Only the first matching entry whose key can be read is used. If
                            // reading fails, key stays null and continue lets a later alias with
                            // the same serial try. certificateFound is still set, so the result is
                            // reported as a key error rather than as not found.
                            if (key == null) {
                                certificateFound = true;
                                key = getPrivateKey(keyStore, alias);
                                if (key == null) {
                                    logWriter.println("Błąd przy pobieraniu klucza prywatnego");
                                    continue;
                                }
                                logWriter.println("Pomyślnie pobrano klucz prywatny");
                                Certificate[] chainArray = keyStore.getCertificateChain(alias);
                                logWriter.println("Łańcuch certyfikatów: "
                                        + (chainArray == null ? 0 : chainArray.length));
                                if (chainArray != null)
                                    for (int i=0; i<chainArray.length; i++) {
                                        if (chainArray[i] instanceof X509Certificate)
                                            chain.add((X509Certificate)chainArray[i]);
                                    }
                                // An empty chain is only logged here and becomes an error after
                                // the loop.
                                if (chain.isEmpty())
                                    logWriter.println("getCertificateChain niczego nie zwraca!");
                                
                            }
                        }
                    }
                    else logWriter.println(cert.getClass().getName());
                }
            }
            // When no entry matched, control falls through to the not-found message below.
            if (certificateFound) {
                if (key == null) {
                    showErrorAndMore("Nie udało się uzyskać informacji o kluczu prywatnym.");
                    return false;
                }
                if (chain.isEmpty()) {
                    showErrorAndMore("Błąd przy pobieraniu łańcucha certyfikatów.");
                    return false;
                }
                logWriter.println("Dane klucza prywatnego:");
                logWriter.println("   Class: " + key.getClass().getCanonicalName());
                logWriter.println("   Algorithm: " + key.getAlgorithm());
                logWriter.println("   Format: " + key.getFormat());
                return true;           
            }
        }
        catch (Exception e) {
            // Covers failures of the keystore itself, such as loading or listing aliases.
            showException("Błąd przy pobieraniu informacji o kluczu do podpisania aktu prawnego.", e);
            return false;
        }
        showErrorAndMore("Nie udało się znaleźć certyfikatu o numerze\r\n"
                + serialNumber.toString(10) + " (hex: " + serialNumber.toString(16) + ")");
        return false;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        key = null;
        chain = new ArrayList<X509Certificate>();

        // Without a log nothing else can be reported, so the program exits silently after the
        // dialog.
        if (!createLogWriter())
            return;

        // wpisanie informacji do logu
        logWriter.println("GarvaRo wersja 1.6");
        logWriter.println("Biblioteka XAdES wersja 1.2.4");
        logWriter.println("Java environment data:");
        for (String prop : ENV_PROPS)
            logWriter.println("  " + prop + " = \"" + System.getProperty(prop) + "\"");
        logWriter.println("Windows environment data:");
        Map<String, String> winEnv = System.getenv();
        for (Map.Entry<String, String> entry : winEnv.entrySet())
            logWriter.println("  " + entry.getKey() + "=" + entry.getValue());
        logWriter.println("Arguments: " + args.length);
        for (int i=0; i<args.length; i++)
            logWriter.println("  args[" + i + "] = \"" + args[i] + "\"");

        // jeśli za mało parametrów wejściowych, natychmiastowe zakończenie
        if (args.length < 6) {
            // Six arguments are required: source file, output file, hex certificate serial, a
            // fourth value, the time-stamp flag and the commitment flag; args[6] to args[8] are
            // optional.
            showErrorAndMore("Za mało argumentów wywołania.");
            return;
        }
		
        // do debugowania
        logWriter.println("Working dir: \"" + System.getProperty("user.dir") + "\"");
		
        // czy istnieje plik przeznaczony do podpisywania?
        File sourceFile = new File(args[0]);
        if (!sourceFile.exists()) {
            showErrorAndMore("Plik \"" + args[0] + "\" "
                    + "przeznaczony do podpisu nie istnieje.");
            return;
        }
        String sourcePath = null;
        try {
            sourcePath = sourceFile.getCanonicalPath();
        }
        catch (IOException ex) {
            showException("Błąd pobierania ścieżki plików.", ex);
            return;
        }
        // Keeps only the directory with its trailing separator, for example "C:\akty\a.xml"
        // becomes "C:\akty\". Attachment names are appended to it, and isInsideFolder depends on
        // the trailing separator.
        sourcePath = sourcePath.substring(0, sourcePath.lastIndexOf(File.separatorChar) + 1);

        // czytanie klucza prywatnego i certyfikatów z łańcucha
        if (!getKeyAndCert(new BigInteger(args[2], 16))) {
            // On failure getKeyAndCert has already closed and nulled the log through
            // showErrorMessage, hence the null check.
            if (logWriter != null) {
                logWriter.flush();
                logWriter.close();
            }
            return;
        }

        // Create a new document for signing
        XmlSignedDoc signedDoc = new XmlSignedDoc();
        logWriter.println("Provider: " + signedDoc.providerNameAndVersion);
        // Global XAdES options set before signing: the key name and issuer serial are included,
        // while the key value, subject name and certificate path are left out.
        XAdESOptions.setOption(XAdESOptions.Option.KeyNameInclude, true);
        XAdESOptions.setOption(XAdESOptions.Option.KeyValueInclude, false);
        XAdESOptions.setOption(XAdESOptions.Option.IssuerSerialInclude, true);
        XAdESOptions.setOption(XAdESOptions.Option.SubjectNameInclude, false);
        XAdESOptions.setOption(XAdESOptions.Option.CertPathInclude, false);
        try {
            signedDoc.setDebug(true);
            // The library's debug output goes into the same log file.
            signedDoc.setWriter(logWriter);
            signedDoc.load(sourceFile);

            XAdESObject newSignature = signedDoc.addSignature();

            // Everything except ds:Signature elements is included in the signature
            newSignature.addXPathReference("not(ancestor-or-self::ds:Signature)");

            // Add external references to binary attachments defined by zalacznik_bin elements
            NodeList attachments = signedDoc.doc.getElementsByTagName("zalacznik_bin");
            if (attachments != null) {
                int i=0;
                while (i<attachments.getLength()) {
                    // The index is advanced as each node is taken, so every element is visited
                    // once.
                    Node attachment = attachments.item(i++);
                    NamedNodeMap attributes = attachment.getAttributes();
                    String attachmentName = null;
                    for (int j=0; j<attributes.getLength(); j++) {
                        // Attributes are matched by local name, so a prefixed nazwa attribute
                        // matches too.
                        String attrName = attributes.item(j).getLocalName();
                        if (attrName.equals("nazwa")) {
                            attachmentName = attributes.item(j).getNodeValue();
                            break;
                        }
                    }
                    if (attachmentName != null) {
                        File file = new File(sourcePath+attachmentName);
                        // The file must exist and its canonical path must lie under the source
                        // folder. For example "..\inne\b.pdf" resolves to "C:\inne\b.pdf", fails
                        // the check and is skipped without a message.
                        if (file != null && file.exists() && isInsideFolder(file, sourcePath)) {
                            newSignature.addURIReference(file);
                            logWriter.println("Dodanie referencji do \"" + file.getCanonicalPath() + "\"");
                        }
                    }
                }
            }
            // Add external references to binary attachments defined by link elements with typ attr == "zalacznik"
            NodeList links = signedDoc.doc.getElementsByTagName("link");
            if (links != null) {
                int i=0;
                while (i<links.getLength()) {
                    Node link = links.item(i++);
                    NamedNodeMap attributes = link.getAttributes();
                    String attachmentName = null;
                    boolean isAttachment = false;
                    for (int j=0; j<attributes.getLength(); j++) {
                        String attrName = attributes.item(j).getLocalName();
                        // A link counts as an attachment only when its typ is "zalacznik",
                        // compared ignoring case; its cel attribute then gives the file name.
                        if (attrName.equals("typ") && (attributes.item(j).getNodeValue().equalsIgnoreCase("zalacznik"))) {
                            isAttachment = true;
                            break;
                        }
                    }
                    if (isAttachment) {
                        attributes = link.getAttributes();
                        for (int k=0; k<attributes.getLength(); k++) {
                            String attrName = attributes.item(k).getLocalName();
                            if (attrName.equals("cel")) {
                                attachmentName = attributes.item(k).getNodeValue();
                                break;
                            }
                        }
                        if (attachmentName != null) {
                            File file = new File(sourcePath+attachmentName);
                            if (file != null && file.exists() && isInsideFolder(file, sourcePath)) {
                                newSignature.addURIReference(file);
                                logWriter.println("Dodanie referencji do \"" + file.getCanonicalPath() + "\"");
                            }
                        }
                    }
                }
            }

            // Add CommitmentTypeIndication
            if (args[5].equalsIgnoreCase("true")) {
                // args[5] equal to "true", ignoring case, adds the standard proof-of-approval
                // commitment.
                logWriter.println("Dodawanie CommitmentTypeIndication");
                newSignature.commitments.addCommitmentTypeIndication(CommitmentTypeIndication.StdCommitmentType.ProofOfApproval);
            }
            
            // Sign the document
            logWriter.println("Podpisywanie aktu prawnego");

            // Add CommitmentTypeIndication
            if (args[4].equalsIgnoreCase("false") && args.length >= 7) {
                // args[4] decides how the optional arguments are read. When it is "false", args[6]
                // is a commitment identifier, args[7] its qualifier and args[8] its MIME type.
                // When it is "true", args[6] and args[7] are the time-stamp URL and requestor key
                // number. Any other value uses neither.
                String qualifier = null;
                String mimeType = null;
                if (args.length >= 8)
                    qualifier = args[7];
                if (args.length >= 9)
                    mimeType = args[8];
                newSignature.commitments.addCommitmentTypeIndication(args[6], qualifier, mimeType);
            }
            
            // Created before signing, so every exit path below calls unload, with errors from
            // unload ignored on the failure paths.
            SCardHelper helper = new SCardHelper();

            try {
                // Uses the key and chain filled by getKeyAndCert.
                newSignature.sign(key, chain);
            }
            catch (Exception se) {
                showException("Błąd podpisywania aktu prawnego: "
                        + se.getLocalizedMessage(), se);
                try {
                    helper.unload();
                }
                catch (Exception e) {}
                return;
            }

            // Mark signature time
            try {
                // The time-stamp is requested after signing, as a XAdES SignatureTimeStamp covers
                // the already computed signature value; only one server URL is passed.
                if (args[4].equalsIgnoreCase("true")) {
                    logWriter.println("Dodawanie SignatureTimeStamp");
                    if (args.length >= 7)
                        timeStamperURL = args[6];
                    if (args.length >= 8)
                        requestorKeyNo = args[7];
                    newSignature.addTimeStamp(Collections.singletonList(timeStamperURL),
                            requestorKeyNo, null, true);
                }
            }
            catch (Exception tse) {
                showException("Błąd znakowania aktu prawnego czasem.", tse);
                try {
                    helper.unload();
                }
                catch (Exception e) {}
                return;
            }
            // An exception from unload here reaches the outer catch, and the document is then not
            // saved.
            helper.unload();

            // Save the signed document
            signedDoc.save(args[1]);
        }
        catch (Exception e) {
            // Covers loading, building references and saving; after this the log is already
            // closed.
            showException("Błąd podpisywania aktu prawnego.", e);
            return;
        }
        // Reached only when the signed document has been saved.
        if (logWriter != null) {
            logWriter.flush();
            logWriter.close();
        }
    }



    /**
     * Reads the entry's key without a password. A missing or non-private key returns null, and an
     * exception is logged to the file before null is returned.
     */
    private static PrivateKey getPrivateKey(KeyStore keyStore, String alias) {
        try {
            Key locKey = keyStore.getKey(alias, null);
            if (!(locKey instanceof PrivateKey)) {
                return null;
            }
            return (PrivateKey)locKey;
        }
        catch (Exception e) {
            dumpException(e);
            return null;
        }
    }

    /**
     * Sprawdzenie, czy plik leży w podanym folderze (lub jego podfolderze)
     * @param file      plik
     * @param folder    kanoniczna ścieżka folderu zakończona separatorem
     * @return czy plik leży w folderze?
     */
    private static boolean isInsideFolder(File file, String folder) throws IOException {
        // Compares canonical paths as plain string prefixes, which is why the folder must end with
        // a separator. Otherwise "C:\akty2\x" would count as inside "C:\akty".
        return file.getCanonicalPath().startsWith(folder);
    }
}
