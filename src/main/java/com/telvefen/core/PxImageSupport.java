package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The site's image work for the fulfillers: file paths under the site folder, picture sizes,
 * page thumbnails from layout XML and PDFs from packager XML.
 */
public class PxImageSupport
{
	/**
	 * The picture a size is asked for. Only m_strImageURL, a local file path, is read here.
	 */
	public static class SessionInfo
	{
		public String m_strSessionId;
		public byte[] m_abyJournal;
		public String m_strImageId;
		public String m_strImageURL;
	}

	/**
	 * A picture's size in pixels.
	 */
	public static class ImageInfo
	{
		public int m_imageWidth;
		public int m_imageHeight;
	}

	/**
	 * Maps a folder and a name below the site folder to a file path.
	 */
	public class PathMapper
	{
		/**
		 * Returns siteRoot/strFolder/strName.
		 */
		public String mapPath(String strFolder, String strName)
		{
			return new File(new File(m_strSiteRoot, strFolder), strName).getPath();
		}
	}

	/** Thousandths of an inch to PDF points (72 an inch). */
	private static final double POINTS_PER_THOUSANDTH = 72.0 / 1000.0;

	private String m_strSiteRoot;
	private PathMapper m_cPathMapper;

	public PxImageSupport(String strSiteRoot)
	{
		m_strSiteRoot = strSiteRoot;
		m_cPathMapper = new PathMapper();
	}

	public PathMapper getPathMapper()
	{
		return m_cPathMapper;
	}

	/**
	 * Reads the width and height in pixels of the picture file at cSession.m_strImageURL. Only
	 * the file's header is read. strOptions and cReserved are not used. Throws, naming the file,
	 * when the file is missing or its size can't be read.
	 */
	public ImageInfo GetSessionImageInfo(SessionInfo cSession, String strOptions, Object cReserved)
	{
		String strPath = cSession.m_strImageURL;
		File cFile = new File(strPath);
		if (!cFile.isFile())
			throw new IllegalArgumentException("Image file " + strPath + " doesn't exist");

		try {
			return readImageInfo(cFile, strPath);
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Unable to read image file " + strPath + ": " + e.getMessage(), e);
		}
	}

	private ImageInfo readImageInfo(File cFile, String strPath) throws IOException
	{
		ImageInputStream cInput = ImageIO.createImageInputStream(cFile);
		if (cInput == null)
			throw new IllegalArgumentException("Unable to open image file " + strPath);
		try {
			Iterator cReaders = ImageIO.getImageReaders(cInput);
			if (!cReaders.hasNext())
				throw new IllegalArgumentException("Unable to read image file " + strPath + ": unknown image format");
			ImageReader cReader = (ImageReader) cReaders.next();
			try {
				cReader.setInput(cInput, true, true);
				ImageInfo cInfo = new ImageInfo();
				cInfo.m_imageWidth = cReader.getWidth(0);
				cInfo.m_imageHeight = cReader.getHeight(0);
				return cInfo;
			}
			finally {
				cReader.dispose();
			}
		}
		finally {
			cInput.close();
		}
	}

