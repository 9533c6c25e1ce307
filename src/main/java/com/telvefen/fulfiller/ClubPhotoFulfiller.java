package com.telvefen.fulfiller;

import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxXMLParser;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;
import com.telvefen.demo.PxOrderItemStatus;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Fulfiller that sends an order's CLUBPH items to ClubPhoto as one XML POST and polls ClubPhoto
 * for shipment status. Only the items whose product fulfiller code is "CLUBPH" are sent or
 * updated.
 */
public class ClubPhotoFulfiller implements JPxFulfiller2 {

    private Connection m_cDb;
    private PxUtility.FilenameMapper m_cMapper;
    private PxUtility.Logger m_cLogger;
    private PxImageSupport m_cImageSupport;
    private Properties m_cProps;
    private Properties m_cClubPhotoProps;

    public String m_strPropPrefix;
    
	/**
	 * One order item inside a product group: its item id, print page id and quantity, as read when
	 * the XML is built.
	 */
	protected class OrderItemInfo {
		public String m_strItemId;
		public String m_strPageId;
		public int m_iQuantity;
	}
	
	/**
	 * Groups order items by product code, so each distinct code has one entry that holds its
	 * items.
	 */
	protected class ProductOrders {
		public String m_strProductCode;
		public Vector m_vItemInfo;
	}
	

    // **********************************************************************
    // **********************************************************************
    public void init(
        java.sql.Connection cDb, 
        PxUtility.FilenameMapper cMapper,
        PxUtility.Logger cLogger,
        String  strPropPrefix,
        Properties cProps) throws Exception {
        
        m_cDb = cDb;
        m_cMapper = cMapper;
        m_cLogger = cLogger;
        m_cImageSupport = null;    
        
        m_cProps = cProps;

        m_strPropPrefix = strPropPrefix;
        
        // see if we have a site-specific properties file
        m_cClubPhotoProps = m_cProps;
        // If WEB-INF/ClubPhoto.properties exists, it replaces the passed properties completely for
        // all ClubPhoto lookups; it is not merged with them.
        String strPath = m_cMapper.mapFile("WEB-INF/ClubPhoto.properties");
        File f = new File(strPath);
        if (f.exists()) {
        	m_cClubPhotoProps = new Properties();
        	FileInputStream fis = new FileInputStream(strPath);
        	m_cClubPhotoProps.load(fis);
        	fis.close();
        }
        
        // Setup HTTPS protocol handlers
        String oldHandlers = System.getProperty("java.protocol.handler.pkgs");
        // This sets a process-wide system property and so affects every URL created later in this
        // JVM. The value read into oldHandlers is never restored.
        System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
    }

    /**
     * Stored only; no method in this class reads it.
     */
    public void setDirectIF(PxImageSupport cImageSupport) {
    	m_cImageSupport = cImageSupport;
    }

    // **********************************************************************
    // **********************************************************************
    public void transmitOrder(
        String strOrderImagesPath,
        String strOrderID) throws Exception
    {
        // do nothing 
    }

    // **********************************************************************
    // **********************************************************************
    /**
     * Sends the complete order XML to the ClubPhoto server in a single POST
     * and marks the ClubPhoto items in progress.
     * returns 50
     */
    public int transmitOrder2(
    	String strOrderImagesPath,
    	String strOrderID) throws Exception
    {
        // fetch order data, including shipping info
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        // The order must exist, because its partner decides every property key looked up below.
        if (null == cOrder) {
            throw new Exception("Club Photo fulfiller unable to find order with ID " + strOrderID);
        }
        
        // get ClubPhoto Order information
        String strPartnerTag = "telvefen.fulfillment.ClubPhoto." + cOrder.m_strPartner + ".";

        // If the affiliateId key is missing, the null is concatenated and the attribute is sent as
        // the text "null".
        String strAffiliateID = m_cClubPhotoProps.getProperty(strPartnerTag + "affiliateId");
        
        // Get order items and determine type of fulfillment product
        Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);
        
        int numItems = vItems.size();
        // An order with no items at all is rejected. An order with items but none for CLUBPH still
        // gets posted, with a package that holds no prints.
        if (numItems == 0) {
        	throw new Exception("Club Photo Fulfiller:  Order ID " + strOrderID + " contains no items");
        }
        
		// Nothing below ever changes this value, so the method always returns 50 unless it throws.
		int iRet = 50;

