/*
 * Runs ClubPhotoFulfiller through TestSite against the example data, which is reloaded before each
 * test so every test starts from the same orders. Transmit and status are checked through the rows
 * they leave in Orders, OrderItems and OrderItemStatus. One test points the status URL at a local
 * HTTP server to control the reply. The failure tests check the message, and one also checks that
 * no status rows were written.
 */
package com.telvefen.fulfiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvefen.TestSite;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ClubPhotoFulfiller from PxFulfill, through the ClubPhoto stand-in.
 */
public class ClubPhotoTest
{
	@BeforeEach
	public void load() throws Exception
	{
		TestSite.loadExample();
	}

	@Test
	public void transmitThenStatusShipsTheItems() throws Exception
	{
		TestSite.fulfill("ClubPhotoFulfiller", "transmit", "1001");
		// After transmit the order holds 50, and each of the two items gets one history row with
		// status 10.
		assertEquals("50", TestSite.value("select Status from Orders where OrderID='1001'"));
		assertEquals("2", TestSite.value("select count(*) from OrderItemStatus where OrderItemID like 'I1001-%' and Status=10"));

		// The first status poll leaves the items at 10; only the second brings them to 60 with a
		// tracking number.
		TestSite.fulfill("ClubPhotoFulfiller", "status", "1001");
		assertEquals("10", TestSite.value("select Status from OrderItems where OrderItemID='I1001-2'"));
		TestSite.fulfill("ClubPhotoFulfiller", "status", "1001");
		assertEquals("60", TestSite.value("select Status from OrderItems where OrderItemID='I1001-2'"));
		assertEquals("CPPO-1001", TestSite.value("select TrackingNumber from OrderItems where OrderItemID='I1001-1'"));
		assertEquals("2", TestSite.value("select count(*) from OrderItemStatus where OrderItemID like 'I1001-%' and Status=60"));
	}

	@Test
	public void statusGivesEachShipmentToItsOwnItems() throws Exception
	{
		String strReply = "<Status>"
			+ "<Shipment><PackageID>A</PackageID><Status>Printing</Status><ShipDate></ShipDate><TrackingNumber></TrackingNumber>"
			+ "<Item><ItemID>I1001-1</ItemID></Item></Shipment>"
			+ "<Shipment><PackageID>B</PackageID><Status>Shipped</Status><ShipDate>2026-01-02 03:04:05</ShipDate>"
			+ "<TrackingNumber>T2</TrackingNumber><Item><ItemID>I1001-2</ItemID></Item></Shipment></Status>";
		// Port 0 lets the system pick a free port, which is read back into the URL below. The
		// handler returns the same fixed reply to any request.
		HttpServer cServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		cServer.createContext("/", x -> {
			byte[] a = strReply.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, a.length);
			x.getResponseBody().write(a);
			x.close();
		});
		cServer.start();
		try
		{
			TestSite.fulfillWith("telvefen.fulfillment.ClubPhoto.orderStatusUrl",
				"http://localhost:" + cServer.getAddress().getPort() + "/status?", "ClubPhotoFulfiller", "status", "1001");
		}
		finally
		{
			// Stopping in finally frees the port even when the command throws.
			cServer.stop(0);
		}
		assertEquals("T2", TestSite.value("select TrackingNumber from OrderItems where OrderItemID='I1001-2'"));
		assertEquals("60", TestSite.value("select Status from OrderItems where OrderItemID='I1001-2'"));
		// Item 1 is in the shipment still printing, with an empty tracking number, so it must not
		// reach 60.
		assertNotEquals("60", TestSite.value("select Status from OrderItems where OrderItemID='I1001-1'"));
	}

	@Test
	public void threePartPrintCodeIsReportedAsMisconfigured() throws Exception
	{
		// Product 200 gets a code with three comma-separated parts, which transmit rejects.
		TestSite.sql("update PrintProducts set ProductCode='Print,4x6,PN4X6' where ProductID=200");
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("ClubPhotoFulfiller", "transmit", "1001"));
		assertTrue(e.getMessage().contains("not configured properly for Club Photo"), e.getMessage());
	}

	@Test
	public void serverErrorTextReachesTheMessage() throws Exception
	{
		// The messages go into the order XML unescaped, so this one breaks it.
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfillWith(
			"telvefen.fulfillment.ClubPhoto.DEMO.customerMessage", "<b>", "ClubPhotoFulfiller", "transmit", "1001"));
		assertTrue(e.getMessage().contains("(400)") && e.getMessage().contains("order XML does not parse"), e.getMessage());
		// The failed transmit leaves no status history for any item of the order.
		assertEquals("0", TestSite.value("select count(*) from OrderItemStatus where OrderItemID like 'I1001-%'"));
	}
}
