/*
 * Sends the print items of a stored order to a remote order-entry API, building one remote order
 * per qualifying item through the Order and LineItem classes. init stores the database connection,
 * which transmitOrder then uses to load the order's items. transmitOrder picks the items whose
 * product names this fulfiller and maps each product category to a product code. It passes each
 * such item to TransmitAlbum, which checks the shipping address, creates the remote order, adds
 * the product, any cover extras and each page image, then completes the order. TransmitAlbum
 * returns the remote order ID, which transmitOrder saves on the item.
 */
package com.telvefen.fulfiller;

import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxAlbumPage;
import com.telvefen.core.PxPartner;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxUser;
import com.telvefen.core.PxUtility;
import com.telvefen.demo.PxImageSiteUser;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;
import com.recollections.orderentry.ExceptionCode;
import com.recollections.orderentry.LineItem;
import com.recollections.orderentry.Order;

import java.io.File;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

/**
 * Fulfiller for the RECLCT print code; init must be called before transmitOrder, because every
 * lookup uses the connection that init stores.
 */
public class RECLCT implements JPxFulfiller
{
	/**
	 * Connection used for every order, item, album, user, page and partner lookup; it is null
	 * until init runs.
	 */
	private java.sql.Connection     m_cDb;
    private PxUtility.FilenameMapper	m_cMapper;
    private PxUtility.Logger         m_cLogger;

    public RECLCT()
    {
    }

//
// This function is called to allow the fulfiller to perform any initialization required
// once per runtime.
//
	public void init(java.sql.Connection db, PxUtility.FilenameMapper mapper, PxUtility.Logger logger, String strFulfillerLogDirectory, Properties props) throws Exception {
        // Only the connection, mapper and logger are kept; the log directory and properties are
        // not read here.
        m_cDb       = db;
        m_cMapper   = mapper;
        m_cLogger   = logger;
    }


	/**
	 * Throws before any remote call if the order is missing or has no items. pathname is joined
	 * directly to page file names, so it must already end with a path separator.
	 */
	public void transmitOrder(String pathname, String strOrderID)
		throws Exception
		{
		PxOrder order = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
		if (null == order)
			{
			throw new Exception("RECLCT fulfiller unable to find order with ID " + strOrderID);
			}

		Vector itemVector = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);
		int count = itemVector.size();
		if (0 == count)
			{
			throw new Exception("RECLCT Fulfiller:  Order ID " + strOrderID + " contains no items");
			}

        String fulfillerName = "RECLCT";