        // get custom notes and such from properties (TBD)
        String strCustomerMessage = m_cClubPhotoProps.getProperty(strPartnerTag + "customerMessage");
        String strCustomerServiceMessage = m_cClubPhotoProps.getProperty(strPartnerTag + "customerSvcMessage");
        String strAffiliateMessage = m_cClubPhotoProps.getProperty(strPartnerTag + "affiliateMessage");
        // The ship method is looked up per shipping method, and it and the three messages go into
        // the XML without escaping.
        String strShipMethod = m_cClubPhotoProps.getProperty(strPartnerTag + "shipMethod." + cOrder.m_strShippingMethod);
        
        // ClubPhoto expects "US" rather than "USA"
        String strShipToCountry = cOrder.m_strShipToCountry;
        // This throws a NullPointerException when the order has no ship-to country.
        if(strShipToCountry.equalsIgnoreCase("USA"))
        	strShipToCountry = "US";

        String strShipToFirstName = cOrder.m_strShipToFirstName;
        // The middle name is appended only when it is non-empty. For example, "Ann" + "B" + "Lee"
        // gives "Ann B Lee".
        if(cOrder.m_strShipToMiddleName != null && cOrder.m_strShipToMiddleName.equals("") == false)
        	strShipToFirstName += " " + cOrder.m_strShipToMiddleName;
        
        String strShipToContactName = strShipToFirstName + " " + cOrder.m_strShipToLastName;
        
        String xml = "<?xml version=\"1.0\" ?>\n" +
        			 "<Order AffiliateID=\"" + strAffiliateID + "\" OrderID=\"" + cOrder.m_strPartnerOrderId + "\">\n" +
        			 " <Package PackageID=\"" + cOrder.m_strPartnerOrderId + "\">\n" +
        			 "  <ContactName>" + xmlEscape(strShipToContactName) + "</ContactName>\n" +
        			 "  <CompanyName>" + xmlEscape(cOrder.m_strShipToCompany) + "</CompanyName>\n" +
        			 "  <AddressLine1>" + xmlEscape(cOrder.m_strShipToAddress1) + "</AddressLine1>\n" +
        			 "  <AddressLine2>" + xmlEscape(cOrder.m_strShipToAddress2) + "</AddressLine2>\n" +
        			 "  <City>" + xmlEscape(cOrder.m_strShipToCity) + "</City>\n" +
        			 "  <State>" + xmlEscape(cOrder.m_strShipToState) + "</State>\n" +
        			 "  <Zip>" + xmlEscape(cOrder.m_strShipToZip) + "</Zip>\n" +
        			 "  <Country>" + xmlEscape(strShipToCountry) + "</Country>\n" +
        			 "  <Email>" + xmlEscape(cOrder.m_strEmailAddress) + "</Email>\n" +
        			 "  <Phone>" + xmlEscape(cOrder.m_strPhoneNumber) + "</Phone>\n" +
        			 "  <ShipMethod>" + strShipMethod + "</ShipMethod>\n" +
        			 "  <CustomerMessage>" + strCustomerMessage + "</CustomerMessage>\n" +
        			 "  <CustomerServiceMessage>" + strCustomerServiceMessage + "</CustomerServiceMessage>\n" +
        			 "  <AffiliateMessage>" + strAffiliateMessage + "</AffiliateMessage>\n";

        // We have to sort orders by products so that we can create one fulfillment
        // product per order item instead of per order.
        ProductOrders[] productsOrders = new ProductOrders[numItems];
        // The array is sized to the item count, because there can never be more distinct product
        // codes than items.
        for (int i = 0; i < numItems; i++) {
        	productsOrders[i] = null;
        }

   		// loop to first determine what type of fulfillment product to sort by
    	for (int i = 0; i < numItems; i++) {
    		PxOrderItem cOrderItem = (PxOrderItem)vItems.elementAt(i);
            PxPrintProduct cProduct = cOrderItem.getProduct();
        	
        	// Only Club Photo fulfillment
        	if (!cProduct.m_strPrintFulfiller.equals("CLUBPH")) {
        		// Items for other fulfillers are skipped; they neither create a group nor appear
        		// in the XML.
        		continue;
        	}
        	
        	String strProductCode = cProduct.m_strProductCode;

        	// loop to find array entry with this product code
        	int idx = 0;
        	// This is a linear search that stops at the first empty slot or a matching code.
        	// Groups stay packed from index 0, which is why the XML loop can stop at the first
        	// null.
        	while (idx < numItems) {
        		if (productsOrders[idx] == null)
        			break;
        		String s = productsOrders[idx].m_strProductCode;
        		if (s.equals(strProductCode))
        			break;
        		idx++;
        	}
        	
        	// create this array entry if it doesn't exist
        	if (productsOrders[idx] == null) {
        		productsOrders[idx] = new ProductOrders();
        		productsOrders[idx].m_strProductCode = strProductCode;
        		productsOrders[idx].m_vItemInfo = new Vector();
        	}
        	
        	// place the order item info in the array entry array
        	OrderItemInfo cItemInfo = new OrderItemInfo();
        	cItemInfo.m_strItemId = cOrderItem.getId();
        	cItemInfo.m_strPageId = cOrderItem.m_strPrintPageId;
        	cItemInfo.m_iQuantity = cOrderItem.m_iQuantity;
        	// Items keep their original order inside their group, and groups are ordered by the
        	// first time each code is seen.
        	productsOrders[idx].m_vItemInfo.add(cItemInfo);
    	}
    	
