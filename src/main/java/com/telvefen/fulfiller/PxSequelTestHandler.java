/*
 * Handles two XML-over-HTTP requests backed by the SqOrders table. One reads an order request,
 * builds a readable order ID string, stores it with the next numeric ID and returns it. The other
 * looks an order up by that string, reports its print, bind and ship dates, and then moves the
 * order one stage forward. Each method reads request parameters through getStrParam and uses the
 * inherited m_cDb connection. Each turns any Throwable into a -1 response rather than rethrowing
 * it, and ends by writing text/xml through m_con.
 */
package com.telvefen.fulfiller;

import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxWebContext;
import com.telvefen.core.PxXMLParser;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;

import javax.servlet.ServletContext;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public
class PxSequelTestHandler extends PxCommandHandler
{

	public PxSequelTestHandler(	ServletContext context,
								PxWebContext con,
								Connection dbConnection,
								PxImageSupport cFileFactory) throws Exception
	{
		super(context, con, dbConnection, cFileFactory);
	}

	/**
	 * Parses the XML parameter, checks the root element, and reads the order fields. It then takes
	 * the next numeric ID, composes the ID string, inserts both, and answers with the escaped
	 * string.
	 */
	public void onRequestOrderID()
		throws Exception
	{
		String strResponse = "";
		String strOrderID = "";
		try {
			StringReader reader;
			InputSource source;
			DOMParser parser;
			Document doc;
			Element root;
			String strBrand;
			String strProduct;
			int iPages;
			String strMode;
			int iQuantity;
			String strCovers;
			int iOrderID;

			reader = new StringReader(super.getStrParam("XML"));
			source = new InputSource(reader);
			parser = new DOMParser();
			// do not resolve external entities or DTDs from the request XML
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(source);
			doc = parser.getDocument();
			root = doc.getDocumentElement();
			if ( ! root.getTagName().equals("OrderIDRequest")) throw new Exception("XML is not an OrderIDRequest");
	
			strBrand = PxXMLParser.getElementContents(root, "Brand");
			strProduct = PxXMLParser.getElementContents(root, "Product");
			// A non-numeric Pages or Quantity value makes parseInt throw, and the catch below
			// turns that into a -1 response.
			iPages = Integer.parseInt(PxXMLParser.getElementContents(root, "Pages"));
			strMode = PxXMLParser.getElementContents(root, "Mode");
			iQuantity = Integer.parseInt(PxXMLParser.getElementContents(root, "Quantity"));
			strCovers = PxXMLParser.getElementContents(root, "Finish");
			PxXMLParser.getElementContents(root, "Comments");	// do nothing with this
			PxXMLParser.getElementContents(root, "TelvefenReference");	// do nothing with this

			// Kept only when SqOrders has no rows, so the first order ever issued gets 1000000.
			iOrderID = 1000000;
			{
				// Only the first row of the descending scan is read, which is the highest OrderID.
				// For example, if the highest is 1000041, this order gets 1000042.
				PreparedStatement pStmt = m_cDb.prepareStatement("select * from SqOrders order by OrderID desc");
				try {
					ResultSet rs = pStmt.executeQuery();
					try {
						if (rs.next()) {
							iOrderID = rs.getInt("OrderID");
							iOrderID++;
						}
					}finally{
						rs.close();
					}
				}finally{
					pStmt.close();
				}
			}

			// Example: Brand B1, Product Book, Pages 20, Mode Duplex, Quantity 3 and Finish red
			// give "B1_Book20d3r_1000042".
			strOrderID = strBrand + "_" + strProduct;
			strOrderID += Integer.toString(iPages);
			// The Mode test is case-sensitive, so "duplex" in lowercase is coded as "s".
			if (strMode.compareTo("Duplex") == 0){
				strOrderID += "d";
			}else{
				strOrderID += "s";
			}
			strOrderID += Integer.toString(iQuantity);
			// The finish tests ignore case, and any value other than the four listed is coded as
			// "k".
			if (strCovers.compareToIgnoreCase("Paper")==0){
				strOrderID += "p";
			}else if (strCovers.compareToIgnoreCase("Red")==0){
				strOrderID += "r";
			}else if (strCovers.compareToIgnoreCase("Green")==0){
				strOrderID += "g";
			}else if (strCovers.compareToIgnoreCase("Blue")==0){
				strOrderID += "b";
			}else{
				strOrderID += "k";
			}
			strOrderID += "_" + Integer.toString(iOrderID);

			{
				// The status request later finds the row by OrderIDString, so this string is the
				// key clients must send back.
				PreparedStatement pStmt = m_cDb.prepareStatement("insert into SqOrders (OrderID,OrderIDString) values (?,?)");
				try{
					int idx = 1;
					pStmt.setInt(idx++, iOrderID);
					pStmt.setString(idx++, strOrderID);
	
					pStmt.executeUpdate();
				}finally{
					pStmt.close();
				}
			}

			strResponse = "<OrderIDResponse>";
			// Brand and Product come straight from the request, so the string is escaped before it
			// goes into the XML reply.
			strResponse += PxUtility.XMLEscape(strOrderID);
			strResponse += "</OrderIDResponse>";
		}catch (Throwable t){
			// Parse errors, a wrong root element, bad numbers and database failures all end here.
			// The client gets -1 and the message is logged at level 8.
			strResponse = "<OrderIDResponse>-1</OrderIDResponse>";
			m_con.log(8, "Caught exception parsing order ID request - " + t.getMessage());
		}

		m_con.setContentType("text/xml");
		m_con.printString(strResponse);
	}

