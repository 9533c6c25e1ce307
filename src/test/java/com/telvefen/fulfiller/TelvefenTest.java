package com.telvefen.fulfiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvefen.TestSite;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxUtility;
import com.telvefen.host.PxSite;

import java.io.File;
import java.sql.Connection;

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
		return TestSite.value("select FulfillerOrderId from OrderItems where OrderItemID='I1003-1'");
	}

	@Test
	public void transmitRegistersBuildsUploadsAndLogs() throws Exception
	{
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
		assertTrue(strText.contains(strID + " BOOK120 Mylar Black Portrait") && strText.contains("Austin, TX  78701")
			&& strText.contains(strID + " 04 OF 04"), strText);

		String strLog = TestSite.readFrom(LOG, iLog);
		assertTrue(strLog.contains("Cmd=LogFulfillment Partner=DEMO") && strLog.contains("<FulfillerOrderID>" + strID + "</FulfillerOrderID>"), strLog);
	}

	@Test
	public void eachTransmitStepTakesOneStep() throws Exception
	{
		int iLog = TestSite.length(LOG);
		String strFolder = TestSite.ORDERS + "Order1003/";
		try (Connection cDb = TestSite.db())
		{
			TelvefenFulfiller cFulfiller = new TelvefenFulfiller();
			PxUtility.FilenameMapper cMapper = strName -> new File(TestSite.ROOT, strName).getPath();
			PxUtility.Logger cLogger = new PxUtility.Logger() {
				public void log(int iLevel, String strMessage) {}
				public void log(int iLevel, String strMessage, Throwable t) {}
			};
			cFulfiller.init(cDb, cMapper, cLogger, "telvefen.fulfillment.TelvefenFulfiller.", PxSite.loadSettings(TestSite.ROOT));
			cFulfiller.setDirectIF(new PxImageSupport(TestSite.ROOT));

			assertEquals(41, cFulfiller.transmitOrder2(strFolder, "1003"));
			String strID = fulfillerID();
			assertTrue(strID.startsWith("DEMO_msalbum4s1k_"), strID);
			assertFalse(new File(strFolder + strID + ".pdf").exists());

			TestSite.sql("update Orders set Status=41 where OrderID='1003'");
			assertEquals(42, cFulfiller.transmitOrder2(strFolder, "1003"));
			assertTrue(new File(strFolder + strID + ".pdf").exists());
			assertTrue(new File(strFolder + "P120-1_thumb.jpg").exists());

			TestSite.sql("update Orders set Status=42 where OrderID='1003'");
			new File("data/ftp/vario/" + strID + ".pdf").delete();
			assertEquals(43, cFulfiller.transmitOrder2(strFolder, "1003"));
			assertTrue(new File("data/ftp/vario/" + strID + ".pdf").exists());
			assertEquals("", TestSite.readFrom(LOG, iLog));
			assertEquals("0", TestSite.value("select Status from OrderItems where OrderItemID='I1003-1'"));

			TestSite.sql("update Orders set Status=43 where OrderID='1003'");
			assertEquals(50, cFulfiller.transmitOrder2(strFolder, "1003"));
			assertTrue(TestSite.readFrom(LOG, iLog).contains(strID));
			assertEquals("10", TestSite.value("select Status from OrderItems where OrderItemID='I1003-1'"));
		}
	}

	@Test
	public void statusAddsStagesThenTrackingAndShipper() throws Exception
	{
		TestSite.fulfill("TelvefenFulfiller", "transmit", "1003");
		String strID = fulfillerID();
		for (int i = 0; i < 4; i++)
			TestSite.fulfill("TelvefenFulfiller", "status", "1003");
		assertEquals("40,50,60", TestSite.value("select listagg(Status, ',') within group (order by Status) from OrderItemStatus "
			+ "where OrderItemID='I1003-1' and Status>10"));
		assertEquals("10 null FedEx", TestSite.value("select Status || ' ' || coalesce(TrackingNumber, 'null') || ' ' || Shipper "
			+ "from OrderItems where OrderItemID='I1003-1'"));

		TestSite.fulfill("TelvefenFulfiller", "status", "1003");
		assertEquals("60 " + strID.substring(strID.lastIndexOf('_') + 1) + " FedEx", TestSite.value(
			"select Status || ' ' || TrackingNumber || ' ' || Shipper from OrderItems where OrderItemID='I1003-1'"));
		assertEquals("1", TestSite.value("select count(*) from OrderItemStatus where OrderItemID='I1003-1' and Status=60"));
	}

	@Test
	public void cancelAndShipInfoAreLogged() throws Exception
	{
		TestSite.fulfill("TelvefenFulfiller", "transmit", "1003");
		String strID = fulfillerID();
		int iLog = TestSite.length(LOG);
		TestSite.fulfill("TelvefenFulfiller", "shipinfo", "1003");
		TestSite.fulfill("TelvefenFulfiller", "cancel", "1003");
		String strLog = TestSite.readFrom(LOG, iLog);
		assertTrue(strLog.matches("(?s).*Cmd=ChangeShipInfo Partner=DEMO.*<FulfillerOrderID>" + strID
			+ "</FulfillerOrderID>.*<MethodChanged>true</MethodChanged>.*Cmd=CancelFulfillment Partner=DEMO.*<FulfillerOrderID>"
			+ strID + "</FulfillerOrderID>.*"), strLog);
	}

	@Test
	public void coverSpreadsFrontAndBackOnProduct120() throws Exception
	{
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
		assertEquals("40", TestSite.value("select Status from Orders where OrderID='1003'"));
	}
}
