/*
 * Checks, one rule at a time with fixed input, the Util helpers, Member's login input check and
 * the certificate check. The Harness provides the temporary folder and, for the certificate test,
 * a running site, and it is closed after each test.
 */
package com.miritix.DownloadManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The rules that the downloads rest on: sizes, checksums, moves, the XML, the login input and the certificate check. */
class RulesTest {
	Harness h = new Harness();
	Util util = new Util();

	@AfterEach
	void close() throws Exception {
		h.close();
	}

	@Test
	void sizesAreRoundedToTheGivenPlaces() {
		// Zero places gives no decimal point (123.4 gives "123"); 4.56 at one place rounds up to
		// "4.6".
		assertEquals("123", util.roundToDecimalPlaces(123.4f, 0));
		assertEquals("4.6", util.roundToDecimalPlaces(4.56f, 1));
	}

	@Test
	void md5IsTheLowerCaseHexOfTheWholeFile() throws Exception {
		File file = new File(h.folder, "abc.txt");
		Files.writeString(file.toPath(), "abc");
		// The expected value is 32 lower-case hex digits for the three bytes written.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", util.convertToMD5(file.getPath()));
	}

	@Test
	void moveCreatesTheFolderReplacesAFileAndFailsWithoutTheSource() throws Exception {
		File from = new File(h.folder, "tmp");
		File to = new File(h.folder, "new/folder");
		from.mkdirs();
		Files.writeString(new File(from, "a.mp3").toPath(), "first");
		// The first move also creates the nested target folders.
		assertTrue(util.move("a.mp3", from.getPath(), to.getPath()));
		Files.writeString(new File(from, "a.mp3").toPath(), "second");
		// Moving onto an existing file replaces it, as the next line shows.
		assertTrue(util.move("a.mp3", from.getPath(), to.getPath()));
		assertEquals("second", Files.readString(new File(to, "a.mp3").toPath()));
		assertFalse(new File(from, "a.mp3").exists());
		// The source was moved away, so a third move fails.
		assertFalse(util.move("a.mp3", from.getPath(), to.getPath()));
	}

	@Test
	void elementValueIsTheChildTextOrNull() throws Exception {
		// The parser decodes the &amp; entity, so the text read back has a plain "&".
		Element download = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(
				"<download><dl_id>7</dl_id><display_title>A &amp; B</display_title></download>".getBytes())).getDocumentElement();
		assertEquals("7", util.getElementValue(download, "dl_id"));
		assertEquals("A & B", util.getElementValue(download, "display_title"));
		// A missing child gives null, not an empty string.
		assertNull(util.getElementValue(download, "dl_url"));
	}

	@Test
	void loginInputNeedsAnAtAfterTheFirstCharacterAndAPassword() {
		Member member = new Member(null);
		assertTrue(member.isValidInput("a@b.c", "x".toCharArray()));
		// An "@" at the first character is refused.
		assertFalse(member.isValidInput("@ab.c", "x".toCharArray()));
		// Spaces around the address make it fail.
		assertFalse(member.isValidInput(" a@b ", "x".toCharArray()));
		// An empty password fails even with a valid address.
		assertFalse(member.isValidInput("a@b.c", new char[0]));
	}

	@Test
	void certificateCheckFailsWhenTheSiteIsNotTrusted() throws Exception {
		h.site(0);
		// With the trust store the tests run with and the site running, the check passes.
		assertTrue(new SSL().validateCertificate());
		String trust_store = System.getProperty("javax.net.ssl.trustStore");
		// The trust store is switched to the JDK's own cacerts, which the test expects not to
		// vouch for the site.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
		try {
			assertFalse(new SSL().validateCertificate());
			// When the certificate check fails, getConnection gives null rather than a connection.
			assertNull(new Connection(null).getConnection(new Constants().DOWNLOADS_URL));
		} finally {
			// The old store is restored in finally so later tests still trust the site.
			System.setProperty("javax.net.ssl.trustStore", trust_store);
		}
	}
}
