/*
 * Exercises the imaging classes directly, with no site loaded. PxImageSupport.GeneratePDF turns
 * packager XML into a PDF file, getPrintPage renders a layout to encoded image bytes, and
 * PxPrintPageParser reads, edits and writes back layout XML. Each test writes its output under
 * target/ and reads it back with PDFBox or ImageIO, so the checks run on the finished bytes.
 */
package com.telvefen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * The page rendering, layout parsing and PDF packaging the fulfillers' PDFs and covers rest on.
 */
public class ImagingTest
{
	/**
	 * Template for one text item filled in with String.format; the %s becomes the item's string,
	 * so each page's text can be found again with PDFTextStripper.
	 */
	private static final String TEXT_ITEM = "<Item Type=\"Text\"><Left>500</Left><Top>500</Top><Width>3000</Width>"
		+ "<Height>200</Height><Rotation>0</Rotation><Text><Font>Helvetica</Font><Size>10</Size><String>%s</String>"
		+ "<Color>0,0,0</Color></Text></Item>";

	@Test
	public void pdfPagesTakeTheirOwnSizeOrTheDefault() throws Exception
	{
		String strPDF = "target/imaging-test.pdf";
		// 11250 and 8750 are the default width and height. The first page gives its own 18000 by
		// 12000, while the second item sits outside any Page element and so lands on a
		// default-sized page.
		new PxImageSupport("src/main/webapp").GeneratePDF(11250, 8750, strPDF, "<?xml version=\"1.0\"?>\n<!DOCTYPE PrintPage>\n"
			+ "<PxPDFPackager><Page Width=\"18000\" Height=\"12000\">" + String.format(TEXT_ITEM, "first page") + "</Page>"
			+ String.format(TEXT_ITEM, "label") + "</PxPDFPackager>");
		try (PDDocument cDoc = PDDocument.load(new File(strPDF)))
		{
			assertEquals(2, cDoc.getNumberOfPages());
			// The expected sizes match 72 points per 1000 layout units: 18000 gives 1296 points
			// wide, and the default 8750 gives 630 points high.
			assertEquals(1296f, cDoc.getPage(0).getMediaBox().getWidth(), 0.01f);
			assertEquals(630f, cDoc.getPage(1).getMediaBox().getHeight(), 0.01f);
			String strText = new PDFTextStripper().getText(cDoc);
			assertTrue(strText.contains("first page") && strText.contains("label"), strText);
		}
	}

	@Test
	public void pdfWithAMissingPictureNamesIt() throws Exception
	{
		Exception e = assertThrows(Exception.class, () -> new PxImageSupport("src/main/webapp").GeneratePDF(11250, 8750,
			"target/imaging-missing.pdf", "<PxPDFPackager><Page><Item Type=\"Image\"><Left>0</Left><Top>0</Top><Width>100</Width>"
			+ "<Height>100</Height><Rotation>0</Rotation><Image><FilePath>target/no-such.jpg</FilePath></Image></Item></Page></PxPDFPackager>"));
		// The failure message must include the missing path, so the picture at fault can be found
		// from the message alone.
		assertTrue(e.getMessage().contains("target/no-such.jpg"), e.getMessage());
	}

	@Test
	public void pageRenderingScalesFramesAndLeavesMissingPicturesWhite() throws Exception
	{
		BufferedImage cRed = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				cRed.setRGB(x, y, Color.RED.getRGB());
		File cPicture = new File("target/imaging-red.png");
		ImageIO.write(cRed, "png", cPicture);
		String strLayout = "<PrintPage Width=\"640\" Height=\"480\">"
			+ "<Frame Type=\"Image\" Left=\"0\" Top=\"0\" Right=\"320\" Bottom=\"480\">" + cPicture.getAbsolutePath() + "</Frame>"
			+ "<Frame Type=\"Image\" Left=\"320\" Top=\"0\" Right=\"640\" Bottom=\"480\">pictures/none.jpg</Frame></PrintPage>";
		// The 640 by 480 layout is drawn into 256 by 256, so the left frame covers output x 0 to
		// 127 and the right one 128 to 255.
		byte[] aPage = new PxImageSupport("src/main/webapp").getPrintPage("", strLayout, 256, 256, 0, 0, 256, 256,
			null, null, null, null, null, "JPEG", 90, null, 0, -1, null, null);
		BufferedImage cPage = ImageIO.read(new ByteArrayInputStream(aPage));
		assertEquals(256, cPage.getWidth());
		// Each sample sits in the middle of its half. The thresholds are loose because the page
		// comes back as JPEG at quality 90, which shifts colours slightly.
		Color cLeft = new Color(cPage.getRGB(64, 128));
		Color cRight = new Color(cPage.getRGB(192, 128));
		assertTrue(cLeft.getRed() > 200 && cLeft.getGreen() < 60, cLeft.toString());
		assertTrue(cRight.getRed() > 240 && cRight.getGreen() > 240 && cRight.getBlue() > 240, cRight.toString());
	}

	@Test
	public void layoutWritesBackMovedFramesAndBackground() throws Exception
	{
		PxPrintPageParser cParser = new PxPrintPageParser(null);
		cParser.Initialize("<PrintPage Width=\"640\" Height=\"480\"><Background>bg/a.jpg</Background>"
			+ "<Frame Type=\"Image\" Left=\"1\" Top=\"2\" Right=\"3\" Bottom=\"4\" Dx=\"5\" Dy=\"6\">p &amp; q.jpg</Frame>"
			+ "<Frame Type=\"Text\" Left=\"10\" Top=\"20\" Right=\"30\" Bottom=\"40\">Hi</Frame></PrintPage>");
		// Index 1 is the second frame, the text one, so only its box changes; the image frame's Dx
		// and Dy must survive the rewrite.
		cParser.MoveFrame(1, 11, 21, 31, 41);
		cParser.ChangeBackground("bg/b.jpg");
		PxPrintPageParser cAgain = new PxPrintPageParser(null);
		// Parsing the written XML again checks the round trip: the new background, both frames,
		// the kept Dy, &amp; decoded back to &, and the moved bottom edge.
		cAgain.Initialize(cParser.GetXML());
		assertEquals("bg/b.jpg", cAgain.GetBackground());
		assertEquals(2, cAgain.GetFrameCount());
		assertEquals(6, ((com.telvefen.api.JPxPrintPageParser.PxImageFrameInfo) cAgain.m_vFrameInfo[0]).m_iDy);
		assertEquals("p & q.jpg", cAgain.m_vFrameInfo[0].m_strContent);
		assertEquals(41, cAgain.m_vFrameInfo[1].m_iBottom);
	}
}
