/*
 * Decodes and parses a posted SAML response and accepts it only if every check passes. The checks
 * are exactly one assertion, status Success, a destination equal to this service provider's URL,
 * and an IdP signature that covers that assertion. The issuer must also match, and the time must
 * lie in the assertion's window. Once all checks pass, the NameID and attributes are read from the
 * assertion. Any other failure inside the checks becomes a SAMLException, so callers handle one
 * exception type.
 */
package com.lanvadex.okta.client;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates the SAML responses an identity provider posts to this service provider.
 */
public class SAMLClient {
	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	/**
	 * The sp, idp and accountID fields are fixed at construction; accountID appears only in error
	 * text.
	 */
	private final SPConfig sp;
	private final IdPConfig idp;
	private final String accountID;

	public SAMLClient(SPConfig sp, IdPConfig idp, String accountID) {
		this.sp = sp;
		this.idp = idp;
		this.accountID = accountID;
	}

	/**
	 * Checks a response: its status, the IdP's signature over its one assertion, the issuer, the
	 * destination and the time window.
	 * @param response the base64 SAMLResponse parameter.
	 * @return the assertion's NameID and attributes.
	 * @throws SAMLException if the response is missing or any check fails.
	 */
	public AttributeSet validateResponse(String response) throws SAMLException {
		// A missing parameter is reported before any decoding.
		if (response == null)
			throw new SAMLException("No SAMLResponse for account " + accountID);
		Element assertion;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// With this feature set, a document that declares a DOCTYPE fails to parse and ends up
			// as the wrapped exception below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The MIME decoder skips line breaks inside the base64 text.
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(response)));
			Element root = doc.getDocumentElement();
			// This search counts assertions at any depth, so a second assertion nested anywhere is
			// rejected.
			NodeList assertions = doc.getElementsByTagNameNS(ASSERTION, "Assertion");
			if (assertions.getLength() != 1)
				throw new SAMLException("Not one assertion");
			// child() looks only at direct children, so Status must sit directly under the root
			// and StatusCode directly under Status.
			if (!SUCCESS.equals(child(child(root, PROTOCOL, "Status"), PROTOCOL, "StatusCode").getAttribute("Value")))
				throw new SAMLException("Status is not Success");
			if (!sp.getAssertionConsumerURL().equals(root.getAttribute("Destination")))
				throw new SAMLException("Destination is not " + sp.getAssertionConsumerURL());

			// The signature must be the assertion's own, and must sign that whole element.
			assertion = (Element) assertions.item(0);
			// Marking ID as an id attribute lets the signature's "#..." reference resolve to this
			// element.
			assertion.setIdAttribute("ID", true);
			// The Signature must be a direct child of the assertion, and it is checked with the
			// public key of the IdP's configured certificate.
			DOMValidateContext vc = new DOMValidateContext(idp.getCertificate().getPublicKey(),
					child(assertion, XMLSignature.XMLNS, "Signature"));
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc);
			List<?> refs = signature.getSignedInfo().getReferences();
			// The signature must have exactly one reference, and it must point at this assertion:
			// for ID="a1" the URI must be "#a1". A valid signature over some other element fails
			// here.
			if (!signature.validate(vc) || refs.size() != 1
					|| !("#" + assertion.getAttribute("ID")).equals(((Reference) refs.get(0)).getURI()))
				throw new SAMLException("The assertion's signature does not verify");

			// The Issuer text must equal the configured entity id exactly, with no trimming.
			if (!idp.getEntityID().equals(child(assertion, ASSERTION, "Issuer").getTextContent()))
				throw new SAMLException("Issuer is not " + idp.getEntityID());
			Element conditions = child(assertion, ASSERTION, "Conditions");
			Instant now = Instant.now();
			// NotBefore is inclusive and NotOnOrAfter is exclusive. For a window from 10:00:00Z to
			// 10:05:00Z, 10:00:00 passes and 10:05:00 fails. Both values must be ISO-8601
			// instants.
			if (now.isBefore(Instant.parse(conditions.getAttribute("NotBefore")))
					|| !now.isBefore(Instant.parse(conditions.getAttribute("NotOnOrAfter"))))
				throw new SAMLException("The assertion is not valid now");
		} catch (SAMLException e) {
			// Rethrown as is, so the specific messages above are not wrapped a second time.
			throw e;
		} catch (Exception e) {
			// Decoding, parsing, signature, cast and date errors all arrive here and keep their
			// text in the message.
			throw new SAMLException("Invalid SAMLResponse: " + e);
		}

		Map<String,List<String>> attributes = new HashMap<String,List<String>>();
		// Attribute elements are collected from any depth in the assertion. Values keep document
		// order, and a repeated Name keeps only the last element's values.
		NodeList list = assertion.getElementsByTagNameNS(ASSERTION, "Attribute");
		for (int i = 0; i < list.getLength(); i++) {
			Element attribute = (Element) list.item(i);
			List<String> values = new ArrayList<String>();
			NodeList valueList = attribute.getElementsByTagNameNS(ASSERTION, "AttributeValue");
			for (int j = 0; j < valueList.getLength(); j++)
				values.add(valueList.item(j).getTextContent());
			attributes.put(attribute.getAttribute("Name"), values);
		}
		// Outside the try block, a missing Subject or NameID throws child()'s SAMLException
		// directly.
		return new AttributeSet(child(child(assertion, ASSERTION, "Subject"), ASSERTION, "NameID").getTextContent(), attributes);
	}

	/**
	 * @return the first child element with that name.
	 * @throws SAMLException if there is none.
	 */
	private static Element child(Element parent, String ns, String name) throws SAMLException {
		// Text and comment nodes are skipped; only elements whose namespace and local name both
		// match count.
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
				return (Element) n;
		throw new SAMLException("No " + name + " in " + parent.getLocalName());
	}
}
