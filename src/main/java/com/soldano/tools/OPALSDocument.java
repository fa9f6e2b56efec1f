package com.soldano.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
	OPALSDocument: the XML answer to a form posted to a URL (e.g. a Solr select).
*/
public class OPALSDocument {

	private Document doc;

	private OPALSDocument (Document d) {
		doc = d;
	}

/** -----------------------------------------
	Post the form to the URL and parse the answer; an HTTP error raises IOException.
-------------------------------------------- */
	public static OPALSDocument getDocument (String url, String form) throws IOException, SAXException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream os = conn.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new OPALSDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} finally {
			conn.disconnect();
		}
	}

/** -----------------------------------------
	The text of each element of that name whose attribute has that value, in document order.
-------------------------------------------- */
	public String[] get (String element, String attribute, String value) {
		List<String> list = new ArrayList<String>();
		NodeList nodes = doc.getElementsByTagName(element);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (value.equals(e.getAttribute(attribute))) {
				list.add(e.getTextContent());
			}
		}
		return list.toArray(new String[0]);
	}
}
