/*
 * Covers TelvefenFulfiller with VarioFulfillment. The tests cover transmit (registering the order,
 * building and uploading the PDF, logging), status polling, ship-info and cancel, the cover XML
 * for product 120, and the error paths. Log checks read only what was appended after
 * TestSite.length recorded the log's size, so entries from earlier runs do not count. The
 * ship-cost test captures the outgoing request with a local HTTP server that answers 500. The FTP
 * test counts open connections on the server held in TestSite.ftp.
 */
package com.telvefen.fulfiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvefen.TestSite;
import com.telvefen.host.PxSite;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TelvefenFulfiller with VarioFulfillment from PxFulfill, through PxTestFulfillerHandler on the web
 * host, the FTP stand-in and the logging stand-in.
 */
public class TelvefenTest
{
	private static final String LOG = "data/logging.txt";

	@BeforeEach
	public void load() throws Exception
	{
		TestSite.loadExample();
	}

	private static String fulfillerID() throws Exception
	{
		// The ID is read from the first item; after transmit the order row carries the same value.
		return TestSite.value("select FulfillerOrderId from OrderItems where OrderItemID='I1003-1'");
	}

	@Test
	public void transmitRegistersBuildsUploadsAndLogs() throws Exception
	{
		// Two seconds of slack, so a file timestamp rounded down still counts as written during
		// this test.
		long lStart = System.currentTimeMillis() - 2000;
		int iLog = TestSite.length(LOG);
		TestSite.fulfill("TelvefenFulfiller", "transmit", "1003");
		String strID = fulfillerID();
		assertTrue(strID.matches("DEMO_msalbum4s1k_\\d{7}"), strID);
		assertEquals("50", TestSite.value("select Status from Orders where OrderID='1003'"));
		assertEquals(strID, TestSite.value("select FulfillerOrderId from Orders where OrderID='1003'"));
		assertEquals("10 Vario", TestSite.value("select Status || ' ' || FulfillerPrinter from OrderItems where OrderItemID='I1003-1'"));

		File cUploaded = new File("data/ftp/vario/" + strID + ".pdf");
		assertTrue(cUploaded.lastModified() >= lStart, "uploaded " + cUploaded);
		String strText = TestSite.pdfText(cUploaded.getPath());
		// The uploaded PDF's text must hold the product line, the ship-to city line and the last
		// page caption, 04 OF 04.
		assertTrue(strText.contains(strID + " BOOK120 Mylar Black Portrait") && strText.contains("Austin, TX  78701")
			&& strText.contains(strID + " 04 OF 04"), strText);

		String strLog = TestSite.readFrom(LOG, iLog);
		assertTrue(strLog.contains("Cmd=LogFulfillment Partner=DEMO") && strLog.contains("<FulfillerOrderID>" + strID + "</FulfillerOrderID>"), strLog);
	}

	@Test
	public void uploadClosesItsConnection() throws Exception
	{
		VarioFulfillment cVario = new VarioFulfillment();
		cVario.init(null, null, "", PxSite.loadSettings(TestSite.ROOT));
		// Uploads README.md under the name upload.txt.
		cVario.SendViaFTP("README.md", "upload.txt");
		FtpStatistics cFtp = ((DefaultFtpServer) TestSite.ftp).getServerContext().getFtpStatistics();
		// The server may register the disconnect a moment later, so the count is polled up to 50
		// times at 100 ms, five seconds in all, before the final check.
		for (int i = 0; i < 50 && cFtp.getCurrentConnectionNumber() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, cFtp.getCurrentConnectionNumber());
	}