    	// loop through product types to generate XML for order
    	for (int i = 0; i < numItems; i++) {
    		// The first null slot marks the end of the packed groups.
    		if (productsOrders[i] == null) {
    			break;
    		}

    		for (int j = 0; j < productsOrders[i].m_vItemInfo.size(); j++) {
        		OrderItemInfo cItemInfo = (OrderItemInfo)productsOrders[i].m_vItemInfo.elementAt(j);
        		String strItemId = cItemInfo.m_strItemId;
        		String strPrintPageId = cItemInfo.m_strPageId;
        		// The image path is built as path + page id + ".jpg", for example "C:\x\Order12\"
        		// + "p7" gives "C:\x\Order12\p7.jpg".
        		String strPrintPagePathname = strOrderImagesPath + strPrintPageId + ".jpg";
        		
                // take the pathname from the last "Order" on
                int iIdx = strPrintPagePathname.lastIndexOf("Order");
                String strImageUrlBase = m_cClubPhotoProps.getProperty(strPartnerTag + "imageUrlBase");
                // The URL is the imageUrlBase followed by the path from the last "Order" onward.
                // If the path has no "Order", lastIndexOf returns -1 and substring throws.
                String strImageUrl = strImageUrlBase + strPrintPagePathname.substring(iIdx); 
                // Windows backslashes are turned into URL slashes. For the example above this
                // gives base + "Order12/p7.jpg".
                strImageUrl = strImageUrl.replace('\\', '/');

                // In a realer world we would be using the XML parser available to us...
                String productCode = productsOrders[i].m_strProductCode;
                // The product code is expected to have the form "Type,Layout,PartNumber,Surface".
                String[] segment = PxUtility.splitString(productCode, ",");
                if (segment.length < 4) {
                	throw new Exception("PxPrintProduct table is not configured properly for Club Photo");
                }
                
                // only Print product codes are sent
                if (segment[0].equals("Print")) {
                	xml += "  <Print Quantity=\"" + cItemInfo.m_iQuantity + "\" ItemID=\"" + strItemId + "\">\n" +
                		   "   <ProductInfo PartNumber=\"" + segment[2] + "\" Quantity=\"" + cItemInfo.m_iQuantity + "\" />\n" +
                		   "   <Layout>" + segment[1] + "</Layout>\n" +
                		   "   <Surface>" + segment[3] + "</Surface>\n" +
                		   "   <ImageSet>\n" +
                		   "    <Image URL=\"" + strImageUrl + "\">\n" +
                		   "     <ImageAttribute Attribute=\"Enhance\">True</ImageAttribute>\n" +
                		   "     <ImageAttribute Attribute=\"Crop\">AutoCrop</ImageAttribute>\n" +
                		   "    </Image>\n" +
                		   "   </ImageSet>\n" +
                		   "  </Print>\n";
                }
            }
    	}
    	
        // add the trailers
        xml += " </Package>\n" +
        	   "</Order>\n";
        
        // Now submit everything to ClubPhoto site.
        String registerPartnerOrderUrl = m_cClubPhotoProps.getProperty("telvefen.fulfillment.ClubPhoto.orderSubmitUrl");

        // check for non-existent order submit url
        if (null == registerPartnerOrderUrl) {
            throw new Exception("No site property for telvefen.fulfillment.ClubPhoto.orderSubmitUrl has been configured");
        }

