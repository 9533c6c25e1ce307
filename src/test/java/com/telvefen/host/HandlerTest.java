/*
 * Drives the printers' test handlers over HTTP through TestSite, which is started once for all
 * tests. TestSite.get returns the status code, content type and body as elements 0, 1 and 2. Each
 * test first asks a handler for an order ID and checks its shape. The status tests then repeat
 * status requests on that ID and expect one stage of progress per request. Because of that, each
 * status test makes its own order instead of reusing another test's.
 */
package com.telvefen.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvefen.TestSite;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The printers' test servers, PxSequelTestHandler and PxTestFulfillerHandler, through the running
 * web host over HTTP.
 */
public class HandlerTest
{
	/**
	 * Each field shows up in the expected ID: brand DEMO, product album, 20 pages, Duplex gives d,
	 * quantity 3 and Red gives r. The result is DEMO_album20d3r_ followed by seven digits.
	 */
	private static final String REQUEST = "<OrderIDRequest><Brand>DEMO</Brand><Product>album</Product>"
		+ "<Pages>20</Pages><Mode>Duplex</Mode><Quantity>3</Quantity><Finish>Red</Finish><Comments>c</Comments>"
		+ "<TelvefenReference>1</TelvefenReference></OrderIDRequest>";

	@BeforeAll
	public static void start() throws Exception
	{
		TestSite.start();
	}

	private static String xml(String strXML)
	{
		// The XML goes in the query string, so its <, > and & must be percent-encoded to reach the
		// handler intact.
		return URLEncoder.encode(strXML, StandardCharsets.UTF_8);
	}

	/** Asks the handler command for an order ID and returns it, checking the reply's form. */
	private static String orderID(String strCommand) throws Exception
	{
		String[] aReply = TestSite.get("/" + strCommand);
		assertEquals("200", aReply[0]);
		assertEquals("text/xml", aReply[1]);
		// matches() must cover the whole body, and . does not cross line ends. So the reply must
		// be exactly one OrderIDResponse element on one line, with no declaration or surrounding
		// whitespace.
		Matcher m = Pattern.compile("<OrderIDResponse>(.*)</OrderIDResponse>").matcher(aReply[2]);
		assertTrue(m.matches(), aReply[2]);
		return m.group(1);
	}

	@Test
	public void sequelRequestOrderIDNumbersTheRequest() throws Exception
	{
		String strID = orderID("PxSequelTestHandler?Cmd=RequestOrderID&XML=" + xml(REQUEST));
		assertTrue(strID.matches("DEMO_album20d3r_\\d{7}"), strID);
		// The handler must also have stored the new ID in the SqOrders table, not only returned
		// it.
		assertEquals(strID, TestSite.value("select OrderIDString from SqOrders where OrderIDString='" + strID + "'"));
		// The brand carries an XML entity, and the raw reply body must show it escaped as &lt;.
		// Green must give the letter g where Red gave r.
		String strGreen = orderID("PxSequelTestHandler?Cmd=RequestOrderID&XML=" + xml(REQUEST.replace("DEMO", "D&lt;MO").replace("Red", "Green")));
		assertTrue(strGreen.matches("D&lt;MO_album20d3g_\\d{7}"), strGreen);
		// The Sequel handler answers -1 for a root other than OrderIDRequest, reprints included.
		// The Vario command below accepts reprints.
		assertEquals("-1", orderID("PxSequelTestHandler?Cmd=RequestOrderID&XML=" + xml("<OrderIDReprint/>")));
	}

	@Test
	public void sequelStatusMovesThroughPrintBindShip() throws Exception
	{
		String strID = orderID("PxSequelTestHandler?Cmd=RequestOrderID&XML=" + xml(REQUEST));
		String[] aStages = new String[4];
		// Each request moves the order on by one stage, so the four replies show printing pending,
		// bindery pending, shipping pending and then all done.
		for (int i = 0; i < 4; i++)
			aStages[i] = TestSite.get("/PxSequelTestHandler?Cmd=RequestOrderStatus&ID=" + strID)[2];
		assertTrue(aStages[0].contains("<Printing></Printing>"), aStages[0]);
		assertTrue(!aStages[1].contains("<Printing></Printing>") && aStages[1].contains("<Bindery></Bindery>"), aStages[1]);
		assertTrue(!aStages[2].contains("<Bindery></Bindery>") && aStages[2].contains("<Shipping></Shipping>"), aStages[2]);
		assertTrue(!aStages[3].contains("<Shipping></Shipping>"), aStages[3]);
		// The ID %3Cx%3E arrives as <x>, and the error message must echo it escaped.
		String strUnknown = TestSite.get("/PxSequelTestHandler?Cmd=RequestOrderStatus&ID=%3Cx%3E")[2];
		assertTrue(strUnknown.contains("<Status>-1</Status>") && strUnknown.contains("ID = &lt;x&gt;</Message>"), strUnknown);
	}

	@Test
	public void varioRequestOrderIDTakesRequestsAndReprints() throws Exception
	{
		assertTrue(orderID("PxTestFulfillerHandler?Cmd=VarioRequestOrderID&XML=" + xml(REQUEST)).matches("DEMO_album20d3r_\\d{7}"));
		assertTrue(orderID("PxTestFulfillerHandler?Cmd=VarioRequestOrderID&XML=" + xml(REQUEST.replace("Red", "Green"))).matches("DEMO_album20d3g_\\d{7}"));
		// A reprint root is accepted, and its Finish Paper gives the letter p.
		String strReprint = REQUEST.replace("OrderIDRequest", "OrderIDReprint").replace("Red", "Paper");
		assertTrue(orderID("PxTestFulfillerHandler?Cmd=VarioRequestOrderID&XML=" + xml(strReprint)).matches("DEMO_album20d3p_\\d{7}"));
		assertEquals("-1", orderID("PxTestFulfillerHandler?Cmd=VarioRequestOrderID&XML=" + xml("<Other/>")));
	}

