/*
 * Simulates a print fulfiller for two kinds of callers: it issues order IDs and reports order
 * status, and it stores each order in the SqOrders table over the shared connection m_cDb. To
 * issue an ID, getNextOrderId picks the next number, the request's product details are packed into
 * a readable string, and updateOrderId inserts the row. Status requests call getOrderStatus, which
 * finds that row by its string, returns its current stage and then moves it forward one stage, so
 * an order only advances when someone polls it. Every handler writes its reply as text/xml through
 * m_con.
 */
package com.telvefen.fulfiller;

import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxWebContext;
import com.telvefen.core.PxXMLParser;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.ServletContext;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Test fulfiller that answers order ID and order status requests.
 */

public class PxTestFulfillerHandler extends PxCommandHandler
{
	/**
	 * Initialize a fulfiller command handler
	 */
	public PxTestFulfillerHandler(ServletContext cContext, PxWebContext con,
		Connection cDb, PxImageSupport cImageSupport) throws Exception
	{
		super(cContext, con, cDb, cImageSupport);

	}
	
	/**
	 * Reads the rows with the highest OrderID first and uses only the first row, adding one to it;
	 * for example, a maximum of 1000041 gives 1000042, and an empty table gives the starting value
	 * 1000000.
	 */
	protected int getNextOrderId() throws Exception
	{
		int orderid = 1000000;
		PreparedStatement ps = super.m_cDb.prepareStatement(
			"select * from SqOrders order by OrderID desc");
		try
		{
			ResultSet rs = ps.executeQuery();
			try 
			{
				if (rs.next())
					orderid = (rs.getInt("OrderID") + 1);
			}
			finally
			{
				// The result set and the statement are closed in nested finally blocks, so both
				// are released even when reading the column throws.
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
		return orderid;		
	}

	/**
	 * Replaces the five XML special characters so that a value can be placed inside element text;
	 * for example, "A&B" becomes "A&amp;B". A null input returns null, and Java string
	 * concatenation then prints it as "null".
	 */
	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Inserts a new row that sets only the number and the descriptive string; the stage columns
	 * start as the database leaves them, and getOrderStatus later finds the row by the string.
	 */
	protected void updateOrderId(int orderid, String orderidstr) 
		throws Exception
	{
		PreparedStatement ps = super.m_cDb.prepareStatement(
			"insert into SqOrders (OrderID,OrderIDString) values (?,?)");
		try
		{
			ps.setInt(1, orderid);
			ps.setString(2, orderidstr);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Any failure is caught below and answered with -1 instead of an exception, including bad XML,
	 * the wrong root tag, a missing or non-numeric element, or a database error.
	 */
	public void onVarioRequestOrderID() throws Exception
	{
		String response = "";
		try
		{
			StringReader stringreader = new StringReader(super.getStrParam("XML"));
			InputSource inputsource = new InputSource(stringreader);
			DOMParser parser = new DOMParser();
			// Do not resolve external entities or DTDs from the request XML
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(inputsource);
			Document doc = parser.getDocument();
			Element root = doc.getDocumentElement();
			
			if (root.getTagName().equals("OrderIDRequest")
				|| root.getTagName().equals("OrderIDReprint"))
			{
				// Get all the elements from XML
				
				String strBrand = PxXMLParser.getElementContents(root, "Brand");
				String strProduct = PxXMLParser.getElementContents(root, "Product");
				// Integer.parseInt throws for non-numeric Pages or Quantity text, and that ends in
				// the -1 reply.
				int pages = Integer.parseInt(PxXMLParser.getElementContents(root, "Pages"));
				String strSides = PxXMLParser.getElementContents(root, "Mode");
				int qty = Integer.parseInt(PxXMLParser.getElementContents(root, "Quantity"));
				String strBinding = PxXMLParser.getElementContents(root, "Finish");
				// Comments and TelvefenReference are read but their values are not used.
				PxXMLParser.getElementContents(root, "Comments");
				PxXMLParser.getElementContents(root, "TelvefenReference");
				
				// Make the order ID
				
				int orderid = getNextOrderId();
				// Example: Brand "Acme", Product "Book", Pages 120, Mode "Duplex", Quantity 5,
				// Finish "red" and number 1000042 build "Acme_Book120d5r_1000042".
				String orderidstr = strBrand + "_" + strProduct;
				orderidstr += Integer.toString(pages);	
				// Mode is compared exactly and with case, so "duplex" or any other value adds "s".
				if (strSides.compareTo("Duplex") == 0)
					orderidstr += "d";
				else
					orderidstr += "s";
				orderidstr += Integer.toString(qty);
				// Finish is matched ignoring case; any unrecognised or empty finish maps to "k".
				if (strBinding.compareToIgnoreCase("Paper") == 0)
					orderidstr += "p";
				else if (strBinding.compareToIgnoreCase("Red") == 0)
					orderidstr += "r";
				else if (strBinding.compareToIgnoreCase("Green") == 0)
					orderidstr += "g";
				else if (strBinding.compareToIgnoreCase("Blue") == 0)
					orderidstr += "b";
				else
					orderidstr += "k";
				orderidstr += "_" + Integer.toString(orderid);
	
				// The row is inserted before the reply is built, so a failed insert also produces
				// -1.
				updateOrderId(orderid, orderidstr);
	
				response = "<OrderIDResponse>" + escapeXml(orderidstr) + "</OrderIDResponse>";
			}
			else 
				throw new Exception("XML is not an OrderIDRequest or OrderIDReprint");
		}
		catch (Throwable e)
		{
			// Catching Throwable turns Errors into the -1 reply as well, not just exceptions.
			response = "<OrderIDResponse>-1</OrderIDResponse>";

			super.m_con.log(8, "Caught exception parsing order ID request - " + e.getMessage());
		
		}
		super.m_con.setContentType("text/xml");
		super.m_con.printString(response);
	}
	
	public void onpixamicos() throws Exception
	{
		// Shares one body with the reprint command, so each call allocates a fresh order number
		// and inserts a new row.
		onVarioRequestOrderID();
	}
	
	public void onpixamicos_reprint() throws Exception
	{
		// A reprint runs the same path, so it also creates a new order instead of reusing an
		// earlier one.
		onVarioRequestOrderID();
	}

	/**
	 * Takes plain form parameters instead of XML and copies sides and binding into the ID after
	 * uppercasing them. Unlike the XML handler, on failure it logs and rethrows, so nothing is
	 * printed here and the caller receives the exception.
	 */
	public void onWestPressRequestOrderID() throws Throwable
	{
		String response = "";
		try
		{
			// Get all the parameters from the form
			
			String partner = super.getStrParam("partner");
			String strProduct = super.getStrParam("product");
			int qty = super.getIntParam("qty");
			int pages = super.getIntParam("pages");
			String strSides = super.getStrParam("sides");
			String strBinding = super.getStrParam("binding");
			super.m_con.log(8, 
				"partner=" + partner + 
				"&product=" + strProduct +
				"&qty=" + Integer.toString(qty) +
				"&pages=" + Integer.toString(pages) +
				"&sides=" + strSides + 
				"&binding=" + strBinding);

			// Make the order ID
			
			int orderid = getNextOrderId();
			// Example: partner "wp", product "Card", pages 2, sides "d", qty 100, binding "k" and
			// number 1000000 build "wp_Card2D100K_1000000".
			String orderidstr = partner + "_" + strProduct;
			orderidstr += Integer.toString(pages);
			orderidstr += strSides.toUpperCase();
			orderidstr += Integer.toString(qty);
			orderidstr += strBinding.toUpperCase();
			orderidstr += "_" + Integer.toString(orderid);

			updateOrderId(orderid, orderidstr);

			response = "<OrderIDResponse>" + escapeXml(orderidstr) + "</OrderIDResponse>";
		}
		catch (Throwable e)
		{
			response = "<OrderIDResponse>-1</OrderIDResponse>";

			super.m_con.log(8, "Caught exception parsing order ID request - " 
				+ e.getMessage());
				
			throw e;
		}
		super.m_con.setContentType("text/xml");
		super.m_con.printString(response);
	}
	
	/**
	 * Returns the row as it stood before this call, then advances it by exactly one stage: print
	 * date, then bind date, then ship date, then tracking number and shipper. A new order polled
	 * four times therefore reports empty, printed, bound and shipped in that order. Once every
	 * stage is set, the update writes back the same values. If no row matches, it throws.
	 */
	protected TelvefenFulfiller.OrderStatus getOrderStatus(String orderid) throws Exception
	{
		// Source order status from database
		
		Timestamp cPrintDate = null;
		Timestamp cBindDate = null;
		Timestamp cShipDate = null; 
		String strTrackingNumber = null;
		String strShipper = null;
		
		PreparedStatement ps = super.m_cDb.prepareStatement("select * from SqOrders where OrderIDString=?");
		try
		{
			ps.setString(1, orderid);
			ResultSet rs = ps.executeQuery();
			try
			{
				if (rs.next())
				{
					cPrintDate = rs.getTimestamp("PrintDate");
					cBindDate = rs.getTimestamp("BindDate");
					cShipDate = rs.getTimestamp("ShipDate"); 
					strTrackingNumber = rs.getString("TrackingNumber");
					strShipper = rs.getString("Shipper");
				}
				else throw new Exception("Unable to find order with ID = " + orderid);
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
		
		// Build response package
		
		TelvefenFulfiller.OrderStatus status = new TelvefenFulfiller.OrderStatus();
		status.m_cPrintDate = cPrintDate;
		status.m_cBindDate = cBindDate;
		status.m_cShipDate = cShipDate; 
		status.m_strTrackingNumber = strTrackingNumber;
		status.m_strShipper = strShipper;

		// Update order -- ie. simulate one step forward

		if (cPrintDate == null)
			cPrintDate = new Timestamp(System.currentTimeMillis());
		else if (cBindDate == null)
			cBindDate = new Timestamp(System.currentTimeMillis());
		else if (cShipDate == null)
			cShipDate = new Timestamp(System.currentTimeMillis());
		else if (strTrackingNumber == null)
		{
			// The tracking number is the text after the last underscore, for example "1000042"
			// from "Acme_Book120d5r_1000042"; if there is no underscore, lastIndexOf returns -1
			// and the whole string is used.
			strTrackingNumber = orderid.substring(orderid.lastIndexOf("_") + 1);
			strShipper = "FedEx";
		}

		ps = super.m_cDb.prepareStatement("update SqOrders set PrintDate=?,BindDate=?,ShipDate=?,TrackingNumber=?,Shipper=? where OrderIDString=?");
		try
		{
			// Each parameter must be bound, so fields that are still null are sent as explicit SQL
			// NULLs and the row keeps its unset stages.
			if (cPrintDate == null)
				ps.setNull(1, Types.DATE);
			else ps.setTimestamp(1, cPrintDate);
			
			if (cBindDate == null)
				ps.setNull(2, Types.DATE);
			else ps.setTimestamp(2, cBindDate);
			
			if (cShipDate == null)
				ps.setNull(3, Types.DATE);
			else ps.setTimestamp(3, cShipDate);
			
			if (strTrackingNumber == null)
				ps.setNull(4, Types.VARCHAR);
			else ps.setString(4, strTrackingNumber);
			
			if (strShipper == null)
				ps.setNull(5, Types.VARCHAR);
			else ps.setString(5, strShipper);
			
			ps.setString(6, orderid);
			
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
		return status;
	}

	/**
	 * Looks up the order by the ID parameter, which also advances it one stage, and reports all
	 * five fields, writing an empty element where a value is null. Dates use a fixed
	 * month/day/year pattern with 24-hour time, independent of locale.
	 */
	public void onVarioRequestOrderStatus() throws Exception
	{
		String response = "";
		try
		{
			// Get order status
			
			TelvefenFulfiller.OrderStatus status = getOrderStatus(super.getStrParam("ID"));
					
			// Build response package

			response = "<OrderStatusResponse>\n";
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			if (status.m_cPrintDate == null)
				response += " <Printing></Printing>\n";
			else response += " <Printing>" + df.format(status.m_cPrintDate) + "</Printing>\n";

			if (status.m_cBindDate == null)
				response += " <Bindery></Bindery>\n";
			else response += " <Bindery>" + df.format(status.m_cBindDate) + "</Bindery>\n";

			if (status.m_cShipDate == null)
				response += " <Shipping></Shipping>\n";
			else response += " <Shipping>" + df.format(status.m_cShipDate) + "</Shipping>\n";

			if (status.m_strTrackingNumber == null)
				response += " <TrackingNumber></TrackingNumber>\n";
			else response += " <TrackingNumber>" + escapeXml(status.m_strTrackingNumber) + "</TrackingNumber>\n";

			if (status.m_strShipper == null)
				response += " <Shipper></Shipper>\n";
			else response += " <Shipper>" + escapeXml(status.m_strShipper) + "</Shipper>\n";

			response += "</OrderStatusResponse>";

			super.m_con.log(8, "OrderStatusResponse = " + response);
		}
		catch (Throwable e)
		{
			// Build response package

			response = "<OrderStatusResponse>\n"
				+ " <Status>-1</Status>\n"
				+ " <Message>" + escapeXml(e.getMessage()) + "</Message>\n"
				+ "</OrderStatusResponse>";
		}
		super.m_con.setContentType("text/xml");
		super.m_con.printString(response);
	}

	/**
	 * Looks up the order by order_id and advances it just as the other status handler does, but
	 * reports only the three dates. The tracking number and shipper are still set on the fourth
	 * poll; they are simply not included here.
	 */
	public void onWestPressRequestOrderStatus() throws Exception
	{
		String response = "";
		try
		{
			// Get order status
			
			TelvefenFulfiller.OrderStatus status = getOrderStatus(super.getStrParam("order_id"));
					
			// Build response package

			response = "<OrderStatusResponse>\n";
			// The SHORT date-time format depends on the server's default locale, so the reply text
			// can differ between machines.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			if (status.m_cPrintDate == null)
				response += " <Printing></Printing>\n";
			else response += " <Printing>" + df.format(status.m_cPrintDate) + "</Printing>\n";

			if (status.m_cBindDate == null)
				response += " <Bindery></Bindery>\n";
			else response += " <Bindery>" + df.format(status.m_cBindDate) + "</Bindery>\n";

			if (status.m_cShipDate == null)
				response += " <Shipping></Shipping>\n";
			else response += " <Shipping>" + df.format(status.m_cShipDate) + "</Shipping>\n";

			response += "</OrderStatusResponse>";

			super.m_con.log(8, "OrderStatusResponse = " + response);
		}
		catch (Throwable e)
		{
			// Build response package

			response = "<OrderStatusResponse>\n"
				+ " <Status>-1</Status>\n"
				+ " <Message>" + escapeXml(e.getMessage()) + "</Message>\n"
				+ "</OrderStatusResponse>";
		}
		super.m_con.setContentType("text/xml");
		super.m_con.printString(response);
	}
	
}
