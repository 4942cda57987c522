/*
 * Runs Main.main end to end on command-line arrays and checks what it leaves behind: the signed
 * XML, validated with the JDK's XML signature API, and the text of its log file. A certificate and
 * its hex serial are read once from the Windows-MY key store and shared by all tests. Each test
 * writes its input under a fresh temporary folder, calls Main with input, output, serial and
 * further arguments, and then parses or validates the output. Validation uses the certificate's
 * public key and resolves attachments against the output's folder, so tests can break a signature
 * by editing the document or an attached file afterwards. The failure test instead reads the log
 * for the expected messages and checks that no output was written.
 */
package garvaro;

import java.awt.HeadlessException;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import tsa.TimeStampServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs Main as users start it, with the stand-in Windows store (see pom.xml) and a headless AWT,
 * so that an error dialog throws after Main has written and closed its log.
 */
class MainTest {

    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    static X509Certificate cert;
    /**
     * Lower-case hex with no leading zeros, e.g. serial 255 gives "ff"; this is the form passed to
     * Main as its third argument.
     */
    static String serial;

    /**
     * A new folder for each test, since JUnit makes a new instance per test method by default, so
     * in.xml and out.xml never carry over between tests.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void readCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("Windows-MY");
        store.load(null, null);
        // Null if no entry is named signer, which then fails every test through the
        // NullPointerException on the next line.
        cert = (X509Certificate)store.getCertificate("signer");
        serial = cert.getSerialNumber().toString(16);
    }

    static String run(String... args) throws Exception {
        try {
            Main.main(args);
        }
        catch (HeadlessException | NullPointerException e) {
            // A dialog in Main's try block throws, and its outer catch meets the closed log
        }
        // Reads the log as UTF-8, which the Polish messages checked below need; a missing log
        // throws and fails the test.
        return Files.readString(new File(System.getProperty("java.io.tmpdir"), "GarvaRo.log").toPath());
    }

    /** Writes a file in the document's folder, dir/doc. */
    File write(String name, String text) throws Exception {
        File file = new File(dir, "doc/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Signs in.xml holding the given XML; args are Main's from arg 4 on. */
    File sign(String xml, String... args) throws Exception {
        // Layout is input, output, serial, "0", then args; e.g. sign(xml, "false", "false") gives
        // six arguments.
        String[] all = new String[4 + args.length];
        all[0] = write("in.xml", xml).getPath();
        all[1] = new File(dir, "doc/out.xml").getPath();
        all[2] = serial;
        all[3] = "0";
        System.arraycopy(args, 0, all, 4, args.length);
        run(all);
        return new File(all[1]);
    }

    static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness every getElementsByTagNameNS lookup here would find nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    static boolean validate(File signed) throws Exception {
        Document doc = parse(signed);
        // Checks against the certificate read at start, not against the KeyInfo in the file, and
        // only the first ds:Signature.
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // No schema declares Id as an ID, so it is registered here; otherwise the reference to the
        // SignedProperties cannot be resolved.
        context.setIdAttributeNS((Element)doc.getElementsByTagNameNS(XADES, "SignedProperties").item(0),
                null, "Id");
        // Attachments are read from the folder, which secure validation forbids
        context.setBaseURI(signed.getParentFile().toURI().toString());
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // Returns false when a digest or the signature value no longer matches; a reference that
        // cannot be read throws instead.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    @Test
    void signsDocument() throws Exception {
        File out = sign("<akt xmlns:x=\"urn:x\"><tresc x:a=\"1\">Art. 1</tresc></akt>", "false", "false");
        assertTrue(validate(out));
        Document doc = parse(out);
        // The test expects KeyInfo to name the key and carry issuer and serial, but not the public
        // key itself.
        assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyName").getLength());
        assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509IssuerSerial").getLength());
        assertEquals(0, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyValue").getLength());
        assertEquals(1, doc.getElementsByTagNameNS(XADES, "SigningCertificate").getLength());

        // Changing signed text after saving must make validation return false.
        Files.writeString(out.toPath(), Files.readString(out.toPath()).replace("Art. 1", "Art. 2"));
        assertFalse(validate(out));
    }

    @Test
    void signsAttachmentsInsideTheFolder() throws Exception {
        File attachment = write("a.bin", "A");
        write("b c.bin", "B");
        write("../outside.bin", "C");
        // The entries name a file in the folder, one with a space, one outside the folder, one
        // that does not exist and a link of another type; the next line fixes the total of
        // references, SignedProperties included, at four.
        File out = sign("<akt><zalacznik_bin nazwa=\"a.bin\"/><link typ=\"Zalacznik\" cel=\"b c.bin\"/>"
                + "<zalacznik_bin nazwa=\"../outside.bin\"/><link typ=\"zalacznik\" cel=\"missing.bin\"/>"
                + "<link typ=\"obraz\" cel=\"a.bin\"/></akt>", "false", "false");
        assertEquals(4, parse(out).getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").getLength());
        assertTrue(validate(out));
        // a.bin is signed by reference to the file, so changing it after signing must break the
        // signature.
        Files.writeString(attachment.toPath(), "changed");
        assertFalse(validate(out));
    }

    @Test
    void statesCommitments() throws Exception {
        // After the two flags come the commitment URI, the qualifier and its MIME type; with
        // text/xml the test expects the qualifier as an element in namespace urn:q.
        File out = sign("<akt/>", "false", "true", "urn:test:commitment", "<q xmlns=\"urn:q\">tak</q>", "text/xml");
        assertTrue(validate(out));
        Document doc = parse(out);
        // With the second flag true, the test expects the ProofOfApproval commitment ahead of the
        // given one.
        assertEquals("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval",
                doc.getElementsByTagNameNS(XADES, "Identifier").item(0).getTextContent());
        assertEquals("urn:test:commitment", doc.getElementsByTagNameNS(XADES, "Identifier").item(1).getTextContent());
        assertEquals("tak", doc.getElementsByTagNameNS("urn:q", "q").item(0).getTextContent());

        // With text/plain the qualifier must stay literal text, so its content reads "<q/>" rather
        // than being an empty element.
        out = sign("<akt/>", "false", "false", "urn:test:commitment", "<q/>", "text/plain");
        assertEquals("<q/>", parse(out).getElementsByTagNameNS(XADES, "CommitmentTypeQualifier").item(0)
                .getTextContent());
    }

    @Test
    void timestampsTheSignature() throws Exception {
        // Port 0 lets the system pick a free port; finally stops the server even if signing
        // throws.
        HttpServer server = TimeStampServer.start(0);
        File out;
        try {
            // The first flag true turns on timestamping at this URL; 4242 is expected back as the
            // token's nonce.
            out = sign("<akt/>", "true", "false", "http://127.0.0.1:" + server.getAddress().getPort() + "/", "4242");
        }
        finally {
            server.stop(0);
        }
        assertTrue(validate(out));
        Document doc = parse(out);
        NodeList stamps = doc.getElementsByTagNameNS(XADES, "EncapsulatedTimeStamp");
        assertEquals(1, stamps.getLength());
        // The MIME decoder skips line breaks in the base64 text, which the basic decoder rejects.
        TimeStampTokenInfo info = new TimeStampToken(new CMSSignedData(
                Base64.getMimeDecoder().decode(stamps.item(0).getTextContent()))).getTimeStampInfo();
        assertEquals(BigInteger.valueOf(4242), info.getNonce());
        // The inclusive C14N of ds:SignatureValue in a document that declares no namespaces
        Element value = (Element)doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
        // Inclusive C14N of an element alone: the in-scope ds declaration is written on it ahead
        // of the Id attribute, and each carriage return in the text becomes &#xD;, e.g. "ab\r\ncd"
        // gives "ab&#xD;\ncd".
        String canonical = "<ds:SignatureValue xmlns:ds=\"" + XMLSignature.XMLNS + "\" Id=\"" + value.getAttribute("Id")
                + "\">" + value.getTextContent().replace("\r", "&#xD;") + "</ds:SignatureValue>";
        // The token's imprint must be the SHA-256 of exactly these bytes, which binds the
        // timestamp to this signature value.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)),
                info.getMessageImprintDigest());
    }

    @Test
    void failedRunsShowTheirErrorAndWriteNothing() throws Exception {
        // None of the runs below may create this file; the last line checks it.
        File out = new File(dir, "doc/out.xml");
        // Two arguments are too few; the message shown for that must reach the log with its
        // Display prefix.
        assertTrue(run("a.xml", out.getPath()).contains("Display: Za mało argumentów wywołania."));
        // The input does not exist; the expected text spans two lines joined by \r\n, so the log
        // must use that line break.
        assertTrue(run(new File(dir, "none.xml").getPath(), out.getPath(), serial, "0", "false", "false")
                .contains("\" przeznaczony do podpisu nie istnieje.\r\nWięcej informacji w pliku"));
        File in = write("in.xml", "<akt/>");
        assertTrue(run(in.getPath(), out.getPath(), "abc123", "0", "false", "false")
                .contains("Display: Nie udało się znaleźć certyfikatu o numerze"));
        int port;
        // Binding port 0 and closing the socket leaves a port with no listener, so a connection to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        assertTrue(run(in.getPath(), out.getPath(), serial, "0", "true", "false", "http://127.0.0.1:" + port + "/")
                .contains("Display: Błąd znakowania aktu prawnego czasem."));
        // dir is new for this test, so a file here could only come from the four failed runs.
        assertFalse(out.exists());
    }
}
