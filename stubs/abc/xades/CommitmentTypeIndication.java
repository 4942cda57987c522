/*
 * Stand-in for the commitment types of the outside XAdES library (abc.xades), which no registry
 * serves.
 */
package abc.xades;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static abc.xades.XAdESObject.addChild;

public class CommitmentTypeIndication {

    public enum StdCommitmentType {
        ProofOfApproval("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval");

        public final String id;

        StdCommitmentType(String id) {
            this.id = id;
        }
    }

    final List<String[]> indications = new ArrayList<String[]>();

    public void addCommitmentTypeIndication(StdCommitmentType type) {
        addCommitmentTypeIndication(type.id, null, null);
    }

    public void addCommitmentTypeIndication(String id, String qualifier, String mimeType) {
        indications.add(new String[] {id, qualifier, mimeType});
    }

    /**
     * Dodanie xades:SignedDataObjectProperties z wskazaniami do SignedProperties
     */
    void addTo(Element signedProperties) throws Exception {
        if (indications.isEmpty())
            return;
        Element properties = addChild(signedProperties, "xades:SignedDataObjectProperties", null);
        for (String[] indication : indications) {
            Element element = addChild(properties, "xades:CommitmentTypeIndication", null);
            addChild(addChild(element, "xades:CommitmentTypeId", null), "xades:Identifier", indication[0]);
            addChild(element, "xades:AllSignedDataObjects", null);
            if (indication[1] == null)
                continue;
            Element qualifier = addChild(addChild(element, "xades:CommitmentTypeQualifiers", null),
                    "xades:CommitmentTypeQualifier", null);
            // An XML qualifier goes in as an element, any other as text
            if (indication[2] != null && indication[2].matches("(text|application)/xml")) {
                Element parsed = XmlSignedDoc.builderFactory().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(indication[1]))).getDocumentElement();
                qualifier.appendChild(qualifier.getOwnerDocument().importNode(parsed, true));
            }
            else qualifier.setTextContent(indication[1]);
        }
    }
}
