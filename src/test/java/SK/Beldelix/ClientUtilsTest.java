/*
 * Tests the ClientUtils readers against signed CMS messages built by Fixtures. The readers pull
 * out the signer's certificate and serial number, the signing time as text, the nonce inside a
 * signed person-info request, and the consentNonce field of a JSON payload. Each reader gets the
 * same fixture bytes, and each must refuse an empty array with error code 101. Only the
 * signing-time test touches global state: it sets the JVM default time zone and restores it
 * afterwards.
 */
package SK.Beldelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import SK.Jalrinor.MydataException;

public class ClientUtilsTest {
	/**
	 * The fixed instant falls after noon, so a formatter using a 12-hour clock would print a
	 * different hour and the signing-time test would fail.
	 */
	private static final Date AFTERNOON = new Date(1700000000000L); // 2023-11-14 22:13:20 UTC

	@Test
	public void certificateAndSerialNumberComeFromTheSigner() throws Exception {
		byte[] cms = Fixtures.signedPersonInfoReq("nonce-1", AFTERNOON);
		assertArrayEquals(Fixtures.CLIENT_CERT.getEncoded(), ClientUtils.get_certificate_from_cms(cms));
		// Fixtures issues CLIENT_CERT with this serial, and signedCms names that certificate as
		// the signer, so a match shows the serial is taken from the signer.
		assertEquals(0x3456789, ClientUtils.get_certSerialNumber_from_cms(cms));
	}

	@Test
	public void signingTimeKeepsTheAfternoonHour() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The expected string is read in UTC. The default zone is JVM-wide, so the finally block
		// puts it back and later tests keep the zone they started with.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("2023-11-14 22:13:20", ClientUtils.getSigningTime(Fixtures.signedPersonInfoReq("nonce-1", AFTERNOON)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void ucpidNonceIsReadBehindShortAndLongLengthHeaders() throws Exception {
		// A seven-byte nonce fits a one-byte DER length.
		assertEquals("nonce-1", ClientUtils.get_ucpidNonce_from_signedPersonInfoReq(Fixtures.signedPersonInfoReq("nonce-1", AFTERNOON)));
		StringBuilder longNonce = new StringBuilder();
		// This appends ten characters per pass until there are at least 300, ending at exactly
		// 300. That is over 255, so the OCTET STRING length takes the two-byte long form and the
		// reader must parse that header too.
		while (longNonce.length() < 300) {
			longNonce.append("0123456789");
		}
		String nonce = longNonce.toString();
		assertEquals(nonce, ClientUtils.get_ucpidNonce_from_signedPersonInfoReq(Fixtures.signedPersonInfoReq(nonce, AFTERNOON)));
	}

	@Test
	public void consentNonceIsReadFromTheJson() throws Exception {
		// An extra field is added, and the value holds a colon and hyphens, so the reader must
		// return the whole string value of consentNonce and nothing around it.
		byte[] cms = Fixtures.signedCms("{\"consentNonce\":\"CN-777:2023-11-14T22:13:20\",\"x\":\"y\"}".getBytes("UTF-8"), AFTERNOON);
		assertEquals("CN-777:2023-11-14T22:13:20", ClientUtils.get_consentNonce_from_signdConsentInfo(cms));
	}

	@Test
	public void emptyInputIsRefusedWith101() {
		byte[] empty = new byte[0];
		assertEquals(101, assertThrows(MydataException.class, () -> ClientUtils.get_certificate_from_cms(empty)).getErrCode());
		assertEquals(101, assertThrows(MydataException.class, () -> ClientUtils.get_certSerialNumber_from_cms(empty)).getErrCode());
		assertEquals(101, assertThrows(MydataException.class, () -> ClientUtils.getSigningTime(empty)).getErrCode());
		assertEquals(101, assertThrows(MydataException.class, () -> ClientUtils.get_ucpidNonce_from_signedPersonInfoReq(empty)).getErrCode());
		assertEquals(101, assertThrows(MydataException.class, () -> ClientUtils.get_consentNonce_from_signdConsentInfo(empty)).getErrCode());
	}
}
