/*
 * Moves an order's album, calendar and card items through a printing pipeline, one stage per call
 * of transmitOrder2: registering items with a printer, building a packager XML and PDF, uploading
 * it, and logging the fulfillment to a remote logging server. init must run first. It stores the
 * database connection, file mapper, logger and properties, and loads a JTelvefenPrintFulfiller by
 * name; the other methods all share this state. setDirectIF supplies the image support that the
 * cover, calendar and PDF code need. GetOrderInfo gathers order, album and shipping data into an
 * OrderInfo, which PreparePDF and SendLog consume. updateOrderStatus polls the printer and records
 * printed, bound and shipped dates, while cancelOrder and updateOrderShippingInfo post XML notices
 * through SendToTrackingServer.
 */
package com.telvefen.fulfiller;

import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxEscStrUtils;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxLogEntry;
import com.telvefen.core.PxPrintPage;
import com.telvefen.core.PxPrintPageParser;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxUser;
import com.telvefen.core.PxUtility;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;
import com.telvefen.demo.PxOrderItemStatus;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Per-instance state is shared by every method: the connection, mapper, logger, properties and
 * printer set in init, plus the image support set through setDirectIF. init leaves m_cImageSupport
 * null, so any method that reads image sizes, renders pages or writes a PDF needs setDirectIF
 * called first.
 */
public class TelvefenFulfiller implements JPxFulfiller2
{
	/**
	 * Connection passed to every PxOrder, PxOrderItem, PxAlbum, PxUser, PxPrintPage and
	 * PxOrderItemStatus lookup and update.
	 */
	private Connection m_cDb;
	/**
	 * Turns web-application paths such as WEB-INF/name.properties into physical paths; used for
	 * printer properties, label templates, partner images and the printer cover image.
	 */
	private PxUtility.FilenameMapper m_cMapper;
	private PxUtility.Logger m_cLogger;
	private PxImageSupport m_cImageSupport;
	/**
	 * Site properties from init, read for the printer name, the ALBUM.backcover switch and the
	 * logger URL; the printer gets these only when it has no properties file of its own.
	 */
	private Properties m_cProps;
	/**
	 * Prefix handed on to the printer's init, and again to any per-item printer that
	 * updateOrderStatus creates.
	 */
	public String m_strPropPrefix;
	/**
	 * Printer name from telvefen.fulfillment.PrintFulfiller. It selects the printer class, its
	 * properties file, the label template names and the cover image name, and it is stored on each
	 * item that reaches status 10.
	 */
	private String m_strPrinterName;
    /**
     * Printer created in init; it issues fulfiller order IDs, uploads PDFs, reports order status
     * and supplies the end sheet and caption colors.
     */
    private JTelvefenPrintFulfiller m_cPrinter;
    /**
     * Kept false and never read.
     */
    private static final boolean m_bShowPageNumbers = false;

    /**
     * Flat record of one order item, built anew by GetOrderInfo on every transmitOrder2 call. Most
     * string fields are turned from null into empty strings so the label and log code can
     * concatenate them. m_strFulfillerOrderID is copied from the item as is, and is null before
     * stage 40 has run. As a non-static inner class, it is created only within a
     * TelvefenFulfiller.
     */
    public class OrderInfo
	{
        public String m_strOrderID;
        /**
         * Printer-issued ID; it names the PDF file and is the prefix of every page caption.
         */
        public String m_strFulfillerOrderID;
        public String m_strPartnerOrderID;
        public String m_strPartnerOrderItemID;
        public String m_strAlbumID;
        public String m_strProductType;
        public String m_strProductCode;
        /**
         * Product ID that picks layouts: 110 to 119 are laid out as saddle stitch, 120 to 129 as
         * hard cover, and 130 as the square album.
         */
        public int    m_iProductID;
        public String m_strPartnerCode;
        public String m_strPartnerUserID;
        public Date   m_cCurrentTime;
        /**
         * Label and log page count: the album pages minus one, plus any partner back page, halved
         * for landscape calendars, then plus one for products 111, 113 and 121.
         */
        public int    m_iNumPages;
        public int    m_iQuantity;
        /**
         * Slip case value from the album, written to the label and to the card log block.
         */
        public int    m_iPackage;
        /**
         * Set from bit 0 of the album's print options; it selects the duplex page order and the
         * flipped layout of odd sheets.
         */
        public boolean  m_bPrintDuplex;
        public String m_strCoverColor;
        public String m_strCoverType;
        public String m_strComments;
        public String m_strShipName;
        public String m_strShipCompany;
        public String m_strShipAddress1;
        public String m_strShipAddress2;
        public String m_strShipCity;
        public String m_strShipState;
        public String m_strShipZip;
        /**
         * City, state and zip joined by a comma and space, with two spaces before the zip; it is
         * used in the label's last address slot.
         */
        public String m_strShipCityStateZip;
        public String m_strShipCountry;
        public String m_strUserEmail;
        public String m_strUserPhone;
        public String m_strShipMethod;
        /**
         * Cost in whole currency units from the order's value in hundredths; 1250 becomes 12.5.
         */
        public double m_fShipCost;
        /**
         * Shipping weight from the order; the label's comments slot prints it followed by oz.
         */
        public int    m_iShipWeight;
        public String m_strDescription;
	}

	/**
	 * Result of the printer's GetOrderStatus. updateOrderStatus treats each null date as nothing
	 * new for that stage, and reads the tracking number and shipper only when a ship date is
	 * present.
	 */
	public static class OrderStatus
	{
		public Date	  m_cPrintDate;
		public Date	  m_cBindDate;
		public Date	  m_cShipDate;
		public String m_strTrackingNumber;
		public String m_strShipper;
	}

	/**
	 * Must run before any other method. It stores the shared state, instantiates the printer class
	 * named in the properties and initializes it with either its own properties file or the site
	 * properties.
	 */
	public void init(Connection cDb, PxUtility.FilenameMapper cMapper,
		PxUtility.Logger cLogger, String strPropPrefix, Properties cProps) throws Exception
	{
		m_cDb = cDb;
		m_cMapper = cMapper;
		m_cLogger = cLogger;
		// Image support is set later through setDirectIF; until then every image-based method has
		// nothing to call.
		m_cImageSupport = null;
		m_cProps = cProps;

		// Load the print fulfiller named in the properties, using its own properties
		//  file when one exists.
		m_strPropPrefix = strPropPrefix;
		// The printer class is loaded by name as "com.telvefen.fulfiller." + name + "Fulfillment". A
		// missing property gives the name "null", so Class.forName fails and init throws.
		m_strPrinterName = m_cProps.getProperty(
			"telvefen.fulfillment.PrintFulfiller");
		// newInstance needs a public no-argument constructor, and the cast fails with
		// ClassCastException when the loaded class is not a JTelvefenPrintFulfiller.
		m_cPrinter = (JTelvefenPrintFulfiller) Class.forName(
			"com.telvefen.fulfiller." + m_strPrinterName + "Fulfillment").newInstance();
		// The site properties are the default; when the printer's own file exists it replaces them
		// entirely rather than merging with them.
		Properties cPrintProps = m_cProps;
		// For a printer named Foo the file looked up is WEB-INF/Foo.properties, as resolved by the
		// mapper.
		String strPath = m_cMapper.mapFile("WEB-INF/" + m_strPrinterName + ".properties");
        File file = new File(strPath);
        if (file.exists()) {
			cPrintProps = new Properties();
	        FileInputStream fis = new FileInputStream(strPath);
			try {
				cPrintProps.load(fis);
			} finally {
		        // Closed in finally so that a failing load does not leave the stream open.
		        fis.close();
			}
		}
		m_cPrinter.init(m_cMapper, m_cLogger, strPropPrefix, cPrintProps);

		// Use the com.sun SSL protocol handlers for the connections to the logging server.
		// This is a JVM-wide setting, so it changes URL handling for everything else in the same
		// process too.
		System.setProperty("java.protocol.handler.pkgs",
			"com.sun.net.ssl.internal.www.protocol");
	}

    /**
     * Supplies the image support that parses layouts, reads image sizes, renders thumbnails and
     * generates PDFs. It must be set before getBookCoverPageXML runs or transmitOrder2 reaches
     * PreparePDF.
     */
    public void setDirectIF(PxImageSupport i)
    {
		m_cImageSupport = i;
	}

	public void transmitOrder(String strPathPrefix,
        String strOrderID) throws Exception
    {
	}

    public Point getPageNumberLocation(PxPrintProduct cProduct, PxAlbum cAlbum, int iPageNum)
    {
		return null;
	}
    
    /**
     * Returns the cover layout XML for a product. Product 120 gets a 3300 x 2100 spread built from
     * strLayoutXML, plus strLayoutXML2 when the back cover is on. Product 110 gets the printer's
     * cover image as its background when that file exists. Any other product gets strLayoutXML
     * reparsed and returned through GetXML.
     */
    public String getBookCoverPageXML(PxPrintProduct cProduct, PxAlbum cAlbum,
    	String strLayoutXML, String strLayoutXML2) throws Exception
    {
		PxPrintPageParser cParser = new PxPrintPageParser(m_cImageSupport);
		cParser.Initialize(strLayoutXML);

		if (cProduct.getId() == 120) {
			// Book covers use a cover background from the same layout folder, a 3300 x 2100
			//  page, and frames shifted onto the front half of the spread.
			String strBackground = cParser.GetBackground();
			// With no slash, lastIndexOf gives -1 and the underscore search starts at 0, so
			// iSmallUnderscore is always the first underscore in the file-name part.
			int iSlash = strBackground.lastIndexOf("/");
			int iSmallUnderscore = strBackground.indexOf("_", iSlash + 1);
			// Empty when the background has no folder, so the later mapping uses the bare file
			// name.
			String strPathPrefix = "";
			String strName = strBackground;
			if (iSlash != -1) {
				strPathPrefix = strBackground.substring(0, iSlash + 1);
				if (iSmallUnderscore == -1) {
					// Put a "_cover" at the end of the name.
					strName = strBackground.substring(iSlash + 1);
					// A name with no underscore gets _cover before its extension: travel.jpg
					// becomes travel_cover.jpg, and a name without a dot stays as it is.
					int iDot = strName.lastIndexOf(".");
					if (iDot != -1) {
						String strNameFront = strName.substring(0, iDot);
						strName = strNameFront + "_cover" + strName.substring(iDot);
					}
				}
				else {
					// The text before the first underscore of the file name is replaced:
					// folder/800x600_flowers.jpg becomes 1650x1050_flowers.jpg in the same folder.
					strName = "1650x1050_" + strBackground.substring(iSmallUnderscore + 1);
				}
			}
			else {
				// With neither a slash nor an underscore, strName keeps the full background
				// unchanged.
				if (iSmallUnderscore != -1)
					strName = "1650x1050_" + strBackground.substring(iSmallUnderscore + 1);
			}

			// Check to see if the name exists.  If it doesn't, try again with the name with
			//  _cover right before the extension.  If that also doesn't exist, complain.
			String strPhysicalName = m_cImageSupport.getPathMapper().mapPath("layouts", strPathPrefix + strName);
			File cTestFile = new File(strPhysicalName);
			if (!cTestFile.exists()) {
				// Fallback example: 1650x1050_flowers.jpg is retried as
				// 1650x1050_flowers_cover.jpg. A name without a dot can't take the suffix, so the
				// method throws at once.
				int iDot = strName.lastIndexOf(".");
				if (iDot == -1)
					throw new Exception(strPhysicalName + " doesn't exist!");
				String strCoverName = strName.substring(0, iDot) + "_cover" + strName.substring(iDot);
				String strCoverPhysicalName = m_cImageSupport.getPathMapper().mapPath("layouts", strPathPrefix + strCoverName);
				cTestFile = new File(strCoverPhysicalName);
				if (!cTestFile.exists()) {
					throw new Exception(strPhysicalName + " or " + strCoverPhysicalName +
						" doesn't exist!");
				}
				// The name that was found is the one passed to ChangeBackground below.
				strName = strCoverName;
			}

			// The old size is kept only to compute the scale factors for the image deltas.
			int iOldWidth = cParser.m_iPageWidth;
			int iOldHeight = cParser.m_iPageHeight;
			cParser.ChangeBackground(strPathPrefix + strName);
			cParser.m_iPageWidth = 3300;
			cParser.m_iPageHeight = 2100;
			// An original 1650 x 1050 page gives both scales as 2.0, and a 1100 x 700 page gives
			// 3.0 for both.
			double dWidthScale = ((double)cParser.m_iPageWidth / (double)iOldWidth);
			double dHeightScale = ((double)cParser.m_iPageHeight / (double)iOldHeight);

			for (int i = 0; i < cParser.GetFrameCount(); ++i){
				// Shift each frame onto the front cover.
				JPxPrintPageParser.PxFrameInfo cFrame = cParser.m_vFrameInfo[i];
				// Left and right both move by 1775, and top and bottom both move by 50, so every
				// frame keeps its size.
				cParser.MoveFrame(i, cFrame.m_iLeft + 1775, cFrame.m_iTop + 50,
					cFrame.m_iRight + 1775, cFrame.m_iBottom + 50);

				// The image deltas don't follow the change of page size, so rescale them.
				if (cFrame instanceof JPxPrintPageParser.PxImageFrameInfo) {
					JPxPrintPageParser.PxImageFrameInfo cImageFrame = (JPxPrintPageParser.PxImageFrameInfo) cFrame;
					if ((cImageFrame.m_iDx != 0) || (cImageFrame.m_iDy != 0)) {
						// Each delta is divided by the scale, so with a scale of 2.0 a delta of 40
						// becomes 20; the int cast truncates toward zero, making -5 become -2.
						cImageFrame.m_iDx = (int) (cImageFrame.m_iDx / dWidthScale);
						cImageFrame.m_iDy = (int) (cImageFrame.m_iDy / dHeightScale);
						cParser.m_vFrameInfo[i] = cImageFrame;
					}
				}
			}

			// If back cover exists, put it on as well.
			int iBackcover = 1;
			// The back cover is on unless telvefen.fulfillment.ALBUM.backcover is set to something
			// other than 1. A value that is not a number makes parseInt throw. PreparePDF reads
			// the same property, so the two must agree.
			String strBC = m_cProps.getProperty("telvefen.fulfillment.ALBUM.backcover");
			// A null property keeps the default of 1; Integer.parseInt throws on text that is not
			// a number.
			if(strBC != null)
			{
				iBackcover = Integer.parseInt(strBC);
			}
			// A null second layout skips the back cover even when the property is 1.
			if ((strLayoutXML2 != null) && (iBackcover == 1)) {
				// The back cover frames are shifted onto the back half of the spread.
				PxPrintPageParser cBackParser = new PxPrintPageParser(m_cImageSupport);
				// The back layout is parsed separately and its frames are then appended to
				// cParser, so GetXML emits one spread.
				cBackParser.Initialize(strLayoutXML2);
				for (int i = 0; i < cBackParser.GetFrameCount(); ++i){
					JPxPrintPageParser.PxFrameInfo cFrame = cBackParser.m_vFrameInfo[i];
					// Back frames move only 75 across and 50 down. Their fields are edited
					// directly instead of through MoveFrame.
					cFrame.m_iLeft += 75;
					cFrame.m_iTop += 50;
					cFrame.m_iRight += 75;
					cFrame.m_iBottom += 50;
					cBackParser.m_vFrameInfo[i] = cFrame;

					if (cFrame instanceof JPxPrintPageParser.PxImageFrameInfo) {
						JPxPrintPageParser.PxImageFrameInfo cImageFrame = (JPxPrintPageParser.PxImageFrameInfo) cFrame;
						if ((cImageFrame.m_iDx != 0) || (cImageFrame.m_iDy != 0)) {
							// The front page's scales are reused, so the back deltas are scaled as
							// if the back layout had the front's original page size.
							cImageFrame.m_iDx = (int) (cImageFrame.m_iDx / dWidthScale);
							cImageFrame.m_iDy = (int) (cImageFrame.m_iDy / dHeightScale);
							cBackParser.m_vFrameInfo[i] = cImageFrame;
						}
					}

					// Add back cover frames to the main frame array.
					JPxPrintPageParser.PxFrameInfo[] aNewFrameInfo =
						new JPxPrintPageParser.PxFrameInfo[cParser.m_iNumFrames + 1];
					// The array is rebuilt one slot larger for each back frame, copying the
					// existing frames each time. m_iNumFrames counts the used slots and is raised
					// together with the array swap.
					System.arraycopy(cParser.m_vFrameInfo, 0, aNewFrameInfo, 0, cParser.m_iNumFrames);
					aNewFrameInfo[cParser.m_iNumFrames] = cBackParser.m_vFrameInfo[i];
					cParser.m_iNumFrames++;
					cParser.m_vFrameInfo = aNewFrameInfo;
				}
			}
		}
		else if (cProduct.getId() == 110) {
			// Use the printer's cover image as the background, if there is one.
			String strName = "WEB-INF/" + m_strPrinterName + "_Cover.jpg";
			// The cover image is resolved through the file mapper as WEB-INF/<printer>_Cover.jpg
			// and passed as a physical path; when it is missing the layout keeps its own
			// background.
			String strPhysicalName = m_cMapper.mapFile(strName);
        	File cTestFile = new File(strPhysicalName);
			if (cTestFile.exists()) {
				cParser.ChangeBackground(strPhysicalName);
			}
		}

		return cParser.GetXML();
	}

