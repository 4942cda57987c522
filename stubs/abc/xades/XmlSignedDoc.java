/*
 * Stand-in for the document class of the outside XAdES library (abc.xades), which no registry
 * serves: loads and saves the XML document and hands out its signatures.
 */
package abc.xades;

import java.io.File;
import java.io.PrintWriter;
import java.security.Provider;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlSignedDoc {

    public Document doc = null;
    public String providerNameAndVersion;
    File folder = null;
    boolean debug = false;
    PrintWriter writer = null;

    public XmlSignedDoc() {
        Provider provider = XMLSignatureFactory.getInstance("DOM").getProvider();
        providerNameAndVersion = provider.getName() + " " + provider.getVersionStr();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    void debug(String msg) {
        if (debug && writer != null)
            writer.println(msg);
    }

    static DocumentBuilderFactory builderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    public void load(File file) throws Exception {
        doc = builderFactory().newDocumentBuilder().parse(file);
        folder = file.getCanonicalFile().getParentFile();
    }

    public XAdESObject addSignature() {
        return new XAdESObject(this);
    }

    public void save(String path) throws Exception {
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(doc), new StreamResult(new File(path)));
    }
}
