/*
 * Runs PxTestFulfiller on order 1005 and checks three things: the text report written to REPORT,
 * the FulfillerOrderId and status given to each item, and, when a mail server is set, the mail it
 * sends. REPORT is deleted before each test, so its contents can only come from the run under
 * test. The mail test takes the message with a small SMTP responder on a second thread.
 */
package com.telvefen.fulfiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvefen.TestSite;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * PxTestFulfiller from PxFulfill: the report file, the items, and the mail.
 */
public class PxTestFulfillerTest
{
	private static final String REPORT = "data/TESTFF_1005.txt";

	@BeforeEach
	public void load() throws Exception
	{
		TestSite.loadExample();
		new File(REPORT).delete();
	}

	@Test
	public void transmitReportsTheFilesAndItems() throws Exception
	{
		TestSite.fulfill("PxTestFulfiller", "transmit", "1005");
		String strReport = Files.readString(new File(REPORT).toPath());
		// The report uses CRLF line ends and lists each rendered file and each item with a
		// two-space indent.
		assertTrue(strReport.startsWith("Fulfilling order ID 1005\r\nFound rendered files:\r\n  P120-2.jpg\r\n"), strReport);
		assertTrue(strReport.contains("  I1005-1  Album: ID=A120\r\n") && strReport.contains("  I1005-2  Print: PageID=cp1\r\n"), strReport);
		// Items are numbered in order: I1005-1 gets TEST0 and I1005-2 gets TEST1, both with status
		// 10.
		assertEquals("TEST0 10", TestSite.value("select FulfillerOrderId || ' ' || Status from OrderItems where OrderItemID='I1005-1'"));
		assertEquals("TEST1 10", TestSite.value("select FulfillerOrderId || ' ' || Status from OrderItems where OrderItemID='I1005-2'"));
	}

	@Test
	public void missingOrderFolderIsReportedAndTheItemsStillGo() throws Exception
	{
		// The picture is deleted first because File.delete does not remove a directory that still
		// holds files.
		new File(TestSite.ORDERS + "Order1005/P120-2.jpg").delete();
		new File(TestSite.ORDERS + "Order1005").delete();
		TestSite.fulfill("PxTestFulfiller", "transmit", "1005");
		String strReport = Files.readString(new File(REPORT).toPath());
		assertTrue(strReport.contains("***ERROR***  Rendered order path not found: "), strReport);
		assertTrue(strReport.contains("  I1005-2  Print: PageID=cp1\r\n"), strReport);
		assertEquals("TEST1 10", TestSite.value("select FulfillerOrderId || ' ' || Status from OrderItems where OrderItemID='I1005-2'"));
	}

	@Test
	public void reportIsMailedWhenAServerIsSet() throws Exception
	{
		StringBuffer sbMail = new StringBuffer();
		// The server setting is only a host name, so the responder listens on the default SMTP
		// port 25; the listener closes when the try block ends.
		try (ServerSocket cListener = new ServerSocket(25))
		{
			Thread cSink = new Thread(() -> receiveOneMail(cListener, sbMail));
			cSink.start();
			TestSite.fulfillWith("telvefen.fulfillment.PxTestFulfiller.emailServer", "localhost", "PxTestFulfiller", "transmit", "1005");
			// The wait is capped at ten seconds, so a mail that never arrives fails the assertion
			// instead of hanging the test.
			cSink.join(10000);
		}
		String strMail = sbMail.toString();
		assertTrue(strMail.contains("Subject: Fulfillment Results") && strMail.contains("Fulfilling order ID 1005"), strMail);
	}

	/** The SMTP side of one delivery: answers each command and keeps what the client sends. */
	private static void receiveOneMail(ServerSocket cListener, StringBuffer sbMail)
	{
		try (Socket s = cListener.accept())
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// SMTP starts with the server's 220 greeting, before the client sends anything.
			out.print("220 test\r\n");
			out.flush();
			boolean bData = false;
			String strLine;
			while ((strLine = in.readLine()) != null)
			{
				sbMail.append(strLine).append('\n');
				// Lines between DATA and the lone "." are message text: they are kept but get no
				// reply.
				if (bData && !strLine.equals("."))
					continue;
				// After the "." this turns false again and the message is answered with 250. DATA
				// itself gets 354, QUIT gets 221 and any other command gets 250.
				bData = strLine.equalsIgnoreCase("DATA");
				out.print((bData ? "354 go on" : strLine.equalsIgnoreCase("QUIT") ? "221 bye" : "250 ok") + "\r\n");
				out.flush();
				if (strLine.equalsIgnoreCase("QUIT"))
					break;
			}
		}
		catch (Exception e)
		{
			// The error is written into the buffer so it appears in the failed assertion's
			// message.
			sbMail.append(e);
		}
	}
}
