/*
 * Stand-in for Okta, which can't be had here: prints a base64 SAMLResponse for NAMEID with firstname
 * and lastname, issued by urn:stand-in:okta and signed with the key in idp.p12 (password changeit).
 * From the project root: java stubs/okta/OktaIdP.java NAMEID FIRST LAST [DESTINATION [ISSUE-INSTANT]]
 * DESTINATION defaults to http://localhost/saml/cps; the assertion is valid for five minutes.
 */
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OktaIdP {
	public static void main(String[] args) throws Exception {
		String destination = args.length > 3 ? args[3] : "http://localhost/saml/cps";
		Instant issued = args.length > 4 ? Instant.parse(args[4]) : Instant.now();
		String id = "_" + UUID.randomUUID();
		// Okta's responses carry an Issuer on the Response, a bearer SubjectConfirmation with a
		// Recipient, and an AuthnStatement; this one has none of these, so the server's handling
		// of them is never exercised.
		String xml = String.format("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
				+ " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r%1$s\" Version=\"2.0\" IssueInstant=\"%2$s\" Destination=\"%4$s\">"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"%1$s\" Version=\"2.0\" IssueInstant=\"%2$s\"><saml:Issuer>urn:stand-in:okta</saml:Issuer>"
				+ "<saml:Subject><saml:NameID>%5$s</saml:NameID></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"%2$s\" NotOnOrAfter=\"%3$s\"/><saml:AttributeStatement>"
				+ "<saml:Attribute Name=\"firstname\"><saml:AttributeValue>%6$s</saml:AttributeValue></saml:Attribute>"
				+ "<saml:Attribute Name=\"lastname\"><saml:AttributeValue>%7$s</saml:AttributeValue></saml:Attribute>"
				+ "</saml:AttributeStatement></saml:Assertion></samlp:Response>",
				id, issued, issued.plusSeconds(300), escape(destination), escape(args[0]), escape(args[1]), escape(args[2]));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		assertion.setIdAttribute("ID", true);

		// An enveloped signature of the assertion, placed after its Issuer.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/okta/idp.p12"), "changeit".toCharArray());
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		CanonicalizationMethod c14n = f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
		List<Transform> transforms = List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		f.newXMLSignature(f.newSignedInfo(c14n, f.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null),
				List.of(f.newReference("#" + id, f.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null))), null)
				.sign(new DOMSignContext((PrivateKey) keys.getKey("idp", "changeit".toCharArray()), assertion,
						assertion.getFirstChild().getNextSibling()));

		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		System.out.println(Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
