/*
 * Tests RequestUtils.getUCPIDRequest end to end. Before each request, request() writes a fresh key
 * file, KM files and properties file into a new temporary folder and repoints VarUtils at them.
 * check() then parses the request: the CP certificate's authority key identifier, the CP code, and
 * a signed ContentInfo. That content holds version 2, the nonce, the request number, the KM
 * certificate and the client's signed request. Flag 1 yields a signer verifiable through its
 * signed attributes; flag 0 yields a bare SHA256withRSA signature over the content. A wrong
 * password, a missing password and an empty CP code each end in a MydataException with a distinct
 * code.
 */
package SK.Beldelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import SK.Jalrinor.MydataException;

public class RequestUtilsTest {
	/**
	 * One folder serves the whole class; newFolder gives every request its own directory, so
	 * written files never collide.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static byte[] request(byte[] signKeyFile, String password, String cpCode, byte[] signedPersonInfoReq, int flag) throws Exception {
		// The properties path is global to VarUtils, so it is reset on every call and the most
		// recent request() decides which key file is used.
		VarUtils.setPropertiesPath(Fixtures.properties(folder.newFolder(), signKeyFile, password));
		return RequestUtils.getUCPIDRequest("nonce-1", cpCode, "REQ-0001", Fixtures.CP_CERT.getEncoded(), signedPersonInfoReq, flag);
	}

	/** Checks the request's layout and returns its signed ContentInfo. */
	private static CMSSignedData check(byte[] request, byte[] signedPersonInfoReq) throws Exception {
		ASN1Sequence outer = ASN1Sequence.getInstance(request);
		// Fixtures puts the CA key's identifier into CP_CERT's authority key identifier, so the
		// request's first element must equal that value.
		byte[] aki = AuthorityKeyIdentifier.getInstance(new JcaX509CertificateHolder(Fixtures.CP_CERT).getExtension(Extension.authorityKeyIdentifier).getParsedValue()).getKeyIdentifier();
		assertArrayEquals(aki, ASN1OctetString.getInstance(outer.getObjectAt(0)).getOctets());
		// The CP code is fixed here, so check() fits only requests built with "CP0001".
		assertEquals("CP0001", DERPrintableString.getInstance(outer.getObjectAt(1)).getString());
		CMSSignedData signedData = new CMSSignedData(ContentInfo.getInstance(outer.getObjectAt(2)));
		ASN1Sequence ispReqInfo = ASN1Sequence.getInstance(signedData.getSignedContent().getContent());
		assertEquals(2, ASN1Integer.getInstance(ispReqInfo.getObjectAt(0)).getValue().intValue());
		assertEquals("nonce-1", new String(ASN1OctetString.getInstance(ispReqInfo.getObjectAt(1)).getOctets()));
		assertEquals("REQ-0001", DERPrintableString.getInstance(ispReqInfo.getObjectAt(2)).getString());
		// The KM certificate from km.der is embedded whole and must match byte for byte.
		assertArrayEquals(Fixtures.KM_CERT.getEncoded(), ispReqInfo.getObjectAt(3).toASN1Primitive().getEncoded());
		// The client's signed CMS is carried unchanged inside the signed content.
		assertArrayEquals(signedPersonInfoReq, ispReqInfo.getObjectAt(4).toASN1Primitive().getEncoded());
		return signedData;
	}

	@Test
	public void requestIsSignedWithANewLayoutKey() throws Exception {
		byte[] personInfoReq = Fixtures.signedPersonInfoReq("nonce-1", new Date());
		byte[] keyFile = Fixtures.newKeyFile(Fixtures.CP_KEY, Fixtures.PASSWORD);

		// Only the first signer is checked. Verifying it with CP_CERT shows the request was signed
		// with the CP key decrypted from the new-layout file.
		SignerInformation signer = check(request(keyFile, Fixtures.PASSWORD, "CP0001", personInfoReq, 1), personInfoReq).getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(Fixtures.CP_CERT)));
		assertArrayEquals(Fixtures.CP_CERT.getIssuerX500Principal().getEncoded(), signer.getSID().getIssuer().getEncoded());
		assertArrayEquals(ASN1OctetString.getInstance(ASN1Sequence.getInstance(keyFile).getObjectAt(1)).getOctets(), PKCS8Utils.getEncryptedData(keyFile));

		// With flag 0 there are no signed attributes to verify against, so the signature is
		// checked directly over the content bytes.
		CMSSignedData plain = check(request(keyFile, Fixtures.PASSWORD, "CP0001", personInfoReq, 0), personInfoReq);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(Fixtures.CP_CERT);
		signature.update((byte[]) plain.getSignedContent().getContent());
		assertTrue(signature.verify(plain.getSignerInfos().getSigners().iterator().next().getSignature()));
	}

	@Test
	public void requestIsSignedWithAnOldLayoutKey() throws Exception {
		byte[] personInfoReq = Fixtures.signedPersonInfoReq("nonce-1", new Date());
		// The same signPri property now points at an old-layout file, so the library must
		// recognise both layouts.
		byte[] request = request(Fixtures.oldKeyFile(Fixtures.CP_KEY, Fixtures.PASSWORD), Fixtures.PASSWORD, "CP0001", personInfoReq, 1);
		SignerInformation signer = check(request, personInfoReq).getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(Fixtures.CP_CERT)));
	}

	@Test
	public void badSettingsAndInputAreRefused() throws Exception {
		byte[] personInfoReq = Fixtures.signedPersonInfoReq("nonce-1", new Date());
		byte[] keyFile = Fixtures.newKeyFile(Fixtures.CP_KEY, Fixtures.PASSWORD);
		// A wrong password gives 101 and an absent password entry gives 104. An empty CP code
		// gives 101 even with the right password.
		assertEquals(101, assertThrows(MydataException.class, () -> request(keyFile, "wrong password", "CP0001", personInfoReq, 1)).getErrCode());
		assertEquals(104, assertThrows(MydataException.class, () -> request(keyFile, null, "CP0001", personInfoReq, 1)).getErrCode());
		assertEquals(101, assertThrows(MydataException.class, () -> request(keyFile, Fixtures.PASSWORD, "", personInfoReq, 1)).getErrCode());
	}
}