    /**
     * Moves the order on by one stage, based on cOrder.m_iStatus: 40 registers each item with the
     * printer, 41 builds its PDF, 42 uploads it, and 43 logs it. The new status is returned for
     * the caller to store; this method never writes the order's status itself. For a status
     * outside 40 to 43 iStatus stays 50, so each matching album item is marked in production on
     * that call.
     */
    public int transmitOrder2(String strPathPrefix,
        String strOrderID) throws Exception
	{
		// Gather up all the stuff we need from this order.
		PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
		// A missing order or an order with no items stops processing before any stage runs.
		if (null == cOrder) {
			throw new Exception("Telvefen fulfiller unable to find order with ID " +
				strOrderID);
		}
		Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);
		int iNumItems = vItems.size();
		if (iNumItems == 0)
			throw new Exception("Telvefen Fulfiller:  Order ID " + strOrderID +
				" contains no items");

		// 50: fulfillment done
		int iStatus = 50;
		for(int i = 0; i < iNumItems; i++)
		{
            // Compared with the product's print fulfiller code, so items printed by other
            // fulfillers are skipped without changing iStatus.
            String strFulfillerCode = "TELVEFEN";
            PxOrderItem cItem = (PxOrderItem) vItems.elementAt(i);

            if(!cItem.getProduct().m_strPrintFulfiller.equals(strFulfillerCode))
            {
                continue;
            }

            String strAlbumID = "";

            if (cItem.m_strAlbumId != null)
                strAlbumID = cItem.m_strAlbumId;

            // Items without an album ID fall through and leave iStatus unchanged.
            if(strAlbumID.compareTo("") != 0)
            {
	            // A missing album throws and ends the call, leaving any items already processed in
	            // this loop as they were updated.
	            PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
	            if (null == cAlbum)
	            {
	                throw new Exception("Telvefen fulfiller unable to find album with ID " + strAlbumID);
	            }

	            // Rebuilt on every call, so values such as the current time shown on the label
	            // come from the call that builds the PDF.
	            OrderInfo cInfo = GetOrderInfo(cOrder, cItem, cAlbum, cItem.m_iQuantity);
                if(cOrder.m_iStatus == 40)
                {
	                // Received: register the order with the printer
					cItem.m_strFulfillerOrderId = m_cPrinter.GetOrderID(cInfo);
					// The printer's ID is saved on the item at once, because the later stages
					// rebuild OrderInfo and read the ID back from the item.
					cItem.update();

					iStatus = 41;

					// Only the item at index 0 also copies its ID onto the order; if that item
					// belongs to another fulfiller, this branch does not set the order's ID.
					if(i == 0)
					{
						cOrder.m_strFulfillerOrderId = cItem.m_strFulfillerOrderId;
						cOrder.update();
					}
				}
                else if(cOrder.m_iStatus == 41)
                {
	                // Registered: prepare pdf files
					cInfo.m_strFulfillerOrderID = cItem.m_strFulfillerOrderId;
					// Writes <fulfiller order ID>.pdf under strPathPrefix, which stage 42 uploads
					// under the same name.
					PreparePDF(cInfo, strPathPrefix, cOrder, cAlbum, cItem.m_iQuantity);

					iStatus = 42;
				}
                else if(cOrder.m_iStatus == 42)
                {
					// PDFs generated: FTP
					cInfo.m_strFulfillerOrderID = cItem.m_strFulfillerOrderId;

					// Must match the name PreparePDF wrote: with fulfiller ID AB_17 the local file
					// is strPathPrefix + AB_17.pdf, sent under the remote name AB_17.pdf.
					String strPDF = cInfo.m_strFulfillerOrderID + ".pdf";
					String strPDFPath = strPathPrefix + strPDF;
					m_cPrinter.SendViaFTP(strPDFPath, strPDF);

					iStatus = 43;
				}
                else if(cOrder.m_iStatus == 43)
				{
					// PDFs uploaded: log fulfillment
					cInfo.m_strFulfillerOrderID = cItem.m_strFulfillerOrderId;
					// Throws unless the logging server answers 0; the exception propagates, so no
					// new status is returned for this call.
					SendLog(cInfo);

					iStatus = 50;
				}

                // Mark items as in production
                if(iStatus == 50)
                {                	
					// Status 10 marks the item in production. updateOrderStatus polls only items
					// at 10, and the stored printer name lets it reach the printer that handled
					// the item.
					cItem.m_iStatus = 10;
					cItem.m_strFulfillerPrinter = m_strPrinterName;
					cItem.update();	
		            // Also records the change as a status history row, which updateOrderStatus
		            // later scans for duplicates.
		            PxOrderItemStatus.addStatusUpdate(m_cDb, cItem.getId(), 10);
				}
			}
	    }

