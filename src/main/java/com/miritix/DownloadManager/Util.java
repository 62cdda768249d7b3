package com.miritix.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by the application: logging, XML, sizes, checksums and files.
 */
public class Util {

	/**
	 * Writes one line to the named file, beside where the program runs. A failure to write is
	 * ignored, so logging never stops the program.
	 */
	public void writeToFile(String filename, String text, boolean append) {
		try {
			FileWriter writer = new FileWriter(filename, append);
			writer.write(new Date() + " " + text + System.lineSeparator());
			writer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the text of the element's first child with the given tag, or null if there is none.
	 */
	public String getElementValue(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent();
	}

	/**
	 * For example, 4.56 to 1 place gives "4.6", and 123.4 to 0 places gives "123".
	 */
	public String roundToDecimalPlaces(float value, int places) {
		return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Returns the file's MD5 as lower case hex, the form of the site's Content-MD5 header.
	 */
	public String convertToMD5(String path) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream stream = new FileInputStream(path);
		try {
			byte buffer[] = new byte[8192];
			int read;
			while ((read = stream.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		} finally {
			stream.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Moves the file from one folder to the other, creating the target folder if needed and
	 * replacing a file of the same name there. Returns false if the move failed.
	 */
	public boolean move(String filename, String from_folder, String to_folder) {
		try {
			new File(to_folder).mkdirs();
			Files.move(new File(from_folder, filename).toPath(), new File(to_folder, filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			writeToFile("info.log", "Error in Util.move(): " + e.getMessage(), true);
			return false;
		}
	}

	/**
	 * Fetches the XML at the URL with the member's login in the request headers. Returns null if
	 * the connection or the parsing fails.
	 */
	public Document getXMLDocument(String url, DownloadManager app) {
		try {
			Connection cnxn = new Connection(app);
			cnxn.setSystemProxy(new URL(url));
			HttpURLConnection http = cnxn.getConnection(url);
			http.setRequestProperty(app.constants.HEADER_USERNAME, Base64.encode(app.member.getEmail()));
			http.setRequestProperty(app.constants.HEADER_PASSWORD, Base64.encode(app.member.getPassword()));
			InputStream stream = http.getInputStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			writeToFile("info.log", "Error in Util.getXMLDocument(): " + e.getMessage(), true);
			return null;
		}
	}
}