	@Test
	public void pixamicosCommandsGiveVarioOrderIDs() throws Exception
	{
		assertTrue(orderID("PxTestFulfillerHandler?Cmd=pixamicos&XML=" + xml(REQUEST)).startsWith("DEMO_album20d3r_"));
		String strReprint = REQUEST.replace("OrderIDRequest", "OrderIDReprint");
		// The reprint command keeps Finish Red, so its ID still has the letter r.
		assertTrue(orderID("PxTestFulfillerHandler?Cmd=pixamicos_reprint&XML=" + xml(strReprint)).startsWith("DEMO_album20d3r_"));
	}

	@Test
	public void westPressRequestOrderIDNeedsEveryParameter() throws Exception
	{
		String strQuery = "PxTestFulfillerHandler?Cmd=WestPressRequestOrderID&partner=wp&product=Cal&qty=3&pages=12&sides=d";
		// WestPress builds the ID from query parameters with upper-case letters: sides d becomes D
		// and binding p becomes P, giving wp_Cal12D3P_ and seven digits.
		assertTrue(orderID(strQuery + "&binding=p").matches("wp_Cal12D3P_\\d{7}"));
		// Dropping qty must fail with 500, and the body must name the missing parameter.
		String[] aReply = TestSite.get("/" + strQuery.replace("&qty=3", ""));
		assertEquals("500", aReply[0]);
		assertTrue(aReply[2].contains("qty"), aReply[2]);
	}

	@Test
	public void varioStatusMovesThroughPrintBindShipAndTracking() throws Exception
	{
		String strID = orderID("PxTestFulfillerHandler?Cmd=pixamicos&XML=" + xml(REQUEST));
		String strQuery = "/PxTestFulfillerHandler?Cmd=VarioRequestOrderStatus&ID=" + strID;
		String[] aStages = new String[5];
		for (int i = 0; i < 5; i++)
			aStages[i] = TestSite.get(strQuery)[2];
		assertTrue(aStages[0].contains("<Printing></Printing>"), aStages[0]);
		// Once printing is done, the Printing element holds a dd/dd/yyyy hh:mm:ss time. (?s) lets
		// .* span the reply's line breaks.
		assertTrue(aStages[1].matches("(?s).*<Printing>\\d\\d/\\d\\d/\\d{4} [\\d:]{8}</Printing>.*<Bindery></Bindery>.*"), aStages[1]);
		assertTrue(!aStages[2].contains("<Bindery></Bindery>") && aStages[2].contains("<Shipping></Shipping>"), aStages[2]);
		assertTrue(!aStages[3].contains("<Shipping></Shipping>") && aStages[3].contains("<TrackingNumber></TrackingNumber>"), aStages[3]);
		// The tracking number the Vario handler reports is the seven-digit tail of the order ID.
		String strNumber = strID.substring(strID.lastIndexOf('_') + 1);
		assertTrue(aStages[4].contains("<TrackingNumber>" + strNumber + "</TrackingNumber>"), aStages[4]);
		assertTrue(aStages[4].contains("<Shipper>FedEx</Shipper>"), aStages[4]);
		assertTrue(TestSite.get("/PxTestFulfillerHandler?Cmd=VarioRequestOrderStatus&ID=nope")[2].contains("<Status>-1</Status>"));
	}

	@Test
	public void westPressStatusMovesThroughPrintBindShip() throws Exception
	{
		String strID = orderID("PxTestFulfillerHandler?Cmd=WestPressRequestOrderID&partner=wp&product=Cal&qty=3&pages=12&sides=d&binding=p");
		String strQuery = "/PxTestFulfillerHandler?Cmd=WestPressRequestOrderStatus&order_id=" + strID;
		String[] aStages = new String[4];
		for (int i = 0; i < 4; i++)
			aStages[i] = TestSite.get(strQuery)[2];
		assertTrue(aStages[0].contains("<Printing></Printing>"), aStages[0]);
		assertTrue(aStages[1].contains("<Bindery></Bindery>") && !aStages[1].contains("<Printing></Printing>"), aStages[1]);
		assertTrue(aStages[2].contains("<Shipping></Shipping>") && !aStages[2].contains("<Bindery></Bindery>"), aStages[2]);
		// Unlike Vario, the WestPress reply has no tracking stage, and its final reply carries no
		// TrackingNumber element at all.
		assertTrue(!aStages[3].contains("<Shipping></Shipping>") && !aStages[3].contains("TrackingNumber"), aStages[3]);
		assertTrue(TestSite.get("/PxTestFulfillerHandler?Cmd=WestPressRequestOrderStatus&order_id=nope")[2].contains("<Status>-1</Status>"));
	}

	@Test
	public void unknownHandlerOrCommandAnswers404() throws Exception
	{
		// Both an unknown handler path and an unknown command on a known handler answer 404.
		assertEquals("404", TestSite.get("/NoSuchHandler?Cmd=RequestOrderID")[0]);
		assertEquals("404", TestSite.get("/PxSequelTestHandler?Cmd=NoSuchCommand")[0]);
		assertEquals("404", TestSite.get("/ONESRC?Cmd=updateOrderStatus")[0]);
	}
}
