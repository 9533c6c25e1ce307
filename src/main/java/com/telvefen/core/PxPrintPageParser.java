package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for the layout XML of a print page:
 * <PrintPage Width="1650" Height="1050"><Background>bg/640x480_plain.jpg</Background>
 * <Frame Type="Image" Left Top Right Bottom [Dx Dy]>pictures/p1.jpg</Frame>
 * <Frame Type="Text" Left Top Right Bottom>Some text</Frame></PrintPage>.
 * Callers may read and replace m_iPageWidth, m_iPageHeight, m_iNumFrames and m_vFrameInfo
 * directly; GetXML writes whatever they hold, the first m_iNumFrames frames of m_vFrameInfo.
 */
public class PxPrintPageParser implements JPxPrintPageParser
{
	public int m_iPageWidth;
	public int m_iPageHeight;
	public int m_iNumFrames;
	public JPxPrintPageParser.PxFrameInfo[] m_vFrameInfo;

	/** Kept for the callers' image work; the parser itself does not use it. */
	private PxImageSupport m_cImageSupport;
	/** The background path, "" when there is none. */
	private String m_strBackground;

	/**
	 * Starts as an empty page with no frames, so GetXML before Initialize writes a 0 by 0 page.
	 */
	public PxPrintPageParser(PxImageSupport cImageSupport)
	{
		m_cImageSupport = cImageSupport;
		m_iPageWidth = 0;
		m_iPageHeight = 0;
		m_iNumFrames = 0;
		m_vFrameInfo = new JPxPrintPageParser.PxFrameInfo[0];
		m_strBackground = "";
	}

