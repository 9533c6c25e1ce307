package com.telvefen.fulfiller;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxPrintPage;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.core.PxUser;
import com.telvefen.core.PxUtility;
import com.telvefen.core.PxXMLParser;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;
import com.telvefen.demo.PxOrderItemStatus;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ONESRC implements JPxFulfiller2 {
	private Connection				m_cDb;
	private PxUtility.FilenameMapper	m_cMapper;
	private PxUtility.Logger			m_cLogger;
	private PxImageSupport	m_cImageSupport;
	private Properties				m_cProps;

	private static final boolean	m_bShowPageNumbers = false;

	protected class OrderInfo {
		public String	m_strOrderID;
		public String	m_strAlbumID;
		public String	m_strProductType;
		public int		m_iProductID;
		public String	m_strPartnerCode;
		public String	m_strPartnerUserID;
		public Date		m_cCurrentTime;
		public int		m_iNumPages;
		public int		m_iQuantity;
		public boolean	m_bPrintDuplex;
		public String	m_strCoverColor;
		public String	m_strCoverType;
		public String	m_strComments;
		public String	m_strShipName;
		public String	m_strShipAddress1;
		public String	m_strShipAddress2;
		public String	m_strShipCity;
		public String	m_strShipState;
		public String	m_strShipZip;
		public String	m_strShipCityStateZip;
		public String	m_strShipCountry;
		public String	m_strUserEmail;
		public String	m_strUserPhone;
	}

	public void init(Connection db,
							PxUtility.FilenameMapper mapper,
							PxUtility.Logger logger,
							String strStoreCode,
							Properties cProps) throws Exception 
	{
		m_cDb = db;
		m_cMapper = mapper;
		m_cLogger = logger;
		// Image support stays null until setDirectIF is called, and PreparePDF uses it to generate
		// the PDF.
		m_cImageSupport = null;
		m_cProps = cProps;
	}

	public void setDirectIF(PxImageSupport cImageSupport) {
		m_cImageSupport = cImageSupport;
	}

	public void transmitOrder(String strOutputDir,
							String strOrderID) throws Exception {
		return;
	}

	/** Does nothing; cancelling is not passed on to ONESRC. */
	public void cancelOrder(PxOrder cOrder, PxOrderItem cItem) throws Exception {
	}

	public void updateOrderShippingInfo(PxOrder cOrder, PxOrderItem cItem,
							boolean isMethodModified, boolean isAddressModified) throws Exception {
	}

	/** No book cover XML is produced for ONESRC. */
	public String getBookCoverPageXML(PxPrintProduct cPrintProduct, PxAlbum cAlbum,
							String strLayoutXML, String strLayoutXML2) throws Exception {
		return null;
	}

	/** No extra pages are added to ONESRC products. */
	public int getExtraProductPageCount(PxPrintProduct cPrintProduct, String strPartnerCode) {
		return 0;
	}

	/** No page numbers on books fulfilled by this partner */
	public Point getPageNumberLocation(PxPrintProduct product, PxAlbum album, int iPageNum) {
		return null;
	}

	/** Use the cover background if one exists */
	public String getBookCoverBackground(PxPrintProduct product, PxAlbum album) { 
		String strCoverFilePath = m_cMapper.mapFile("WEB-INF/ONESRC_Cover.jpg");
		if (new File(strCoverFilePath).exists()) {
			return strCoverFilePath;
		} else {
			return null;
		}
	}

	public int transmitOrder2(String strOutputDir,
							String strOrderID) throws Exception {
		/* Get order information
		*/
		PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
		if (null == cOrder) { 
			throw new Exception("ONESRC fulfiller unable to find order with ID " + strOrderID);
		}

		Vector cItemsInOrder = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);
		if (cItemsInOrder.size() == 0) {
			throw new Exception("ONESRC Fulfiller:  Order ID " + strOrderID + " contains no items");
		}

		if (cItemsInOrder.size() > 1) {
			throw new Exception("ONESRC fulfiller only allows one item per order.");
		}

		String strFulfiller = "ONESRC";

		/* Get the single item in the order
		*/
		PxOrderItem cOrderItem = (PxOrderItem)(cItemsInOrder.elementAt(0));

		/* Ignore orders intended for other fulfillers
		*/
		if (!cOrderItem.getProduct().m_strPrintFulfiller.equals(strFulfiller)) {
			// Returning 50 reports another fulfiller's order as finished without touching its
			// item.
			return 50;
		}

		String	strAlbumID = "";
		if (cOrderItem.m_strAlbumId != null) {
			strAlbumID = cOrderItem.m_strAlbumId;
		}

		/* Ignore orders that are not associated with albums
		*/
		if (strAlbumID.compareTo("") == 0) {
			return 50;
		}

		/* Get album for this order
		*/
		PxAlbum				cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
		if (null == cAlbum) { 
			throw new Exception("ONESRC fulfiller unable to find album with ID " + strAlbumID);
		}

		/* Get data from our database about this order
		*/
		OrderInfo	cOI = GetOrderInfo(cOrder, cAlbum, cOrderItem.m_iQuantity);

		/* If we make progress, we'll set this to the new status we've achieved
		*/
		int				iNewStatus = 0;
		
		m_cLogger.log(8, "transmitOrder2 - status is " + Integer.toString(cOrder.m_iStatus));
		
		/* Status 40: request an order ID from the partner
		*/
		if (cOrder.m_iStatus == 40) {
			m_cLogger.log(8, "Getting Order ID for order " + cOrder.getId());
			
			/* Acquire the order ID and store it for future use with this order
			*/
			cOrderItem.m_strFulfillerOrderId = GetOrderID(cOI);
			cOrderItem.update();
			
			iNewStatus = 41;
		}
		
		/* Status 41: prepare the PDF
		*/
		else if (cOrder.m_iStatus == 41) {
			m_cLogger.log(8, "Preparing PDF for order " + cOrder.getId());

			/* Save the order id for use in the preparation of the order XML file
			*/
			cOI.m_strOrderID = cOrderItem.m_strFulfillerOrderId;
			
			/* Prepare the PDF for this order, save to a file in the output directory
			*/
			PreparePDF(cOI,
							strOutputDir,
							cOrder,
							cAlbum,
							cOrderItem.m_iQuantity);	// Make PDF, put in output dir

			iNewStatus = 42;
		}

		/* Status 42: transmit the PDF to the gang run partner for printing
		*/
		else if (cOrder.m_iStatus == 42) {
			m_cLogger.log(8, "Transmitting PDF for order " + cOrder.getId());

			/* The PDF file is named after the fulfiller order id
			*/
			cOI.m_strOrderID = cOrderItem.m_strFulfillerOrderId;

			String			strPDFFile;

			/* Send the PDF up to the ONESRC partner
			*/
			strPDFFile = cOI.m_strOrderID + ".pdf";
			// This relies on step 41 having written the PDF to the same output directory under the
			// same order ID.
			SendViaFTP(strOutputDir + strPDFFile,
							strPDFFile);

			iNewStatus = 50;
		}

		m_cLogger.log(8, "transmitOrder2 - new status is " + Integer.toString(iNewStatus));

		/* Once the PDF has been sent, update the item status
		*/
		if (iNewStatus == 50) {
			// Item status 10 marks the PDF as sent. updateOrderStatus polls only items at this
			// status.
			cOrderItem.m_iStatus = 10;
			cOrderItem.update();

			PxOrderItemStatus.addStatusUpdate(m_cDb, cOrderItem.getId(), 10);
		}
		return iNewStatus;
	}

	protected OrderInfo GetOrderInfo(PxOrder cOrder, PxAlbum cAlbum, int iQuantity) throws Exception {
		/* Get the print product for this album
		*/
		PxPrintProduct	cPP = cAlbum.getProduct();

		/* Determine if this is a calendar
		*/
		boolean	bIsCalendar = false;
		if (cPP.m_strProductCategory.compareTo("CALNDR") == 0) {
			bIsCalendar = true;
		}

		/* Get the pages for this album
		*/
		Vector			cPrintPages = PxPrintPage.getPrintPagesByRefID(m_cDb, cAlbum.getId());
		int				iNumPrintPages = cPrintPages.size();
		if (iNumPrintPages == 0) {
			throw new Exception("ONESRC Fulfiller:  Album ID " + cAlbum.getId() + " contains no items");
		}

		/* Get the user for this album
		*/
		PxUser			cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));

		/* Gather up the info
		*/
		OrderInfo	cOI = new OrderInfo();

		cOI.m_strOrderID = cOrder.getId();
		cOI.m_strAlbumID = cAlbum.getId();
		cOI.m_strProductType = cPP.m_strProductCategory;
		cOI.m_iProductID = cPP.getId();
		cOI.m_strPartnerCode = cUser.m_strPartnerCode.trim();
		cOI.m_strPartnerUserID = cUser.m_strPartnerUserID.trim();
		cOI.m_cCurrentTime = new Date();
		// The first print page is the cover and is not counted, so 25 print pages send 24 in
		// <Pages>.
		cOI.m_iNumPages = iNumPrintPages - 1;
		cOI.m_iQuantity = iQuantity;
		// Bit 0 of the print options selects duplex. Other bits are ignored here.
		cOI.m_bPrintDuplex = ((cAlbum.m_iPrintOptions & 1) != 0);
		cOI.m_strCoverColor = cAlbum.m_strCoverColor;
		cOI.m_strCoverType = cAlbum.m_strCoverType;

		cOI.m_strShipName = "";
		if (cOrder.m_strShipToFirstName != null) {
			// A missing part is skipped along with its space. First and last only give "Ann Lee",
			// and a missing last name leaves a trailing space.
			cOI.m_strShipName = cOI.m_strShipName + cOrder.m_strShipToFirstName + " ";
		}
		if (cOrder.m_strShipToMiddleName != null) {
			cOI.m_strShipName = cOI.m_strShipName + cOrder.m_strShipToMiddleName + " ";
		}
		if (cOrder.m_strShipToLastName != null) {
			cOI.m_strShipName = cOI.m_strShipName + cOrder.m_strShipToLastName;
		}

		cOI.m_strShipAddress1 = cOrder.m_strShipToAddress1 == null ? "" : cOrder.m_strShipToAddress1;
		cOI.m_strShipAddress2 = cOrder.m_strShipToAddress2 == null ? "" : cOrder.m_strShipToAddress2;

		cOI.m_strShipCity = cOrder.m_strShipToCity == null ? "" : cOrder.m_strShipToCity;
		cOI.m_strShipState = cOrder.m_strShipToState == null ? "" : cOrder.m_strShipToState;
		cOI.m_strShipZip = cOrder.m_strShipToZip == null ? "" : cOrder.m_strShipToZip;

		cOI.m_strShipCountry = cOrder.m_strShipToCountry == null ? "" : cOrder.m_strShipToCountry;

		// "Springfield", "IL", "62701" gives "Springfield, IL  62701", with two spaces before the
		// zip. Empty parts still leave the separators.
		cOI.m_strShipCityStateZip = cOI.m_strShipCity + ", " + cOI.m_strShipState + "  " + cOI.m_strShipZip;

		cOI.m_strUserEmail = cOrder.m_strEmailAddress == null ? "" : cOrder.m_strEmailAddress;
		cOI.m_strUserPhone = cOrder.m_strPhoneNumber == null ? "" : cOrder.m_strPhoneNumber;
		cOI.m_strComments = cOrder.m_strComments == null ? "" : cOrder.m_strComments;

		return cOI;
	}

	/** Escapes text for use as XML content
	*/
	protected static String EscapeXML(String str) {
		if (str == null) {
			return null;
		}
		// For example, "a<b & c" becomes "a&lt;b &amp; c". Since null is returned for null, a
		// caller that concatenates the result gets the text "null".
		StringBuffer cSB = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '&') {
				cSB.append("&amp;");
			} else if (c == '<') {
				cSB.append("&lt;");
			} else if (c == '>') {
				cSB.append("&gt;");
			} else if (c == '"') {
				cSB.append("&quot;");
			} else if (c == '\'') {
				cSB.append("&apos;");
			} else {
				cSB.append(c);
			}
		}
		return cSB.toString();
	}

	/** Keeps the parser from loading external entities and DTDs
	*/
	protected static void DisableExternalEntities(DOMParser cDP) {
		// Each feature is set in its own try block, so a parser that rejects one still gets the
		// others. Rejections are ignored.
		try {
			cDP.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception e) {
		}
		try {
			cDP.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		try {
			cDP.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
	}

	protected String GetOrderID(OrderInfo cOI) throws Exception {
		/* Determine the finish before generating the order id xml
		*/
		String			strFinish = "";
		String			strProduct = "";
		
		if (cOI.m_strProductType.compareTo("ALBUM") == 0) {
			strProduct = "album";

			if (cOI.m_strCoverType.compareTo("Paper") == 0) {
				strFinish = "Paper";
			}
			else {
				strFinish = cOI.m_strCoverColor;
			}
		}
		else if (cOI.m_strProductType.compareTo("CALNDR") == 0) {
			if (cOI.m_iProductID == 805) {
				strProduct = "mcal";
			}
			else {
				strProduct = "fcal";
			}
			
			strFinish = "SaddleStitch";
		}
		else if (cOI.m_strProductType.compareTo("CARD") == 0) {
			strProduct = "card";
			strFinish = "Score";
		}		
	
		// Country is always sent as USA; m_strShipCountry is not used. An unrecognised product
		// category sends empty Product and Finish.
		String strReq =
				"<OrderIDRequest>\n" +
				" <Brand>" + cOI.m_strPartnerCode + "</Brand>\n" +
				" <Product>" + strProduct + "</Product>\n" +
				" <Pages>" + Integer.toString(cOI.m_iNumPages) + "</Pages>\n" +
				" <Mode>" + (cOI.m_bPrintDuplex ? "Double" : "Single") + "</Mode>\n" +
				" <Quantity>" + Integer.toString(cOI.m_iQuantity) + "</Quantity>\n" +
				" <Finish>" + strFinish + "</Finish>\n" +
				" <Comments>" + EscapeXML(cOI.m_strComments) + "</Comments>\n" +
				" <TelvefenReference>" + cOI.m_strOrderID + "</TelvefenReference>\n" +
				" <ShipToAddress>\n" +
				"  <Name>" + EscapeXML(cOI.m_strShipName) + "</Name>\n" +
				"  <Address1>" + EscapeXML(cOI.m_strShipAddress1) + "</Address1>\n" +
				"  <Address2>" + EscapeXML(cOI.m_strShipAddress2) + "</Address2>\n" +
				"  <City>" + EscapeXML(cOI.m_strShipCity) + "</City>\n" +
				"  <State>" + EscapeXML(cOI.m_strShipState) + "</State>\n" +
				"  <Zip>" + EscapeXML(cOI.m_strShipZip) + "</Zip>\n" +
				"  <Country>" + "USA" + "</Country>\n" +
				" </ShipToAddress>\n" +
				" <ShipFromAddressee>Example Print Works</ShipFromAddressee>\n" +
				"</OrderIDRequest>";

		/* Get the order id request URL
		*/
		String			strURL = m_cProps.getProperty("telvefen.site.fulfiller.ONESRC.serverOrderIdRequestURL");
		if (strURL == null) {
			throw new Exception("No site property for telvefen.site.fulfiller.ONESRC.serverOrderIdRequestURL has been configured");
		}

		/* Send GET to sequel asking for an order id
		*/
		String	fullURL = strURL + URLEncoder.encode(strReq);
		URL				url = new URL(fullURL);
		HttpURLConnection
							urlConn = (HttpURLConnection)url.openConnection();
		urlConn.setRequestMethod("GET");
		urlConn.setDoOutput(false);

		/* Connect to the server
		*/
		urlConn.connect();

		/* Get the returned stream and read it in
		*/
		InputStream istm;
		istm = urlConn.getInputStream();
		byte []		data = new byte[8192];
		int			ccCur;
		String		strResponse = "";

		for (;;) {
			ccCur = istm.read(data);
			if (ccCur == -1) {
				break;
			}
			// Each chunk is decoded separately with the platform default charset.
			strResponse = strResponse + new String(data, 0, ccCur);
		}
		istm.close();

		/* If the content-type is not text/xml then something went wrong
		*/
		String		strCT = urlConn.getContentType();
		// The content type must equal "text/xml" exactly. A value carrying a charset parameter is
		// rejected.
		if (!strCT.equals("text/xml")) {
			throw new Exception("Unexpected return type from Sequel server of " + strCT);
		}

		/* Convert to a DOM tree
		*/
		m_cLogger.log(8, "Got order ID response - " + strResponse);

		StringReader			cSR = new StringReader(strResponse);
		InputSource				cIS = new InputSource(cSR);
		DOMParser				cDP = new DOMParser();
		DisableExternalEntities(cDP);

		cDP.parse(cIS);

		/* Verify root is an OrderIDResponse object
		*/
		Document				cD = cDP.getDocument();
		Element					cRootElement = cD.getDocumentElement();

		if (!cRootElement.getTagName().equals("OrderIDResponse")) {
			throw new Exception("XML is not an <OrderIDResponse>");
		}

		/* The first child holds the order ID
		*/
		Node					cNodeValue = cRootElement.getChildNodes().item(0);

		if (cNodeValue == null) {
			throw new Exception("XML is not an <OrderIDResponse>");
		}

		String					strOrderID = cNodeValue.getNodeValue();

		m_cLogger.log(8, "OrderID is " + strOrderID);

		/* Treat a numeric response other than 1000 as an error code
		*/
		int				iError = 0;

		try {
			// Only a numeric reply is treated as a status code, and only 1000 passes. "1003" gives
			// 3 and throws. A non-numeric ID such as "AB12" fails to parse, leaves the error at 0
			// and is returned as the order ID.
			iError = Integer.parseInt(strOrderID) - 1000;
		} catch (Throwable t) {
			iError = 0;
		}

		if (iError != 0) {
			throw new Exception("Error fetching order ID.  Status is " + strOrderID);
		}

		/* Return the order ID
		*/
		return strOrderID;
	}

	/** Image observer for getting widths and heights of files
	*/
	protected class ImgObserver implements ImageObserver{
		public int	m_iWidth;
		public int	m_iHeight;
		public ImgObserver() {
			m_iWidth = 0;
			m_iHeight = 0;
		}

		public boolean imageUpdate(Image img, 
									int infoflags, 
									int x,
									int y,
									int width,
									int height){
			if ((infoflags & ImageObserver.WIDTH) != 0) {
				m_iWidth = width; 
			}

			if ((infoflags & ImageObserver.HEIGHT) != 0) {
				m_iHeight = height;
			}

			// Returning false tells the image producer that no more updates are needed once both
			// width and height are non-zero.
			if ((m_iWidth != 0) && (m_iHeight != 0)) {
				return false;
			}

			return true;
		}
	}

	protected String AddBookPageToXML(OrderInfo cOI, String strImageFilename, int iPageNum, int iNumPages) {
		double			fMarginFront = 0.09375;

		if (iPageNum > 0) {
			fMarginFront = 0.1875;
			// Inner pages get a 0.1875 in front margin, so with the 10.9375 in image they fill the
			// 11.125 in page exactly. In duplex, even pages get no front margin. The cover's
			// 0.09375 in margin leaves 0.09375 in spare.
			if (iPageNum % 2 == 0 && cOI.m_bPrintDuplex) {
				fMarginFront = 0.0;
			}
		}

		String		strLabel = cOI.m_strOrderID;
		if (iPageNum == 0) {
			strLabel = strLabel + " COVER";
		} else {
			strLabel = strLabel + " ";
			if (iPageNum < 10) {
				strLabel = strLabel + "0";
			}
			strLabel = strLabel + Integer.toString(iPageNum) + " OF ";
			// The total excludes the cover, so with 25 images page 3 reads "<id> 03 OF 24". Only
			// numbers below 10 are padded; 100 and more print in full.
			if (iNumPages - 1 < 10) {
				strLabel = strLabel + "0";
			}
			strLabel = strLabel + Integer.toString(iNumPages - 1);
		}

		return AddPageToPackageXML(strImageFilename,
									11.125, 8.625,
									10.9375, 8.625,
									strLabel,
									fMarginFront, -1.0);
	}

	protected String AddCalendarPageToXML(OrderInfo cOI, String strImageFilename, int iPageNum, int iNumPages, PxPrintProduct cPP) {
		double		fTop;
		if (iPageNum == 0) {
			fTop = 0.0;										// Front cover
		}
		else if (iPageNum == iNumPages - 1) {
			fTop = 0.0;										// Back cover
		}
		else if (iPageNum % 2 == 1) {
			// A non-zero top offset also moves the label to the top of the page. A zero offset
			// puts it near the bottom, as AddPageToPackageXML shows.
			fTop = 0.25;
		}
		else {
			fTop = 0.0;
		}

		String		strLabel = cOI.m_strOrderID;
		if (iPageNum == 0) {
			strLabel = strLabel + " FRONT COVER";
		}
		else if (iPageNum == iNumPages - 1) {
			strLabel = strLabel + " BACK COVER";
		}
		else {
			strLabel = strLabel + " ";
			if (iPageNum < 10) {
				strLabel = strLabel + "0";
			}
			strLabel = strLabel + Integer.toString(iPageNum) + " OF ";
			// Both covers are excluded from the total, so with 28 images page 1 reads "<id> 01 OF
			// 26".
			if (iNumPages - 2 < 10) {
				strLabel = strLabel + "0";
			}
			strLabel = strLabel + Integer.toString(iNumPages - 2);
		}

		String			strPXML;
		// This is an exact comparison with 11. Any other print width uses the 8.5 x 5.75 in page,
		// with the image 0.69 in from the left.
		if (cPP.m_fPrintWidth == 11) {
			strPXML = AddPageToPackageXML(strImageFilename,
									11.0, 8.75,
									11.0, 8.5,
									strLabel,
									0.0, fTop);
		}
		else {
			strPXML = AddPageToPackageXML(strImageFilename,
									8.5, 5.75,
									7.117, 5.5,
									strLabel,
									0.69, fTop);
		}
		return strPXML;
	}

	protected void PreparePDF(OrderInfo cOI,
						String strOutputDir,
						PxOrder cOrder,
						PxAlbum cAlbum,
						int iQuantity) throws Exception {
		/* Get the user for this album to figure out the partner
		*/
		PxUser			cUser = PxUser.getUserByUserId(m_cDb, Integer.parseInt(cAlbum.m_strUserID));

		/* Get the print product for this album
		*/
		PxPrintProduct	cPP = cAlbum.getProduct();

		/* Determine if this is a calendar
		*/
		boolean	bIsCalendar = false;
		if (cPP.m_strProductCategory.compareTo("CALNDR") == 0) {
			bIsCalendar = true;
		}

		/* Get the pages for this album
		*/
		Vector			cPrintPages = PxPrintPage.getPrintPagesByRefID(m_cDb, cAlbum.getId());
		int				iNumPrintPages = cPrintPages.size();
		if (iNumPrintPages == 0) {
			throw new Exception("ONESRC Fulfiller:  Album ID " + cAlbum.getId() + " contains no items");
		}

		int				iNumImages = iNumPrintPages;
		String			strBackPageFile = null;

		/* Calendars are always packaged as 28 images
		*/
		if (cPP.m_strProductCategory.compareTo("CALNDR") == 0) {
			// The fixed count of 28 fits a cover, 12 pages rendered in halves (24 images) and the
			// two ad pages plus back cover (3): 1 + 24 + 3 = 28. The labels then run "01 OF 26".
			iNumImages = 28;
		} else {
			/* The back page is drawn from a bitmap for books if one exists.
			 * Add one to the page count to account for it.
			*/
			String				strBackPageCandidate = m_cMapper.mapFile("WEB-INF/" + cUser.m_strPartnerCode.trim() + "_BookBackPage.jpg");
			if (new File(strBackPageCandidate).exists()) {
				iNumImages = iNumImages + 1;
				strBackPageFile = strBackPageCandidate;
			}
		}

		/* This is for the xml file we send to the gang run partner
		*/
		String			strTemplateFile = "WEB-INF/" + cUser.m_strPartnerCode.trim() + "_ONESRC.xml";
		String			strFullTemplateFile = m_cMapper.mapFile(strTemplateFile);

		/* Setup the template for the xml
		*/
		String			strPXML = PxUtility.readWholeFile(strFullTemplateFile);
		if (null == strPXML) {
			throw new Exception("ONESRC Fulfiller: No label template found at " + strFullTemplateFile);
		}

		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Name***", EscapeXML(cOI.m_strShipName));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Address1***", EscapeXML(cOI.m_strShipAddress1));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Address2***", EscapeXML(cOI.m_strShipAddress2));
		// City, State and Zip come straight from the order rather than OrderInfo, so a null value
		// stays null here.
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***City***", EscapeXML(cOrder.m_strShipToCity));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***State***", EscapeXML(cOrder.m_strShipToState));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Zip***", EscapeXML(cOrder.m_strShipToZip));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***CityStateZip***", EscapeXML(cOI.m_strShipCityStateZip));

		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***OrderID***", cOI.m_strOrderID);
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***ProductSKU***", cPP.m_strProductCode);
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Partner***", cUser.m_strPartnerCode);
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***UserID***", cUser.m_strPartnerUserID);

		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***UserEMail***", EscapeXML(cOI.m_strUserEmail));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***UserPhone***", EscapeXML(cOI.m_strUserPhone));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Comments***", EscapeXML(cOI.m_strComments));

		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Date***", DateFormat.getDateInstance(DateFormat.SHORT).format(cOI.m_cCurrentTime));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Time***", DateFormat.getTimeInstance(DateFormat.SHORT).format(cOI.m_cCurrentTime));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***NumPages***", Integer.toString(cOI.m_iNumPages));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Quantity***", Integer.toString(cOI.m_iQuantity));
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***Cover***", cOI.m_strCoverColor);

		String		strPropertyName = "telvefen.site.fulfiller.ONESRC";

		/* USPS Security info
		*/
		String		strURL = m_cProps.getProperty(strPropertyName + ".uspsURL");
		// Missing USPS settings fill their placeholders with empty strings instead of failing.
		if (strURL == null) {
			strURL = "";
		}
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***USPS_URL***", strURL);

		String		strUserID = m_cProps.getProperty(strPropertyName + ".uspsUserID");
		if (strUserID == null) {
			strUserID = "";
		}
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***USPS_USER***", strUserID);

		String		strPwd = m_cProps.getProperty(strPropertyName + ".uspsPassword");
		if (strPwd == null) {
			strPwd = "";
		}
		strPXML = PxUtility.ReplaceStrings(strPXML,
										"***USPS_PASSWORD***", strPwd);

		/* Fill in the mail label lines; without a second address line
		 * the first label line stays empty
		*/
		if (cOI.m_strShipAddress2.compareTo("") == 0) {
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress1***", "");
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress2***", EscapeXML(cOI.m_strShipName));
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress3***", EscapeXML(cOI.m_strShipAddress1));
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress4***", EscapeXML(cOI.m_strShipCityStateZip));
		}
		else {
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress1***", EscapeXML(cOI.m_strShipName));
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress2***", EscapeXML(cOI.m_strShipAddress1));
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress3***", EscapeXML(cOI.m_strShipAddress2));
			strPXML = PxUtility.ReplaceStrings(strPXML,
											"***MailAddress4***", EscapeXML(cOI.m_strShipCityStateZip));
		}

		/* Create the xml header
		*/
		strPXML = "<?xml version=\"1.0\"?>\n" +
			"<!DOCTYPE PrintPage>\n" +
			"<PxPDFPackager>\n" +
			strPXML;

		int				i;
		String			strImageFilename;

		int				iSplitPageNum = 0;
		for (i = 0; i < iNumPrintPages; i++) {
			/* Add into xml for this page
			*/
			PxPrintPage	cPrintPage = (PxPrintPage)(cPrintPages.elementAt(i));
			String		strImageBase = cPrintPage.getId();									// All images have the page id and extension

			if (!bIsCalendar) {
				strImageFilename = strImageBase + ".jpg";
				// Paths are built by plain concatenation, so the output directory must end with a
				// separator.
				strImageFilename = strOutputDir + strImageFilename;
				strPXML = strPXML + AddBookPageToXML(cOI, strImageFilename, i, iNumImages);
			}
			else {
				/* Check to see if this page is rendered in halves
				*/
				strImageFilename = strImageBase + "_1.jpg";
				strImageFilename = strOutputDir + strImageFilename;
				if (new File(strImageFilename).exists()) {
					// A page rendered in halves adds two calendar pages, _1 then _2, and the
					// shared counter keeps the images numbered in order.
					strPXML = strPXML + AddCalendarPageToXML(cOI, strImageFilename, iSplitPageNum++, iNumImages, cPP);

					strImageFilename = strImageBase + "_2.jpg";
					strImageFilename = strOutputDir + strImageFilename;

					strPXML = strPXML + AddCalendarPageToXML(cOI, strImageFilename, iSplitPageNum++, iNumImages, cPP);
				}
				else {
					// Only page 0, the cover, may be a single image. Any other unsplit page aborts
					// the PDF.
					if (i != 0) {
						throw new Exception("Unexpected calendar rendering page.  Page " + Integer.toString(i) + " is not rendered in halves.");
					}

					strImageFilename = strImageBase + ".jpg";
					strImageFilename = strOutputDir + strImageFilename;
					strPXML = strPXML + AddCalendarPageToXML(cOI, strImageFilename, iSplitPageNum++, iNumImages, cPP);
				}
			}
		}

		/* Add the two ad pages and the back cover if this is a calendar,
		 * otherwise the book back page if there is one
		*/
		if (bIsCalendar) {
			/* Add the preamble to the XML package file for first ad page
			*/
			strImageFilename = "WEB-INF/" + cUser.m_strPartnerCode.trim() + "_CalendarAd1.jpg";
			strImageFilename = m_cMapper.mapFile(strImageFilename);
			if (!new File(strImageFilename).exists()) {
				throw new Exception("File for first ad page of calendar doesn't exist - " + strImageFilename);
			}

			strPXML = strPXML + AddCalendarPageToXML(cOI, strImageFilename, iSplitPageNum++, iNumImages, cPP);

			/* Add the preamble to the XML package file for second ad page
			*/
			strImageFilename = "WEB-INF/" + cUser.m_strPartnerCode.trim() + "_CalendarAd2.jpg";
			strImageFilename = m_cMapper.mapFile(strImageFilename);
			if (!new File(strImageFilename).exists()) {
				throw new Exception("File for second ad page of calendar doesn't exist - " + strImageFilename);
			}

			strPXML = strPXML + AddCalendarPageToXML(cOI, strImageFilename, iSplitPageNum++, iNumImages, cPP);

			/* Add the preamble to the XML package file for back cover
			*/
			strImageFilename = "WEB-INF/" + cUser.m_strPartnerCode.trim() + "_CalendarBack.jpg";
			strImageFilename = m_cMapper.mapFile(strImageFilename);
			if (!new File(strImageFilename).exists()) {
				throw new Exception("File for back cover of calendar doesn't exist - " + strImageFilename);
			}

			strPXML = strPXML + AddCalendarPageToXML(cOI, strImageFilename, iSplitPageNum++, iNumImages, cPP);
		} else if (strBackPageFile != null) {
			// The back page takes index iNumPrintPages, the one after the last print page, and is
			// counted in its own label total.
			strPXML = strPXML + AddBookPageToXML(cOI, strBackPageFile, iNumPrintPages, iNumImages);
		}

		/* Terminate the xml string
		*/
		strPXML = strPXML +
			"</PxPDFPackager>\n";

		/* Generate the PDF, sizes are in 1000ths of an inch
		*/
		String				strPDFFilename = cOI.m_strOrderID + ".pdf";
		strPDFFilename = strOutputDir + strPDFFilename;
		
		if (!bIsCalendar) {
			// Book page elements are 11125 x 8625 on this 11250 x 8750 PDF. The calendar size
			// below is used for both calendar layouts.
			m_cImageSupport.GeneratePDF(11250, 8750, strPDFFilename, strPXML);
		}
		else {
			m_cImageSupport.GeneratePDF(11000, 8500, strPDFFilename, strPXML);
		}
	}

	protected String AddPageToPackageXML(String strImageFilename,
							double fPaperWidth,
							double fPaperHeight,
							double fOutputWidth,
							double fOutputHeight,
							String strLabel,
							double fMarginFront,
							double fTop) {
		// Inches are scaled to thousandths and truncated by the cast, so 10.9375 gives 10937.
		String	strPage =
			" <Page Width=\"" + Integer.toString((int)(fPaperWidth * 1000.0)) + 
				"\" Height=\"" + Integer.toString((int)(fPaperHeight * 1000.0)) + "\">\n";

		int				iLeft;
		int				iTop;
		// A negative top selects the book layout: the image sits at the top edge and the label is
		// rotated into the margin. Left is computed the same way in both branches.
		if (fTop < 0) {
			iLeft = (int)(fMarginFront * 1000.0);
			iTop = 0;
		}
		else {
			iLeft = (int)(fMarginFront * 1000.0);
			iTop = (int)(fTop * 1000.0);
		}

		/* Image
		*/
		strPage =
			strPage +
			"  <Item Type=\"Image\">\n" +
			"   <Left>" + iLeft + "</Left>\n" +
			"   <Top>" + iTop + "</Top>\n" +
			"   <Width>" + Integer.toString((int)(fOutputWidth * 1000.0)) + "</Width>\n" +
			"   <Height>" + Integer.toString((int)(fOutputHeight * 1000.0)) + "</Height>\n" +
			"   <Rotation>" + "0" + "</Rotation>\n" +
			"   <Image>\n" +
			"    <FilePath>" + strImageFilename + "</FilePath>\n" +
			"   </Image>\n" +
			"  </Item>\n";

		if (fTop < 0) {
			/* Rotated label out in the margin
			*/
			int	iRotLeft = 69;
			if (fMarginFront == 0) {
				// With no front margin, the rotated label moves to the far edge. On the 11.125 in
				// book page this gives 11125 - 63 - 0 - 65 = 10997.
				iRotLeft = (int)(fPaperWidth * 1000.0) - 63 - iLeft - 65;
			}
			strPage =
				strPage +
				"  <Item Type=\"Text\">\n" +
				"   <Left>" + Integer.toString(iRotLeft) + "</Left>\n" +
				"   <Top>" + "200" + "</Top>\n" +
				"   <Width>" + "16" + "</Width>\n" +
				"   <Height>" + "1800" + "</Height>\n" +
				"   <Rotation>" + "90" + "</Rotation>\n" +
				"   <Text>\n" +
				"    <Font>" + "Helvetica" + "</Font>\n" +
				"    <Size>" + "7" + "</Size>\n" +
				"    <String>" + strLabel + "</String>\n" +
				"    <Color>" + "0,0,0" + "</Color>\n" +
				"   </Text>\n" +
				"  </Item>\n";
		}
		else {
			/* Unrotated label at the top, or near the bottom when there is no top offset
			*/
			int iCenterTop = 20;
			if (fTop == 0) {
				// With no top offset, the label sits 100 above the bottom edge, e.g. 8750 - 100 =
				// 8650 on the 11 in calendar page. With an offset, it sits at 20 inside the offset
				// band.
				iCenterTop = (int)(fPaperHeight * 1000.0) - 100;
			}
			strPage =
				strPage +
				"  <Item Type=\"Text\">\n" +
				"   <Left>" + "250" + "</Left>\n" +
				"   <Top>" + Integer.toString(iCenterTop) + "</Top>\n" +
				"   <Width>" + "1800" + "</Width>\n" +
				"   <Height>" + "16" + "</Height>\n" +
				"   <Rotation>" + "0" + "</Rotation>\n" +
				"   <Text>\n" +
				"    <Font>" + "Helvetica" + "</Font>\n" +
				"    <Size>" + "7" + "</Size>\n" +
				"    <String>" + strLabel + "</String>\n" +
				"    <Color>" + "0,0,0" + "</Color>\n" +
				"   </Text>\n" +
				"  </Item>\n";
		}

		strPage = strPage + " </Page>\n";
		return strPage;
	}

	protected void SendViaFTP(String strLocalFile, String strRemoteFile) throws Exception {
		/* Get the ftp url/server
		*/
		String	strURL = m_cProps.getProperty("telvefen.site.fulfiller.ONESRC.serverFtpURL");
		if (strURL == null) {
			throw new Exception("No site property for telvefen.site.fulfiller.ONESRC.serverFtpURL has been configured");
		}

		/* Parse the URL
		*/
		URL                   ftpURL = new URL(strURL);
		if (ftpURL.getProtocol().compareToIgnoreCase("FTP") != 0) {
			throw new Exception("Site property for telvefen.site.fulfiller.ONESRC.serverFTP is not an FTP URL");
		}

		/* Get user name
		*/
		String	strUserID = m_cProps.getProperty("telvefen.site.fulfiller.ONESRC.serverFtpUser");
		if (strUserID == null) {
			throw new Exception("No site property for telvefen.site.fulfiller.ONESRC.serverFtpUser has been configured");
		}

		/* Get password
		*/
		String	strPwd = m_cProps.getProperty("telvefen.site.fulfiller.ONESRC.serverFtpPwd");
		if (strPwd == null) {
			throw new Exception("No site property for telvefen.site.fulfiller.ONESRC.serverFtpPwd has been configured");
		}

		/* Connect to ftp server and work with it
		*/
		FTPClient			cClient = new FTPClient(ftpURL.getHost());
		// quit runs in finally, so the session is closed even when login or put fails. An
		// exception thrown by quit replaces the original one.
		try {
			cClient.login(strUserID, strPwd);
			// Binary mode keeps the PDF bytes unchanged.
			cClient.setType(FTPTransferType.BINARY);
			// The host and path come from the URL, the path naming the remote directory. User and
			// password come from separate properties.
			cClient.chdir(ftpURL.getPath());
			cClient.put(strLocalFile, strRemoteFile);
		} finally {
			cClient.quit();
		}
	}

	public void updateOrderStatus(String strOrderID) throws Exception {
		/* Get order information
		*/
		PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
		if (null == cOrder) { 
			throw new Exception("ONESRC fulfiller unable to find order with ID " + strOrderID);
		}

		/* Get order items
		*/
		Vector cItemsInOrder = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);

		/* Go item by item and update status
		*/
		for (int i = 0; i < cItemsInOrder.size(); i++) {
			PxOrderItem cOrderItem = (PxOrderItem)(cItemsInOrder.elementAt(i));

			/* Ignore orders intended for other fulfillers
			*/
			if (!cOrderItem.getProduct().m_strPrintFulfiller.equals("ONESRC")) {
				continue;
			}

			String	strAlbumID = "";
			if (cOrderItem.m_strAlbumId != null) {
				strAlbumID = cOrderItem.m_strAlbumId;
			}

			/* Ignore orders that are not associated with albums
			*/
			if (strAlbumID.compareTo("") == 0) {
				continue;
			}

			/* Only process items at status 10
			*/
			if (cOrderItem.m_iStatus != 10) {
				continue;
			}

			/* Fulfiller id is the order id
			*/
			String		strFulfillerOrderId = cOrderItem.m_strFulfillerOrderId;
			
			/* Load up our settings
			*/
			String			strURL = m_cProps.getProperty("telvefen.site.fulfiller.ONESRC.serverOrderStatusRequestURL");
			if (strURL == null) {
				throw new Exception("No site property for telvefen.site.fulfiller.ONESRC.serverOrderStatusRequestURL has been configured");
			}
			// The fulfiller order ID replaces ***ID*** in the configured URL without URL encoding.
			String	fullURL = PxUtility.ReplaceStrings(strURL, "***ID***", strFulfillerOrderId);

			/* Send GET to fulfiller for order status
			*/
			URL				url = new URL(fullURL);
			HttpURLConnection
								urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setDoOutput(false);

			/* Connect to the server
			*/
			urlConn.connect();

			/* Get the returned stream and read it in
			*/
			InputStream istm;
			istm = urlConn.getInputStream();
			byte []		data = new byte[8192];
			int			ccCur;
			String		strResponse = "";

			for (;;) {
				ccCur = istm.read(data);
				if (ccCur == -1) {
					break;
				}
				strResponse = strResponse + new String(data, 0, ccCur);
			}
			istm.close();

			/* If the content-type is not text/xml then something went wrong
			*/
			String		strCT = urlConn.getContentType();
			if (!strCT.equals("text/xml")) {
				throw new Exception("Unexpected return type from Sequel server of " + strCT);
			}

			/* Convert to a DOM tree
			*/
			m_cLogger.log(8, "Got order status response - " + strResponse);

			StringReader			cSR = new StringReader(strResponse);
			InputSource				cIS = new InputSource(cSR);
			DOMParser				cDP = new DOMParser();
			DisableExternalEntities(cDP);

			cDP.parse(cIS);

			/* Verify root is a OrderStatusResponse object
			*/
			Document				cD = cDP.getDocument();
			Element					cRootElement = cD.getDocumentElement();

			if (!cRootElement.getTagName().equals("OrderStatusResponse")) {
				throw new Exception("XML is not an OrderStatusResponse");
			}

			/* Check the status - look for a closing tag named
			 * Status, is its contents '0'?
			 * If not, look for a closing tag named Message, it should
			 * have some indicative text
			*/
			try {
				String			strStatus;
				strStatus = PxXMLParser.getElementContents(cRootElement, "Status");
				if (strStatus.compareTo("0") != 0) {
					String			strMessage;
					strMessage = PxXMLParser.getElementContents(cRootElement, "Message");
					throw new Exception(
								"Error getting order status at Sequel server." + 
								"  Status = " + strStatus +
								", Message = " + strMessage);
				}
			} catch (Exception e) {
				/* Any failure here is ignored
				*/
			}

			/* Get the dates of the production steps
			*/
			String			strPrinting = PxXMLParser.getElementContents(cRootElement, "Printing");
			String			strBindery = PxXMLParser.getElementContents(cRootElement, "Bindery");
			String			strShipping = PxXMLParser.getElementContents(cRootElement, "Shipping");

			// The status rows are loaded once. A step is recorded only if no row already has its
			// code, so repeated polling adds each of 40, 50 and 60 at most once.
			Vector cStatuses = PxOrderItemStatus.getOrderItemStatus(m_cDb, cOrderItem.getId());

			boolean	bFound = false;
			DateFormat cDF = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
			cDF.setLenient(true);

			if (strPrinting.length() != 0) {
				/* See if we already have this status update
				*/
				for (int j = 0; j < cStatuses.size(); j++) {
					PxOrderItemStatus	cStatus = (PxOrderItemStatus)(cStatuses.elementAt(j));

					if (cStatus.m_iStatus == 40) {
						bFound = true;
						break;
					}
				}

				if (!bFound) {
					// Date.parse throws IllegalArgumentException on text it cannot read, which
					// stops the remaining items of this order.
					Date	cDate = new Date(Date.parse(strPrinting));
					Timestamp	cTS = new Timestamp(cDate.getTime());

					/* Add next status
					*/
					PxOrderItemStatus.addStatusUpdate(m_cDb,
										cOrderItem.getId(),
										40,
										cTS);
				}
			}

			bFound = false;
			if (strBindery.length() != 0) {
				/* See if we already have this status update
				*/
				for (int j = 0; j < cStatuses.size(); j++) {
					PxOrderItemStatus	cStatus = (PxOrderItemStatus)(cStatuses.elementAt(j));

					if (cStatus.m_iStatus == 50) {
						bFound = true;
						break;
					}
				}

				if (!bFound) {
					Date	cDate = new Date(Date.parse(strBindery));
					Timestamp	cTS = new Timestamp(cDate.getTime());

					/* Add next status
					*/
					PxOrderItemStatus.addStatusUpdate(m_cDb,
										cOrderItem.getId(),
										50,
										cTS);
				}
			}

			bFound = false;
			if (strShipping.length() != 0) {
				/* See if we already have this status update
				*/
				for (int j = 0; j < cStatuses.size(); j++) {
					PxOrderItemStatus	cStatus = (PxOrderItemStatus)(cStatuses.elementAt(j));

					if (cStatus.m_iStatus == 60) {
						bFound = true;
						break;
					}
				}

				if (!bFound) {
					Date	cDate = new Date(Date.parse(strShipping));
					Timestamp	cTS = new Timestamp(cDate.getTime());

					/* Add next status
					*/
					PxOrderItemStatus.addStatusUpdate(m_cDb,
										cOrderItem.getId(),
										60,
										cTS);
				}

				// Moving the item off status 10 ends polling, since only status-10 items are
				// processed. A Printing or Bindery date alone leaves the item at 10, and it is
				// polled again.
				cOrderItem.m_iStatus = 60;
				cOrderItem.update();
			}
		}
	}
}