        // Items whose product names another fulfiller are skipped, as are items with a null or
        // empty album ID. If an exception is thrown partway through, the items already sent keep
        // their saved updates and the later items are left untouched.
        for (int i = 0; i < count; i++)
            {
            PxOrderItem orderItem = (PxOrderItem)itemVector.elementAt(i);
            PxPrintProduct prodInfo = orderItem.getProduct();
            String fulfillerCode = prodInfo.m_strPrintFulfiller;
                
            if (fulfillerCode.equals(fulfillerName))
                {
                String strAlbumID = "";
                if (orderItem.m_strAlbumId != null)
                    strAlbumID = orderItem.m_strAlbumId;
                // compareTo returns zero only for an equal string, so this branch runs only when
                // the album ID is non-empty.
                if (strAlbumID.compareTo("") != 0)
                    {
			        PxAlbum album = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
			        if (null == album)
				        {
				        throw new Exception("RECLCT fulfiller unable to find album with ID " + strAlbumID);
				        }
                    
                    String reclctProductCode  = "";
                    // Maps the product category to the remote product code: CALNDR uses the
                    // product's own code, except that DEMO0 and DEMO1 are rejected. ALBUM always
                    // becomes BOOKCP. Any other category throws before any remote order exists.
                    if (prodInfo.m_strProductCategory.equals("CALNDR"))
                        {
                        reclctProductCode = prodInfo.m_strProductCode;
                        if (reclctProductCode.equals("DEMO0") || reclctProductCode.equals("DEMO1"))
                            {
                            throw new Exception("RECLCT fulfiller invalid Product Code " + reclctProductCode);
                            }
                        }
                    else if (prodInfo.m_strProductCategory.equals("ALBUM"))
                        {
                        reclctProductCode  = "BOOKCP";
                        }
                    else
                        {
				        throw new Exception("RECLCT fulfiller invalid Product Category " + prodInfo.m_strProductCategory);
                        }
                    orderItem.m_strFulfillerOrderId = "";
                    // The remote order ID returned here becomes the item's fulfiller order ID.
                    // Status 10 is set and saved only after the whole remote order has completed.
                    orderItem.m_strFulfillerOrderId = TransmitAlbum(pathname, album, orderItem.m_iQuantity, 
                                                                    reclctProductCode);

                    orderItem.m_iStatus = 10;
                    orderItem.update();
                    }
                }
            }
        }


    /**
     * Builds and completes one remote order for an album and returns its remote order ID. On any
     * API error reported after the order has been added, the order is cancelled and an exception
     * carrying the joined error messages is thrown.
     */
    protected String TransmitAlbum(String pathname, PxAlbum album, int quantity, String reclctProductCode) throws Exception
        {
			//Get user object, and shipping information
		String strUserID = album.m_strUserID;
        // The album's user ID must be numeric, because parseInt throws NumberFormatException
        // otherwise.
        int iUserID = Integer.parseInt(strUserID);
		PxUser user = PxUser.getUserByUserId(m_cDb, iUserID);
		if (null == user)
            throw new Exception("RECLCT fulfiller unable to find user with ID " + album.m_strUserID);
		// The shipping and email fields come from this site user, looked up by the user's partner
		// user ID rather than by the numeric ID.
		PxImageSiteUser su = PxImageSiteUser.getUserByUserId(m_cDb, user.m_strPartnerUserID);
		if (null == su)
            throw new Exception("RECLCT fulfiller unable to find user with ID " + user.m_strPartnerUserID);

		// The order of this vector sets the page numbering below. An album with no pages throws
		// before any remote call is made.
		Vector pagesVector = PxAlbumPage.getAlbumPagesByAlbumID(m_cDb, album.getId());
		int count = pagesVector.size();
		if (0 == count)
			{   
			throw new Exception("RECLCT Fulfiller:  Album ID " + album.getId() + " contains no items");
			}
        String strPrintPageID;
        String pageID;


        Order order = new Order();
        
        // The partner record supplies the remote partner ID and order type through its named
        // properties.
        PxPartner partner = PxPartner.getPartnerByPartnerCode(m_cDb, user.m_strPartnerCode);
        order.setPartnerId(partner.getProperty("RECLCTPartnerId"));
        order.setOrderType(partner.getProperty("RECLCTOrderType"));

        // The album ID is sent as the partner reference.
        String partnerReference = album.getId();
        order.setPartnerReference(partnerReference);

        String shippingInfo;
        int length;

 
        length = su.m_strShipToFirstName.length();
        if (length > 15)
            throw new Exception("RECLCT Fulfiller:  first name cannot be longer than 15 characters");
        if (length == 0)
            throw new Exception("RECLCT Fulfiller:  no first name found in the shipping address");
        order.setFirstName(su.m_strShipToFirstName);
        
        length = su.m_strShipToLastName.length();
        if (length > 20)
            throw new Exception("RECLCT Fulfiller:  last name cannot be longer than 20 characters");
        if (length == 0)
            throw new Exception("RECLCT Fulfiller:  no last name found in the shipping address");
        order.setLastName(su.m_strShipToLastName);
        
        length = su.m_strShipToAddress1.length();
        if (length > 35)
            throw new Exception("RECLCT Fulfiller:  address line1 cannot be longer than 35 characters");
        if (length == 0)
            throw new Exception("RECLCT Fulfiller:  no address line in the shipping address");
        order.setAddressLine1(su.m_strShipToAddress1); 
        
        length = su.m_strShipToAddress2.length();
        if (length > 35)
            throw new Exception("RECLCT Fulfiller:  address line2 cannot be longer than 35 characters");
        if (length != 0)
            order.setAddressLine2(su.m_strShipToAddress2);
        
        length = su.m_strShipToCity.length();
        if (length > 30)
            throw new Exception("RECLCT Fulfiller:  city name cannot be longer than 30 characters");
        if (length == 0)
            throw new Exception("RECLCT Fulfiller:  no city name in the shipping address");
        order.setCity(su.m_strShipToCity);
        
        length = su.m_strShipToState.length();
        if (length > 2)
            throw new Exception("RECLCT Fulfiller:  state name cannot be longer than 2 characters");
        if (length == 0)
            throw new Exception("RECLCT Fulfiller:  no state name in the shipping address");
        order.setState(su.m_strShipToState);
        
        length = su.m_strShipToZip.length();
        if (length > 14)
            throw new Exception("RECLCT Fulfiller:  zip code cannot be longer than 14 characters");
        if (length == 0)
            throw new Exception("RECLCT Fulfiller:  no zip code in the shipping address");
        order.setZip(su.m_strShipToZip);
        
        length = su.m_strEmailAddress.length();
        if (length > 90)
            throw new Exception("RECLCT Fulfiller:  email address cannot be longer than 90 characters");
        if (length != 0)
            order.setEmail(su.m_strEmailAddress);

        // API failures are reported through the order's errorCode array rather than by exceptions,
        // so the array is checked after each call.
        shippingInfo = order.add();  // call API here


        // The messages are joined with ":" in code order, and the call's info string is added at
        // the end. For example, two codes give "msgA:msgB:info". The order is cancelled before the
        // throw.
        if (order.errorCode.length > 0)
             {
             String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
             for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                  errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
             }
             order.cancel();
             throw new Exception("RECLCT Fulfiller:  (AddOrder): " + errorMessage + ":" + shippingInfo);
             }

        // The first line item is the product itself, carrying the mapped product code and the item
        // quantity.
        LineItem lineItem = new LineItem();
        lineItem.setSku(reclctProductCode);
        lineItem.setQuantity(quantity);

        String color;
        // Only the exact values Blue, Green and Red map to their own colors. Any other value,
        // including a differently cased "blue", falls back to BLACK.
        if (album.m_strCoverColor.equals("Blue"))
            {
            color = "BLUE";
            }
        else if (album.m_strCoverColor.equals("Green"))
            {
            color = "GREEN";
            }
        else if (album.m_strCoverColor.equals("Red"))
            {
            color = "RED";
            }
        else
            {
            color = "BLACK";
            }
        lineItem.setColor(color);


        String lineItemInfo;
        lineItemInfo = lineItem.add(order.getOrderId());  // call API here

        if (order.errorCode.length > 0)
             {
             String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
             for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                  errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
             }
             order.cancel();
             throw new Exception("RECLCT Fulfiller:  (AddLineItem:BOOKCP): " + errorMessage + ":" + lineItemInfo);
             }


        // The first page's print ID names the cover file. The suffix comes from the album
        // product's render format. For example, print ID P1 with format PDF gives pathname +
        // "P1.pdf", and any other format gives .jpg.
        strPrintPageID = ((PxAlbumPage)pagesVector.elementAt(0)).m_strPrintPageId;

        String strFile;
        String suffix;
        if (album.getProduct().m_strRenderFormat.equals("PDF"))
            suffix = ".pdf";
        else
            suffix = ".jpg";
        strFile = strPrintPageID + suffix;

		File file = new File(pathname + strFile);

		// Only BOOKCP orders get the cover image and the optional LEATHR, JACKET and SLIPCS items.
		// Calendars skip straight to the pages.
		if (reclctProductCode.equals("BOOKCP"))
            {
			lineItem = new LineItem();
			lineItem.setSku("COVER");
			lineItem.setImageFile(file);
			lineItem.setCookie(order.getCookie());
            
			lineItemInfo = lineItem.add(order.getOrderId());
            if (order.errorCode.length > 0)
                 {
                 String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
                 for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                      errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
                 }
                 order.cancel();
                 throw new Exception("Print error (AddLineItem:COVER): " + errorMessage + ":" + lineItemInfo);
                 }

            // Leather is chosen by an exact match on the cover type. Lamination and slip case are
            // chosen by any non-zero flag.
            if (album.m_strCoverType.equals("Leather"))
                {
                lineItem = new LineItem();
                lineItem.setSku("LEATHR");
                lineItemInfo = lineItem.add(order.getOrderId());  // call API here
                if (order.errorCode.length > 0)
                     {
                     String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
                     for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                          errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
                     }
                     order.cancel();
                     throw new Exception("RECLCT Fulfiller:  (AddLineItem:LEATHR): " + errorMessage + ":" + lineItemInfo);
                     }
                }

            if (album.m_iLamination != 0)
                {
                lineItem = new LineItem();
                lineItem.setSku("JACKET");
                lineItem.setCookie(order.getCookie());
                lineItemInfo = lineItem.add(order.getOrderId());  // call API here
                if (order.errorCode.length > 0)
                     {
                     String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
                     for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                          errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
                     }
                     order.cancel();
                     throw new Exception("RECLCT Fulfiller:  (AddLineItem:JACKET): " + errorMessage + ":" + lineItemInfo);
                     }
                }

            if (album.m_iSlipCase != 0)
                {
                lineItem = new LineItem();
                lineItem.setSku("SLIPCS");
                lineItem.setCookie(order.getCookie());
                lineItemInfo = lineItem.add(order.getOrderId());  // call API here
                if (order.errorCode.length > 0)
                     {
                     String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
                     for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                          errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
                     }
                     order.cancel();
                     throw new Exception("RECLCT Fulfiller:  (AddLineItem:SLIPCS): " + errorMessage + ":" + lineItemInfo);
                     }
                }

            }
        // The first page was already sent as the cover for books
        int startIndex = 0;
        if (reclctProductCode.equals("BOOKCP"))
            startIndex = 1;

        int pageNo;
		for(pageNo = startIndex;pageNo < count;pageNo++)
			{
			PxAlbumPage page = (PxAlbumPage)pagesVector.elementAt(pageNo);

			pageID = "";
			strPrintPageID = page.m_strPrintPageId;

			strFile = strPrintPageID + suffix;

			file = new File(pathname + strFile);

            // Page numbers skip the cover. For BOOKCP, vector index 1 becomes page 1, and so on.
            // For a calendar, index 0 becomes page 1.
            int pageNumber;
            if (startIndex == 0)
                pageNumber = pageNo + 1;
            else
                pageNumber = pageNo;
                
            // The number is zero-padded to three digits. For example, 7 gives PG007, 42 gives
            // PG042 and 123 gives PG123. A number of 1000 or more has no padding and gives PG1000.
            if (pageNumber < 10)
                pageID = "PG00" + pageNumber;
            else if (pageNumber < 100)
                pageID = "PG0" + pageNumber;
            else
                pageID = "PG" + pageNumber;

			lineItem = new LineItem();
			lineItem.setSku(pageID);
			lineItem.setImageFile(file);
			lineItem.setCookie(order.getCookie());

			lineItemInfo = lineItem.add(order.getOrderId());
            if (order.errorCode.length > 0)
                 {
                 String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
                 for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                      errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
                 }
                 order.cancel();
                 throw new Exception("RECLCT Fulfiller:  (AddLineItem:Image): " + errorMessage + ":" + lineItemInfo);
                 }
			}

        // The remote order ID is read before complete is called. This ID is the method's result
        // and is saved on the order item by transmitOrder.
        String orderCode = order.getOrderId();
        String completeInfo = order.complete();

        if (order.errorCode.length > 0)
             {
             String errorMessage = ExceptionCode.getMessage(order.errorCode[0]);
             for(int errorCount = 1;errorCount < order.errorCode.length;errorCount++) {
                  errorMessage = errorMessage+":"+ExceptionCode.getMessage(order.errorCode[errorCount]);
             }
             order.cancel();
             throw new Exception("RECLCT Fulfiller:  (CompleteOrder): " + errorMessage + ":" + completeInfo);
             }

        return orderCode;
        }

}