	/**
	 * Reads the page size, the background and the frames. Width, Height, Left, Top, Right and
	 * Bottom must be whole numbers; Dx and Dy count as 0 when absent. A Frame of Type "Image"
	 * becomes a PxImageFrameInfo, any other Frame a PxFrameInfo keeping its Type.
	 */
	public void Initialize(String strXML) throws Exception
	{
		Element cRoot = PxXMLParser.parseDocument(strXML).getDocumentElement();
		// Only a PrintPage root is accepted.
		if (!cRoot.getTagName().equals("PrintPage"))
			throw new Exception("Layout XML is not a PrintPage but " + cRoot.getTagName());

		// getAttribute gives "" for a missing attribute, so a missing Width or Height throws
		// NumberFormatException here.
		m_iPageWidth = Integer.parseInt(cRoot.getAttribute("Width").trim());
		m_iPageHeight = Integer.parseInt(cRoot.getAttribute("Height").trim());
		// Reset so a second Initialize without a Background keeps none of the earlier one; with
		// several Background elements the last one wins.
		m_strBackground = "";

		Vector vFrames = new Vector();
		NodeList cChildren = cRoot.getChildNodes();
		// Only direct children count: a Frame nested deeper is not read, and text, comment and
		// white-space nodes are skipped.
		for (int i = 0; i < cChildren.getLength(); ++i) {
			Node cNode = cChildren.item(i);
			if (cNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element cElement = (Element) cNode;
			if (cElement.getTagName().equals("Background")) {
				m_strBackground = cElement.getTextContent().trim();
			}
			else if (cElement.getTagName().equals("Frame")) {
				// An absent Type gives "", so such a frame becomes a plain PxFrameInfo with Type
				// "".
				String strType = cElement.getAttribute("Type");
				JPxPrintPageParser.PxFrameInfo cFrame;
				if (strType.equals("Image")) {
					JPxPrintPageParser.PxImageFrameInfo cImageFrame = new JPxPrintPageParser.PxImageFrameInfo();
					cImageFrame.m_iDx = GetOptionalInt(cElement, "Dx");
					cImageFrame.m_iDy = GetOptionalInt(cElement, "Dy");
					// A picture path never means to carry the surrounding white space.
					cImageFrame.m_strContent = cElement.getTextContent().trim();
					cFrame = cImageFrame;
				}
				else {
					cFrame = new JPxPrintPageParser.PxFrameInfo();
					// Text keeps its white space, so line breaks and padding survive a round trip
					// through GetXML.
					cFrame.m_strContent = cElement.getTextContent();
				}
				cFrame.m_strType = strType;
				// Missing coordinates throw as Width and Height do; only Dx and Dy are optional.
				cFrame.m_iLeft = Integer.parseInt(cElement.getAttribute("Left").trim());
				cFrame.m_iTop = Integer.parseInt(cElement.getAttribute("Top").trim());
				cFrame.m_iRight = Integer.parseInt(cElement.getAttribute("Right").trim());
				cFrame.m_iBottom = Integer.parseInt(cElement.getAttribute("Bottom").trim());
				vFrames.addElement(cFrame);
			}
		}

		// The count and the array are set together, so GetXML writes exactly the frames just read.
		m_iNumFrames = vFrames.size();
		m_vFrameInfo = new JPxPrintPageParser.PxFrameInfo[m_iNumFrames];
		vFrames.copyInto(m_vFrameInfo);
	}

	/**
	 * The background path as written in the layout, "" when the layout has none.
	 */
	public String GetBackground()
	{
		return m_strBackground;
	}

	/**
	 * Replaces the background path; null or "" leaves the page without a background.
	 */
	public void ChangeBackground(String strBackground)
	{
		if (strBackground == null)
			m_strBackground = "";
		else
			m_strBackground = strBackground;
	}

	public int GetFrameCount()
	{
		return m_iNumFrames;
	}

	public void MoveFrame(int iFrame, int iLeft, int iTop, int iRight, int iBottom)
	{
		// iFrame must lie in 0 to length-1, or ArrayIndexOutOfBoundsException is thrown; the
		// corners are stored as given.
		JPxPrintPageParser.PxFrameInfo cFrame = m_vFrameInfo[iFrame];
		cFrame.m_iLeft = iLeft;
		cFrame.m_iTop = iTop;
		cFrame.m_iRight = iRight;
		cFrame.m_iBottom = iBottom;
	}

	/**
	 * Writes the page back in the format Initialize reads. Image frames always get Dx and Dy;
	 * the Background element is left out when there is no background.
	 */
	public String GetXML()
	{
		StringBuffer cXML = new StringBuffer();
		cXML.append("<PrintPage Width=\"" + m_iPageWidth + "\" Height=\"" + m_iPageHeight + "\">");
		if (m_strBackground.length() > 0)
			cXML.append("<Background>" + EscapeXML(m_strBackground) + "</Background>");

		// m_vFrameInfo must hold at least m_iNumFrames entries, none of them null.
		for (int i = 0; i < m_iNumFrames; ++i) {
			JPxPrintPageParser.PxFrameInfo cFrame = m_vFrameInfo[i];
			String strType = cFrame.m_strType;
			// The class decides the Type of an image frame, so it always reads back as Image; a
			// null Type is written as Text.
			if (cFrame instanceof JPxPrintPageParser.PxImageFrameInfo)
				strType = "Image";
			else if (strType == null)
				strType = "Text";

			cXML.append("<Frame Type=\"" + EscapeXML(strType) + "\"" +
				" Left=\"" + cFrame.m_iLeft + "\"" +
				" Top=\"" + cFrame.m_iTop + "\"" +
				" Right=\"" + cFrame.m_iRight + "\"" +
				" Bottom=\"" + cFrame.m_iBottom + "\"");
			if (cFrame instanceof JPxPrintPageParser.PxImageFrameInfo) {
				JPxPrintPageParser.PxImageFrameInfo cImageFrame = (JPxPrintPageParser.PxImageFrameInfo) cFrame;
				cXML.append(" Dx=\"" + cImageFrame.m_iDx + "\" Dy=\"" + cImageFrame.m_iDy + "\"");
			}
			cXML.append(">" + EscapeXML(cFrame.m_strContent) + "</Frame>");
		}

		cXML.append("</PrintPage>");
		return cXML.toString();
	}

	/**
	 * The whole-number attribute strName of the element, 0 when the attribute is absent or empty.
	 */
	private static int GetOptionalInt(Element cElement, String strName)
	{
		String strValue = cElement.getAttribute(strName).trim();
		if (strValue.length() == 0)
			return 0;
		return Integer.parseInt(strValue);
	}

	/**
	 * Escapes text for XML content and attribute values; null gives "".
	 */
	private static String EscapeXML(String str)
	{
		if (str == null)
			return "";
		StringBuffer cSB = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '&')
				cSB.append("&amp;");
			else if (c == '<')
				cSB.append("&lt;");
			else if (c == '>')
				cSB.append("&gt;");
			else if (c == '"')
				cSB.append("&quot;");
			else if (c == '\'')
				cSB.append("&apos;");
			else
				cSB.append(c);
		}
		return cSB.toString();
	}
}