		// Every matching item takes the same branch for a given order status, so the value is the
		// stage they all reached, or 50 if none matched.
		return iStatus;
	}

    /**
     * Collects everything the later stages need about one item into an OrderInfo. The partner
     * comes from the order or, failing that, from the album's owner. Null shipping fields become
     * empty strings and the page count is adjusted for the product. Throws when the album has no
     * print pages.
     */
    protected OrderInfo GetOrderInfo(PxOrder cOrder, PxOrderItem cItem,  PxAlbum cAlbum, int iQuantity) throws Exception
    {
        PxPrintProduct cProduct = cAlbum.getProduct();
        boolean bCalendar = false;

	    if(cProduct.m_strProductCategory.compareTo("CALNDR") == 0)
	    {
	    	bCalendar = true;
	    }

        // Figure out information about the album			
		Vector vPages = PxPrintPage.getPrintPagesByRefID(m_cDb, cAlbum.getId());
		// The page list is used here only for its size; PreparePDF loads it again itself.
		int iNumAlbumPages = vPages.size();
		if (iNumAlbumPages == 0)
			throw new Exception("Telvefen Fulfiller:  Album ID " + cAlbum.getId() +
				" contains no items");
		// The album stores its user ID as text; a value that is not an integer makes parseInt
		// throw NumberFormatException.
		PxUser cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));

		OrderInfo cInfo = new OrderInfo();
        // Trimmed; an empty result falls back to the owner's partner code below, which must not be
        // null since it is trimmed too.
        cInfo.m_strPartnerCode = (cOrder.m_strPartner == null) ? "" : cOrder.m_strPartner.trim();

        if(cInfo.m_strPartnerCode == null || cInfo.m_strPartnerCode.equals(""))
        {
	        cInfo.m_strPartnerCode = cUser.m_strPartnerCode.trim();
		}

        cInfo.m_strOrderID = cOrder.getId();
        cInfo.m_strPartnerOrderID = ((cOrder.m_strPartnerOrderId == null) ? "" : cOrder.m_strPartnerOrderId);
        cInfo.m_strPartnerOrderItemID = ((cItem.m_strPartnerOrderItemId == null) ? "" : cItem.m_strPartnerOrderItemId);
        cInfo.m_strFulfillerOrderID = cItem.m_strFulfillerOrderId;
        cInfo.m_strAlbumID = cAlbum.getId();
        cInfo.m_strProductType = cProduct.m_strProductCategory;
        cInfo.m_strProductCode = cProduct.m_strProductCode;
        cInfo.m_iProductID = cProduct.getId();
        cInfo.m_strPartnerUserID = cUser.m_strPartnerUserID.trim();
		cInfo.m_cCurrentTime = new Date();
        // One album page is left out of the count: an album with 21 print pages starts at 20.
        cInfo.m_iNumPages = iNumAlbumPages - 1;
        cInfo.m_iQuantity = iQuantity;
        // Bit 0 of the print options selects duplex, so 3 gives true and 2 gives false.
        cInfo.m_bPrintDuplex = ((cAlbum.m_iPrintOptions & 0x01) != 0);
        cInfo.m_strCoverColor = ((cAlbum.m_strCoverColor == null) ? "" : cAlbum.m_strCoverColor);
        cInfo.m_strCoverType = ((cAlbum.m_strCoverType == null) ? "" : cAlbum.m_strCoverType);
		// The slip case value is copied as the package number shown on labels and card logs.
		cInfo.m_iPackage = cAlbum.m_iSlipCase;

        // Parse some information out of the order
        {
	        // Present name parts are joined with single spaces: first A and last B with no middle
	        // give A B, while a missing last name leaves a trailing space.
	        String strName = "";
	        String strTemp = cOrder.m_strShipToFirstName;
	        if (strTemp != null) strName += strTemp + " ";
	        strTemp = cOrder.m_strShipToMiddleName;
	        if (strTemp != null) strName += strTemp + " ";
	        strTemp = cOrder.m_strShipToLastName;
	        if (strTemp != null) strName += strTemp;
			cInfo.m_strShipName = strName;
	        // strTemp is reassigned inside each condition so every field is read only once.
	        cInfo.m_strShipCompany = ((strTemp = cOrder.m_strShipToCompany) == null) ? "" : strTemp;
	        cInfo.m_strShipAddress1 = ((strTemp = cOrder.m_strShipToAddress1) == null) ? "" : strTemp;
	        cInfo.m_strShipAddress2 = ((strTemp = cOrder.m_strShipToAddress2) == null) ? "" : strTemp;
	        cInfo.m_strShipCity = ((strTemp = cOrder.m_strShipToCity) == null) ? "" : strTemp;
	        cInfo.m_strShipState = ((strTemp = cOrder.m_strShipToState) == null) ? "" : strTemp;
	        cInfo.m_strShipZip = ((strTemp = cOrder.m_strShipToZip) == null) ? "" : strTemp;
	        cInfo.m_strShipCountry = ((strTemp = cOrder.m_strShipToCountry) == null) ? "" : strTemp;
	        // Built from the empty-string versions, so with no city it starts with a comma and
	        // space.
	        cInfo.m_strShipCityStateZip = cInfo.m_strShipCity + ", "+
	        	cInfo.m_strShipState + "  " + cInfo.m_strShipZip;
	        cInfo.m_strUserEmail = ((strTemp = cOrder.m_strEmailAddress) == null) ? "" : strTemp;
	        cInfo.m_strUserPhone = ((strTemp = cOrder.m_strPhoneNumber) == null) ? "" : strTemp;
	        cInfo.m_strComments = ((strTemp = cOrder.m_strComments) == null) ? "" : strTemp;
	        // Defaults to STD when the order has no shipping method.
	        cInfo.m_strShipMethod = (cOrder.getShippingMethod() == null) ? "STD" : cOrder.getShippingMethod();
	        cInfo.m_fShipCost = cOrder.m_iShippingCost100 / 100.0;
            cInfo.m_iShipWeight = cOrder.m_iShippingWeight;
	        cInfo.m_strDescription = ((strTemp = cAlbum.m_strDescription) == null) ? "" : strTemp;
		}

        // Some things need extra pages
        cInfo.m_iNumPages += getExtraProductPageCount(cProduct, cInfo.m_strPartnerCode);

        // Landscape calendars count half the pages.
        if (cProduct.m_strProductCategory.compareTo("CALNDR") == 0 &&
            cProduct.m_fPrintWidth > cProduct.m_fPrintHeight) {
            // Worked example: a landscape calendar with 37 pages starts at 36, gains no extras,
            // and halves to 18; an odd count loses its half. Products 111, 113 and 121 then add
            // one page after this halving, so that page is never halved.
            cInfo.m_iNumPages /= 2;
        }

        // These products count one extra page.
		if ((cInfo.m_iProductID == 111) || (cInfo.m_iProductID == 113) || (cInfo.m_iProductID == 121))
			++cInfo.m_iNumPages;

		return cInfo;
	}

	/**
	 * Returns 1 only for ALBUM products whose partner has a back page image, and 0 in every other
	 * case. PreparePDF applies the same test when it adds that page.
	 */
	public int getExtraProductPageCount(PxPrintProduct cProduct, String strPartnerCode)
	{
		int iNumExtraPages = 0;

		// Albums get an extra page when the partner has a book back page image.
	    if (cProduct.m_strProductCategory.compareTo("ALBUM") == 0) {
			// For partner P1 and product 120 the file is WEB-INF/P1_BookBackPage120.jpg;
			// strPartnerCode must be non-null because it is trimmed.
			String strBookBack = "WEB-INF/" + strPartnerCode.trim() + "_BookBackPage" +
				Integer.toString(cProduct.getId()) + ".jpg";
			String strPhysicalName = m_cMapper.mapFile(strBookBack);
			if (new File(strPhysicalName).exists()) {
				iNumExtraPages++;
			}
		}

		return iNumExtraPages;
	}

	/**
	 * Builds one card page at the product's print size, with no crop mark and a left and top of
	 * zero, so the empty caption goes to the bottom. For a 5x7 card the page size is swapped and
	 * the image is rotated 270 degrees, so a 5 x 7 print becomes a 7 x 5 page. A null URL yields a
	 * page with no image, which PreparePDF uses as the blank inside page.
	 */
	protected String AddCardPageToXML(OrderInfo cInfo, String strImageURL,
		int iPageNum, int iTotalPages, PxPrintProduct cProduct, boolean b5x7)
	{
		double dLeft = 0.0;
		double dPageWidth = cProduct.m_fPrintWidth;
		double dPageHeight = cProduct.m_fPrintHeight;
		int iRotation = 0;

		if (b5x7) {
			dPageWidth = cProduct.m_fPrintHeight;
			dPageHeight = cProduct.m_fPrintWidth;
			iRotation = 270;
		}

		String strXML = AddPageToPackageXML(strImageURL, dPageWidth, dPageHeight, dPageWidth,
			dPageHeight, "", dLeft, 0.0, false, iRotation);

		return strXML;
	}


	/**
	 * Calendar layout kept for product IDs up to 807. Prints 11 or 11.125 inches wide go on an
	 * 11.125 x 8.625 page with a crop line. Every other print is scaled to 5.5 inches high on an
	 * 8.5 x 5.625 page.
	 */
	protected String AddCalendarPageToXML_Old(OrderInfo cInfo, String strImageURL,
		int iPageNum, int iTotalPages, PxPrintProduct cProduct)
	{
		double dTop;
		// The covers and even inside pages sit at the top; only odd inside pages are pushed down.
		if (iPageNum == 0)
			dTop = 0.0;
		else if (iPageNum == iTotalPages - 1)
			dTop = 0.0;
		else if ((iPageNum % 2) == 1) {
			// The drop is the spare height, clamped to between 0 and 0.125: an 8.5-high print
			// gives 0.125, and a taller print gives 0.
			dTop = 8.625 - cProduct.m_fPrintHeight;
			if (dTop < 0.0) dTop = 0.0;
			if (dTop > 0.125) dTop = 0.125;
		}
		else
			dTop = 0.0;

		// Centered across an 11.125 width and clamped to between 0 and 0.0625; an 11.0-wide print
		// gives exactly 0.0625.
		double dLeft = (11.125 - cProduct.m_fPrintWidth) / 2.0;
		if (dLeft < 0.0) dLeft = 0.0;
		if (dLeft > 0.0625) dLeft = 0.0625;

        String strFulfillerID = cInfo.m_strFulfillerOrderID;
		String strCaption;
		// Page 0 and the last page are the covers. Inside pages count against iTotalPages - 2,
		// padded to two digits, so page 3 of 28 reads <ID> 03 OF 26.
		if (iPageNum == 0)
			strCaption = strFulfillerID + " FRONT COVER";
		else if (iPageNum == iTotalPages - 1)
			strCaption = strFulfillerID + " BACK COVER";
		else {
			strCaption = strFulfillerID + " ";
			if (iPageNum < 10) strCaption += "0";
			strCaption += Integer.toString(iPageNum) + " OF ";
			if (iTotalPages - 2 < 10) strCaption += "0";
			strCaption += Integer.toString(iTotalPages - 2);
		}

		String strXML;
        // Exact float comparison; 11.0 and 11.125 are exact in binary, but any other width takes
        // the scaled branch.
        if ((cProduct.m_fPrintWidth == 11.0) || (cProduct.m_fPrintWidth == 11.125)) {
			strXML = AddPageToPackageXML(strImageURL, 11.125, 8.625, cProduct.m_fPrintWidth,
				cProduct.m_fPrintHeight, strCaption, dLeft, dTop, true, 0);
		}
		else {
			// Size the image from its actual aspect ratio.
			PxImageSupport.SessionInfo cSession = new PxImageSupport.SessionInfo();
			cSession.m_strSessionId = null;
			cSession.m_abyJournal = null;
			cSession.m_strImageId = null;
			cSession.m_strImageURL = strImageURL;
			PxImageSupport.ImageInfo cImageInfo = m_cImageSupport.GetSessionImageInfo(cSession, "", null);

			double dImageHeight = 5.5;
			// Keeps the image's aspect ratio at 5.5 inches high: a 3000 x 2000 pixel image comes
			// out 8.25 wide, which gives a left of 0.125.
			double dImageWidth = cImageInfo.m_imageWidth / (cImageInfo.m_imageHeight / dImageHeight);
			dLeft = (8.5 - dImageWidth) / 2.0;
			strXML = AddPageToPackageXML(strImageURL, 8.5, 5.625,
				dImageWidth, dImageHeight, strCaption, dLeft, dTop, false, 0);
		}

		return strXML;
	}

	/**
	 * Places a calendar image on an 11.125 x 8.625 page for 11-inch products or on a 7.125 x 5.625
	 * page otherwise, with a gray caption offset by the shadow amount. Products up to ID 807 are
	 * passed to the old layout instead.
	 */
	protected String AddCalendarPageToXML(OrderInfo cInfo, String strImageURL,
		int iPageNum, int iTotalPages, PxPrintProduct cProduct)
	{
		// Older calendar products keep the original layout.
        if (cProduct.getId() <= 807)
	        return AddCalendarPageToXML_Old(cInfo, strImageURL, iPageNum, iTotalPages, cProduct);

 		double dPageWidth, dPageHeight;

		if ((cProduct.m_fPrintWidth == 11.0) || (cProduct.m_fPrintWidth == 11.125)) {
			dPageWidth = 11.125;
			dPageHeight = 8.625;
		}
		else {
			dPageWidth = 7.125;
			dPageHeight = 5.625;
		}

        // Get the actual image size so that images printed at their natural size are placed correctly.
		PxImageSupport.SessionInfo cSession = new PxImageSupport.SessionInfo();
		cSession.m_strSessionId = null;
		cSession.m_abyJournal = null;
		cSession.m_strImageId = null;
		cSession.m_strImageURL = strImageURL;
		PxImageSupport.ImageInfo cImageInfo = m_cImageSupport.GetSessionImageInfo(cSession, "", null);
		// Natural size in inches at the product's minimum resolution: 3300 pixels at 300 gives
		// 11.0.
		double dNaturalWidth = (double) cImageInfo.m_imageWidth / (double) cProduct.m_iMinResolution;
		double dNaturalHeight = (double) cImageInfo.m_imageHeight / (double) cProduct.m_iMinResolution;

		double dImageWidth  = cProduct.m_fPrintWidth;
		double dImageHeight = cProduct.m_fPrintHeight;
		// The natural size replaces the print size only when the image is exactly 11 or 7 inches
		// wide at that resolution and the product is 11.125 or 7.125 wide. For example, a product
		// 11.125 x 8.5 at 300 with a 3300 x 2550 image prints at 11.0 x 8.5.
		if (cImageInfo.m_imageWidth == (11 * cProduct.m_iMinResolution)) {
			if (dImageWidth == 11.125) {
				dImageWidth = dNaturalWidth;
				dImageHeight = dNaturalHeight;
			}
		}
		else if (cImageInfo.m_imageWidth == (7 * cProduct.m_iMinResolution)) {
			if (dImageWidth == 7.125) {
				dImageWidth = dNaturalWidth;
				dImageHeight = dNaturalHeight;
			}
		}

		// Spare height on the page: an 8.5-high image on the 8.625 page leaves 0.125, and an image
		// taller than the page leaves 0.
		double dBorder = dPageHeight - dImageHeight;
		if (dBorder < 0.0) dBorder = 0.0;

        // Keep the border nonzero so the caption is placed below the image.
        if (dBorder == 0.0) {
			dBorder = 0.0001;
		}

		double dTop;
		// Covers and even inside pages are pushed down by the border. Odd inside pages get a top
		// of exactly 0, which the helper reads as top-aligned and answers by moving the caption to
		// the bottom.
		if (iPageNum == 0)
			dTop = dBorder;
		else if (iPageNum == iTotalPages - 1)
			dTop = dBorder;
		else if ((iPageNum % 2) == 1) {
			dTop = 0.0;
		}
		else
			dTop = dBorder;

		// Centered across and clamped at zero, so an image wider than the page starts at the left
		// edge; 11.0 on 11.125 gives 0.0625.
		double dLeft = (dPageWidth - dImageWidth) / 2.0;
		if (dLeft < 0.0) dLeft = 0.0;

        String strFulfillerID = cInfo.m_strFulfillerOrderID;
		String strCaption;
		if (iPageNum == 0)
			strCaption = strFulfillerID + " FRONT COVER";
		else if (iPageNum == iTotalPages - 1)
			strCaption = strFulfillerID + " BACK COVER";
		else {
			strCaption = strFulfillerID + " ";
			if (iPageNum < 10) strCaption += "0";
			strCaption += Integer.toString(iPageNum) + " OF ";
			if (iTotalPages - 2 < 10) strCaption += "0";
			strCaption += Integer.toString(iTotalPages - 2);
		}

		// Gray caption shifted by 0.188 inch, unlike the black, unshifted captions used by
		// AddPageToPackageXML.
		String strXML = AddPageToPackageXMLHelper(strImageURL, dPageWidth, dPageHeight, dImageWidth, dImageHeight,
			strCaption, dLeft, dTop, false, 0, "192,192,192", 0.188);

		return strXML;
	}

	/**
	 * Assigns album page numbers to sheet halves for printing. After PreparePageOrder, entry i of
	 * the two arrays gives the page for the left and right half of sheet i, where -1 means the
	 * label and 0 means blank. Both arrays are replaced on each call.
	 */
	private class PageOrderer
	{
		public int[] m_aLeftPages;
		public int[] m_aRightPages;

		/**
		 * Returns the sheet count and fills the arrays, with pages numbered from iStartPage.
		 * Simplex pairs each page with the one a sheet count later, so the cut halves stack in
		 * order. Duplex fills the first half of the page sequence into alternating halves, then
		 * the rest into the remaining halves.
		 */
		public int PreparePageOrder(int iNumPages, int iStartPage, boolean bDuplex,
			boolean bCoverPages, boolean bTipIn)
		{
			int iNumSides;

			// Simplex sheet count rounds up: 10 pages with covers need 6 sheets, and 10 without
			// covers need 5.
			if (!bDuplex) {
				// No duplex
				if (bCoverPages)
					iNumSides = (iNumPages + 2) / 2;
				else
					iNumSides = (iNumPages + 1) / 2;
			}
			else {
				// Duplex
				int iTotalPages = iNumPages;
				if (bCoverPages) iTotalPages += 2;
				if (bTipIn) ++iTotalPages;

				iNumSides = (iTotalPages + 1) / 2;
				// Rounded up to even so every front has a back: 12 slots give 6 sheets, and 13
				// give 7 rounded up to 8.
				if (iNumSides % 2 == 1) iNumSides++;
			}

			m_aLeftPages = new int[iNumSides];
			m_aRightPages = new int[iNumSides];

			if (bDuplex) {
				int iCurrPage = iStartPage;
				int iEndPage = iStartPage + iNumPages - 1;
				if (bCoverPages) iCurrPage -= 2;
				for (int i = 0; i < iNumSides; ++i) {
					// -1 marks the label page, 0 an empty page
					int iPage;
					// With covers, counting starts two before iStartPage; the first slot becomes
					// the label (-1) and the second a blank (0).
					if ((iPage = iCurrPage) == iStartPage - 2) iPage = -1;
					if (iPage == iStartPage - 1) iPage = 0;
					// With a tip-in, page 1 is followed by one blank slot. After page 1 goes on an
					// even sheet's left half, iCurrPage is held back, so the next odd sheet's
					// right half gets 0 instead of repeating page 1.
					if (bTipIn && (i % 2 == 1) && (iCurrPage == 1)) {
						iPage = 0;
					}
					if (iPage > iEndPage) iPage = 0;

					if (i % 2 == 0)
						m_aLeftPages[i] = iPage;
					else
						m_aRightPages[i] = iPage;

					// Shifting right by one
					if (bTipIn && (i % 2 == 0) && (iCurrPage == 1)) {
						// The decrement cancels the increment below, keeping page 1 current for
						// the next slot, which the check above then blanks.
						iCurrPage--;
					}
					iCurrPage++;
				}

				// Second pass over the opposite halves. For 10 duplex pages with covers the sheets
				// read (-1,5), (6,0), (1,7), (8,2), (3,9), (10,4) as (left,right).
				for (int i = 0; i < iNumSides; ++i) {
					int iPage = iCurrPage;
					if (iPage > iEndPage) iPage = 0;

					if (i % 2 == 1)
						m_aLeftPages[i] = iPage;
					else
						m_aRightPages[i] = iPage;

					iCurrPage++;
				}
			}
			else {
				int iLeftPage, iRightPage;
				int iCurrPage = iStartPage;
				if (bCoverPages) iCurrPage--;
				int iEndPage = iStartPage + iNumPages - 1;
				for (int i = 0; i < iNumSides; ++i) {
					// -1 marks the label page, 0 an empty page
					if ((iLeftPage = iCurrPage) == iStartPage - 1) iLeftPage = -1;
					// For 10 simplex pages with covers the lefts are label, 1, 2, 3, 4, 5 and the
					// rights are 6, 7, 8, 9, 10, 0.
					if (iLeftPage > iEndPage) iLeftPage = 0;
					if ((iRightPage = iCurrPage + iNumSides) > iEndPage) iRightPage = 0;

					m_aLeftPages[i] = iLeftPage;
					m_aRightPages[i] = iRightPage;
					iCurrPage++;
				}
			}

			return iNumSides;
		}
	}

	protected String OutputHorzCrop(int iLeft, int iTop, int iWidth)
	{
		String strRet =
			"  <Item Type=\"HCrop\">\n" +
			"   <Left>" + Integer.toString(iLeft - 125) + "</Left>\n" +
			"   <Top>" + Integer.toString(iTop) + "</Top>\n" +
			"   <Width>" + Integer.toString(iWidth + 250) + "</Width>\n" +
			"   <Height>12</Height>\n" +
			"   <Rotation>0</Rotation>\n" +
			"  </Item>\n";

		return strRet;
	}

	/**
	 * Vertical counterpart, extended 125 above and below: OutputVertCrop(1312, 1000, 10000) runs
	 * from 875 to 11125 down at left 1312.
	 */
	protected String OutputVertCrop(int iLeft, int iTop, int iHeight)
	{
		String strRet =
			"  <Item Type=\"VCrop\">\n" +
			"   <Left>" + Integer.toString(iLeft) + "</Left>\n" +
			"   <Top>" + Integer.toString(iTop - 125) + "</Top>\n" +
			"   <Width>12</Width>\n" +
			"   <Height>" + Integer.toString(iHeight + 250) + "</Height>\n" +
			"   <Rotation>0</Rotation>\n" +
			"  </Item>\n";

		return strRet;
	}

    /**
     * Builds the packager XML for one item and has the image support write <fulfiller order
     * ID>.pdf under strPathPrefix. It fills the partner's label template and writes thumbnails of
     * the first two pages. Pages are then laid out by product: square album 130 on four six-slot
     * sheets, other albums as spreads ordered by PageOrderer, and calendars and cards page by page
     * with trailing ad, back or sleeve label pages. Page images are read as <page id>.jpg under
     * strPathPrefix.
     */
    protected void PreparePDF(OrderInfo cInfo, String strPathPrefix, PxOrder cOrder,
    	PxAlbum cAlbum, int iQuantity) throws Exception
    {
		// Prepare some page data
		PxUser cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));
        PxPrintProduct cProduct = cAlbum.getProduct();
        boolean bCalendar = false;

	    if(cProduct.m_strProductCategory.compareTo("CALNDR") == 0)
	    {
	    	bCalendar = true;
	    }

		boolean bCard7x5 = false, bCard5x7 = false;
        if(cProduct.m_strProductCategory.compareTo("CARD") == 0) {
			float fWidth = cProduct.m_fPrintWidth * 1000.0f;
	        // The width is scaled to thousandths before the exact comparison: 7.125 gives 7125.0
	        // and a 7x5 card, and any other card width counts as 5x7.
	        if (fWidth == 7125.0f)
	            bCard7x5 = true;
			else
				bCard5x7 = true;
		}

		Vector vPages = PxPrintPage.getPrintPagesByRefID(m_cDb, cAlbum.getId());
		int iNumAlbumPages = vPages.size();
		if (iNumAlbumPages == 0)
			throw new Exception("Telvefen Fulfiller:  Album ID " + cAlbum.getId() +
				" contains no items");
		int iTotalPages = iNumAlbumPages;
		String strBookBackPage = null;

		// Figure out a few facts
		boolean bLandscape = false;
		if (bCalendar) {
			if (cProduct.m_fPrintWidth > cProduct.m_fPrintHeight)
				bLandscape = true;
			// Calendar captions count against 28 pages, or 40 for a 19-page portrait or 37-page
			// landscape album; the page whose running number reaches this total minus one is
			// captioned BACK COVER.
			iTotalPages = 28;
			if (((!bLandscape) && (iNumAlbumPages == 19)) ||
				(bLandscape && (iNumAlbumPages == 37))) {
				iTotalPages = 40;
			}			
		}
		else if ((!bCard7x5) && (!bCard5x7)) {
			// Check if the partner's back page image exists.
			String strBookBack = "WEB-INF/" + cInfo.m_strPartnerCode.trim() + "_BookBackPage" +
				Integer.toString(cProduct.getId()) + ".jpg";
			String strPhysicalName = m_cMapper.mapFile(strBookBack);
			// The partner's back page becomes one more album page. When a page number runs past
			// the stored pages, the sheet loop uses this path instead.
			if (new File(strPhysicalName).exists()) {
				iTotalPages++;
				iNumAlbumPages++;
				strBookBackPage = strPhysicalName;
			}
		}
		else {
			// Cards count four pages for captions, although card pages carry empty captions.
			iTotalPages = 4;
		}

        // Load layout template for the slip case label
		String strLabelBase = "WEB-INF/" + cInfo.m_strPartnerCode.trim() + "_" + m_strPrinterName;
		// Label template path is WEB-INF/<partner>_<printer>_<product id>.xml: partner P1, printer
		// Q and product 120 give WEB-INF/P1_Q_120.xml.
		String strProductLabelBase = strLabelBase + "_" + Integer.toString(cProduct.getId());
        String strLabelXML = strProductLabelBase + ".xml";
        String strLabelPath = m_cMapper.mapFile(strLabelXML);
        String strLabelTemplate = PxUtility.readWholeFile(strLabelPath);
        if (strLabelTemplate == null)
        	throw new Exception("Telvefen Fulfiller: No label template found at " + strLabelPath);

        // Generate a label xml file
        String strLabelContents = PxUtility.ReplaceStrings(strLabelTemplate, "***Name***",
            PxUtility.XMLEscape(cInfo.m_strShipName));
        // Each ***Key*** placeholder is replaced in turn. Free-text values are XML-escaped, while
        // the order IDs, product code and partner are inserted as they are.
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Company***",
            PxUtility.XMLEscape(cInfo.m_strShipCompany));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Address1***",
            PxUtility.XMLEscape(cInfo.m_strShipAddress1));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Address2***",
            PxUtility.XMLEscape(cInfo.m_strShipAddress2));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***City***",
            PxUtility.XMLEscape(cOrder.m_strShipToCity));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***State***",
            PxUtility.XMLEscape(cOrder.m_strShipToState));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Zip***",
            PxUtility.XMLEscape(cOrder.m_strShipToZip));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***CityStateZip***",
            PxUtility.XMLEscape(cInfo.m_strShipCityStateZip));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***OrderID***",
            cInfo.m_strFulfillerOrderID);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***PartnerOrderID***",
            cInfo.m_strPartnerOrderID);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***PartnerOrderItemID***",
            cInfo.m_strPartnerOrderItemID);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***ProductSKU***",
            cProduct.m_strProductCode);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Partner***",
            cInfo.m_strPartnerCode);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***UserID***",
            PxUtility.XMLEscape(cUser.m_strPartnerUserID));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***UserEMail***",
            PxUtility.XMLEscape(cInfo.m_strUserEmail));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***UserPhone***",
            PxUtility.XMLEscape(cInfo.m_strUserPhone));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Date***",
            DateFormat.getDateInstance(DateFormat.SHORT).format(cInfo.m_cCurrentTime));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Time***",
            DateFormat.getTimeInstance(DateFormat.SHORT).format(cInfo.m_cCurrentTime));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***NumPages***",
            Integer.toString(cInfo.m_iNumPages));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Quantity***",
            Integer.toString(cInfo.m_iQuantity));
        // A non-empty comment gets a trailing comma, so the slot reads Gift wrap, 24 oz. or just
        // 24 oz.
        String strComments = cInfo.m_strComments;
        if (!strComments.equals(""))
        	strComments += ", ";
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Comments***",
            PxUtility.XMLEscape(strComments + cInfo.m_iShipWeight + " oz."));
		// The end sheet color comes from the printer and is inserted into the label unescaped.
		String strEndSheetColor = m_cPrinter.GetEndSheetColor(cInfo);

		// Stuff below determines the text that will be put on the label.
        String strCover = "";
        // Label text defaults: an empty cover, the album's cover color, No tip-in and Landscape.
        String strCoverColor = cInfo.m_strCoverColor;
        String strTipIn = "No";
        String strOrientation = "Landscape";

        // Cover text: 120 is Mylar; 110, 111, 113, 121 and 122 are Faux Leather for a Leather
        // cover type in any case, otherwise Cloth; 112 and 123 are Soft; other products leave it
        // empty.
        if(cInfo.m_iProductID == 120)
        {
	        strCover = "Mylar";
		}
          else if ((cInfo.m_iProductID == 121) || (cInfo.m_iProductID == 122) || (cInfo.m_iProductID == 110) || (cInfo.m_iProductID == 111) || (cInfo.m_iProductID == 113))
        {
	        if(cInfo.m_strCoverType.equalsIgnoreCase("Leather"))
	        {
		        strCover = "Faux Leather";
			}
            else
                strCover = "Cloth";
        }
		 else if ((cInfo.m_iProductID == 123) || (cInfo.m_iProductID == 112))
        {
	        strCover = "Soft";
        }

		if ((cInfo.m_iProductID == 110) || (cInfo.m_iProductID == 122))
			strTipIn = "Yes";

		// Orientation is Portrait for 120 to 129, Square for 130, and Landscape for every other
		// product.
		if ((cInfo.m_iProductID >= 120) && (cInfo.m_iProductID < 130))
			strOrientation = "Portrait";
		else if (cInfo.m_iProductID == 130)
			strOrientation = "Square";

        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Cover***",
            strCover);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Color***",
            strCoverColor);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***TipIn***", strTipIn);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Orientation***", strOrientation);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***EndSheetColor***", strEndSheetColor);
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Description***",
        	PxUtility.XMLEscape(PxEscStrUtils.unEscape(cInfo.m_strDescription)));
        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***Package***",
        	Integer.toString(cInfo.m_iPackage));

		// The order number is whatever follows the last underscore of the fulfiller order ID.
		int iLastUnderscore = cInfo.m_strFulfillerOrderID.lastIndexOf("_");
		// Fulfiller ID AB_1234 fills ***OrderNum*** with 1234; with no underscore the placeholder
		// is left in the label.
		if (iLastUnderscore != -1)
			strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***OrderNum***",
				cInfo.m_strFulfillerOrderID.substring(iLastUnderscore + 1));

        // Five address slots are filled from the bottom up, with blanks first. With no company and
        // no second line, slots 1 and 2 are empty and slots 3 to 5 hold name, street and the city
        // line.
        if((cInfo.m_strShipCompany.compareTo("") == 0) && (cInfo.m_strShipAddress2.compareTo("") == 0))
        {
            strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress1***", "");
            strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress2***", "");
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress3***",
	        	PxUtility.XMLEscape(cInfo.m_strShipName));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress4***",
	        	PxUtility.XMLEscape(cInfo.m_strShipAddress1));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress5***",
	        	PxUtility.XMLEscape(cInfo.m_strShipCityStateZip));
		}
		else if(cInfo.m_strShipCompany.compareTo("") == 0)
		{
            strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress1***", "");
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress2***",
	        	PxUtility.XMLEscape(cInfo.m_strShipName));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress3***",
	        	PxUtility.XMLEscape(cInfo.m_strShipAddress1));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress4***",
	        	PxUtility.XMLEscape(cInfo.m_strShipAddress2));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress5***",
	        	PxUtility.XMLEscape(cInfo.m_strShipCityStateZip));
		}
		else if(cInfo.m_strShipAddress2.compareTo("") == 0)
		{
            strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress1***", "");
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress2***",
	        	PxUtility.XMLEscape(cInfo.m_strShipName));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress3***",
	        	PxUtility.XMLEscape(cInfo.m_strShipCompany));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress4***",
	        	PxUtility.XMLEscape(cInfo.m_strShipAddress1));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress5***",
	        	PxUtility.XMLEscape(cInfo.m_strShipCityStateZip));
		}
		else
		{
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress1***",
	        	PxUtility.XMLEscape(cInfo.m_strShipName));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress2***",
	        	PxUtility.XMLEscape(cInfo.m_strShipCompany));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress3***",
	        	PxUtility.XMLEscape(cInfo.m_strShipAddress1));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress4***",
	        	PxUtility.XMLEscape(cInfo.m_strShipAddress2));
	        strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***MailAddress5***",
	        	PxUtility.XMLEscape(cInfo.m_strShipCityStateZip));
		}

        // Put a thumbnail image of the first page onto the label.
        PxPrintPage cFirstPage = (PxPrintPage) vPages.elementAt(0);
        // The first thumbnail is named after the page ID with _thumb.jpg; a null rendering leaves
        // ***ThumbnailImage*** unreplaced.
        String strImagePath = strPathPrefix + cFirstPage.getId() +  "_thumb.jpg";
        // Rendered as a 256 x 256 JPEG from the page's layout XML.
        byte[] aImage = m_cImageSupport.getPrintPage("", cFirstPage.getLayoutXML(),
			256, 256, 0, 0, 256, 256, null, null,
			null, null, null, "JPEG", 90, null, 0, -1, null, null);
		if (null != aImage) {
			OutputStream out = new FileOutputStream(strImagePath);
			if (null == out) {
				throw new Exception("Unable to write to " + strImagePath);
			}
			try {
				out.write(aImage);
			} finally {
				out.close();
			}

			// Add this file into the label
			strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***ThumbnailImage***",
				strImagePath);
		}

        // And a thumbnail image of the second page.
        PxPrintPage cSecondPage = (PxPrintPage) vPages.elementAt(1);
        // elementAt(1) requires at least two print pages; a one-page album throws here.
        String strImagePath2 = strPathPrefix + cSecondPage.getId() +  "_thumb.jpg";
        byte[] aImage2 = m_cImageSupport.getPrintPage("", cSecondPage.getLayoutXML(),
			256, 256, 0, 0, 256, 256, null, null,
			null, null, null, "JPEG", 90, null, 0, -1, null, null);
		if (null != aImage2) {
			OutputStream out = new FileOutputStream(strImagePath2);
			if (null == out) {
				throw new Exception("Unable to write to " + strImagePath2);
			}
			try {
				out.write(aImage2);
			} finally {
				out.close();
			}

			// Add this file into the label
			strLabelContents = PxUtility.ReplaceStrings(strLabelContents, "***ThumbnailImage2***",
				strImagePath2);
		}

        // Build the packager XML from the album pages for PDF generation.
		int iOutPage = 0;
		// Every branch below appends Page elements to this string, and the root is closed only
		// after the trailing pages.
		String strPagesXML =
			"<?xml version=\"1.0\"?>\n" +
			"<!DOCTYPE PrintPage>\n" +
			"<PxPDFPackager>\n"; 

		if ((cProduct.m_strProductCategory.compareTo("ALBUM") == 0) && (cProduct.getId() == 130))
		{
            // Square album: four 12000 x 18000 sheets of six page slots each.
			m_cPrinter.GetTrackStringColor(cInfo);
			// Captions on square albums use this fixed gray rather than the printer's track string
			// color.
			String strGraphColor = "105,105,105";

			int iSlotsPerSheet = 6;
			int iSheets = 4;
			// Row tops are 5750 apart to match the 5750-square images. Only the first three rows
			// and two columns hold images; the fourth row and third column serve only as crop mark
			// positions.
			int[] aRowTops = {375, 6125, 11875, 17625};
			int[] aColumnLefts = {250, 6000, 11750};
			// Album page for each slot: 0 is the label, -1 stays empty.
			int[] aGroupingGrid = {0, 11, 3, 15, 7, 19, 12, -1, 16, 4, 20, 8, 1, 13, 5, 17, 9, -1, 14, 2, 18, 6, -1, 10};

			// Four sheets of six slots cover the 24 grid entries: 20 pages, the label and three
			// empty slots.
			for (int iSheet = 0; iSheet < iSheets; iSheet++) {
				strPagesXML += " <Page Width=\"12000\" Height=\"18000\">\n";

				// Crop lines run 250 on each side of every boundary between rows and columns.
				strPagesXML +=
					OutputHorzCrop(250, aRowTops[0] + 250, 11500) +
					OutputHorzCrop(250, aRowTops[1] - 250, 11500) +
					OutputHorzCrop(250, aRowTops[1] + 250, 11500) +
					OutputHorzCrop(250, aRowTops[2] - 250, 11500) +
					OutputHorzCrop(250, aRowTops[2] + 250, 11500) +
					OutputHorzCrop(250, aRowTops[3] - 250, 11500) +
					"\n" +
					OutputVertCrop(aColumnLefts[0] + 250, 375, 17250) +
					OutputVertCrop(aColumnLefts[1] - 250, 375, 17250) +
					OutputVertCrop(aColumnLefts[1] + 250, 375, 17250) +
					OutputVertCrop(aColumnLefts[2] - 250, 375, 17250) +
					"\n";

				// Images and their captions follow the label on the sheet.
				String strImagesXML = "";
				for (int iSlot = 0; iSlot < iSlotsPerSheet; iSlot++) {
					int iWidth = 5750;
					int iHeight = 5750;
					int iRotation = 0;
					// Sheet s reads grid entries 6s to 6s+5. Even slots go in the left column and
					// odd ones in the right, two per row, so sheet 0, slot 1 is page 11 at left
					// 6000, top 375.
					int iCurrImage = aGroupingGrid[iSheet * 6 + iSlot];

					int iCurrLeft;
					if ((iSlot == 0) || (iSlot == 2) || (iSlot == 4))
						iCurrLeft = aColumnLefts[0];
					else
						iCurrLeft = aColumnLefts[1];
					int iCurrTop = aRowTops[iSlot / 2];

					if (iCurrImage == 0)
					{
						// The label is appended straight to the page, ahead of the image items
						// gathered in strImagesXML.
						strPagesXML += strLabelContents;
					}
					else if (iCurrImage > 0) {
						// Grid numbers are 1-based positions in vPages, so the album needs at
						// least 20 pages.
						PxPrintPage cPage = (PxPrintPage) vPages.elementAt(iCurrImage - 1);
						String strIndividualImagePath = strPathPrefix + cPage.getId() + ".jpg";

						strImagesXML += "  <Item Type=\"Image\">\n" +
							"   <Left>" + Integer.toString(iCurrLeft) + "</Left>\n" +
							"   <Top>" + Integer.toString(iCurrTop) + "</Top>\n" +
							"   <Width>" + Integer.toString(iWidth) + "</Width>\n" +
							"   <Height>" + Integer.toString(iHeight) + "</Height>\n" +
							"   <Rotation>" + Integer.toString(iRotation) + "</Rotation>\n" +
							"   <Image>\n" +
							"    <FilePath>" + strIndividualImagePath + "</FilePath>\n" +
							"   </Image>\n" +
							"  </Item>\n";

						String strIndividualCaption = cInfo.m_strFulfillerOrderID + " ";
						if (iCurrImage < 10) strIndividualCaption += "0";
						strIndividualCaption += Integer.toString(iCurrImage) + " OF ";
						// The total is fixed at 20 for this layout, so page 3 reads <ID> 03 OF 20.
						strIndividualCaption += "20";

						m_cPrinter.GetTrackStringColor(cInfo);

						int iCaptionLeft;
						// On sheets 1 and 3 the caption sits near the image's right edge at left
						// plus 5420; on the other sheets it sits at left plus 250.
						if ((iSheet != 1) && (iSheet != 3))
							iCaptionLeft = iCurrLeft + 250;
						else
							iCaptionLeft = iCurrLeft + 5500 - 80;

						// The caption top is 5468 below the row top and the caption is rotated 90
						// degrees.
						strImagesXML += "  <Item Type=\"Text\">\n" +
							"   <Left>" + Integer.toString(iCaptionLeft) + "</Left>\n" +
							"   <Top>" + Integer.toString(iCurrTop + 5500 - 32) + "</Top>\n" +
							"   <Width>" + Integer.toString(500) + "</Width>\n" +
							"   <Height>" + Integer.toString(16) + "</Height>\n" +
							"   <Rotation>" + Integer.toString(90) + "</Rotation>\n" +
							"   <Text>\n" +
							"    <Font>Helvetica</Font>\n" +
							"    <Size>7</Size>\n" +
							"    <String>" + strIndividualCaption + "</String>\n" +
							"    <Color>" + strGraphColor + "</Color>\n" +
							"   </Text>\n" +
							"  </Item>\n";
					}
				}

				strPagesXML += strImagesXML + "</Page>\n";
			}
		}
		else if ((cProduct.m_strProductCategory.compareTo("ALBUM") == 0) && (cProduct.getId() != 130))
		{
			// Color of the page captions on the edges of the printable area
			String strGraphColor = m_cPrinter.GetTrackStringColor(cInfo);

			// Used for every non-square album, including 120 after its cover sheets are written.
			PageOrderer pageOrderer = null;

			// Cover slots are on by default and add the label slot to the page order; product 120
			// turns them off after writing its own label sheet.
			boolean bCoverPages = true;
			boolean bTipIn = false;

			// A sheet with only a horizontal crop mark, used as the blank back side in duplex
			String strBlankPage =
				" <Page Width=\"18000\" Height=\"12000\">\n" +
				"  <Item Type=\"HCrop\">\n" +
				"   <Left>0</Left>\n" +
				"   <Top>0</Top>\n" +
				"   <Width>18000</Width>\n" +
				"   <Height>12</Height>\n" +
				"   <Rotation>0</Rotation>\n" +
				"  </Item>\n" +
				"</Page>\n";

			if (cProduct.getId() == 120) {
				// The label sheet and the cover sheet come first.
				strPagesXML +=
					" <Page Width=\"18000\" Height=\"12000\">\n" +
					strLabelContents +
					OutputHorzCrop(1312, 1187, 7562) +
					OutputHorzCrop(1312, 10812, 7562) +
					OutputHorzCrop(9187, 1187, 7562) +
					OutputHorzCrop(9187, 10812, 7562) +
					OutputVertCrop(1312, 1000, 10000) +
					OutputVertCrop(8812, 1000, 10000) +
					OutputVertCrop(9187, 1000, 10000) +
					OutputVertCrop(16687, 1000, 10000) +
					"</Page>\n";
				// In duplex, each one-sided sheet is followed by the blank page so the next sheet
				// starts on a new front.
				if (cInfo.m_bPrintDuplex)
					strPagesXML += strBlankPage;

				// The cover is centered on its sheet at its actual size.
				PxPrintPage cCoverPage = (PxPrintPage) vPages.elementAt(0);
				String strCoverPath = strPathPrefix + cCoverPage.getId() + ".jpg";
				PxImageSupport.SessionInfo cSession = new PxImageSupport.SessionInfo();
				cSession.m_strSessionId = null;
				cSession.m_abyJournal = null;
				cSession.m_strImageId = null;
				cSession.m_strImageURL = strCoverPath;
				PxImageSupport.ImageInfo cImageInfo = m_cImageSupport.GetSessionImageInfo(cSession, "", null);
				// Cover size in thousandths from its pixels at the minimum resolution: 5100 x 3300
				// at 300 gives 17000 x 11000, centered at left 500 and top 500.
				int iCoverWidth = (int) ((double) cImageInfo.m_imageWidth / cProduct.m_iMinResolution * 1000.0);
				int iCoverHeight = (int) ((double) cImageInfo.m_imageHeight / cProduct.m_iMinResolution * 1000.0);
				int iCoverLeft = (18000 - iCoverWidth) / 2;
				int iCoverTop = (12000 - iCoverHeight) / 2;

				strPagesXML +=
					" <Page Width=\"18000\" Height=\"12000\">\n" +
					"  <Item Type=\"Image\">\n" +
					"   <Left>" + Integer.toString(iCoverLeft) + "</Left>\n" +
					"   <Top>" + Integer.toString(iCoverTop) + "</Top>\n" +
					"   <Width>" + Integer.toString(iCoverWidth) + "</Width>\n" +
					"   <Height>" + Integer.toString(iCoverHeight) + "</Height>\n" +
					"   <Rotation>0</Rotation>\n" +
					"   <Image>\n" +
					"    <FilePath>" + strCoverPath + "</FilePath>\n" +
					"   </Image>\n" +
					"  </Item>\n" +
					OutputHorzCrop(875, 1000, 16250) +
					OutputHorzCrop(875, 11000, 16250) +
					OutputVertCrop(1125, 875, 10250) +
					OutputVertCrop(16875, 875, 10250) +
					"</Page>\n";
				if (cInfo.m_bPrintDuplex)
					strPagesXML += strBlankPage;

				// The cover page is dropped so the remaining pages number from 1. When the
				// backcover property is 1, the same switch getBookCoverPageXML reads, the last
				// page is dropped too.
				vPages.removeElementAt(0);
				iNumAlbumPages--;
				iTotalPages--;

				int iBackcover = 1;
				String strBC = m_cProps.getProperty("telvefen.fulfillment.ALBUM.backcover");
				if (strBC != null)
					iBackcover = Integer.parseInt(strBC);
				if (iBackcover == 1) {
					vPages.removeElementAt(vPages.size() - 1);
					iNumAlbumPages--;
					iTotalPages--;
				}

				// Covers are already on their own sheets, so PageOrderer gets no cover slots and
				// no label slot.
				bCoverPages = false;
			}  
			else if (cProduct.getId() == 110) {
				// Only product 110 uses the tip-in blank after page 1.
				bTipIn = true;
			}
			pageOrderer = new PageOrderer();
			// Pages are numbered from 1 and the album page count includes any added back page.
			int iSheetTotal = pageOrderer.PreparePageOrder(iNumAlbumPages, 1,
				cInfo.m_bPrintDuplex, bCoverPages, bTipIn);
			// For 110 the first page is captioned COVER and later pages count down by one, so the
			// total drops by one: 21 pages read 01 OF 20 through 20 OF 20.
			if (cProduct.getId() == 110) --iNumAlbumPages;

			for (int iCurrSheet = 0; iCurrSheet < iSheetTotal; iCurrSheet++)
			{
				int iLeftPage = pageOrderer.m_aLeftPages[iCurrSheet];
				int iRightPage = pageOrderer.m_aRightPages[iCurrSheet];

				String strSheetXML = " <Page Width=\"18000\" Height=\"12000\">\n";

				// -1 is the label; a 0 on the left adds no image or caption, but the sheet still
				// gets crop marks.
				if (iLeftPage == -1) {
					// The label page
					strSheetXML += strLabelContents;
				}
				else if (iLeftPage > 0) {
					String strIndividualImagePath;
					// A number past the stored pages means the partner back page added earlier.
					if (iLeftPage - 1 >= vPages.size())
					{
						if (strBookBackPage == null)
							throw new Exception("Telvefen Fulfiller: Missing back page " + strBookBackPage);
						else
							strIndividualImagePath = strBookBackPage;
					}
					else {
						PxPrintPage cPage = (PxPrintPage) vPages.elementAt(iLeftPage - 1);
						strIndividualImagePath = strPathPrefix + cPage.getId() + ".jpg";
					}

					String strCaption = cInfo.m_strFulfillerOrderID + " ";
					// Caption page numbers are padded to two digits, as are totals below 10.
					if (cProduct.getId() == 110 && iLeftPage == 1) {
						strCaption += "COVER";
					}
					else {
						int iPageNum = iLeftPage;
						if (cProduct.getId() == 110) --iPageNum;

						if (iPageNum < 10) strCaption += "0";
						strCaption += Integer.toString(iPageNum) + " OF ";
						if (iNumAlbumPages < 10) strCaption += "0";
						strCaption += Integer.toString(iNumAlbumPages);
					}

					// Image and captions for the left half of the sheet
					int iPosX, iPosY, iDx, iDy, iImageRotation;
					int iCaptionX1, iCaptionY1, iCaptionDx1, iCaptionDy1, iRotation1;
					int iCaptionX2, iCaptionY2, iCaptionDx2, iCaptionDy2, iRotation2;
					if (cProduct.getId() >= 120 && cProduct.getId() < 130) {
						// Hard cover
						iPosX = 1312;
						iCaptionX1 = 1312;
						// Hard cover halves are 7250 x 10000 at top 1000. On odd duplex sheets the
						// image moves 62 left and the side caption goes to the far edge at 8687;
						// on other sheets the image moves 312 right and the caption sits at 1374.
						if (cInfo.m_bPrintDuplex && (iCurrSheet % 2 == 1)) {
							iPosX -= 62;
							iCaptionX1 += 7375;
						}
						else {
							iPosX += 312;
							iCaptionX1 += 62;
						}
						iPosY = 1000;
						iDx = 7250;
						iDy = 10000;
						iImageRotation = 0;

						iCaptionY1 = 1187;
						iCaptionDx1 = 16;
						iCaptionDy1 = 1800;
						iRotation1 = 90;

						iCaptionX2 = 1375;
						iCaptionY2 = 11187;
						iCaptionDx2 = 1800;
						iCaptionDy2 = 16;
						iRotation2 = 0;
					}
					else if (cProduct.getId() >= 110 && cProduct.getId() < 120) {
						// Saddle stitch
						iPosX = 375;
						iPosY = 437;
						// Saddle stitch images get the print's width and height swapped and are
						// rotated 90 degrees: an 8.5 x 11 print gives an 11000 x 8500 item.
						iDx = (int) (cProduct.m_fPrintHeight * 1000.0f);
						iDy = (int) (cProduct.m_fPrintWidth * 1000.0f);
						iImageRotation = 90;

						// Flip the image on the back side of duplex sheets.
						if (cInfo.m_bPrintDuplex && (iCurrSheet % 2 == 1))
							iImageRotation = 270;

						iCaptionX1 = 625;
						// The first caption sits at 437 + 11062 - 80 = 11419, below the image.
						iCaptionY1 = iPosY + 11062 - 80;
						iCaptionDx1 = 1800;
						iCaptionDy1 = 16;
						iRotation1 = 0;

						iCaptionX2 = 625;
						iCaptionY2 = 313;
						iCaptionDx2 = 1800;
						iCaptionDy2 = 16;
						iRotation2 = 0;
					}
					else {
						throw new Exception("Unexpected product ID encountered - " + cProduct.getId());
					}

					strSheetXML +=
						"  <Item Type=\"Image\">\n" +
						"   <Left>" + Integer.toString(iPosX) + "</Left>\n" +
						"   <Top>" + Integer.toString(iPosY) + "</Top>\n" +
						"   <Width>" + Integer.toString(iDx) + "</Width>\n" +
						"   <Height>" + Integer.toString(iDy) + "</Height>\n" +
						"   <Rotation>" + Integer.toString(iImageRotation) + "</Rotation>\n" +
						"   <Image>\n" +
						"    <FilePath>" + strIndividualImagePath + "</FilePath>\n" +
						"   </Image>\n" +
						"  </Item>\n";

					// Vertical captions get 500 more length, so 1800 becomes 2300.
					if (iRotation1 == 90)
						iCaptionDy1 += 500;
					strSheetXML +=
						"  <Item Type=\"Text\">\n" +
						"   <Left>" + Integer.toString(iCaptionX1) + "</Left>\n" +
						"   <Top>" + Integer.toString(iCaptionY1) + "</Top>\n" +
						"   <Width>" + Integer.toString(iCaptionDx1) + "</Width>\n" +
						"   <Height>" + Integer.toString(iCaptionDy1) + "</Height>\n" +
						"   <Rotation>" + Integer.toString(iRotation1) + "</Rotation>\n" +
						"   <Text>\n" +
						"    <Font>Helvetica</Font>\n" +
						"    <Size>7</Size>\n" +
						"    <String>" + strCaption + "</String>\n" +
						"    <Color>" + strGraphColor + "</Color>\n" +
						"   </Text>\n" +
						"  </Item>\n";

					if (iCaptionX2 != 0)
					{
						strSheetXML +=
							"  <Item Type=\"Text\">\n" +
							"   <Left>" + Integer.toString(iCaptionX2) + "</Left>\n" +
							"   <Top>" + Integer.toString(iCaptionY2) + "</Top>\n" +
							"   <Width>" + Integer.toString(iCaptionDx2) + "</Width>\n" +
							"   <Height>" + Integer.toString(iCaptionDy2) + "</Height>\n" +
							"   <Rotation>" + Integer.toString(iRotation2) + "</Rotation>\n" +
							"   <Text>\n" +
							"    <Font>Helvetica</Font>\n" +
							"    <Size>7</Size>\n" +
							"    <String>" + strCaption + "</String>\n" +
							"    <Color>" + strGraphColor + "</Color>\n" +
							"   </Text>\n" +
							"  </Item>\n";
					}
				}

				// Now the right half of the sheet.
				if (iRightPage > 0) {
					String strIndividualImagePath;
					// Right halves have no label case; both -1 and 0 add nothing.
					if (iRightPage - 1 >= vPages.size())
					{
						if (strBookBackPage == null)
							throw new Exception("Telvefen Fulfiller: Missing back page " + strBookBackPage);
						else
							strIndividualImagePath = strBookBackPage;
					}
					else {
						PxPrintPage cPage = (PxPrintPage) vPages.elementAt(iRightPage - 1);
						strIndividualImagePath = strPathPrefix + cPage.getId() + ".jpg";
					}

					String strCaption = cInfo.m_strFulfillerOrderID + " ";
					// Right pages use the same numbering as left ones, including the shift by one
					// for product 110.
					int iPageNum = iRightPage;
					if (cProduct.getId() == 110) --iPageNum;
					if (iPageNum < 10)
						strCaption += "0";
					strCaption += Integer.toString(iPageNum) + " OF ";
					if (iNumAlbumPages < 10)
						strCaption += "0";
					strCaption += Integer.toString(iNumAlbumPages);

					int iPosX, iPosY, iDx, iDy, iImageRotation;
					int iCaptionX1, iCaptionY1, iCaptionDx1, iCaptionDy1, iRotation1;
					int iCaptionX2, iCaptionY2, iCaptionDx2, iCaptionDy2, iRotation2;
					if (cProduct.getId() >= 120 && cProduct.getId() < 130) {
						// Hard cover
						iPosX = 9187;
						iCaptionX1 = 9187;
						// Mirrors the left half, offset 7875 across: 9187 moves to 9499, or to
						// 9125 on odd duplex sheets.
						if (cInfo.m_bPrintDuplex && (iCurrSheet % 2 == 1)) {
							iPosX -= 62;
							iCaptionX1 += 7375;
						}
						else {
							iPosX += 312;
							iCaptionX1 += 62;
						}
						iPosY = 1000;
						iDx = 7250;
						iDy = 10000;
						iImageRotation = 0;

						iCaptionY1 = 1187;
						iCaptionDx1 = 16;
						iCaptionDy1 = 1800;
						iRotation1 = 90;

						iCaptionX2 = 9250;
						iCaptionY2 = 11187;
						iCaptionDx2 = 1800;
						iCaptionDy2 = 16;
						iRotation2 = 0;
					}
					else if (cProduct.getId() >= 110 && cProduct.getId() < 120) {
						// Saddle stitch
						iPosX = 9000;
						iPosY = 437;
						iDx = (int) (cProduct.m_fPrintHeight * 1000.0f);
						iDy = (int) (cProduct.m_fPrintWidth * 1000.0f);
						iImageRotation = 90;

						// Flip the image on the back side of duplex sheets.
						if (cInfo.m_bPrintDuplex && (iCurrSheet % 2 == 1))
							iImageRotation = 270;

						iCaptionX1 = 9250;
						iCaptionY1 = iPosY + 11062 - 80;
						iCaptionDx1 = 1800;
						iCaptionDy1 = 16;
						iRotation1 = 0;

						iCaptionX2 = 9250;
						iCaptionY2 = 313;
						iCaptionDx2 = 1800;
						iCaptionDy2 = 16;
						iRotation2 = 0;
					}
					else {
						throw new Exception("Unexpected product ID encountered - " + cProduct.getId());
					}

					strSheetXML +=
						"  <Item Type=\"Image\">\n" +
						"   <Left>" + Integer.toString(iPosX) + "</Left>\n" +
						"   <Top>" + Integer.toString(iPosY) + "</Top>\n" +
						"   <Width>" + Integer.toString(iDx) + "</Width>\n" +
						"   <Height>" + Integer.toString(iDy) + "</Height>\n" +
						"   <Rotation>" + Integer.toString(iImageRotation) + "</Rotation>\n" +
						"   <Image>\n" +
						"    <FilePath>" + strIndividualImagePath + "</FilePath>\n" +
						"   </Image>\n" +
						"  </Item>\n";

					if (iRotation1 == 90)
						iCaptionDy1 += 500;
					strSheetXML +=
						"  <Item Type=\"Text\">\n" +
						"   <Left>" + Integer.toString(iCaptionX1) + "</Left>\n" +
						"   <Top>" + Integer.toString(iCaptionY1) + "</Top>\n" +
						"   <Width>" + Integer.toString(iCaptionDx1) + "</Width>\n" +
						"   <Height>" + Integer.toString(iCaptionDy1) + "</Height>\n" +
						"   <Rotation>" + Integer.toString(iRotation1) + "</Rotation>\n" +
						"   <Text>\n" +
						"    <Font>Helvetica</Font>\n" +
						"    <Size>7</Size>\n" +
						"    <String>" + strCaption + "</String>\n" +
						"    <Color>" + strGraphColor + "</Color>\n" +
						"   </Text>\n" +
						"  </Item>\n";

					if (iCaptionX2 != 0)
					{
						strSheetXML +=
							"  <Item Type=\"Text\">\n" +
							"   <Left>" + Integer.toString(iCaptionX2) + "</Left>\n" +
							"   <Top>" + Integer.toString(iCaptionY2) + "</Top>\n" +
							"   <Width>" + Integer.toString(iCaptionDx2) + "</Width>\n" +
							"   <Height>" + Integer.toString(iCaptionDy2) + "</Height>\n" +
							"   <Rotation>" + Integer.toString(iRotation2) + "</Rotation>\n" +
							"   <Text>\n" +
							"    <Font>Helvetica</Font>\n" +
							"    <Size>7</Size>\n" +
							"    <String>" + strCaption + "</String>\n" +
							"    <Color>" + strGraphColor + "</Color>\n" +
							"   </Text>\n" +
							"  </Item>\n";
					}
				}

				// Crop the border
				if (cProduct.getId() >= 120 && cProduct.getId() < 130) {
					// Hard cover
					strSheetXML +=
						OutputHorzCrop(1312, 1187, 7562) +
						OutputHorzCrop(1312, 10812, 7562) +
						OutputHorzCrop(9187, 1187, 7562) +
						OutputHorzCrop(9187, 10812, 7562) +
						OutputVertCrop(1312, 1000, 10000) +
						OutputVertCrop(8812, 1000, 10000) +
						OutputVertCrop(9187, 1000, 10000) +
						OutputVertCrop(16687, 1000, 10000);
				}
				else if (cProduct.getId() >= 110 && cProduct.getId() < 120) {
					// Saddle stitch
					strSheetXML +=
						OutputHorzCrop(500, 500, 17000) +
						OutputHorzCrop(500, 11500, 17000) +
						OutputVertCrop(437, 437, 11000) +
						OutputVertCrop(8937, 437, 11000) +
						OutputVertCrop(9062, 437, 11000) +
						OutputVertCrop(17562, 437, 11000);
				}
				// Crop marks are appended after both halves, using the hard cover or saddle stitch
				// positions; other product IDs have already thrown above.
				strSheetXML += " </Page>\n";

				strPagesXML += strSheetXML;
			}
		}
		else
		{
			// The label goes first
			strPagesXML += strLabelContents;

			// One or more PDF pages for each album page
			for (int iCurrPage = 0; iCurrPage < iNumAlbumPages; ++iCurrPage) {
				// Calendars and cards reach this loop, along with any product outside ALBUM; the
				// label template goes first.
				PxPrintPage cPage = (PxPrintPage) vPages.elementAt(iCurrPage);
				String strID = cPage.getId();

				if (bCalendar) {
					// A calendar page may come as two images, _1 and _2.
					String strIndividualImagePath = strPathPrefix + strID + "_1.jpg";
					if (new File(strIndividualImagePath).exists()) {
						strPagesXML += AddCalendarPageToXML(cInfo, strIndividualImagePath,
							iOutPage++, iTotalPages, cProduct);
						String strSecondImagePath = strPathPrefix + strID + "_2.jpg";
						// Each image advances iOutPage, so a split page takes two caption
						// positions.
						strPagesXML += AddCalendarPageToXML(cInfo, strSecondImagePath,
							iOutPage++, iTotalPages, cProduct);
					}
					else {
						strIndividualImagePath = strPathPrefix + strID + ".jpg";
						strPagesXML += AddCalendarPageToXML(cInfo, strIndividualImagePath,
							iOutPage++, iTotalPages, cProduct);
					}
				}
				else if ((!bCard7x5) && (!bCard5x7)) {
					String strIndividualImagePath = strID +  ".jpg";
					strIndividualImagePath = strPathPrefix + strIndividualImagePath;

					// Center the image on the page at its actual size.
					PxImageSupport.SessionInfo cSession = new PxImageSupport.SessionInfo();
					cSession.m_strSessionId = null;
					cSession.m_abyJournal = null;
					cSession.m_strImageId = null;
					cSession.m_strImageURL = strIndividualImagePath;
					PxImageSupport.ImageInfo cImageInfo = m_cImageSupport.GetSessionImageInfo(cSession, "", null);
					int iWidthPx = cImageInfo.m_imageWidth;
					int iHeightPx = cImageInfo.m_imageHeight;
					// Actual size in inches at the minimum resolution, centered by halving the
					// spare width and height; an image larger than the print gives negative
					// offsets.
					double dWidth = (double) iWidthPx / (double) cProduct.m_iMinResolution;
					double dHeight = (double) iHeightPx / (double) cProduct.m_iMinResolution;
					double dLeft = (cProduct.m_fPrintWidth - dWidth) / 2.0;
					double dTop = (cProduct.m_fPrintHeight - dHeight) / 2.0;

					// Page size is the product's print size in thousandths, so a 6 x 4 print makes
					// a 6000 x 4000 page.
					String strTemp =
						" <Page Width=\"" + Integer.toString((int) (cProduct.m_fPrintWidth * 1000.0f)) +
						"\" Height=\""    + Integer.toString((int) (cProduct.m_fPrintHeight * 1000.0f)) +
						"\">\n" +
						"  <Item Type=\"Image\">\n" +
						"   <Left>" + Integer.toString((int) (dLeft * 1000.0)) + "</Left>\n" +
						"   <Top>" + Integer.toString((int) (dTop * 1000.0)) + "</Top>\n" +
						"   <Width>" + Integer.toString((int) (dWidth * 1000.0)) + "</Width>\n" +
						"   <Height>" + Integer.toString((int) (dHeight * 1000.0)) + "</Height>\n" +
						"   <Rotation>0</Rotation>\n" +
						"   <Image>\n" +
						"    <FilePath>" + strIndividualImagePath + "</FilePath>\n" +
						"   </Image>\n" +
						"  </Item>\n" +
						" </Page>\n";

					strPagesXML += strTemp;
				}
				else {
					String strIndividualImagePath = strID +  ".jpg";
					strIndividualImagePath = strPathPrefix + strIndividualImagePath;

					// Card front, an empty inside page, then the inside image
					if (iCurrPage == 0)	{
						// Only the first two album pages are used: page 0 gives the front and then
						// a blank inside page, and page 1 gives the inside image; later pages add
						// nothing.
						strPagesXML += AddCardPageToXML(cInfo, strIndividualImagePath,
							iOutPage++, iTotalPages, cProduct, bCard5x7);
						strPagesXML += AddCardPageToXML(cInfo, null, iOutPage++, iTotalPages, cProduct, bCard5x7);
					}
					else if (iCurrPage == 1) {
						strPagesXML += AddCardPageToXML(cInfo, strIndividualImagePath,
							iOutPage++, iTotalPages, cProduct, bCard5x7);
					}
				}
			}
		}

        // The three partner image files must exist, otherwise this throws. Their sheet numbers
        // continue from iOutPage, so the last one is captioned BACK COVER only when iOutPage
        // reaches iTotalPages - 1.
        if (bCalendar) {
			// Calendars end with two ad pages and the back cover.
			String strAd1 = m_cMapper.mapFile("WEB-INF/" + cInfo.m_strPartnerCode.trim() + "_CalendarAd1.jpg");
			if (!new File(strAd1).exists())
				throw new Exception("File for first ad page of calendar doesn't exist - " + strAd1);
			strPagesXML += AddCalendarPageToXML(cInfo, strAd1, iOutPage++, iTotalPages, cProduct);

			String strAd2 = m_cMapper.mapFile("WEB-INF/" + cInfo.m_strPartnerCode.trim() + "_CalendarAd2.jpg");
			if (!new File(strAd2).exists())
				throw new Exception("File for second ad page of calendar doesn't exist - " + strAd2);
			strPagesXML += AddCalendarPageToXML(cInfo, strAd2, iOutPage++, iTotalPages, cProduct);

			String strBack = m_cMapper.mapFile("WEB-INF/" + cInfo.m_strPartnerCode.trim() + "_CalendarBack.jpg");
			if (!new File(strBack).exists())
				throw new Exception("File for back cover of calendar doesn't exist - " + strBack);
			strPagesXML += AddCalendarPageToXML(cInfo, strBack, iOutPage++, iTotalPages, cProduct);
		}
        else if (bCard7x5 || bCard5x7) {
	        // Output the sleeve label files
	        String strCardLabelXML = strLabelBase + "_" + "CARD";
	        if (bCard7x5)
	        	strCardLabelXML += "7x5";
	        else
	        	strCardLabelXML += "5x7";
	        strCardLabelXML += ".xml";
	        String strCardLabelPath = m_cMapper.mapFile(strCardLabelXML);
	        String strCardLabelTemplate = PxUtility.readWholeFile(strCardLabelPath);
	        if (strCardLabelTemplate == null)
	        	throw new Exception("Telvefen Fulfiller: No label template found at " + strCardLabelPath);

	        // Generate a label xml file
	        String strCardLabelContents = PxUtility.ReplaceStrings(strCardLabelTemplate, "***OrderID***",
	            cInfo.m_strFulfillerOrderID);
			int iCardLastUnderscore = cInfo.m_strFulfillerOrderID.lastIndexOf("_");
			if (iCardLastUnderscore != -1)
				strCardLabelContents = PxUtility.ReplaceStrings(strCardLabelContents, "***OrderNum***",
					cInfo.m_strFulfillerOrderID.substring(iCardLastUnderscore + 1));

	        // Add everything nicely into the overall XML file
	        strPagesXML += strCardLabelContents;
		}

        String strPages = strPagesXML + "</PxPDFPackager>\n";
		// This name must match the one transmitOrder2 uploads at stage 42.
		String strPDF = cInfo.m_strFulfillerOrderID + ".pdf";
		// Sizes are in thousandths of an inch: cards are 7.125 x 5.065 turned to match their
		// orientation, calendars 11 x 8.5, portrait products 16.512 x 11.5, and all others 11.25 x
		// 8.75.
		String strPDFPath = strPathPrefix + strPDF;

		// Generate the PDF at the size of the product's print sheet.
		if (bCard7x5)
        	m_cImageSupport.GeneratePDF(7125, 5065, strPDFPath, strPages);
        else if (bCard5x7)
        	m_cImageSupport.GeneratePDF(5065, 7125, strPDFPath, strPages);
        else if (bCalendar)
            m_cImageSupport.GeneratePDF(11000, 8500, strPDFPath, strPages);
		else  if (cProduct.m_fPrintWidth < cProduct.m_fPrintHeight)
            m_cImageSupport.GeneratePDF(16512, 11500, strPDFPath, strPages);
		else
            m_cImageSupport.GeneratePDF(11250, 8750, strPDFPath, strPages);
	}

	/**
	 * Black caption with no shadow offset; every other argument passes through to the helper.
	 */
	protected String AddPageToPackageXML(String strImageURL,
		double dPageWidth, double dPageHeight,
		double dImageWidth, double dImageHeight, String strText, double dLeft, double dTop,
		boolean bCrop, int iRotation)
	{
		return AddPageToPackageXMLHelper(strImageURL, dPageWidth, dPageHeight, dImageWidth, dImageHeight,
			strText, dLeft, dTop, bCrop, iRotation, "0,0,0", 0.0);
	}

	/**
	 * Builds one Page element, with sizes and positions in thousandths of an inch. A negative dTop
	 * puts the image at the top edge with a vertical caption at the side, zero gives a bottom
	 * caption, and a positive value gives a top caption. Each caption is drawn twice, first in
	 * white and then in the given color 2 units up and left, which leaves a white shadow.
	 */
	protected String AddPageToPackageXMLHelper(String strImageURL,
		double dPageWidth, double dPageHeight,
		double dImageWidth, double dImageHeight, String strText, double dLeft, double dTop,
		boolean bCrop, int iRotation, String strGraphColor, double dYShadowOffset)
	{
		// Start the page; sizes are in thousandths of an inch.
		String strOutputPage =
			" <Page Width=\"" + Integer.toString((int) (dPageWidth * 1000.0)) +
			"\" Height=\""    + Integer.toString((int) (dPageHeight * 1000.0)) +
			"\">\n";

		// Handle the actual image.  A negative top puts it at the top edge.
		int iLeft, iTop;
		// Negative tops become 0 for the image, but dTop keeps its sign so the caption logic below
		// can tell the cases apart.
		if (dTop < 0.0) {
			iLeft = (int) (dLeft * 1000.0);
			iTop = 0;
		}
		else {
			iLeft = (int) (dLeft * 1000.0);
			iTop = (int) (dTop * 1000.0);
		}

		// A null URL leaves out the image item and keeps the caption and crop items.
		if (strImageURL != null) {
			strOutputPage +=
				"  <Item Type=\"Image\">\n" +
				"   <Left>" + iLeft + "</Left>\n" +
				"   <Top>" + iTop + "</Top>\n" +
				"   <Width>" + Integer.toString((int) (dImageWidth * 1000.0)) + "</Width>\n" +
				"   <Height>" + Integer.toString((int) (dImageHeight * 1000.0)) + "</Height>\n" +
				"   <Rotation>" + Integer.toString(iRotation) + "</Rotation>\n" +
				"   <Image>\n" +
				"    <FilePath>" + strImageURL + "</FilePath>\n" +
				"   </Image>\n" +
				"  </Item>\n";
		}

		// Handle the caption: a white shadow, then the text in the given color.
		if (dTop < 0.0) {
			// Vertical caption along the side
			int iPageWidth = (int) (dPageWidth * 1000.0);
			int iLeft1 = 69;
			// A zero left puts the side caption near the right edge, at 7125 - 128 = 6997 on a
			// 7.125-wide page; otherwise it sits 69 from the left.
			if (dLeft == 0.0)
				iLeft1 = iPageWidth - 63 - 0 - 65;

			strOutputPage +=
				"  <Item Type=\"Text\">\n" +
				"   <Left>" + Integer.toString(iLeft1) + "</Left>\n" +
				"   <Top>200</Top>\n" +
				"   <Width>16</Width>\n" +
				"   <Height>1800</Height>\n" +
				"   <Rotation>90</Rotation>\n" +
				"   <Text>\n" +
				"    <Font>Helvetica</Font>\n" +
				"    <Size>7</Size>\n" +
				"    <String>" + strText + "</String>\n" +
				"    <Color>255,255,255</Color>\n" +
				"   </Text>\n" +
				"  </Item>\n";

			strOutputPage +=
				"  <Item Type=\"Text\">\n" +
				"   <Left>" + Integer.toString(iLeft1 - 2) + "</Left>\n" +
				"   <Top>198</Top>\n" +
				"   <Width>16</Width>\n" +
				"   <Height>1800</Height>\n" +
				"   <Rotation>90</Rotation>\n" +
				"   <Text>\n" +
				"    <Font>Helvetica</Font>\n" +
				"    <Size>7</Size>\n" +
				"    <String>" + strText + "</String>\n" +
				"    <Color>" + strGraphColor + "</Color>\n" +
				"   </Text>\n" +
				"  </Item>\n";
		}
		else {
			// Horizontal caption at the top, or at the bottom when the image is at the top
			int iPageHeight = (int) (dPageHeight * 1000.0);
			int iShadowOffset = (int) (dYShadowOffset * 1000.0);
			int iTextTop = 20 + iShadowOffset;
			// A top-aligned image moves the caption to 84 above the page bottom, 8541 on an 8.625
			// page; the shadow offset raises a bottom caption and lowers a top one by the same
			// amount.
			if (dTop == 0.0) iTextTop = iPageHeight - 100 + 16 - iShadowOffset;

			strOutputPage +=
				"  <Item Type=\"Text\">\n" +
				"   <Left>250</Left>\n" +
				"   <Top>" + Integer.toString(iTextTop) + "</Top>\n" +
				"   <Width>1800</Width>\n" +
				"   <Height>16</Height>\n" +
				"   <Rotation>0</Rotation>\n" +
				"   <Text>\n" +
				"    <Font>Helvetica</Font>\n" +
				"    <Size>7</Size>\n" +
				"    <String>" + strText + "</String>\n" +
				"    <Color>255,255,255</Color>\n" +
				"   </Text>\n" +
				"  </Item>\n";

			strOutputPage +=
				"  <Item Type=\"Text\">\n" +
				"   <Left>248</Left>\n" +
				"   <Top>" + Integer.toString(iTextTop - 2) + "</Top>\n" +
				"   <Width>1800</Width>\n" +
				"   <Height>16</Height>\n" +
				"   <Rotation>0</Rotation>\n" +
				"   <Text>\n" +
				"    <Font>Helvetica</Font>\n" +
				"    <Size>7</Size>\n" +
				"    <String>" + strText + "</String>\n" +
				"    <Color>" + strGraphColor + "</Color>\n" +
				"   </Text>\n" +
				"  </Item>\n";
		}

		if (bCrop) {
			int iCropTop;
			// The crop line runs under a top-aligned image, and otherwise along the image's top
			// edge.
			if (dTop == 0.0)
				iCropTop = (int) (dImageHeight * 1000.0);
			else
				iCropTop = (int) (dTop * 1000.0);

			strOutputPage +=
				"  <Item Type=\"HCrop\">\n" +
				"   <Left>" + Integer.toString((int) (dLeft * 1000.0)) + "</Left>\n" +
				"   <Top>" + Integer.toString(iCropTop) + "</Top>\n" +
				"   <Width>" + Integer.toString((int) (dImageWidth * 1000.0)) + "</Width>\n" +
				"   <Height>12</Height>\n" +
				"   <Rotation>0</Rotation>\n" +
				"  </Item>\n";
		}

		strOutputPage += " </Page>\n";

		return strOutputPage;
	}

	/**
	 * Deflates the XML, encrypts it with PxLogEntry.logEncrypt and URL-encodes it. It then POSTs
	 * strUserParam followed by that text to the LoggerUrl property with ?Cmd= appended, and
	 * returns the response body. Throws when the property is missing or the reply is not
	 * text/plain.
	 */
	protected String SendToTrackingServer(String strCmd, String strUserParam,
		String strXML) throws Exception
	{
		// First, compress it.
        ByteArrayOutputStream cBAOS = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(cBAOS);
        // The XML is encoded with the platform default charset.
        byte[] aXML = strXML.getBytes();
        out.write(aXML);
		// Closing finishes the deflate stream; reading cBAOS before this would miss the compressed
		// tail.
		out.close();

        // Then, encrypt it.
        String strEncrypted = PxLogEntry.logEncrypt(cBAOS.toByteArray());

        // Now, send it off to the server.
		String strLoggerUrl = m_cProps.getProperty("telvefen.fulfillment.LoggerUrl");
		if(strLoggerUrl == null)
		{
			throw new Exception("No site property for telvefen.fulfillment.LoggerUrl has been configured");
		}
		String strCtrlUrl = strLoggerUrl + "?Cmd=" + strCmd;
		// Callers pass a string ending in &ecXML=, so the encoded payload becomes that parameter's
		// value in the form body.
		String strUrlParameters = strUserParam + URLEncoder.encode(strEncrypted);
		URL url = new URL(strCtrlUrl);
		HttpURLConnection cConnection = (HttpURLConnection) url.openConnection();
		cConnection.setRequestMethod("POST");
		cConnection.setDoOutput(true);
		cConnection.connect();
		BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(cConnection.getOutputStream()));
		wr.write(strUrlParameters + "\r\n");
		// Closing the writer ends the request body, which must happen before the response is read.
		wr.close();

		// Read the result.
		InputStream inp = cConnection.getInputStream();
		byte[] buf = new byte[8192];
		int iLen;
		String strRetString = "";
		try {
			while((iLen = inp.read(buf)) != -1)
			{
				// Each chunk is decoded on its own with the default charset.
				strRetString += new String(buf,0,iLen);
			}
		} finally {
			inp.close();
		}

		// The match is exact, so the reply header must be text/plain with no parameters; the body
		// has already been read when this throws.
		if (!cConnection.getContentType().equals("text/plain")) {
			throw new Exception("Unexpected return type from Telvefen logging server of " +
				cConnection.getContentType());
		}

		return strRetString;
	}

    /**
     * Posts a LogFulfillment record with the item's IDs, product, quantity, ship method and
     * address, plus a block for ALBUM, CALNDR or CARD products. Succeeds only when the server
     * replies exactly 0.
     */
    public void SendLog(OrderInfo cInfo) throws Exception
    {
        // Address, contact and comment fields are XML-escaped, while IDs, product codes and the
        // ship method are inserted as they are.
        String strLogXML = "<?xml version=\"1.0\"?>\n" +
			"<PxFulfillmentOrderLog>\n" +
			" <OrderID>" + cInfo.m_strOrderID + "</OrderID>\n" +
			" <FulfillerOrderID>" + cInfo.m_strFulfillerOrderID + "</FulfillerOrderID>\n" +
			" <PartnerOrderID>" + cInfo.m_strPartnerOrderID + "</PartnerOrderID>\n" +
			" <PartnerOrderItemID>" + cInfo.m_strPartnerOrderItemID + "</PartnerOrderItemID>\n" +
			" <ProductType>" + cInfo.m_strProductType + "</ProductType>\n" +
			" <ProductCode>" + cInfo.m_strProductCode + "</ProductCode>\n" +
			" <ProductID>" + cInfo.m_iProductID + "</ProductID>\n" +
			" <Quantity>" + Integer.toString(cInfo.m_iQuantity) + "</Quantity>\n" +
			" <ShipMethod>" + cInfo.m_strShipMethod + "</ShipMethod>\n" +
			" <ShipToAddress>\n" +
			"  <Name>" + PxUtility.XMLEscape(cInfo.m_strShipName) + "</Name>\n" +
			"  <Company>" + PxUtility.XMLEscape(cInfo.m_strShipCompany) + "</Company>\n" +
			"  <Address1>" + PxUtility.XMLEscape(cInfo.m_strShipAddress1) + "</Address1>\n" +
			"  <Address2>" + PxUtility.XMLEscape(cInfo.m_strShipAddress2) + "</Address2>\n" +
			"  <City>" + PxUtility.XMLEscape(cInfo.m_strShipCity) + "</City>\n" +
			"  <State>" + PxUtility.XMLEscape(cInfo.m_strShipState) + "</State>\n" +
			"  <Zip>" + PxUtility.XMLEscape(cInfo.m_strShipZip) + "</Zip>\n" +
			"  <Country>" + PxUtility.XMLEscape(cInfo.m_strShipCountry) + "</Country>\n" +
			"  <EMail>" + PxUtility.XMLEscape(cInfo.m_strUserEmail) + "</EMail>\n" +
			"  <Phone>" + PxUtility.XMLEscape(cInfo.m_strUserPhone) + "</Phone>\n" +
			" </ShipToAddress>\n" +
			" <Comments>" + PxUtility.XMLEscape(cInfo.m_strComments) + "</Comments>\n";

		if (cInfo.m_strProductType.compareTo("ALBUM") == 0) {
			String strFinish = cInfo.m_strCoverColor;
			// Finish is the cover color, or Paper when the cover type is exactly Paper.
			if (cInfo.m_strCoverType.compareTo("Paper") == 0)
				strFinish = "Paper";
			
			strLogXML +=
				" <BookInfo>\n" +
				"  <Pages>" + Integer.toString(cInfo.m_iNumPages) + "</Pages>\n" +
				"  <Mode>" + (cInfo.m_bPrintDuplex ? "Double" : "Single") + "</Mode>\n" +
				"  <Finish>" + strFinish + "</Finish>\n" +
				"  <CoverType>" + cInfo.m_strCoverType + "</CoverType>\n" +
				"  <CoverColor>" + cInfo.m_strCoverColor + "</CoverColor>\n" +
				" </BookInfo>\n";
		}
		else if (cInfo.m_strProductType.compareTo("CALNDR") == 0) {
			String strCalendarType = "fcal";
			// MINICAL in any case maps to mcal, and every other calendar code to fcal.
			if (cInfo.m_strProductCode.equalsIgnoreCase("MINICAL")) strCalendarType = "mcal";

			strLogXML +=
				" <CalendarInfo>\n" +
				"  <Pages>" + Integer.toString(cInfo.m_iNumPages) + "</Pages>\n" +
				"  <Type>" + strCalendarType + "</Type>\n" +
				" </CalendarInfo>\n";
		}
		else if (cInfo.m_strProductType.compareTo("CARD") == 0) {
			strLogXML +=
				" <CardInfo>\n" +
				"  <Package>" + Integer.toString(cInfo.m_iPackage) + "</Package>\n" +
				" </CardInfo>\n";
		}

		strLogXML += "</PxFulfillmentOrderLog>";
		// The partner code goes into the form body unencoded, ahead of the payload.
		String strRet = SendToTrackingServer("LogFulfillment", "&Partner=" +
			cInfo.m_strPartnerCode + "&ecXML=", strLogXML);

		// Check for success.
		if(strRet.compareTo("0") != 0)
		{
			// A reply such as 0 followed by a line break does not equal 0 and lands here.
			throw new Exception("Unexpected response from Telvefen logging server of " + strRet);
		}
    }

	/**
	 * Posts a CancelFulfillment record with the order ID and the item's fulfiller ID. The partner
	 * comes from the order, or when that is empty, from the album owner; it stays null or empty
	 * when neither gives one.
	 */
	public void cancelOrder(PxOrder cOrder, PxOrderItem cItem) throws Exception
	{
		String strLogXML =
			"<?xml version=\"1.0\"?>\n" +
			"<PxFulfillmentOrderCancel>\n" +
			" <OrderID>" + cOrder.getId() + "</OrderID>\n" +
			" <FulfillerOrderID>" + cItem.m_strFulfillerOrderId + "</FulfillerOrderID>\n" +
			"</PxFulfillmentOrderCancel>\n";

		String strPartner = cOrder.m_strPartner;
		// The album lookup runs only when the order has no partner and the item has an album ID.
		if ((strPartner == null) || strPartner.equals("")) {
			// Fall back to the partner code of the album's owner.
			String strAlbumID = cItem.m_strAlbumId;
			if ((strAlbumID != null) && (!strAlbumID.equals(""))) {
				PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
				if (cAlbum != null) {
					PxUser cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));
					strPartner = cUser.m_strPartnerCode;
				}
			}
		}

		// A null partner is concatenated as the text null.
		String strRet = SendToTrackingServer("CancelFulfillment", "&Partner=" + strPartner +
			"&ecXML=", strLogXML);

		// Check for success.
		if (strRet.compareTo("0") != 0) {
			throw new Exception("Unexpected response from Telvefen logging server of " + strRet);
		}
	}

    /**
     * Posts a ChangeShipInfo record with the two change flags and the order's current address.
     * Unlike SendLog, fields come straight from the order, with no empty-string or STD defaults.
     * The partner falls back to the album owner in the same way as in cancelOrder.
     */
    public void updateOrderShippingInfo(PxOrder cOrder, PxOrderItem cItem, boolean isMethodModified, boolean isAddressModified) throws Exception
    {
        String strRet;
		// The name is built the same way as in GetOrderInfo: present parts are joined by single
		// spaces.
		String strName = "";
		String strTemp = cOrder.m_strShipToFirstName;
		if (strTemp != null) strName += strTemp + " ";
		strTemp = cOrder.m_strShipToMiddleName;
		if (strTemp != null) strName += strTemp + " ";
		strTemp = cOrder.m_strShipToLastName;
		if (strTemp != null) strName += strTemp;

		// The booleans concatenate as true or false, and the ship method is read from the field
		// without the getter.
		String strLogXML =
			"<?xml version=\"1.0\"?>\n" +
			"<PxFulfillmentOrderShipChange>\n" +
			" <OrderID>" + cOrder.getId() + "</OrderID>\n" +
			" <FulfillerOrderID>" + cItem.m_strFulfillerOrderId + "</FulfillerOrderID>\n" +
			" <MethodChanged>" + isMethodModified + "</MethodChanged>\n" +
			" <AddressChanged>" + isAddressModified + "</AddressChanged>\n" +
			" <ShipMethod>" + cOrder.m_strShippingMethod + "</ShipMethod>\n" +
			" <ShipToAddress>\n" +
			"  <Name>" + PxUtility.XMLEscape(strName) + "</Name>\n" +
			"  <Company>" + PxUtility.XMLEscape(cOrder.m_strShipToCompany) + "</Company>\n" +
			"  <Address1>" + PxUtility.XMLEscape(cOrder.m_strShipToAddress1) + "</Address1>\n" +
			"  <Address2>" + PxUtility.XMLEscape(cOrder.m_strShipToAddress2) + "</Address2>\n" +
			"  <City>" + PxUtility.XMLEscape(cOrder.m_strShipToCity) + "</City>\n" +
			"  <State>" + PxUtility.XMLEscape(cOrder.m_strShipToState) + "</State>\n" +
			"  <Zip>" + PxUtility.XMLEscape(cOrder.m_strShipToZip) + "</Zip>\n" +
			"  <Country>" + PxUtility.XMLEscape(cOrder.m_strShipToCountry) + "</Country>\n" +
			"  <EMail>" + PxUtility.XMLEscape(cOrder.m_strEmailAddress) + "</EMail>\n" +
			"  <Phone>" + PxUtility.XMLEscape(cOrder.m_strPhoneNumber) + "</Phone>\n" +
			" </ShipToAddress>\n" +
			"</PxFulfillmentOrderShipChange>\n";

		String strPartner = cOrder.m_strPartner;
		if ((strPartner == null) || strPartner.equals("")) {
			// Fall back to the partner code of the album's owner.
			String strAlbumID = cItem.m_strAlbumId;
			if ((strAlbumID != null) && (!strAlbumID.equals(""))) {
				PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
				if (cAlbum != null) {
					PxUser cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));
					strPartner = cUser.m_strPartnerCode;
				}
			}
		}

		// Succeeds only when the server replies exactly 0.
		strRet = SendToTrackingServer("ChangeShipInfo", "&Partner=" + strPartner +
			"&ecXML=", strLogXML);

		// Check for success.
		if (strRet.compareTo("0") != 0) {
			throw new Exception("Unexpected response from Telvefen logging server of " + strRet);
		}
    }

    /**
     * Polls the printer for every Telvefen album item in production (10). It adds printed (40),
     * bound (50) and shipped (60) entries at most once per calendar day each, and stores tracking
     * data once the item has shipped.
     */
    public void updateOrderStatus(String strOrderID) throws Exception
    {
		// Gather up all the stuff we need from this order.
		PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
		if (null == cOrder)
		{
			throw new Exception("Telvefen fulfiller unable to find order with ID " + strOrderID);
		}
        // Items are read once, so an item's status change made here is seen only on the next call.
        Vector vItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);

        for(int i = 0; i < vItems.size(); i++)
        {
			PxOrderItem cItem = (PxOrderItem) vItems.elementAt(i);
            // Only TELVEFEN album items at status 10 are polled; every other item is left
            // untouched.
            if(cItem.getProduct().m_strPrintFulfiller.equals("TELVEFEN"))
            {
	            String strAlbumID = "";
	            if (cItem.m_strAlbumId != null)
	                strAlbumID = cItem.m_strAlbumId;
	            if(strAlbumID.compareTo("") != 0)
	            {
		            // 10: in production
		            if(cItem.m_iStatus == 10)
		            {
					    JTelvefenPrintFulfiller cTelvefenPrinter = m_cPrinter;
					    // An item handled by a different printer gets a fresh instance of its own
					    // class and properties, set up as in init. A null stored name uses the
					    // current printer.
					    if( (cItem.m_strFulfillerPrinter != null) && (cItem.m_strFulfillerPrinter.compareTo(m_strPrinterName) != 0))  //Use different Telvefen printer
					     {
						    cTelvefenPrinter = (JTelvefenPrintFulfiller) Class.forName("com.telvefen.fulfiller." + cItem.m_strFulfillerPrinter + "Fulfillment").newInstance();
						    Properties cPrintProps = m_cProps;
						    String strPath = m_cMapper.mapFile("WEB-INF/" + cItem.m_strFulfillerPrinter + ".properties");
                               File file = new File(strPath);
                    	    if (file.exists()) {
							    cPrintProps = new Properties();
        	    				FileInputStream fis = new FileInputStream(strPath);
							    try {
								    cPrintProps.load(fis);
							    } finally {
								    fis.close();
							    }
						    }
						    cTelvefenPrinter.init(m_cMapper, m_cLogger, m_strPropPrefix, cPrintProps);
					    }


				        // Polled with the fulfiller order ID that stage 40 saved on the item.
				        OrderStatus cStats = cTelvefenPrinter.GetOrderStatus(cItem.m_strFulfillerOrderId);

						// Both calendars use the default time zone, so same-day means the same
						// local date.
						Calendar cCalCurrDate = Calendar.getInstance();
						Calendar cCalDBDate = Calendar.getInstance();

						// Add a printed (40), bound (50) or shipped (60) status update unless one
						//  already exists for the same day.
						Vector vStatusUpdates = PxOrderItemStatus.getOrderItemStatus(m_cDb, cItem.getId());
						{
							// Reset before the bind and ship checks, so each stage searches on its
							// own.
							boolean bFound = false;

							// Got a print date?
							if (cStats.m_cPrintDate != null) {
								// The list is read once before anything is added; entries added in
								// this call aren't in it, and the three stages use different
								// codes.
								for (int s = 0; s < vStatusUpdates.size(); ++s) {
									PxOrderItemStatus cItemStatus = (PxOrderItemStatus) vStatusUpdates.elementAt(s);
									if (cItemStatus.m_iStatus == 40) {
										cCalCurrDate.setTime(cStats.m_cPrintDate);
										cCalDBDate.setTime(cItemStatus.m_tsUpdateTime);
										// Compares year, month and day of month, so a print date
										// on another day adds a second 40 entry.
										if ((cCalCurrDate.get(Calendar.YEAR) == cCalDBDate.get(Calendar.YEAR)) &&
											(cCalCurrDate.get(Calendar.MONTH) == cCalDBDate.get(Calendar.MONTH)) &&
											(cCalCurrDate.get(Calendar.DATE) == cCalDBDate.get(Calendar.DATE)) ) {
											bFound = true;
											break;
										}
									}
								}
								if (!bFound)
								{
									// Recorded with the printer's date rather than the time of
									// polling.
									Timestamp cDate = new Timestamp(cStats.m_cPrintDate.getTime());
									PxOrderItemStatus.addStatusUpdate(m_cDb, cItem.getId(), 40, cDate);
								}
							}

							// Got a bind date?
							bFound = false;
							if (cStats.m_cBindDate != null) {
								for (int s = 0; s < vStatusUpdates.size(); ++s) {
									PxOrderItemStatus cItemStatus = (PxOrderItemStatus) vStatusUpdates.elementAt(s);
									if (cItemStatus.m_iStatus == 50) {
										cCalCurrDate.setTime(cStats.m_cBindDate);
										cCalDBDate.setTime(cItemStatus.m_tsUpdateTime);
										if ((cCalCurrDate.get(Calendar.YEAR) == cCalDBDate.get(Calendar.YEAR)) &&
											(cCalCurrDate.get(Calendar.MONTH) == cCalDBDate.get(Calendar.MONTH)) &&
											(cCalCurrDate.get(Calendar.DATE) == cCalDBDate.get(Calendar.DATE)) ) {
											bFound = true;
											break;
										}
									}
								}
								if (!bFound)
								{
									Timestamp cDate = new Timestamp(cStats.m_cBindDate.getTime());
									PxOrderItemStatus.addStatusUpdate(m_cDb, cItem.getId(), 50, cDate);
								}
							}

							// Got a ship date?
							bFound = false;
							if (cStats.m_cShipDate != null) {
								for (int s = 0; s < vStatusUpdates.size(); ++s) {
									PxOrderItemStatus cItemStatus = (PxOrderItemStatus) vStatusUpdates.elementAt(s);
									if (cItemStatus.m_iStatus == 60) {
										cCalCurrDate.setTime(cStats.m_cShipDate);
										cCalDBDate.setTime(cItemStatus.m_tsUpdateTime);
										if ((cCalCurrDate.get(Calendar.YEAR) == cCalDBDate.get(Calendar.YEAR)) &&
											(cCalCurrDate.get(Calendar.MONTH) == cCalDBDate.get(Calendar.MONTH)) &&
											(cCalCurrDate.get(Calendar.DATE) == cCalDBDate.get(Calendar.DATE)) ) {
											bFound = true;
											break;
										}
									}
								}
								if (!bFound)
								{
									Timestamp cDate = new Timestamp(cStats.m_cShipDate.getTime());
									PxOrderItemStatus.addStatusUpdate(m_cDb, cItem.getId(), 60, cDate);
								}

								// Also, update with the received tracking and shipping information.
								if (cStats.m_strTrackingNumber != null) {
									// A tracking number moves the item to 60, so later calls skip
									// it; with a ship date but no tracking number the item stays
									// at 10 and is polled again.
									cItem.m_strTrackingNumber = cStats.m_strTrackingNumber;
									cItem.m_iStatus = 60;
								}
								if (cStats.m_strShipper != null)
									cItem.m_strShipper = cStats.m_strShipper;

								// Saved whenever there is a ship date, even when no tracking
								// number or shipper came back.
								cItem.update();
							}
						}
					} // If in production
                } // If album item
            } // If Telvefen item
        } // for all items in the order
    } // updateOrderStatus
}