        // Create POST request
        String formData = "xml=" + URLEncoder.encode(xml);
        URL url = new URL(registerPartnerOrderUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.connect();

        // Send request
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        // The writer is flushed but never closed. The request is only completed when
        // getInputStream is called.
        out.write(formData+"\r\n");
        out.flush();

        // get response
        String s;
        try {
            // For an HTTP error status, getInputStream throws, and control goes to the catch
            // below.
            InputStream is = conn.getInputStream();
            byte buff[] = new byte[8192];
            int iNumRead = 0;
            s = "";
            while (true) {
                iNumRead = is.read(buff);
                if (iNumRead == -1)
                    break;
                // Each chunk is decoded on its own with the default charset, so a multibyte
                // character that spans two reads can be garbled.
                s += new String(buff, 0, iNumRead);
            }
   
            is.close();

        } catch (Exception ex) {
        	String strError = "";
        	
            System.out.println(ex.getMessage());
            ex.printStackTrace();

            // The server's error text comes on the error stream; only the first 8192 bytes are
            // kept.
            InputStream is = conn.getErrorStream();
            byte buff[] = new byte[8192];
            int iNumRead = is.read(buff);
            if (iNumRead != -1) {
                strError = new String(buff, 0, iNumRead);
            }
            
            throw new Exception("Club Photo server returned (" + Integer.toString(conn.getResponseCode()) + ") - " + conn.getResponseMessage() + " - " + strError);
        }

        // The response body is not examined; a failed request has thrown above.
        if (iRet == 50) {
            // mark the order in progress regardless
    		for (int i = 0; i < numItems; i++) {
    	    	// Every CLUBPH item is set to status 10 both on the item row and in the status
    	    	// history. A failure partway through leaves the earlier items already updated.
    	    	PxOrderItem cOrderItem = (PxOrderItem)vItems.elementAt(i);
    	        PxPrintProduct cProduct = cOrderItem.getProduct();
     
    	        if (!cProduct.m_strPrintFulfiller.equals("CLUBPH"))
    	        	continue;
    	        
    	        // 10 = in progress
    	        cOrderItem.m_iStatus = 10;
    	        cOrderItem.update();
	            PxOrderItemStatus.addStatusUpdate(m_cDb, cOrderItem.getId(), 10);
    		}
        }
        
        return iRet;
    }

