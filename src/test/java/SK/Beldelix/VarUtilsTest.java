/*
 * Tests VarUtils: URL-safe Base64 encoding and decoding, conversion back to standard Base64 for
 * CMS verification, and reading settings and files through a properties file written by Fixtures.
 * Encoding keeps the padding, while decoding and conversion accept input without it. A null
 * password leaves no password entry to read, and an empty property name fails with code 100.
 */
package SK.Beldelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import SK.Jalrinor.MydataException;

public class VarUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void base64UrlEncodingRoundTrips() {
		byte[] data = { (byte) 0xfb, (byte) 0xff, (byte) 0xbf, 0x01 }; // standard Base64: "+/+/AQ=="
		String encoded = VarUtils.base64_url_encoding(data);
		// '+' and '/' become '-' and '_', and the '==' padding is kept.
		assertEquals("-_-_AQ==", encoded);
		assertArrayEquals(data, VarUtils.base64_url_decoding("-_-_AQ"));
		// The padding is restored from the string length: six characters need two '=' to reach
		// eight.
		assertEquals("+/+/AQ==", VarUtils.get_data_for_CMSVerify("-_-_AQ"));
	}

	@Test
	public void settingsAndFilesAreRead() throws Exception {
		File dir = folder.getRoot();
		// The three bytes are not a real key file; they only need to read back unchanged. The null
		// password leaves the password entry out.
		VarUtils.setPropertiesPath(Fixtures.properties(dir, new byte[] { 1, 2, 3 }, null));
		String signPri = VarUtils.getResourceFromProperty("signPri");
		assertEquals(new File(dir, "sign.key").getPath(), signPri);
		assertArrayEquals(new byte[] { 1, 2, 3 }, VarUtils.getFromFile(signPri));
		assertNull(VarUtils.getResourceFromProperty("password"));
		assertEquals(100, assertThrows(MydataException.class, () -> VarUtils.getResourceFromProperty("")).getErrCode());
	}
}