	/**
	 * Renders a page's layout XML (see PxPrintPageParser) to an iWidth x iHeight picture and
	 * returns it encoded in strFormat: "JPEG" (or "JPG") at iQuality percent, any other ImageIO
	 * format name written with that format's defaults.
	 * The page starts white. The background (a path under the site's layouts folder) is
	 * stretched over the whole page; each Image frame's picture (a path under the site folder)
	 * is stretched into its frame box, scaled from the layout's Width and Height to the output
	 * size; Text frames are drawn as black text fitted into their box. A path that is absolute is
	 * used as it is. A picture file that doesn't exist leaves its area white. Dx and Dy of image
	 * frames are not used. The result is the rectangle iClipLeft..iClipRight by
	 * iClipTop..iClipBottom of the rendered page, which must lie inside it.
	 * strSessionId and the parameters named cUnused…/iUnused… are not used by this renderer;
	 * they only keep the callers' parameter list.
	 */
	public byte[] getPrintPage(String strSessionId, String strLayoutXML, int iWidth, int iHeight,
		int iClipLeft, int iClipTop, int iClipRight, int iClipBottom,
		Object cUnused1, Object cUnused2, Object cUnused3, Object cUnused4, Object cUnused5,
		String strFormat, int iQuality, Object cUnused6, int iUnused7, int iUnused8,
		Object cUnused9, Object cUnused10) throws Exception
	{
		PxPrintPageParser cParser = new PxPrintPageParser(this);
		cParser.Initialize(strLayoutXML);
		double dScaleX = (double) iWidth / (double) cParser.m_iPageWidth;
		double dScaleY = (double) iHeight / (double) cParser.m_iPageHeight;

		BufferedImage cPage = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D cGraphics = cPage.createGraphics();
		try {
			cGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			cGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			cGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			cGraphics.setColor(Color.WHITE);
			cGraphics.fillRect(0, 0, iWidth, iHeight);

			String strBackground = cParser.GetBackground();
			if ((strBackground != null) && (strBackground.length() > 0)) {
				BufferedImage cBackground = ReadPicture(GetSiteFile("layouts", strBackground));
				if (cBackground != null)
					cGraphics.drawImage(cBackground, 0, 0, iWidth, iHeight, null);
			}

			for (int i = 0; i < cParser.m_iNumFrames; ++i) {
				JPxPrintPageParser.PxFrameInfo cFrame = cParser.m_vFrameInfo[i];
				int iLeft = (int) Math.round(cFrame.m_iLeft * dScaleX);
				int iTop = (int) Math.round(cFrame.m_iTop * dScaleY);
				int iRight = (int) Math.round(cFrame.m_iRight * dScaleX);
				int iBottom = (int) Math.round(cFrame.m_iBottom * dScaleY);
				if ((iRight <= iLeft) || (iBottom <= iTop) || (cFrame.m_strContent == null))
					continue;

				if (cFrame instanceof JPxPrintPageParser.PxImageFrameInfo) {
					BufferedImage cPicture = ReadPicture(GetSiteFile(null, cFrame.m_strContent.trim()));
					if (cPicture != null)
						cGraphics.drawImage(cPicture, iLeft, iTop, iRight - iLeft, iBottom - iTop, null);
				}
				else if ("Text".equals(cFrame.m_strType)) {
					DrawTextFrame(cGraphics, cFrame.m_strContent, iLeft, iTop, iRight, iBottom);
				}
			}
		}
		finally {
			cGraphics.dispose();
		}

		BufferedImage cClipped = cPage.getSubimage(iClipLeft, iClipTop,
			iClipRight - iClipLeft, iClipBottom - iClipTop);

		ByteArrayOutputStream cOut = new ByteArrayOutputStream();
		if (strFormat.equalsIgnoreCase("JPEG") || strFormat.equalsIgnoreCase("JPG")) {
			ImageWriter cWriter = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageOutputStream cImageOut = ImageIO.createImageOutputStream(cOut);
			try {
				ImageWriteParam cParam = cWriter.getDefaultWriteParam();
				cParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				cParam.setCompressionQuality((float) iQuality / 100.0f);
				cWriter.setOutput(cImageOut);
				cWriter.write(null, new IIOImage(cClipped, null, null), cParam);
			}
			finally {
				cImageOut.close();
				cWriter.dispose();
			}
		}
		else if (!ImageIO.write(cClipped, strFormat, cOut)) {
			throw new Exception("No image writer for format " + strFormat);
		}
		return cOut.toByteArray();
	}

