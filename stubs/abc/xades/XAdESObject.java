/*
 * Stand-in for the signature class of the outside XAdES library (abc.xades), which no registry
 * serves: an enveloped XAdES-BES signature (XAdES 1.3.2) made with the JDK's XML signature API,
 * and its RFC 3161 timestamp (XAdES-T) through Apache Santuario and BouncyCastle.
 */
package abc.xades;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.w3c.dom.Element;

import static abc.xades.XAdESOptions.Option.*;
import static abc.xades.XAdESOptions.isSet;

public class XAdESObject {

    static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

    public CommitmentTypeIndication commitments = new CommitmentTypeIndication();

    final XmlSignedDoc signedDoc;
    final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    final List<Reference> references = new ArrayList<Reference>();
    Element signature = null;
    Element qualifyingProperties = null;

    XAdESObject(XmlSignedDoc signedDoc) {
        this.signedDoc = signedDoc;
    }

    /**
     * Dodanie elementu ds: lub xades: z tekstem (text może być null)
     */
    static Element addChild(Element parent, String qualifiedName, String text) {
        String ns = qualifiedName.startsWith("ds:") ? XMLSignature.XMLNS : XADES_NS;
        Element child = parent.getOwnerDocument().createElementNS(ns, qualifiedName);
        if (text != null)
            child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }

    DigestMethod sha256() throws Exception {
        return factory.newDigestMethod(DigestMethod.SHA256, null);
    }

    public void addXPathReference(String xpath) throws Exception {
        Transform filter = factory.newTransform(Transform.XPATH, new XPathFilterParameterSpec(xpath,
                Collections.singletonMap("ds", XMLSignature.XMLNS)));
        references.add(factory.newReference("", sha256(), Collections.singletonList(filter), null, null));
    }

    public void addURIReference(File file) throws Exception {
        // Relative to the document's folder, so that the document and its files verify together
        String uri = signedDoc.folder.toURI().relativize(file.getCanonicalFile().toURI()).toString();
        references.add(factory.newReference(uri, sha256()));
    }

    public void sign(PrivateKey key, List<X509Certificate> chain) throws Exception {
        X509Certificate cert = chain.get(0);
        String id = "Signature-" + UUID.randomUUID();

        // xades:QualifyingProperties with the signed properties
        qualifyingProperties = signedDoc.doc.createElementNS(XADES_NS, "xades:QualifyingProperties");
        qualifyingProperties.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES_NS);
        qualifyingProperties.setAttribute("Target", "#" + id);
        Element signedProperties = addChild(qualifyingProperties, "xades:SignedProperties", null);
        signedProperties.setAttribute("Id", id + "-SignedProperties");
        Element signatureProperties = addChild(signedProperties, "xades:SignedSignatureProperties", null);
        addChild(signatureProperties, "xades:SigningTime",
                Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        Element certElement = addChild(addChild(signatureProperties, "xades:SigningCertificate", null),
                "xades:Cert", null);
        Element certDigest = addChild(certElement, "xades:CertDigest", null);
        addChild(certDigest, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA256);
        addChild(certDigest, "ds:DigestValue", Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
        Element issuerSerial = addChild(certElement, "xades:IssuerSerial", null);
        addChild(issuerSerial, "ds:X509IssuerName", cert.getIssuerX500Principal().getName());
        addChild(issuerSerial, "ds:X509SerialNumber", cert.getSerialNumber().toString());
        commitments.addTo(signedProperties);

        // ds:KeyInfo as the options say
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        List<XMLStructure> keyInfo = new ArrayList<XMLStructure>();
        if (isSet(KeyNameInclude))
            keyInfo.add(keyInfoFactory.newKeyName(cert.getSubjectX500Principal().getName()));
        if (isSet(KeyValueInclude))
            keyInfo.add(keyInfoFactory.newKeyValue(cert.getPublicKey()));
        List<Object> x509Data = new ArrayList<Object>();
        if (isSet(IssuerSerialInclude))
            x509Data.add(keyInfoFactory.newX509IssuerSerial(cert.getIssuerX500Principal().getName(),
                    cert.getSerialNumber()));
        if (isSet(SubjectNameInclude))
            x509Data.add(cert.getSubjectX500Principal().getName());
        x509Data.addAll(isSet(CertPathInclude) ? chain : chain.subList(0, 1));
        keyInfo.add(keyInfoFactory.newX509Data(x509Data));

        List<Reference> signedReferences = new ArrayList<Reference>(references);
        signedReferences.add(factory.newReference("#" + id + "-SignedProperties", sha256(), null,
                SIGNED_PROPERTIES, null));
        XMLSignature xmlSignature = factory.newXMLSignature(
                factory.newSignedInfo(
                        factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                                (C14NMethodParameterSpec)null),
                        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        signedReferences),
                keyInfoFactory.newKeyInfo(keyInfo),
                Collections.singletonList(factory.newXMLObject(
                        Collections.singletonList(new DOMStructure(qualifyingProperties)), null, null, null)),
                id, id + "-SignatureValue");
        DOMSignContext context = new DOMSignContext(key, signedDoc.doc.getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        context.setIdAttributeNS(signedProperties, null, "Id");
        context.setBaseURI(signedDoc.folder.toURI().toString());
        xmlSignature.sign(context);
        signature = (Element)signedDoc.doc.getDocumentElement().getLastChild();

        for (Reference reference : signedReferences)
            signedDoc.debug("Reference \"" + reference.getURI() + "\" digest "
                    + Base64.getEncoder().encodeToString(reference.getDigestValue()));
        signedDoc.debug("Certificate " + cert.getSubjectX500Principal().getName()
                + ", serial " + cert.getSerialNumber().toString(16));
    }

    public void addTimeStamp(List<String> tsaUrls, String requestorKeyNo, String policyOid, boolean certReq)
            throws Exception {
        // The imprint: the digest of the canonicalized ds:SignatureValue
        Init.init();
        ByteArrayOutputStream signatureValue = new ByteArrayOutputStream();
        Canonicalizer.getInstance(CanonicalizationMethod.INCLUSIVE).canonicalizeSubtree(
                signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0), signatureValue);

        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        if (policyOid != null)
            generator.setReqPolicy(new ASN1ObjectIdentifier(policyOid));
        TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
                MessageDigest.getInstance("SHA-256").digest(signatureValue.toByteArray()),
                requestorKeyNo == null ? null : new BigInteger(requestorKeyNo));
        IOException unanswered = new IOException("No timestamp server");
        for (String url : tsaUrls) {
            byte[] reply;
            try {
                HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/timestamp-query");
                connection.getOutputStream().write(request.getEncoded());
                reply = connection.getInputStream().readAllBytes();
            }
            catch (IOException e) {
                unanswered = e;
                continue;
            }
            TimeStampResponse response = new TimeStampResponse(reply);
            response.validate(request);
            if (response.getTimeStampToken() == null)
                throw new TSPException("Timestamp not granted: " + response.getStatusString());
            Element timeStamp = addChild(addChild(addChild(qualifyingProperties, "xades:UnsignedProperties", null),
                    "xades:UnsignedSignatureProperties", null), "xades:SignatureTimeStamp", null);
            addChild(timeStamp, "ds:CanonicalizationMethod", null)
                    .setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
            addChild(timeStamp, "xades:EncapsulatedTimeStamp",
                    Base64.getEncoder().encodeToString(response.getTimeStampToken().getEncoded()));
            return;
        }
        throw unanswered;
    }
}
