/*
 * Stands in for an outside fulfiller. It writes a text report of an order's rendered files and
 * items, tags each item with an invented fulfiller order ID and status 10, and saves the item.
 * init must run first, because it sets the database connection, logger, mailer and output settings
 * that transmitOrder reads. The report is built in a StringBuffer and delivered in a finally
 * block, so whatever was collected before an exception is still mailed or written.
 */
package com.telvefen.fulfiller;

import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxMail;
import com.telvefen.core.PxUtility;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

public class PxTestFulfiller implements JPxFulfiller{

	// fulfiller configuration
	private Properties	m_cProps;
	/**
	 * Stays null when the emailServer property is absent, which turns off email in transmitOrder.
	 */
	private PxMail		m_cMail;
	private String		m_strMailRecipient;
	/**
	 * Joined directly to "TESTFF_" plus the order ID, so a value of "/out/" gives
	 * "/out/TESTFF_42.txt".
	 */
	private String		m_strOutputPath;
	/**
	 * Parameters are appended to this value starting with "&".
	 */
	private String		m_strStatusURL;

	// working content
	private Connection	m_cDb;
	private PxUtility.FilenameMapper m_cMapper;
	private PxUtility.Logger		m_cLogger;

	/**
	 * Each property name is the prefix joined to a key, so the prefix "ff." reads
	 * "ff.emailServer". The recipient is read only when a mail server is configured.
	 */
	public void init(Connection dbConnection, PxUtility.FilenameMapper mapper, PxUtility.Logger logger, String strPrefix, Properties props) throws Exception
	{
		m_cDb = dbConnection;
		m_cMapper = mapper;
		m_cLogger = logger;
		m_cProps = props;

		String strName;
		strName = PxUtility.concatNoThrow(strPrefix, "emailServer");
		String strEmailServer = props.getProperty(strName);
		if (null != strEmailServer){
			m_cMail = new PxMail(strEmailServer);
			strName = PxUtility.concatNoThrow(strPrefix, "emailRecipient");
			m_strMailRecipient = props.getProperty(strName);
		}

		strName = PxUtility.concatNoThrow(strPrefix, "outputPath");
		m_strOutputPath = props.getProperty(strName);

		strName = PxUtility.concatNoThrow(strPrefix, "AlbumStatusURL");
		m_strStatusURL = props.getProperty(strName);
	}

	/**
	 * An unknown order or an order with no items throws before the try block, so no report is sent
	 * or written in those cases.
	 */
	public void transmitOrder(String strOrderPath, String strOrderID) throws Exception
	{
		PxOrder cOrder = PxOrder.getOrderByOrderID(m_cDb, strOrderID);
		if (null == cOrder) throw new Exception("TESTFF fulfiller unable to find order with ID " + strOrderID);

		Vector orderItems = PxOrderItem.getItemsByOrderID(m_cDb, strOrderID);
		int itemcount = orderItems.size();
		if (itemcount == 0) throw new Exception("TESTFF Fulfiller:  Order ID " + strOrderID + " contains no items");

		StringBuffer sb = new StringBuffer(1024);
		try{

			sb.append("Fulfilling order ID ");
			sb.append(strOrderID);
			sb.append("\r\nFound rendered files:\r\n");
	
			// A missing order path is written into the report but does not stop the run.
			File root = new File(strOrderPath);
			if (!root.exists()){
				sb.append("***ERROR***  Rendered order path not found: ");
				sb.append(strOrderPath);
				sb.append("\r\n");
			}else{
				// Lists only the direct entries of the order path, one name per line.
				File files[] = root.listFiles();
				for (int i = 0; i < files.length; i++){
					String strItemName = "  ";
					strItemName += files[i].getName();
					strItemName += "\r\n";
					sb.append(strItemName);
				}
			}
			sb.append("\r\n");
	
			// run through all order items and fake a response for them
			sb.append("Order Items:\r\n");
			for (int i = 0; i < itemcount; i++)			{
				PxOrderItem item = (PxOrderItem)orderItems.elementAt(i);
				item.getProduct();
	
				// Built from the loop index, so an order's items are tagged TEST0, TEST1 and so
				// on, and the same IDs repeat across orders.
				String strFulfillerOID = "TEST" + i;
	
				sb.append("  ");
				sb.append(item.getId());
				sb.append("  ");
	
				// The album ID is tested first, then the frame session, then the print page ID. An
				// item with both an album ID and a page ID is therefore reported as an album.
				if (null != item.m_strAlbumId){
					String strAlbumID = item.m_strAlbumId;
	
					PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(m_cDb, strAlbumID);
					if (cAlbum == null){
						sb.append("***ERROR***  Unable to find album with ID ");
						sb.append(strAlbumID);
					}else{
						sb.append("Album: ID=");
						sb.append(strAlbumID);
						// simulate status report for this album
						String stat = "\r\n      Status Print: ";
						// For fulfiller ID TEST0 and album A7, this line ends
						// "&OrderID=TEST0&ItemID=A7&Stat=Printing&Res=PASS". The URL is only
						// written into the report and is never requested.
						stat += m_strStatusURL + "&OrderID=" + strFulfillerOID + "&ItemID=" + item.m_strAlbumId + "&Stat=Printing&Res=PASS";
						stat += "\r\n";
						sb.append(stat);
						stat = "      Status Ship: ";
						stat += m_strStatusURL + "&OrderID=" + strFulfillerOID + "&ItemID=" + item.m_strAlbumId + "&Stat=Shipping&Res=PASS";
						stat += "\r\n";
						sb.append(stat);
					}
				}else if (null != item.m_strFrameSessionId){
					sb.append("Framed Print: PageID=");
					sb.append(item.m_strPrintPageId);
					sb.append(", Frame=");
					sb.append(item.m_iProductId);
				}else if (null != item.m_strPrintPageId){
					sb.append("Print: PageID=");
					sb.append(item.m_strPrintPageId);
				}else{
					sb.append("***ERROR***  Unkown product: OrderItemID=");
					sb.append(item.getId());
				}
				sb.append("\r\n"); 
	
				// emulate fulfiller's response to our order
				item.m_strFulfillerOrderId = strFulfillerOID;	// tag each product with it's new fulfiller order ID
				// Set for every item, including those reported with an error above.
				item.m_iStatus = 10;
	
				// update this order item in the order database
				item.update();
	
			}
		}finally{
			// send results by email if configured to do so
			String result = sb.toString();

			if (null != m_cMail){
				try{
					// A mail failure is logged at level 4 and does not stop the file output.
					m_cMail.sendPlainTextMessage(m_strMailRecipient, "tester@sample.example", "Fulfillment Results", result);
				}catch (Exception e){
					m_cLogger.log(4, "PxTestFulfiller cought PxMail exception", e);
				}
			}

			if (null != m_strOutputPath){
				// An exception from writing the file escapes the finally block and replaces any
				// exception already thrown by the loop.
				FileOutputStream file = new FileOutputStream(m_strOutputPath + "TESTFF_" + strOrderID + ".txt");
				PrintStream console = new PrintStream(file);
				console.print(result);
				console.flush();
				console.close();
				file.flush();
				file.close();
			}
		}

		// all done.
	}
}
