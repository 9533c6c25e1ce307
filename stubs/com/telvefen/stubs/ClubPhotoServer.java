// Stand-in for the ClubPhoto order server: takes order XML posted as form field "xml" at /order
// and answers status queries at /status?affiliateID=…&orderID=… (Printing on the first ask,
// Shipped after that). JDK HttpServer on port 8091; orders are kept in memory only.
package com.telvefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClubPhotoServer
{
	public static final int PORT = 8091;

	/** One received order: its affiliate, package and Print item ids, and how often it was asked for. */
	protected static class ClubOrder
	{
		public String m_strAffiliateID;
		public String m_strOrderID;
		public String m_strPackageID;
		public Vector<String> m_vItemIDs = new Vector<String>();
		public int m_iStatusAsks;
		public String m_strShipDate;
	}

	private static Hashtable<String, ClubOrder> m_cOrders = new Hashtable<String, ClubOrder>();

	public static HttpServer start(int iPort) throws Exception
	{
		HttpServer cServer = HttpServer.create(new InetSocketAddress(iPort), 0);
		cServer.createContext("/order", ClubPhotoServer::onOrder);
		cServer.createContext("/status", ClubPhotoServer::onStatus);
		cServer.start();
		return cServer;
	}

	public static void main(String[] args) throws Exception
	{
		start(PORT);
		System.out.println("ClubPhoto stand-in listening on port " + PORT + ": POST /order, GET /status?");
	}

	/** POST /order with form field xml: keeps the order; 400 with the reason when it is not a usable Order. */
	private static void onOrder(HttpExchange cExchange) throws java.io.IOException
	{
		try
		{
			if (!cExchange.getRequestMethod().equals("POST"))
			{
				answer(cExchange, 405, "text/plain", "POST an order as form field xml");
				return;
			}
			String strBody = new String(cExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String strXML;
			try
			{
				strXML = getParam(strBody, "xml");
			}
			catch (IllegalArgumentException e)
			{
				answer(cExchange, 400, "text/plain", "form data does not decode: " + e.getMessage());
				return;
			}
			if (strXML == null)
			{
				answer(cExchange, 400, "text/plain", "no form field xml");
				return;
			}

			Document cDoc;
			try
			{
				DocumentBuilderFactory cFactory = DocumentBuilderFactory.newInstance();
				cDoc = cFactory.newDocumentBuilder().parse(new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8)));
			}
			catch (Exception e)
			{
				answer(cExchange, 400, "text/plain", "order XML does not parse: " + e.getMessage());
				return;
			}
			Element cRoot = cDoc.getDocumentElement();
			if (!cRoot.getTagName().equals("Order"))
			{
				answer(cExchange, 400, "text/plain", "root element is " + cRoot.getTagName() + ", not Order");
				return;
			}
			ClubOrder cOrder = new ClubOrder();
			cOrder.m_strAffiliateID = cRoot.getAttribute("AffiliateID");
			cOrder.m_strOrderID = cRoot.getAttribute("OrderID");
			if (cOrder.m_strOrderID.length() == 0)
			{
				answer(cExchange, 400, "text/plain", "Order has no OrderID");
				return;
			}
			NodeList nlPackages = cRoot.getElementsByTagName("Package");
			if (nlPackages.getLength() < 1)
			{
				answer(cExchange, 400, "text/plain", "Order has no Package");
				return;
			}
			Element cPackage = (Element) nlPackages.item(0);
			cOrder.m_strPackageID = cPackage.getAttribute("PackageID");
			NodeList nlPrints = cPackage.getElementsByTagName("Print");
			for (int i = 0; i < nlPrints.getLength(); i++)
				cOrder.m_vItemIDs.add(((Element) nlPrints.item(i)).getAttribute("ItemID"));

			m_cOrders.put(cOrder.m_strOrderID, cOrder);
			System.out.println("ClubPhoto order " + cOrder.m_strOrderID + " (affiliate " + cOrder.m_strAffiliateID +
				"): " + cOrder.m_vItemIDs.size() + " print(s)");
			answer(cExchange, 200, "text/plain", "OK");
		}
		catch (Exception e)
		{
			answer(cExchange, 500, "text/plain", "server error: " + e);
		}
	}

	/** GET /status?affiliateID=…&orderID=…: the order's shipment, or an Error element. */
	private static void onStatus(HttpExchange cExchange) throws java.io.IOException
	{
		String strQuery = cExchange.getRequestURI().getRawQuery();
		String strAffiliateID = null;
		String strOrderID = null;
		try
		{
			strAffiliateID = getParam(strQuery, "affiliateID");
			strOrderID = getParam(strQuery, "orderID");
		}
		catch (IllegalArgumentException e)
		{
			// an undecodable query is answered like a missing parameter
		}
		String strXML;
		ClubOrder cOrder = (strOrderID == null) ? null : m_cOrders.get(strOrderID);
		if (strAffiliateID == null || strOrderID == null)
			strXML = "<Error>affiliateID and orderID are required</Error>";
		else if (cOrder == null)
			strXML = "<Error>unknown order " + xmlEscape(strOrderID) + "</Error>";
		else if (!cOrder.m_strAffiliateID.equals(strAffiliateID))
			strXML = "<Error>order " + xmlEscape(strOrderID) + " does not belong to affiliate " + xmlEscape(strAffiliateID) + "</Error>";
		else
		{
			String strStatus, strShipDate, strTracking;
			synchronized (cOrder)
			{
				cOrder.m_iStatusAsks++;
				if (cOrder.m_iStatusAsks == 1)
				{
					strStatus = "Printing";
					strShipDate = "";
					strTracking = "";
				}
				else
				{
					if (cOrder.m_strShipDate == null)
						cOrder.m_strShipDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					strStatus = "Shipped";
					strShipDate = cOrder.m_strShipDate;
					strTracking = "CP" + cOrder.m_strOrderID;
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" ?>\n<Status>\n <Shipment>\n");
			sb.append("  <PackageID>" + xmlEscape(cOrder.m_strPackageID) + "</PackageID>\n");
			sb.append("  <Status>" + strStatus + "</Status>\n");
			sb.append("  <ShipDate>" + strShipDate + "</ShipDate>\n");
			sb.append("  <TrackingNumber>" + xmlEscape(strTracking) + "</TrackingNumber>\n");
			for (int i = 0; i < cOrder.m_vItemIDs.size(); i++)
				sb.append("  <Item><ItemID>" + xmlEscape(cOrder.m_vItemIDs.elementAt(i)) + "</ItemID></Item>\n");
			sb.append(" </Shipment>\n</Status>\n");
			strXML = sb.toString();
		}
		answer(cExchange, 200, "text/xml", strXML);
	}

	/** The URL-decoded value of a name=value pair in a form body or query, or null. */
	private static String getParam(String strForm, String strName)
	{
		String strValue = LoggingServer.getParam(strForm, strName);
		return strValue == null ? null : URLDecoder.decode(strValue, StandardCharsets.UTF_8);
	}

	private static String xmlEscape(String str)
	{
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void answer(HttpExchange cExchange, int iStatus, String strContentType, String strBody) throws java.io.IOException
	{
		byte[] aBody = strBody.getBytes(StandardCharsets.UTF_8);
		cExchange.getResponseHeaders().set("Content-Type", strContentType);
		cExchange.sendResponseHeaders(iStatus, aBody.length);
		OutputStream out = cExchange.getResponseBody();
		out.write(aBody);
		out.close();
	}
}
