package com.lanvadex.okta.client;

import com.lanvadex.airspeed.Row;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An account's identity provider: its entity id and the certificate it signs with.
 */
public class IdPConfig {
	private final String entityID;
	private final X509Certificate certificate;

	/**
	 * @param idpDetail the account's identity provider, with its entity-id and PEM certificate.
	 */
	public IdPConfig(String accountID, Row idpDetail) throws CertificateException {
		entityID = idpDetail.getString("entity-id");
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(idpDetail.getString("certificate").getBytes(StandardCharsets.US_ASCII)));
	}

	public String getEntityID() {
		return entityID;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
