package com.cyvotro.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.cyvotro.Log;

/**
 * Parses the server's XML replies into a DOM and reads the text of child elements.
 */
public class XMLParser {

	/** The parsed document, or null when xml is null or not well-formed. */
	public Document getDomElement(String xml) {
		try {
			InputSource is = new InputSource(new StringReader(xml));
			// The factory keeps its defaults and is not namespace-aware, so names are matched with
			// any prefix they carry.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			Log.e("XMLParser", "parse error", e);
			return null;
		}
	}

	/** Text of the first child element of item named name, or "" when there is none. */
	public String getValue(Element item, String name) {
		// Only direct children are searched, so a deeper element with the same name is not found.
		// getTextContent joins the text of all descendants.
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return "";
	}
}