    // escapes text for use in XML content and attribute values
    private static String xmlEscape(String str) {
        // A null value becomes an empty element.
        if (str == null) {
            return "";
        }
        // The & is replaced first so that the entities added afterwards are not escaped a second
        // time. Apostrophes are left unchanged.
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Does nothing; cancelling is not passed on to ClubPhoto.
     */
    public void cancelOrder(PxOrder cOrder, PxOrderItem cItem) throws Exception {

    }
    
    public void updateOrderShippingInfo(
        PxOrder cOrder, 
        PxOrderItem cItem, 
        boolean isMethodModified,
        boolean isAddressModified) throws Exception {

    }

    /**
     * Polls ClubPhoto for one order and marks each listed item as shipped (status 60), storing its
     * tracking number.
     */
    public void updateOrderStatus(String strOrderID) throws Exception {  	
        // fetch the order/customer data for this order
        PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
        if (null == cOrder) {
            throw new Exception("Telvefen fulfiller unable to find order with ID " + strOrderID);
        }
        
        // Setup HTTP request to get status
        String orderStatusUrl = m_cClubPhotoProps.getProperty("telvefen.fulfillment.ClubPhoto.orderStatusUrl");

        // check for non-existent order status url
        if (null == orderStatusUrl) {
            throw new Exception("No site property for telvefen.fulfillment.ClubPhoto.orderStatusUrl has been configured");
        }
        
        // Lookup affiliate ID
        String strPartnerTag = "telvefen.fulfillment.ClubPhoto." + cOrder.m_strPartner + ".";
        String strAffiliateID = m_cClubPhotoProps.getProperty(strPartnerTag + "affiliateId");
        
        // The query is appended straight onto the configured URL without a "?" or "&", so
        // orderStatusUrl must already end with the right separator. The values are not
        // URL-encoded.
        orderStatusUrl += "affiliateID=" + strAffiliateID;
        orderStatusUrl += "&orderID=" + cOrder.m_strPartnerOrderId;

        URL url = new URL(orderStatusUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(false);
        conn.connect();

        // get response
        String s;
        try {
            InputStream is = conn.getInputStream();
            byte buff[] = new byte[8192];
            int iNumRead = 0;
            s = "";
            while (true) {
                iNumRead = is.read(buff);
                if (iNumRead == -1)
                    break;
                s += new String(buff, 0, iNumRead);
            }
   
            is.close();

        } catch (Exception ex) {
        	String strError = "";
        	
            System.out.println(ex.getMessage());
            ex.printStackTrace();

            InputStream is = conn.getErrorStream();
            byte buff[] = new byte[8192];
            int iNumRead = is.read(buff);
            if (iNumRead != -1) {
                strError = new String(buff, 0, iNumRead);
            }
            
            throw new Exception("Club Photo server returned (" + Integer.toString(conn.getResponseCode()) + ") - " + conn.getResponseMessage() + " - " + strError);
        }
        
        // The raw status reply is printed to stdout.
        System.out.println(s);
         
        // parse the status reply
        PxXMLParser cParser = new PxXMLParser();
        cParser.parse(s);
        
        // Determine overall status
        org.w3c.dom.NodeList nl = cParser.getNode(null, 0, "Status");
        // If there is no Status node, the whole reply is put into the exception message.
        if (nl == null || nl.getLength() < 1) {
        	throw new Exception("Club Photo server returned\n" + s);
        }
        
        // Update status for each shipment
        org.w3c.dom.NodeList nlShipments = cParser.getNode(nl, 0, "Shipment");
        for (int i = 0; i < nlShipments.getLength(); i++) {
        	// Unused?
        	String strPackageID = cParser.getNodeValue(nlShipments, i, "PackageID");
        	
        	String strStatus = cParser.getNodeValue(nlShipments, i, "Status");
        	String strShipDate = cParser.getNodeValue(nlShipments, i, "ShipDate");
        	String strTrackingNumber = cParser.getNodeValue(nlShipments, i, "TrackingNumber");
        	
        	// There may be more than one item that we need to update.  So we pull them
            // one at a time with their status nodes
            Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);

    	    // The items of shipment i take its status, ship date and tracking number.
    	    org.w3c.dom.NodeList itemNode = cParser.getNode(nlShipments, i, "Item");
	    	 
    	    for (int j = 0; j < itemNode.getLength(); j++) {
    		 	String strItemID = cParser.getNodeValue(itemNode, j, "ItemID");
        	
    		 	PxOrderItem item = null;
        	
    		 	for (int k = 0; k < vItems.size(); k++) {
    		 		PxOrderItem x = (PxOrderItem)vItems.elementAt(k);
    		 		if (x.getId().equals(strItemID)) {
    		 			item = x;
    		 			break;
    		 		}
    		 	}
    		 		
    		 	if (item == null) {
    		 		// One unknown item ID aborts the whole update; items already updated in
    		 		// earlier passes keep their changes.
    		 		throw new Exception("Couldn't find item matching ID " + strItemID);
    		 	}

        		// Only "Shipped" (case-insensitive) causes any change; any other status leaves the
        		// item as it is.
        		if (strStatus.equalsIgnoreCase("Shipped")) {
        			// Check if this update is already stored in order item status
        			// table
        			Vector vStatusUpdates = PxOrderItemStatus.getOrderItemStatus(m_cDb, item.getId());
        		
        			boolean bFound = false;
            
        			// If no ship date was returned, use current date
        			Date dt = new Date(System.currentTimeMillis());
    	    	    if (strShipDate != null && !strShipDate.equals("")) {
        				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	    	    	dt = formatter.parse(strShipDate);
    	    	    }

    	    	    // The history gets at most one status-60 entry per item, so repeated polls do
    	    	    // not add duplicates.
    	    	    for (int k = 0; k < vStatusUpdates.size(); k++) {
        				PxOrderItemStatus u = (PxOrderItemStatus)vStatusUpdates.elementAt(k);
            		
        				// 60 = completed
        				if (u.m_iStatus == 60) {    	
        					// already added to list
        					bFound = true;
        					break;
        				}
        			}
    	    		
        			if (!bFound) {
        				java.sql.Timestamp timeStamp = new java.sql.Timestamp(dt.getTime());
            		
        				// update order item status only
        				// TBD - include order status?
        				PxOrderItemStatus.addStatusUpdate(m_cDb, item.getId(), 60, timeStamp);
        			}       		
        			
        			// The tracking number and status are written on every poll, even when the
        			// history entry already existed.
        			item.m_strTrackingNumber = strTrackingNumber;

        			// update the status in order item table
        			item.m_iStatus = 60;
        			item.update();
        		}
        	}	    	    
        }
    }

	/**
	 * ClubPhoto has no page-number placement; returns null.
	 */
	public Point getPageNumberLocation(PxPrintProduct cPrintProduct, PxAlbum cAlbum, int iRotation) {
		return null;
	}

	/**
	 * No book cover XML is produced for ClubPhoto.
	 */
	public String getBookCoverPageXML(PxPrintProduct cPrintProduct, PxAlbum cAlbum, String strLayoutXML, String strLayoutXML2) throws Exception {
		return null;
	}

    // **********************************************************************
	// implemented so it can implement the JPxFulfiller2 interface
	// **********************************************************************
	public int getExtraProductPageCount(PxPrintProduct cPrintProduct, String strPartnerCode) {
		// Always 0, meaning no extra pages are added to ClubPhoto products.
		return 0;
	}
}
