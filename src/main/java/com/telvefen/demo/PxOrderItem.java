package com.telvefen.demo;

import com.telvefen.core.PxDbObject;
import com.telvefen.core.PxPrintProduct;

import java.sql.Connection;
import java.util.Vector;

/**
 * One item of an order: an album, a print page or a framed print of a product, and where its
 * fulfillment stands.
 */
public class PxOrderItem extends PxDbObject
{
	private String m_strOrderItemID;
	public int m_iProductId;
	public int m_iQuantity;
	public int m_iStatus;
	public String m_strAlbumId;
	public String m_strPrintPageId;
	public String m_strFrameSessionId;
	public String m_strPartnerOrderItemId;
	public String m_strFulfillerOrderId;
	public String m_strFulfillerPrinter;
	public String m_strTrackingNumber;
	public String m_strShipper;

	/** The items of the order in item-ID order. */
	public static Vector getItemsByOrderID(Connection cDb, String strOrderID) throws Exception
	{
		// OrderItemID order gives the same item sequence on every call.
		return query(cDb, PxOrderItem.class,
			"select * from OrderItems where OrderID=? order by OrderItemID", strOrderID);
	}

	public String getId()
	{
		return m_strOrderItemID;
	}

	public PxPrintProduct getProduct() throws Exception
	{
		// A fresh database lookup on each call, on this item's connection.
		return PxPrintProduct.getProductByProductID(m_cDb, m_iProductId);
	}

	/** Writes the status, the fulfiller's order ID and printer, and the shipping data back. */
	public void update() throws Exception
	{
		// Product, quantity and the album, page or frame references are never written back; only
		// the fulfillment and shipping fields are.
		execute(m_cDb, "update OrderItems set Status=?, FulfillerOrderId=?, FulfillerPrinter=?, "
			+ "TrackingNumber=?, Shipper=? where OrderItemID=?", Integer.valueOf(m_iStatus),
			m_strFulfillerOrderId, m_strFulfillerPrinter, m_strTrackingNumber, m_strShipper,
			m_strOrderItemID);
	}
}