	/**
	 * Reports the stored stage dates for the ID parameter and then stamps the earliest missing
	 * stage with the current time. As a result, the response always shows the state from before
	 * this call.
	 */
	public void onRequestOrderStatus()
		throws Exception
	{
		String strResponse = "";
		try {
			String strOrderIDString;
			Timestamp dtPrintDate;
			Timestamp dtBindDate;
			Timestamp dtShipDate;

			strOrderIDString = super.getStrParam("ID");

			{
				PreparedStatement pStmt = m_cDb.prepareStatement("select * from SqOrders where OrderIDString=?");
				dtPrintDate = null;
				dtBindDate = null;
				dtShipDate = null;
				try {
					pStmt.setString(1, strOrderIDString);
					ResultSet rs = pStmt.executeQuery();
					try {
						// Only the first matching row is used. If no row matches, the exception
						// makes the catch block return a Status -1 response carrying this message.
						if (rs.next()) {
							dtPrintDate = rs.getTimestamp("PrintDate");
							dtBindDate = rs.getTimestamp("BindDate");
							dtShipDate = rs.getTimestamp("ShipDate");
						}else{
							throw new Exception("Unable to find order with ID = " + strOrderIDString);
						}
					}finally{
						rs.close();
					}
				}finally{
					pStmt.close();
				}
			}

			strResponse += "<OrderStatusResponse>\n";
			// Dates use the short date and time style of the JVM's default locale.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
			if (dtPrintDate == null){
				strResponse += " <Printing></Printing>\n";
			}else{
				strResponse += " <Printing>" + df.format(dtPrintDate) + "</Printing>\n";
			}
			if (dtBindDate == null){
				strResponse += " <Bindery></Bindery>\n";
			}else{
				strResponse += " <Bindery>" + df.format(dtBindDate) + "</Bindery>\n";
			}
			if (dtShipDate == null){
				strResponse += " <Shipping></Shipping>\n";
			}else{
				strResponse += " <Shipping>" + df.format(dtShipDate) + "</Shipping>\n";
			}
			strResponse += "</OrderStatusResponse>";
			m_con.log(8, "OrderStatusResponse = " + strResponse);

			// update the timestamps 
			if (dtPrintDate == null) {
				dtPrintDate = new Timestamp(System.currentTimeMillis());
			}else if (dtBindDate == null) {
				dtBindDate = new Timestamp(System.currentTimeMillis());
			}else if (dtShipDate == null) {
				dtShipDate = new Timestamp(System.currentTimeMillis());
			}
			{
				PreparedStatement pStmt = m_cDb.prepareStatement("update SqOrders set PrintDate=?,BindDate=?,ShipDate=? where OrderIDString=?");
				try{
					int idx = 1;
					if (dtPrintDate == null){
						// Stages not yet reached are written back as SQL NULL, so they stay empty
						// for the next request.
						pStmt.setNull(idx++,Types.DATE);
					}else{
						pStmt.setTimestamp(idx++, dtPrintDate);
					}
					if (dtBindDate == null){
						pStmt.setNull(idx++,Types.DATE);
					}else{
						pStmt.setTimestamp(idx++, dtBindDate);
					}
					if (dtShipDate == null){
						pStmt.setNull(idx++,Types.DATE);
					}else{
						pStmt.setTimestamp(idx++, dtShipDate);
					}
					pStmt.setString(idx++, strOrderIDString);
	
					pStmt.executeUpdate();
				}finally{
					pStmt.close();
				}
			}
		}catch (Throwable t){
			// The error shape replaces any partly built success response and adds Status and
			// Message elements that a successful reply does not have.
			strResponse = "<OrderStatusResponse>\n";
			strResponse += " <Status>-1</Status>\n";
			strResponse += " <Message>" + PxUtility.XMLEscape(t.getMessage()) + "</Message>\n";
			strResponse += "</OrderStatusResponse>";
		}

		m_con.setContentType("text/xml");
		m_con.printString(strResponse);
	}

}
