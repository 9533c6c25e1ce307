package com.telvefen.demo;

import com.telvefen.core.PxDbObject;

import java.sql.Connection;

/**
 * A customer order with its shipping details and its fulfillment status.
 */
public class PxOrder extends PxDbObject
{
	/**
	 * Private with getId, so the key that update writes to stays as read.
	 */
	private String m_strOrderID;
	/**
	 * Transmit accepts only 40 to 49, and 50 or more counts as sent.
	 */
	public int m_iStatus;
	public String m_strPartner;
	public String m_strPartnerOrderId;
	public String m_strFulfillerOrderId;
	public String m_strShippingMethod;
	public int m_iShippingCost100;
	public int m_iShippingWeight;
	public String m_strComments;
	public String m_strEmailAddress;
	public String m_strPhoneNumber;
	public String m_strShipToFirstName;
	public String m_strShipToMiddleName;
	public String m_strShipToLastName;
	public String m_strShipToCompany;
	public String m_strShipToAddress1;
	public String m_strShipToAddress2;
	public String m_strShipToCity;
	public String m_strShipToState;
	public String m_strShipToZip;
	public String m_strShipToCountry;

	/** The order, or null when there is none with that ID. */
	public static PxOrder getOrderByOrderID(Connection cDb, String strOrderID) throws Exception
	{
		return (PxOrder) queryOne(cDb, PxOrder.class, "select * from Orders where OrderID=?", strOrderID);
	}

	public String getId()
	{
		return m_strOrderID;
	}

	public String getShippingMethod()
	{
		return m_strShippingMethod;
	}

	/** Writes the status and the fulfiller order ID back. */
	public void update() throws Exception
	{
		// Only Status and FulfillerOrderId are written; changes to the other public fields are not
		// saved.
		execute(m_cDb, "update Orders set Status=?, FulfillerOrderId=? where OrderID=?",
			Integer.valueOf(m_iStatus), m_strFulfillerOrderId, m_strOrderID);
	}
}
