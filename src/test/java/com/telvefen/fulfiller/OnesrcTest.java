/*
 * Drives the ONESRC fulfiller from transmit through repeated status polls. It checks the database
 * rows, the PDF uploaded under data/ftp/onesrc and the text inside that PDF. Each failure test
 * breaks one input (the FTP user setting, the partner code or its label template) and checks both
 * the message and the order status left behind.
 */
package com.telvefen.fulfiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvefen.TestSite;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ONESRC from PxFulfill, through PxSequelTestHandler on the web host and the FTP stand-in.
 */
public class OnesrcTest
{
	@BeforeEach
	public void load() throws Exception
	{
		TestSite.loadExample();
	}

	@Test
	public void transmitUploadsThePdfThenStatusShips() throws Exception
	{
		// Two seconds of slack, so a file timestamp rounded down to the second still counts as
		// written by this run.
		long lStart = System.currentTimeMillis() - 2000;
		TestSite.fulfill("ONESRC", "transmit", "1002");
		assertEquals("50", TestSite.value("select Status from Orders where OrderID='1002'"));
		assertEquals("10", TestSite.value("select Status from OrderItems where OrderItemID='I1002-1'"));
		String strID = TestSite.value("select FulfillerOrderId from OrderItems where OrderItemID='I1002-1'");
		// The ID is DEMO_album2s1r_ followed by seven digits, and it also names the uploaded PDF.
		assertTrue(strID.matches("DEMO_album2s1r_\\d{7}"), strID);

		// a second transmit is refused and leaves the order as it is
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("ONESRC", "transmit", "1002"));
		assertTrue(e.getMessage().contains("Order 1002 has status 50"), e.getMessage());
		assertEquals("50", TestSite.value("select Status from Orders where OrderID='1002'"));

		File cUploaded = new File("data/ftp/onesrc/" + strID + ".pdf");
		assertTrue(cUploaded.lastModified() >= lStart, "uploaded " + cUploaded);
		// The uploaded file must have the same length as the PDF kept in the order folder.
		assertEquals(new File(TestSite.ORDERS + "Order1002/" + strID + ".pdf").length(), cUploaded.length());
		String strText = TestSite.pdfText(cUploaded.getPath());
		assertTrue(strText.contains(strID + " ONEBOOK") && strText.contains("Ann B Lee"), strText);
		// the page captions run down the margin
		assertTrue(strText.replaceAll("\\s", "").contains(strID + "02OF02"), strText);

		// After four polls the history above 10 holds 40, 50 and 60 once each, listed in order by
		// listagg, and the item itself stands at 60.
		for (int i = 0; i < 4; i++)
			TestSite.fulfill("ONESRC", "status", "1002");
		assertEquals("40,50,60", TestSite.value("select listagg(Status, ',') within group (order by Status) from OrderItemStatus "
			+ "where OrderItemID='I1002-1' and Status>10"));
		assertEquals("60", TestSite.value("select Status from OrderItems where OrderItemID='I1002-1'"));
	}

	@Test
	public void missingFtpUserIsReported() throws Exception
	{
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfillWith(
			"telvefen.site.fulfiller.ONESRC.serverFtpUser", null, "ONESRC", "transmit", "1002"));
		assertTrue(e.getMessage().contains("ONESRC.serverFtpUser has been configured"), e.getMessage());
		// A missing FTP user stops the order at 42, unlike the printer error (40) and the missing
		// template (41).
		assertEquals("42", TestSite.value("select Status from Orders where OrderID='1002'"));
	}

	@Test
	public void printerErrorAnswerStopsTheOrder() throws Exception
	{
		// The brand goes into the request unescaped, so the printer can't read it and answers -1.
		TestSite.sql("update Users set PartnerCode='D<MO' where UserID=1");
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("ONESRC", "transmit", "1002"));
		assertTrue(e.getMessage().contains("Error fetching order ID.  Status is -1"), e.getMessage());
		assertEquals("40", TestSite.value("select Status from Orders where OrderID='1002'"));
	}

	@Test
	public void missingLabelTemplateStopsThePdf() throws Exception
	{
		TestSite.sql("update Users set PartnerCode='OTHER' where UserID=1");
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("ONESRC", "transmit", "1002"));
		// The template name is built from the partner code, so changing it to OTHER makes transmit
		// look for OTHER_ONESRC.xml.
		assertTrue(e.getMessage().contains("No label template found at") && e.getMessage().contains("OTHER_ONESRC.xml"), e.getMessage());
		assertEquals("41", TestSite.value("select Status from Orders where OrderID='1002'"));
	}
}
