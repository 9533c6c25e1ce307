package com.telvefen.host;

import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxPrintPage;
import com.telvefen.core.PxUtility;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;
import com.telvefen.fulfiller.JPxFulfiller;
import com.telvefen.fulfiller.JPxFulfiller2;

import java.io.File;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

/**
 * The host's part for the fulfillers: creates one, hands it the database, the site's file mapping,
 * a log on standard output and its settings, and runs one job.
 *
 *   PxFulfill <FulfillerClass> transmit|status|cancel|shipinfo <OrderID> [<order images folder>]
 *   PxFulfill TelvefenFulfiller cover <AlbumID>
 */
public class PxFulfill
{
	public static void main(String[] args)
	{
		if (args.length < 3)
		{
			System.err.println("usage: PxFulfill <FulfillerClass> transmit|status|cancel|shipinfo <OrderID> [<order images folder>]\n"
				+ "       PxFulfill TelvefenFulfiller cover <AlbumID>");
			// Exit 2 for bad usage, 1 for a failed job.
			System.exit(2);
		}
		try
		{
			run(args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Runs the job the arguments name; throws what the fulfiller throws. */
	public static void run(String[] args) throws Exception
	{
		final String strRoot = PxSite.getRoot();
		Properties cProps = PxSite.loadSettings(strRoot);
		String strClass = args[0];
		String strJob = args[1];
		String strID = args[2];
		// The default folder is relative to the working directory, not to the site root.
		String strImages = args.length > 3 ? args[3] : "data/orders/Order" + strID;
		// Ensures a trailing separator: "x/Order7" becomes "x/Order7/".
		if (!strImages.endsWith("/") && !strImages.endsWith(File.separator))
			strImages += "/";

		Connection cDb = PxSite.openDatabase(strRoot, cProps);
		try
		{
			PxUtility.FilenameMapper cMapper = new PxUtility.FilenameMapper() {
				public String mapFile(String strName)
				{
					return new File(strRoot, strName).getPath();
				}
			};
			PxUtility.Logger cLogger = new PxUtility.Logger() {
				public void log(int iLevel, String strMessage)
				{
					System.out.println("[" + iLevel + "] " + strMessage);
				}

				public void log(int iLevel, String strMessage, Throwable t)
				{
					log(iLevel, strMessage);
					t.printStackTrace(System.out);
				}
			};

			JPxFulfiller cFulfiller = (JPxFulfiller) Class.forName("com.telvefen.fulfiller." + strClass)
				.getDeclaredConstructor().newInstance();
			// Each fulfiller reads its settings under the prefix telvefen.fulfillment.<Class>.
			cFulfiller.init(cDb, cMapper, cLogger, "telvefen.fulfillment." + strClass + ".", cProps);
			JPxFulfiller2 cFulfiller2 = null;
			if (cFulfiller instanceof JPxFulfiller2)
			{
				cFulfiller2 = (JPxFulfiller2) cFulfiller;
				cFulfiller2.setDirectIF(new PxImageSupport(strRoot));
			}
			else if (!strJob.equals("transmit"))
				throw new Exception(strClass + " does only transmit");

			if (strJob.equals("transmit"))
			{
				// The fulfillers take only the orders that wait to be sent; each refuses a missing one itself.
				PxOrder cOrder = PxOrder.getOrderByOrderID(cDb, strID);
				if (cOrder != null && (cOrder.m_iStatus < 40 || cOrder.m_iStatus > 49))
					throw new Exception("Order " + strID + " has status " + cOrder.m_iStatus
						+ "; only orders at 40 to 49 are transmitted");
			}

			if (strJob.equals("transmit") && cFulfiller2 == null)
			{
				cFulfiller.transmitOrder(strImages, strID);
				// A plain fulfiller reports nothing back: the order counts as sent.
				cLogger.log(8, "Order " + strID + " status " + storeStatus(cDb, strID, 50) + " -> 50");
			}
			else if (strJob.equals("transmit"))
			{
				// Each call takes one step; the returned status is the order's next status.
				while (true)
				{
					int iStatus = cFulfiller2.transmitOrder2(strImages, strID);
					int iOldStatus = storeStatus(cDb, strID, iStatus);
					cLogger.log(8, "Order " + strID + " status " + iOldStatus + " -> " + iStatus);
					// Stops once the order counts as sent (50 or more) or a step leaves the status
					// unchanged, which would otherwise repeat the same step forever.
					if (iStatus >= 50 || iStatus == iOldStatus)
						break;
				}
			}
			else if (strJob.equals("status"))
			{
				cFulfiller2.updateOrderStatus(strID);
			}
			else if (strJob.equals("cancel") || strJob.equals("shipinfo"))
			{
				PxOrder cOrder = PxOrder.getOrderByOrderID(cDb, strID);
				if (cOrder == null)
					throw new Exception("No order with ID " + strID);
				Vector vItems = PxOrderItem.getItemsByOrderID(cDb, strID);
				for (int i = 0; i < vItems.size(); i++)
				{
					PxOrderItem cItem = (PxOrderItem) vItems.elementAt(i);
					// Only the items a printer holds are passed on.
					if (cItem.m_strFulfillerOrderId == null || cItem.m_strFulfillerOrderId.length() == 0)
						continue;
					if (strJob.equals("cancel"))
						cFulfiller2.cancelOrder(cOrder, cItem);
					else
						cFulfiller2.updateOrderShippingInfo(cOrder, cItem, true, true);
				}
			}
			else if (strJob.equals("cover"))
			{
				PxAlbum cAlbum = PxAlbum.getAlbumByAlbumID(cDb, strID);
				if (cAlbum == null)
					throw new Exception("No album with ID " + strID);
				Vector vPages = PxPrintPage.getPrintPagesByRefID(cDb, strID);
				if (vPages.isEmpty())
					throw new Exception("Album " + strID + " has no pages");
				// The cover is built from the layouts of the first and last pages in PageNum
				// order.
				System.out.println(cFulfiller2.getBookCoverPageXML(cAlbum.getProduct(), cAlbum,
					((PxPrintPage) vPages.firstElement()).getLayoutXML(),
					((PxPrintPage) vPages.lastElement()).getLayoutXML()));
			}
			else
				throw new Exception("Unknown job " + strJob);
		}
		finally
		{
			// Closed on every path, fulfiller failures included.
			cDb.close();
		}
	}

	/** Stores the order's new status; returns the one it had. */
	private static int storeStatus(Connection cDb, String strID, int iStatus) throws Exception
	{
		// Re-read rather than reused, so the FulfillerOrderId the fulfiller stored is written back
		// instead of a stale one; the order must exist.
		PxOrder cOrder = PxOrder.getOrderByOrderID(cDb, strID);
		int iOldStatus = cOrder.m_iStatus;
		cOrder.m_iStatus = iStatus;
		cOrder.update();
		return iOldStatus;
	}
}
