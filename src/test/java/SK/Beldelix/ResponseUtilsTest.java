/*
 * Tests ResponseUtils and StatusUtils on responses that Fixtures envelopes to the KM certificate.
 * The settings are written once for the class, because decoding needs the KM key named in them.
 * personInfo() builds version-1 or version-2 field lists, with or without the three trailing CI
 * fields. The tests check status names, decoding of an OK response, and the default of 111 for the
 * missing CI update field. A bad status must give an empty object, and the wrong version or a
 * missing ContentInfo must fail with its own error code.
 */
package SK.Beldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import SK.Fenvibex.UCPIDResponse;
import SK.Jalrinor.MydataException;

public class ResponseUtilsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void settings() throws Exception {
		// VarUtils' properties path is global, and nothing in this class changes it after this
		// point.
		VarUtils.setPropertiesPath(Fixtures.properties(folder.getRoot(), Fixtures.newKeyFile(Fixtures.CP_KEY, Fixtures.PASSWORD), Fixtures.PASSWORD));
	}

	private static byte[] personInfo(int version, boolean withCi) throws Exception {
		// The field order is version, nonce, request number, DN, CP code, DI, then EXPLICIT tags
		// [0] to [6].
		ASN1Encodable[] fields = { new ASN1Integer(version), new DEROctetString("nonce-1".getBytes()), new DERPrintableString("REQ-0001"),
				new X500Name("C=KR,O=Test,OU=Client,CN=Hong"), new DERPrintableString("CP0001"), new DERPrintableString("DI-0001"),
				new DERTaggedObject(0, new DERUTF8String("홍길동")), new DERTaggedObject(1, new ASN1Enumerated(1)),
				new DERTaggedObject(2, new ASN1Enumerated(0)), new DERTaggedObject(3, new DERNumericString("19900101")),
				new DERTaggedObject(4, new ASN1Integer(3)), new DERTaggedObject(5, new DERPrintableString("CI-0001")),
				new DERTaggedObject(6, new DERPrintableString("CI2-0001")) };
		// Without CI, the last three fields are cut ([4], [5], [6]), leaving 10 of the 13.
		return Fixtures.seq(Arrays.copyOf(fields, withCi ? fields.length : fields.length - 3)).getEncoded();
	}

	@Test
	public void statusIsNamedAndOnlyOkPasses() throws Exception {
		String ok = ResponseUtils.getStatusCode(Fixtures.response(Fixtures.OK, personInfo(2, true)));
		String badRequest = ResponseUtils.getStatusCode(Fixtures.response(Fixtures.BAD_REQUEST, personInfo(2, true)));
		assertEquals("OK", ok);
		assertTrue(StatusUtils.isOk(ok));
		assertEquals("badRequest", badRequest);
		assertFalse(StatusUtils.isOk(badRequest));
	}

	@Test
	public void okResponseGivesThePersonInfo() throws Exception {
		UCPIDResponse response = ResponseUtils.getInstance(Fixtures.response(Fixtures.OK, personInfo(2, true)));
		assertEquals(2, response.getVersion());
		assertEquals("nonce-1", response.getUcpidNonce());
		assertEquals("REQ-0001", response.getCpRequestNumber());
		// The DN was built in the order C, O, OU, CN, but is expected back reversed, with
		// lowercase attribute names.
		assertEquals("cn=Hong,ou=Client,o=Test,c=KR", response.getCertDn());
		assertEquals("CP0001", response.getCpCode());
		assertEquals("DI-0001", response.getDi());
		assertEquals("홍길동", response.getRealName());
		assertEquals(1, response.getGender());
		assertEquals(0, response.getNationalInfo());
		assertEquals("19900101", response.getBirthDate());
		assertEquals(3, response.getCiUpdate());
		assertEquals("CI-0001", response.getCi());
		assertEquals("CI2-0001", response.getCi2());
	}

	@Test
	public void versionOneResponseWithoutCiGivesDefaults() throws Exception {
		UCPIDResponse response = ResponseUtils.getInstance(Fixtures.response(Fixtures.OK, personInfo(1, false)));
		assertEquals(1, response.getVersion());
		assertEquals("홍길동", response.getRealName());
		assertEquals("19900101", response.getBirthDate());
		// With no [4] field, ciUpdate comes back as 111, and ci and ci2 come back null.
		assertEquals(111, response.getCiUpdate());
		assertNull(response.getCi());
		assertNull(response.getCi2());
	}

	@Test
	public void badRequestResponseGivesAnEmptyPersonInfo() throws Exception {
		UCPIDResponse response = ResponseUtils.getInstance(Fixtures.response(Fixtures.BAD_REQUEST, personInfo(2, true)));
		// The response still carries encrypted person info, yet version 0 and null fields show it
		// is not decoded when the status is not OK.
		assertEquals(0, response.getVersion());
		assertNull(response.getUcpidNonce());
		assertNull(response.getCi());
	}

	@Test
	public void badStatusVersionAndStructureAreRefused() throws Exception {
		assertEquals(101, assertThrows(MydataException.class, () -> StatusUtils.isOk("")).getErrCode());
		// Version 1 passes without the CI fields but is refused with 106 when they are present.
		byte[] versionOne = Fixtures.response(Fixtures.OK, personInfo(1, true));
		assertEquals(106, assertThrows(MydataException.class, () -> ResponseUtils.getInstance(versionOne)).getErrCode());
		// This response holds only version and status, with no third element, and is refused with
		// 105.
		byte[] noContentInfo = Fixtures.seq(new ASN1Integer(1), Fixtures.seq(Fixtures.OK)).getEncoded();
		assertEquals(105, assertThrows(MydataException.class, () -> ResponseUtils.getInstance(noContentInfo)).getErrCode());
	}
}
