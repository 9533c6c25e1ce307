package com.telvefen.core;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses an XML reply and looks elements up by name below a given element.
 */
public class PxXMLParser
{
	private Document m_cDocument;

	public void parse(String strXML) throws Exception
	{
		m_cDocument = parseDocument(strXML);
	}

	/** Parses the text without resolving external entities or DTDs. */
	static Document parseDocument(String strXML) throws Exception
	{
		DOMParser cParser = new DOMParser();
		// With these three features off, entities and DTDs that point at files or URLs are not
		// fetched while parsing.
		cParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		cParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		cParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		cParser.parse(new InputSource(new StringReader(strXML)));
		return cParser.getDocument();
	}

	/**
	 * The elements of that name below item i of the parent list, or below the document when the
	 * parent is null.
	 */
	public NodeList getNode(NodeList cParent, int i, String strName)
	{
		if (cParent == null)
			return m_cDocument.getElementsByTagName(strName);
		// Item i must be an Element; any other node type fails the cast.
		return ((Element) cParent.item(i)).getElementsByTagName(strName);
	}

	/**
	 * The text of the first element of that name below item i of the list; throws when there is
	 * none.
	 */
	public String getNodeValue(NodeList cList, int i, String strName) throws Exception
	{
		return getElementContents((Element) cList.item(i), strName);
	}

	/** The text of the first element of that name below the element; throws when there is none. */
	public static String getElementContents(Element cElement, String strName) throws Exception
	{
		// getElementsByTagName searches all descendants in document order, not just children; the
		// first hit is used.
		NodeList cList = cElement.getElementsByTagName(strName);
		if (cList.getLength() == 0)
			throw new Exception("No <" + strName + "> element below <" + cElement.getTagName() + ">");
		return cList.item(0).getTextContent();
	}
}
