/*
 * Talks to an external print fulfiller for telvefen orders over HTTP and FTP, using endpoints and
 * credentials read from the Properties passed to init. GetOrderID turns an order into a product
 * code, a sheet or page count, a binding mode and a finish, then wraps these with shipping details
 * in an XML request. It posts that request as a form field and reads the order ID from the XML
 * reply. SendViaFTP uploads a finished file, GetOrderStatus reads back dates and a tracking
 * number, and the two colour methods map the cover colour to values for the binding.
 */
package com.telvefen.fulfiller;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.telvefen.commerce.PxOrderCalculator;
import com.telvefen.core.PxHttpRequest;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxXMLParser;

import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import org.w3c.dom.NodeList;

/**
 * Holds only what init stores, so init must run before any other method, because each of those
 * reads m_cProps.
 */
public class VarioFulfillment
    implements JTelvefenPrintFulfiller
{
    /**
     * Keeps references to the caller's mapper, logger and properties rather than copying them; the
     * logger may be null, and every log call checks for that.
     */
    public void init (PxUtility.FilenameMapper cMapper, PxUtility.Logger cLogger, String strName, Properties cFulfillerProps) throws Exception
    {
        m_cMapper = cMapper;
        m_cLogger = cLogger;
        m_cImageSupport = null;
        
        m_cProps = cFulfillerProps;
    }


public String
GetOrderID (TelvefenFulfiller.OrderInfo cOrder) throws Exception
{
    // Mode stays "Double" for every product type except ALBUM. An unknown product type sends an
    // empty product and finish along with the raw page count.
    String                      strProduct = "", strFinish = "", strMode = "Double";
    
    // Translate the product type.
    int iPages = cOrder.m_iNumPages;
    // ALBUM 130 is matched before the general album branch, so it keeps the raw page count, an
    // empty finish and Double mode.
    if (cOrder.m_strProductType.compareTo ("ALBUM") == 0 && cOrder.m_iProductID==130) {
        strProduct = "5x5pocket";
    } else if (cOrder.m_strProductType.compareTo ("ALBUM") == 0) {
        // The album code is a material letter (m, l or c), then d or s for duplex or single, then
        // optional letters, then "album". For example, product 121 in leather, duplex, gives
        // "l"+"d"+"p" = "ldpalbum", and product 110 in cloth, simplex, gives "cstlalbum".
        String strSubProduct, strMaterial;
        if (cOrder.m_iProductID == 120)
            strMaterial = "m";
        else if(cOrder.m_strCoverType.equalsIgnoreCase("Leather") == true)
            strMaterial = "l";
        else
            strMaterial = "c";
        
        if (cOrder.m_bPrintDuplex == true)
            strSubProduct = strMaterial + "d";
        else
            strSubProduct = strMaterial + "s";
        
        if(cOrder.m_iProductID == 110 )
            strSubProduct += "t";
        if(cOrder.m_iProductID == 113 || cOrder.m_iProductID == 130)
            strSubProduct += "d";
        
        // Products 110, 111 and 113 take "l"; the others take "p" except 120, which takes no
        // letter, so 120 duplex gives "mdalbum".
        if(cOrder.m_iProductID != 110 && cOrder.m_iProductID != 111 && cOrder.m_iProductID != 113 )
        {
            if(cOrder.m_iProductID != 120)
                strSubProduct += "p";
        } else
        {
            strSubProduct += "l";
        }
        strProduct = strSubProduct + "album";
        if (cOrder.m_iProductID == 120)
            strFinish = "Mylar";
        else
            strFinish = cOrder.m_strCoverColor;
        if (cOrder.m_bPrintDuplex == true)
            strMode = "Double";
        else
            strMode = "Single";

        // Adds pages beyond the customer's own, doubled when duplex: products 120 and 110 add 2 (4
        // duplex), and the rest add 1 (2 duplex).
        if(cOrder.m_iProductID == 120) {
            iPages += 2;
            
            if(cOrder.m_bPrintDuplex == true)
                iPages += 2;
        } else if(cOrder.m_iProductID == 110) {
    		iPages += 2;
    
    		if(cOrder.m_bPrintDuplex == true)
        		iPages += 2;
        } else {
            iPages++;

            if (cOrder.m_bPrintDuplex == true)
                iPages++;
        }
        
        // Convert page count to sheet count.
        iPages = (iPages+1)/2;
        // A duplex sheet count is forced even. For example, 20 pages on product 121 duplex gives
        // 20+2 = 22, then (22+1)/2 = 11 sheets, then 12.
        if (cOrder.m_bPrintDuplex && iPages%2==1)
            iPages++;
    } else if (cOrder.m_strProductType.compareTo ("CALNDR") == 0) {
        // Product IDs above 807 use the "b" variant of each calendar code; MINICAL wins over the
        // 18-page check.
        if(cOrder.m_iProductID <= 807)
        {
            if(cOrder.m_strProductCode.equalsIgnoreCase("MINICAL") == true)
                strProduct = "mcal";
            else if (iPages == 18)
                strProduct = "ecal";
            else
                strProduct = "fcal";
        } else
        {
            if(cOrder.m_strProductCode.equalsIgnoreCase("MINICAL") == true)
                strProduct = "mbcal";
            else if (iPages == 18)
                strProduct = "ebcal";
            else
                strProduct = "fbcal";
        }
        strFinish = "SaddleStitch";
        // Calendars send twice the page count plus 5, so 18 pages gives 41.
        iPages = (iPages * 2) + 5;
    } else if (cOrder.m_strProductType.compareTo ("CARD") == 0) {
        // The card code carries the package number, e.g. package 25 gives "ncds25", with a fixed
        // page count of 5.
        strProduct = "ncds" + Integer.toString(cOrder.m_iPackage);
        strFinish = "Score";
        iPages = 5;
    }

    // See if the ship account or e-mail were overridden in configuration.
    String strShipAccount = m_cProps.getProperty("telvefen.fulfillment.Vario.shipAccount");
    String strEMail = m_cProps.getProperty("telvefen.fulfillment.Vario.eMail");
    
    // Generate the XML request packet for the order.
    String strRootTag = "";
    String strXMLHead = "";
    String strReference = "";
    // A reprint is detected only when the comments begin with "REPRINT"; the word appearing later
    // does not count.
    if (cOrder.m_strComments.indexOf("REPRINT") == 0) {
    	strRootTag = "OrderIDReprint";
    	
    	// Extract the reprinted order ID from the fulfiller order ID field.
    	String strOldOrderID = "";
    	if (cOrder.m_strFulfillerOrderID != null) {
    		strOldOrderID = cOrder.m_strFulfillerOrderID;
    		// Only the text after the last underscore is sent as the old ID, e.g. "ABC_1234" gives
    		// "1234"; an ID without an underscore is sent whole.
    		int iPos = strOldOrderID.lastIndexOf("_");
    		if (iPos != -1) {
    			// Order ID must be trimmed to trailing digits.
    			strOldOrderID = strOldOrderID.substring(iPos + 1);
    		}
    	}
    	
    	// Extract the issue comments from the comments field.
    	String strIssues = "";
    	// Issue text is everything after the first comma, e.g. "REPRINT,torn cover" gives "torn
    	// cover"; with no comma the issues are empty.
    	int iPos = cOrder.m_strComments.indexOf(",");
    	if (iPos != -1) {
    		strIssues = cOrder.m_strComments.substring(iPos + 1);
    	}
    	
        strXMLHead = 
        		"<" + strRootTag + ">\n" +
        		"<OrderID>" + strOldOrderID + "</OrderID>\n" +
        		"<IssueComments>" + PxUtility.XMLEscape (strIssues) + "</IssueComments>\n";
        
        strReference = cOrder.m_strOrderID;
    } else {
    	strRootTag = "OrderIDRequest";
    
    	strXMLHead = 
        		"<" + strRootTag + ">\n";
    	
        strReference = cOrder.m_strOrderID;
    }
    
    // The Comments element repeats the full comments, including any REPRINT prefix and issue text.
    String strXML = 
    		strXMLHead +
    		" <Brand>" + cOrder.m_strPartnerCode + "</Brand>\n" +
    		" <Product>" + strProduct + "</Product>\n" +
    		" <Pages>" + Integer.toString (iPages) + "</Pages>\n" +
    		" <Mode>" + strMode + "</Mode>\n" +
    		" <Quantity>" + Integer.toString (cOrder.m_iQuantity) + "</Quantity>\n" +
    		" <Finish>" + strFinish + "</Finish>\n" +
    		" <Comments>" + PxUtility.XMLEscape (cOrder.m_strComments) + "</Comments>\n" +
    		" <TelvefenReference>" + strReference + "</TelvefenReference>\n";
    // The configured ship account is added only when it is non-empty, and it is inserted as is,
    // without XMLEscape.
    if(strShipAccount != null && strShipAccount.length() != 0)
        strXML += 
	    		"<ShipAccount>" + strShipAccount + "</ShipAccount>\n";
    
    // Ship cost is converted to whole cents with rounding before formatting, so 12.499 becomes
    // 1250.
    strXML +=
    		" <ShipMethod>" + cOrder.m_strShipMethod + "</ShipMethod>\n" +
    		" <ShipWeight>" + cOrder.m_iShipWeight + "</ShipWeight>\n" +
    		" <ShipCost>" + PxOrderCalculator.PriceToString ((int) Math.round (cOrder.m_fShipCost*100.0)) + "</ShipCost>\n" +
	    		" <ShipToAddress>\n" +
	    		"  <Name>" + PxUtility.XMLEscape (cOrder.m_strShipName) + "</Name>\n" +
	    		"  <Company>" + PxUtility.XMLEscape (cOrder.m_strShipCompany) + "</Company>\n" +
	    		"  <Address1>" + PxUtility.XMLEscape (cOrder.m_strShipAddress1) + "</Address1>\n" +
	    		"  <Address2>" + PxUtility.XMLEscape (cOrder.m_strShipAddress2) + "</Address2>\n" +
	    		"  <City>" + PxUtility.XMLEscape (cOrder.m_strShipCity) + "</City>\n" +
	    		"  <State>" + PxUtility.XMLEscape (cOrder.m_strShipState) + "</State>\n" +
	    		"  <Zip>" + PxUtility.XMLEscape (cOrder.m_strShipZip) + "</Zip>\n" +
	    		"  <Country>" + PxUtility.XMLEscape (cOrder.m_strShipCountry) + "</Country>\n";
    // A non-empty configured e-mail replaces the customer's address and is inserted without
    // escaping.
    if(strEMail != null && strEMail.length() != 0)
        strXML +=
	    		"  <EMail>" + strEMail + "</EMail>\n";
    else
        strXML +=
	    		"  <EMail>" + PxUtility.XMLEscape (cOrder.m_strUserEmail) + "</EMail>\n";
    strXML +=
	    		"  <Phone>" + PxUtility.XMLEscape (cOrder.m_strUserPhone) + "</Phone>\n" +
	    		" </ShipToAddress>\n" +
    		" <ShipFromAddressee>Telvefen Fulfillment</ShipFromAddressee>\n" +
    		"</" + strRootTag + ">";

    // Send the order header request to the server over the HTTP interface.
    String strServer = m_cProps.getProperty("telvefen.fulfillment.Vario.serverOrderIdRequestURL");

    // The request URL is mandatory; nothing is sent without it.
    if (strServer == null)
        throw new Exception ("No site property for telvefen.fulfillment.Vario.serverOrderIdRequestURL has been configured");
    
    // Reprints go to the reprint script instead.
    if (strRootTag.equals("OrderIDReprint")) {
		// For reprints, the first occurrence of the nine-character segment in the URL gets
		// "_reprint" appended, and the remainder after it is kept. A URL without that segment is
		// used unchanged.
		int iPos = strServer.indexOf("pixamicos");
		if (iPos != -1) {
			strServer = strServer.substring(0, iPos) + "pixamicos_reprint" + strServer.substring(iPos + 9);
		}
    }
    
    System.out.println (strServer);
    // get the XML from Vario.
    strXML = URLEncoder.encode(strXML);
    PxHttpRequest              cRequest = new PxHttpRequest (strServer);
    cRequest.setMethod ("POST");
    cRequest.setRequestData ("XML=" + strXML);
    cRequest.doRequest ();
    
    // Sanity check the returned results.
    if (cRequest.getContentType ().equals ("text/xml") == false)
        throw new Exception ("Unexpected return type from Vario server of " + cRequest.getContentType ());
    
    // we got the order ID. so now parse the response...
    String strOrderID = "";
    // The raw reply is logged at level 8 before parsing, so it is available even when parsing or
    // validation fails.
    if (m_cLogger != null)
        m_cLogger.log (8, "Got order ID response - " + cRequest.getResponseString ());
    
    // Put the string into a XML parser.
    java.io.StringReader        cSource = new java.io.StringReader (cRequest.getResponseString ());
    org.xml.sax.InputSource     cSaxSrc = new org.xml.sax.InputSource (cSource);
    org.apache.xerces.parsers.DOMParser cParser = new org.apache.xerces.parsers.DOMParser ();
    cParser.parse (cSaxSrc);
    org.w3c.dom.Document        cDoc = cParser.getDocument ();
    org.w3c.dom.Element         cRoot = cDoc.getDocumentElement ();

    // Sanity check the parsed data.
    if(cRoot.getTagName ().equals ("OrderIDResponse") == false &&
    	cRoot.getTagName ().equals ("OrderIDReprintResponse") == false )
        throw new Exception ("XML is not an <OrderIDResponse> or <OrderIDReprintResponse>");
    
    // The order ID is the value of the root element's first child node, so the reply is expected
    // to carry the ID as text directly inside the root.
    org.w3c.dom.Node cNode = cRoot.getChildNodes ().item (0);
    if(cNode == null)
        throw new Exception ("XML is not an <OrderIDResponse>");
    strOrderID = cNode.getNodeValue ();

    if (m_cLogger != null)
        m_cLogger.log (8, "OrderID is " + strOrderID);
    
    // Validate the response
    // Get the last portion of the orderID string beyond the last "_" if any
    String strOrderIDTail = strOrderID;
    // The ID is checked by its text after the last underscore, minus 1000. "ORD_1005" gives 5 and
    // is accepted, "ORD_998" gives -2 and throws, and a non-numeric tail leaves the status at 0
    // and is accepted.
    int iOrderIDStatus = 0;
    try
    {
        int iPos = strOrderIDTail.lastIndexOf("_");
        if(iPos != -1)
            strOrderIDTail = strOrderIDTail.substring(iPos + 1);
        iOrderIDStatus = Integer.parseInt(strOrderIDTail);
        iOrderIDStatus -= 1000;
    } catch(Throwable t)
    {
        // A non-numeric order ID is accepted as is.
    }
    if(iOrderIDStatus < 0)
    {
        throw new Exception("Error fetching order ID.  Status is " + strOrderID + " (" + strOrderIDTail + ")");
    }
    return strOrderID;
}

/**
 * Uploads a local file under the given remote name into the directory named by the path of the
 * configured FTP URL.
 */
public void SendViaFTP (String strLocalFile, String strFileName) throws Exception
{
    String strServer = m_cProps.getProperty("telvefen.fulfillment.Vario.serverFtpURL");
    if(strServer  == null)
        throw new Exception ("No site property for telvefen.fulfillment.Vario.serverFtpURL has been configured");
    
    // Only the host and path of the URL are used; the scheme must be FTP in any letter case.
    URL cURL = new URL (strServer);
    if(cURL.getProtocol().compareToIgnoreCase("FTP") != 0)
        throw new Exception ("Site property for telvefen.fulfillment.Vario.serverFTPURL is not an FTP URL");

    // Get the username to use.        
    String strUser = m_cProps.getProperty("telvefen.fulfillment.Vario.serverFtpUser");
    if(strUser  == null)
        throw new Exception ("No site property for telvefen.fulfillment.Vario.serverFtpUser has been configured");

    // Get the password to use.        
    String strPwd = m_cProps.getProperty("telvefen.fulfillment.Vario.serverFtpPwd");
    if(strPwd  == null)
        throw new Exception ("No site property for telvefen.fulfillment.Vario.serverFtpPwd has been configured");
    
    // Connect to the server.
    FTPClient              cClient = new FTPClient (cURL.getHost ());
    // Login, binary mode, change of directory and upload run in order, and quit in finally closes
    // the session even if one of them throws.
    try
    {
        cClient.login (strUser, strPwd);
        // Binary mode sends the file bytes unchanged, with no line-ending conversion.
        cClient.setType (FTPTransferType.BINARY);
        cClient.chdir (cURL.getPath ());
        cClient.put (strLocalFile, strFileName);
    } finally
    {
        cClient.quit ();
    }
}

/**
 * Fetches an order's status by GET and fills an OrderStatus with print, bind and ship dates and a
 * tracking number.
 */
public TelvefenFulfiller.OrderStatus GetOrderStatus (String strOrderID) throws Exception
{
    String strServer = m_cProps.getProperty("telvefen.fulfillment.Vario.serverOrderStatusRequestURL");
    if(strServer  == null)
        throw new Exception ("No site property for telvefen.fulfillment.Vario.serverOrderStatusRequestURL has been configured");

    // get the order status for an order from Vario.
    String strURL = PxUtility.ReplaceStrings (strServer, "***ID***", strOrderID);
    // The configured URL is a template whose ***ID*** marker is replaced by the order ID.
    PxHttpRequest              cRequest = new PxHttpRequest (strURL);
    cRequest.setMethod ("GET");
    cRequest.doRequest ();
    
    // Sanity check the returned results.
    if (cRequest.getContentType ().equals ("text/xml") == false)
        throw new Exception ("Unexpected return type from Vario server of " + cRequest.getContentType ());
    
    if (m_cLogger != null)
        m_cLogger.log (8, "Got order status response - " + cRequest.getResponseString ());

    // Put the string into a XML parser.
    PxXMLParser                 cParser = new PxXMLParser ();
    cParser.parse (cRequest.getResponseString ());

    // Sanity check the parsed data.
    
    NodeList                    cRoot;

    // The reply must contain at least one OrderStatusResponse node; its first one is read for
    // every field below.
    cRoot = cParser.getNode (null,0,"OrderStatusResponse");
    if(cRoot == null || cRoot.getLength () < 1)
        throw new Exception ("XML is not an OrderStatusResponse");

    // Check for an error!
    // Since the error node may not be in the XML document, we don't care if 
    // reading it throws an exception.
    String strStatus = "0";
    // A missing Status node counts as success ("0"); any other value throws with the server's
    // Message text.
    try
    {
        strStatus = cParser.getNodeValue (cRoot, 0, "Status");
    } catch(Exception e)
    {
        // we're looking for the "Status" node. If it's not there, we don't care
    }
    // Check for a non zero value.
    if(strStatus.compareTo("0") != 0)
    {
        // found an error, so extract it and report it!
        String strMessage =  cParser.getNodeValue (cRoot, 0, "Message");
        throw new Exception ("Error getting order status at Sequel server." +
                     "  Status = " + strStatus + ", Message = " + strMessage);
    }

    // Calculate the real date for the returned status codes.
    DateFormat cDF = DateFormat.getDateTimeInstance (DateFormat.LONG, DateFormat.LONG);
    cDF.setLenient (true);
    
    TelvefenFulfiller.OrderStatus cOrder = new TelvefenFulfiller.OrderStatus ();
    // Each date field is optional: empty text gives a null date, and other text is parsed into a
    // Date.
    String strDate = cParser.getNodeValue (cRoot, 0, "Printing");
    if(strDate.length () == 0)
        cOrder.m_cPrintDate = null;
    else
        cOrder.m_cPrintDate = new Date (Date.parse (strDate));

    strDate = cParser.getNodeValue (cRoot, 0, "Bindery");
    if(strDate.length () == 0)
        cOrder.m_cBindDate = null;
    else
        cOrder.m_cBindDate = new Date (Date.parse (strDate));

    strDate = cParser.getNodeValue (cRoot, 0, "Shipping");
    if(strDate.length () == 0)
        cOrder.m_cShipDate = null;
    else
        cOrder.m_cShipDate = new Date (Date.parse (strDate));
    
    // An empty tracking number is stored as null rather than as an empty string.
    String strNumber = cParser.getNodeValue (cRoot, 0, "TrackingNumber");
    if(strNumber.length () == 0)
        cOrder.m_strTrackingNumber = null;
    else
        cOrder.m_strTrackingNumber = strNumber;
    
    // The shipper name is fixed and is not read from the reply.
    cOrder.m_strShipper = "FedEx";

    // Return this object.
	return (cOrder);
}

/**
 * Returns the cover colour as an "R,G,B" string. Both display names and underscore keys are
 * accepted in any letter case, and any other colour falls back to black.
 */
public String GetTrackStringColor (TelvefenFulfiller.OrderInfo cOrder)
{
    if(cOrder.m_strCoverColor.equalsIgnoreCase("Cabernet Red") == true || cOrder.m_strCoverColor.equalsIgnoreCase("cabernet_red") == true)
        return "220,20,60";
    if(cOrder.m_strCoverColor.equalsIgnoreCase("Charcoal Gray") == true || cOrder.m_strCoverColor.equalsIgnoreCase("charcoal_grey") == true)
        return "105,105,105";
    if(cOrder.m_strCoverColor.equalsIgnoreCase("Midnight Blue") == true || cOrder.m_strCoverColor.equalsIgnoreCase("midnight_blue") == true)
        return "0,0,139";
    if(cOrder.m_strCoverColor.equalsIgnoreCase("Platinum Silver") == true || cOrder.m_strCoverColor.equalsIgnoreCase("silver") == true)
        return "192,192,192";
    if(cOrder.m_strCoverColor.equalsIgnoreCase("Brown") == true || cOrder.m_strCoverColor.equalsIgnoreCase("brown") == true)
        return "160,82,45";
    if(cOrder.m_strCoverColor.equalsIgnoreCase("Black") == true || cOrder.m_strCoverColor.equalsIgnoreCase("black") == true)
        return "0,0,0";
    if(cOrder.m_strCoverColor.equalsIgnoreCase("Hunter Green") == true || cOrder.m_strCoverColor.equalsIgnoreCase("hunter_green") == true)
        return "0,100,0";
    return "0,0,0";
}

    /*
     * Returns one of the end sheet colors: Sandstone, White or Sage.
     */
public String GetEndSheetColor(TelvefenFulfiller.OrderInfo cOrder)
{
    // Only leather covers on products 121, 122, 110, 111 and 113 get a coloured end sheet. Hunter
    // green gives Sage, brown or black gives Sandstone, and every other combination gives White.
    if((cOrder.m_iProductID == 121 || cOrder.m_iProductID == 122 || cOrder.m_iProductID == 110 || cOrder.m_iProductID == 111 || cOrder.m_iProductID == 113)
            && cOrder.m_strCoverType.equalsIgnoreCase("Leather") == true)
    {
        if(cOrder.m_strCoverColor.equalsIgnoreCase("Hunter Green") == true || cOrder.m_strCoverColor.equalsIgnoreCase("hunter_green") == true)
            return "Sage";
        if(cOrder.m_strCoverColor.equalsIgnoreCase("Brown") == true || cOrder.m_strCoverColor.equalsIgnoreCase("brown") == true)
            return "Sandstone";
        if(cOrder.m_strCoverColor.equalsIgnoreCase("Black") == true || cOrder.m_strCoverColor.equalsIgnoreCase("black") == true)
            return "Sandstone";
    }
    return "White";
}

    /**
     * Set in init and stored for later use, though no method here reads it again.
     */
    private PxUtility.FilenameMapper    m_cMapper;
    /**
     * May be null; every log call checks it first.
     */
    private PxUtility.Logger            m_cLogger;
    /**
     * Supplies every server URL and credential, and the ship account and e-mail overrides.
     */
    private Properties                  m_cProps;
    /**
     * Set to null in init and not used by any method here.
     */
    private PxImageSupport              m_cImageSupport;
}
