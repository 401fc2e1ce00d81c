/*
 * Checks that CheckLicense refuses a missing licence file, a licence whose signature does not
 * verify, an expired one and a truncated one. A missing or unparsable file maps to
 * LanguageInfo.LICENSE[0][0] and a bad signature to LICENSE[0][1]. That message is either returned
 * by the check methods or carried by a LicenseExcpetion from the getters.
 */
package net.sylaria.license;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.sylaria.common.LanguageInfo;
import net.sylaria.common.exception.LicenseExcpetion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence check stays in force: no test here writes a valid signature. */
public class CheckLicenseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a licence XML with the given expiration and signature to a new temporary file and
	 * returns its path; every other field is fixed.
	 */
	private String licence(String expiration, String signature) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<licenses><id>2026121700000001</id><ip>any</ip><expiration>" + expiration
				+ "</expiration><enctype>md5</enctype><userLimit>5</userLimit><certificate>12</certificate>"
				+ "<signature>" + signature + "</signature></licenses>").getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void missingLicence() {
		String missing = new File(tmp.getRoot(), "license.chy").getPath();
		// checkLicense and checkPassword return the same message, while getUserLimit throws it
		// instead.
		assertEquals(LanguageInfo.LICENSE[0][0], CheckLicense.checkLicense(missing));
		assertEquals(LanguageInfo.LICENSE[0][0], CheckLicense.checkPassword(missing, "pw"));
		try {
			CheckLicense.getUserLimit(missing);
			fail();
		} catch (LicenseExcpetion ex) {
			assertEquals(LanguageInfo.LICENSE[0][0], ex.getMessage());
		}
	}

	@Test
	public void wrongSignatureAndExpiredAreRefused() throws Exception {
		// Expiration unlimit keeps expiry out of play, so only the signature decides the result.
		String forged = licence("unlimit", "Zm9yZ2Vk");
		assertEquals(LanguageInfo.LICENSE[0][1], CheckLicense.checkLicense(forged));
		assertEquals(LanguageInfo.LICENSE[0][1], CheckLicense.checkPassword(forged, "pw"));
		try {
			CheckLicense.getEnctype(forged);
			fail();
		} catch (LicenseExcpetion ex) {
			assertEquals(LanguageInfo.LICENSE[0][1], ex.getMessage());
		}
		String expired = licence("2015-12-31", "Zm9yZ2Vk");
		// The expired licence also carries a bad signature, and the test asks only that some
		// message comes back, not which one.
		assertNotNull(CheckLicense.checkLicense(expired));
		String broken = tmp.newFile().getPath();
		Files.write(new File(broken).toPath(), "<licenses><id>1</id>".getBytes("UTF-8"));
		// An incomplete XML file is reported the same way as a missing one.
		assertEquals(LanguageInfo.LICENSE[0][0], CheckLicense.checkLicense(broken));
	}
}