	/**
	 * Writes the PDF described by the packager XML to strPDFPath. The root <PxPDFPackager>
	 * holds <Page Width Height> elements, sizes in thousandths of an inch; iWidth and iHeight are
	 * the size of a page that gives none. Items directly under the root, outside any Page, go on
	 * a page of that default size, one page for each run of such Items. Each <Item Type> has
	 * Left, Top, Width and Height in thousandths of an inch from the page's top-left and a
	 * Rotation in degrees clockwise:
	 * Image (<Image><FilePath>) - the picture, turned by Rotation about the box's centre, fills
	 * the box; a missing file throws, naming it.
	 * Text (<Text> with Font, Size in points, String, Color "r,g,b") - Helvetica whatever the
	 * Font says; the string starts at the box's top-left and runs along the turned baseline with
	 * its glyphs on the box's side of that corner (below it at 0, right of it and running down at
	 * 90). Characters Helvetica can't encode are drawn as '?', line breaks and tabs as spaces.
	 * HCrop and VCrop - a black rectangle filling the box.
	 * Items of any other type are skipped.
	 */
	public void GeneratePDF(int iWidth, int iHeight, String strPDFPath, String strPackagerXML) throws Exception
	{
		Element cRoot = PxXMLParser.parseDocument(strPackagerXML).getDocumentElement();

		PDDocument cDoc = new PDDocument();
		try {
			Vector vLooseItems = new Vector();
			NodeList cChildren = cRoot.getChildNodes();
			for (int i = 0; i < cChildren.getLength(); ++i) {
				Node cNode = cChildren.item(i);
				if (cNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element cElement = (Element) cNode;
				if (cElement.getTagName().equals("Item")) {
					vLooseItems.addElement(cElement);
				}
				else if (cElement.getTagName().equals("Page")) {
					// A Page ends a run of loose Items, which get a default-size page first.
					if (vLooseItems.size() > 0) {
						AddPDFPage(cDoc, iWidth, iHeight, vLooseItems);
						vLooseItems = new Vector();
					}

					int iPageWidth = iWidth;
					String strPageWidth = cElement.getAttribute("Width").trim();
					if (strPageWidth.length() > 0)
						iPageWidth = Integer.parseInt(strPageWidth);
					int iPageHeight = iHeight;
					String strPageHeight = cElement.getAttribute("Height").trim();
					if (strPageHeight.length() > 0)
						iPageHeight = Integer.parseInt(strPageHeight);

					Vector vItems = new Vector();
					NodeList cItems = cElement.getElementsByTagName("Item");
					for (int j = 0; j < cItems.getLength(); ++j)
						vItems.addElement(cItems.item(j));
					AddPDFPage(cDoc, iPageWidth, iPageHeight, vItems);
				}
			}
			if (vLooseItems.size() > 0)
				AddPDFPage(cDoc, iWidth, iHeight, vLooseItems);

			cDoc.save(new File(strPDFPath));
		}
		finally {
			cDoc.close();
		}
	}

	/**
	 * Adds one iWidth x iHeight (thousandths of an inch) page holding the Item elements.
	 */
	private void AddPDFPage(PDDocument cDoc, int iWidth, int iHeight, Vector vItems) throws Exception
	{
		float fPageWidth = (float) (iWidth * POINTS_PER_THOUSANDTH);
		float fPageHeight = (float) (iHeight * POINTS_PER_THOUSANDTH);
		PDPage cPage = new PDPage(new PDRectangle(fPageWidth, fPageHeight));
		cDoc.addPage(cPage);

		PDPageContentStream cStream = new PDPageContentStream(cDoc, cPage);
		try {
			for (int i = 0; i < vItems.size(); ++i)
				DrawPDFItem(cDoc, cStream, fPageHeight, (Element) vItems.elementAt(i));
		}
		finally {
			cStream.close();
		}
	}

	/**
	 * Draws one Item. The box is given from the page's top-left in thousandths of an inch, while
	 * PDF measures points from the bottom-left, so the box's top-left becomes
	 * (Left, pageHeight - Top) in points.
	 */
	private void DrawPDFItem(PDDocument cDoc, PDPageContentStream cStream, float fPageHeight,
		Element cItem) throws Exception
	{
		String strType = cItem.getAttribute("Type");
		double dLeft = GetItemNumber(cItem, "Left") * POINTS_PER_THOUSANDTH;
		double dTop = fPageHeight - GetItemNumber(cItem, "Top") * POINTS_PER_THOUSANDTH;
		double dWidth = GetItemNumber(cItem, "Width") * POINTS_PER_THOUSANDTH;
		double dHeight = GetItemNumber(cItem, "Height") * POINTS_PER_THOUSANDTH;
		double dRotation = GetItemNumber(cItem, "Rotation");
		// Clockwise on the page is the negative direction in PDF's upward y axis, so with these
		// the turned x axis is (cos, -sin) and the turned y axis (sin, cos).
		double dCos = Math.cos(Math.toRadians(dRotation));
		double dSin = Math.sin(Math.toRadians(dRotation));

		if (strType.equals("HCrop") || strType.equals("VCrop")) {
			cStream.setNonStrokingColor(Color.BLACK);
			cStream.addRect((float) dLeft, (float) (dTop - dHeight), (float) dWidth, (float) dHeight);
			cStream.fill();
		}
		else if (strType.equals("Image")) {
			String strPath = GetChildText(GetChildElement(cItem, "Image"), "FilePath").trim();
			File cFile = new File(strPath);
			if (!cFile.isFile())
				throw new Exception("Image file " + strPath + " doesn't exist");
			PDImageXObject cPicture = PDImageXObject.createFromFileByContent(cFile, cDoc);

			// Turned by an odd number of quarters the picture's width lies along the box's
			// height, so it is drawn box height wide and box width high before it is turned.
			double dPictureWidth = dWidth;
			double dPictureHeight = dHeight;
			if ((Math.round(dRotation / 90.0) % 2) != 0) {
				dPictureWidth = dHeight;
				dPictureHeight = dWidth;
			}

			// Turn about the box's centre.
			double dCentreX = dLeft + dWidth / 2.0;
			double dCentreY = dTop - dHeight / 2.0;
			cStream.saveGraphicsState();
			cStream.transform(new Matrix((float) dCos, (float) -dSin, (float) dSin, (float) dCos,
				(float) dCentreX, (float) dCentreY));
			cStream.drawImage(cPicture, (float) (-dPictureWidth / 2.0), (float) (-dPictureHeight / 2.0),
				(float) dPictureWidth, (float) dPictureHeight);
			cStream.restoreGraphicsState();
		}
		else if (strType.equals("Text")) {
			Element cText = GetChildElement(cItem, "Text");
			String strString = GetChildText(cText, "String");
			if (strString.length() == 0)
				return;

			// Helvetica is the only font; any other Font name falls back to it.
			PDFont cFont = PDType1Font.HELVETICA;
			float fSize = 10.0f;
			String strSize = GetChildText(cText, "Size").trim();
			if (strSize.length() > 0)
				fSize = Float.parseFloat(strSize);
			Color cColor = Color.BLACK;
			String strColor = GetChildText(cText, "Color").trim();
			if (strColor.length() > 0) {
				String[] aRGB = strColor.split(",");
				cColor = new Color(Integer.parseInt(aRGB[0].trim()), Integer.parseInt(aRGB[1].trim()),
					Integer.parseInt(aRGB[2].trim()));
			}

			// The baseline starts at the box's top-left. When the glyphs standing on it would
			// fall outside the box (at 0 degrees they would rise above its top edge), the
			// baseline is moved down by the font's ascent so that they hang inside instead.
			double dAscent = cFont.getFontDescriptor().getAscent() / 1000.0 * fSize;
			double dShift = 0.0;
			if ((dSin - dCos) <= 0.0)
				dShift = -dAscent;
			double dBaseX = dLeft + dShift * dSin;
			double dBaseY = dTop + dShift * dCos;

			cStream.setNonStrokingColor(cColor);
			cStream.beginText();
			cStream.setFont(cFont, fSize);
			cStream.setTextMatrix(new Matrix((float) dCos, (float) -dSin, (float) dSin, (float) dCos,
				(float) dBaseX, (float) dBaseY));
			cStream.showText(MakeEncodable(cFont, strString));
			cStream.endText();
		}
	}

	/**
	 * The string with line breaks and tabs as spaces and every character the font can't encode
	 * as '?'.
	 */
	private static String MakeEncodable(PDFont cFont, String str) throws IOException
	{
		StringBuffer cSB = new StringBuffer();
		int i = 0;
		while (i < str.length()) {
			int iCodePoint = str.codePointAt(i);
			i += Character.charCount(iCodePoint);
			if ((iCodePoint == '\r') || (iCodePoint == '\n') || (iCodePoint == '\t'))
				iCodePoint = ' ';
			String strChar = new String(Character.toChars(iCodePoint));
			try {
				cFont.encode(strChar);
				cSB.append(strChar);
			}
			catch (IllegalArgumentException e) {
				cSB.append('?');
			}
		}
		return cSB.toString();
	}

	/**
	 * The number in the Item's child element strName, 0 when there is no such element or it is
	 * empty.
	 */
	private static double GetItemNumber(Element cItem, String strName)
	{
		String strValue = GetChildText(cItem, strName).trim();
		if (strValue.length() == 0)
			return 0.0;
		return Double.parseDouble(strValue);
	}

	/**
	 * The first child element of cParent named strName, or null.
	 */
	private static Element GetChildElement(Element cParent, String strName)
	{
		if (cParent == null)
			return null;
		NodeList cChildren = cParent.getChildNodes();
		for (int i = 0; i < cChildren.getLength(); ++i) {
			Node cNode = cChildren.item(i);
			if ((cNode.getNodeType() == Node.ELEMENT_NODE) && ((Element) cNode).getTagName().equals(strName))
				return (Element) cNode;
		}
		return null;
	}

	/**
	 * The text of the first child element of cParent named strName, "" when there is none.
	 */
	private static String GetChildText(Element cParent, String strName)
	{
		Element cChild = GetChildElement(cParent, strName);
		if (cChild == null)
			return "";
		return cChild.getTextContent();
	}

	/**
	 * A file named by a layout: an absolute path as it is, otherwise below the site folder's
	 * strFolder (the site folder itself when strFolder is null).
	 */
	private File GetSiteFile(String strFolder, String strPath)
	{
		File cFile = new File(strPath);
		if (cFile.isAbsolute())
			return cFile;
		if (strFolder == null)
			return new File(m_strSiteRoot, strPath);
		return new File(m_cPathMapper.mapPath(strFolder, strPath));
	}

	/**
	 * The decoded picture, or null when the file doesn't exist or no ImageIO reader knows it.
	 */
	private static BufferedImage ReadPicture(File cFile) throws IOException
	{
		if (!cFile.isFile())
			return null;
		return ImageIO.read(cFile);
	}

	/**
	 * Draws the text in black, one line per line break, as large as fits: the lines share the
	 * box's height and the widest one fits its width. Nothing is drawn outside the box.
	 */
	private static void DrawTextFrame(Graphics2D cGraphics, String strText, int iLeft, int iTop,
		int iRight, int iBottom)
	{
		String[] aLines = strText.replace("\r", "").split("\n", -1);
		int iBoxWidth = iRight - iLeft;
		int iBoxHeight = iBottom - iTop;
		double dLineHeight = (double) iBoxHeight / (double) aLines.length;

		// Size the font so a line's height is the line height, then shrink it to the width.
		Font cFont = new Font("SansSerif", Font.PLAIN, 100);
		FontMetrics cMetrics = cGraphics.getFontMetrics(cFont);
		float fSize = (float) (100.0 * dLineHeight / cMetrics.getHeight());
		int iWidest = 0;
		for (int i = 0; i < aLines.length; ++i)
			iWidest = Math.max(iWidest, cMetrics.stringWidth(aLines[i]));
		if (iWidest > 0)
			fSize = (float) Math.min(fSize, 100.0 * iBoxWidth / iWidest);
		if (fSize <= 0.0f)
			return;

		cFont = cFont.deriveFont(fSize);
		cMetrics = cGraphics.getFontMetrics(cFont);
		Graphics2D cBox = (Graphics2D) cGraphics.create();
		try {
			cBox.clipRect(iLeft, iTop, iBoxWidth, iBoxHeight);
			cBox.setColor(Color.BLACK);
			cBox.setFont(cFont);
			for (int i = 0; i < aLines.length; ++i) {
				int iBaseline = (int) Math.round(iTop + i * dLineHeight + cMetrics.getAscent());
				cBox.drawString(aLines[i], iLeft, iBaseline);
			}
		}
		finally {
			cBox.dispose();
		}
	}
}