	@Test
	public void statusAddsStagesThenTrackingAndShipper() throws Exception
	{
		TestSite.fulfill("TelvefenFulfiller", "transmit", "1003");
		String strID = fulfillerID();
		// Four polls record the stages 40, 50 and 60 in the history, yet the item row stays at 10
		// with no tracking number.
		for (int i = 0; i < 4; i++)
			TestSite.fulfill("TelvefenFulfiller", "status", "1003");
		assertEquals("40,50,60", TestSite.value("select listagg(Status, ',') within group (order by Status) from OrderItemStatus "
			+ "where OrderItemID='I1003-1' and Status>10"));
		assertEquals("10 null FedEx", TestSite.value("select Status || ' ' || coalesce(TrackingNumber, 'null') || ' ' || Shipper "
			+ "from OrderItems where OrderItemID='I1003-1'"));

		// The fifth poll moves the item to 60 and sets tracking to the digits after the ID's last
		// underscore; for DEMO_msalbum4s1k_1234567 that is 1234567. Only one history row with 60
		// is written.
		TestSite.fulfill("TelvefenFulfiller", "status", "1003");
		assertEquals("60 " + strID.substring(strID.lastIndexOf('_') + 1) + " FedEx", TestSite.value(
			"select Status || ' ' || TrackingNumber || ' ' || Shipper from OrderItems where OrderItemID='I1003-1'"));
		assertEquals("1", TestSite.value("select count(*) from OrderItemStatus where OrderItemID='I1003-1' and Status=60"));

		// Pointing the item at an unknown ID makes the next poll fail, with the printer's -1
		// answer in the message.
		TestSite.sql("update OrderItems set Status=10, FulfillerOrderId='nope' where OrderItemID='I1003-1'");
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("TelvefenFulfiller", "status", "1003"));
		assertTrue(e.getMessage().contains("Status = -1, Message = Unable to find order with ID = nope"), e.getMessage());
	}

	@Test
	public void cancelAndShipInfoAreLoggedForTheHeldItemOnly() throws Exception
	{
		// a ClubPhoto print of the same order that no printer holds yet
		TestSite.sql("insert into OrderItems (OrderItemID, OrderID, ProductID, PrintPageId) values ('I1003-2', '1003', 200, 'cp1')");
		TestSite.fulfill("TelvefenFulfiller", "transmit", "1003");
		String strID = fulfillerID();
		// The log size is taken after transmit, so only the shipinfo and cancel entries are read
		// back.
		int iLog = TestSite.length(LOG);
		TestSite.fulfill("TelvefenFulfiller", "shipinfo", "1003");
		TestSite.fulfill("TelvefenFulfiller", "cancel", "1003");
		String strLog = TestSite.readFrom(LOG, iLog);
		assertTrue(strLog.matches("(?s).*Cmd=ChangeShipInfo Partner=DEMO.*<FulfillerOrderID>" + strID
			+ "</FulfillerOrderID>.*<MethodChanged>true</MethodChanged>.*Cmd=CancelFulfillment Partner=DEMO.*<FulfillerOrderID>"
			+ strID + "</FulfillerOrderID>.*"), strLog);
		// Splitting on "Cmd=" gives one more piece than there are entries. Exactly two entries
		// means none was written for I1003-2.
		assertEquals(2, strLog.split("Cmd=").length - 1, strLog);
	}

	@Test
	public void shipCostIsSentToTheCentAndZipEscaped() throws Exception
	{
		// 1999 / 100.0 * 100.0 is a hair under 1999
		TestSite.sql("update Orders set ShippingCost100=1999, ShipToZip='787<01>' where OrderID='1003'");
		StringBuffer sbRequest = new StringBuffer();
		HttpServer cServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		cServer.createContext("/", x -> {
			// The body is URL-decoded before it is kept, so the XML inside can be matched as plain
			// text.
			sbRequest.append(URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			// A 500 with no body (-1) makes transmit fail just after the request has been
			// captured.
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		cServer.start();
		try
		{
			assertThrows(Exception.class, () -> TestSite.fulfillWith("telvefen.fulfillment.Vario.serverOrderIdRequestURL",
				"http://localhost:" + cServer.getAddress().getPort() + "/pixamicos", "TelvefenFulfiller", "transmit", "1003"));
		}
		finally
		{
			cServer.stop(0);
		}
		assertTrue(sbRequest.toString().contains("<ShipCost>19.99</ShipCost>") && sbRequest.toString().contains("<Zip>787&lt;01&gt;</Zip>"), sbRequest.toString());
	}

	@Test
	public void coverSpreadsFrontAndBackOnProduct120() throws Exception
	{
		// For the cover command the third argument is album ID A120, and the result is the cover
		// layout XML.
		String strXML = TestSite.fulfill("TelvefenFulfiller", "cover", "A120");
		assertTrue(strXML.contains("<PrintPage Width=\"3300\" Height=\"2100\"><Background>bg/1650x1050_plain.jpg</Background>"), strXML);
		// front frames move 1775 across and 50 down; the back cover's go 75 across; Dx 10 / (3300 / 640)
		assertTrue(strXML.contains("Left=\"1815\" Top=\"90\" Right=\"2375\" Bottom=\"470\" Dx=\"1\" Dy=\"2\">pictures/photo1.jpg"), strXML);
		assertTrue(strXML.contains("Left=\"115\" Top=\"90\" Right=\"675\" Bottom=\"470\" Dx=\"1\" Dy=\"2\">pictures/photo6.jpg"), strXML);
	}

	@Test
	public void missingFtpUserIsReported() throws Exception
	{
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfillWith(
			"telvefen.fulfillment.Vario.serverFtpUser", null, "TelvefenFulfiller", "transmit", "1003"));
		assertTrue(e.getMessage().contains("Vario.serverFtpUser has been configured"), e.getMessage());
	}

	@Test
	public void missingLabelTemplateStopsThePdf() throws Exception
	{
		TestSite.sql("update Orders set Partner='OTHER' where OrderID='1003'");
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("TelvefenFulfiller", "transmit", "1003"));
		// The template name joins the partner code, the printer and the product number, so partner
		// OTHER looks for OTHER_Vario_120.xml, and the order stops at 41.
		assertTrue(e.getMessage().contains("No label template found at") && e.getMessage().contains("OTHER_Vario_120.xml"), e.getMessage());
		assertEquals("41", TestSite.value("select Status from Orders where OrderID='1003'"));
	}

	@Test
	public void printerErrorAnswerStopsTheOrder() throws Exception
	{
		// The brand goes into the request unescaped, so the printer can't read it and answers -1.
		TestSite.sql("update Orders set Partner='D<MO' where OrderID='1003'");
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("TelvefenFulfiller", "transmit", "1003"));
		assertTrue(e.getMessage().contains("Error fetching order ID.  Status is -1"), e.getMessage());
		// An error answer from the printer leaves the order at 40.
		assertEquals("40", TestSite.value("select Status from Orders where OrderID='1003'"));
	}
}
