/*
 * Writes and reads the status history of order items in the OrderItemStatus table: each
 * addStatusUpdate call inserts one row, and getOrderItemStatus turns one item's rows into objects
 * of this class.
 */
package com.telvefen.demo;

import com.telvefen.core.PxDbObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * One entry of an order item's status history.
 */
public class PxOrderItemStatus extends PxDbObject
{
	public int m_iStatus;
	public Timestamp m_tsUpdateTime;

	/** Adds an entry with the current time. */
	public static void addStatusUpdate(Connection cDb, String strOrderItemID, int iStatus) throws Exception
	{
		// The short form stamps the entry with the clock time at the moment of the call.
		addStatusUpdate(cDb, strOrderItemID, iStatus, new Timestamp(System.currentTimeMillis()));
	}

	public static void addStatusUpdate(Connection cDb, String strOrderItemID, int iStatus,
		Timestamp tsUpdateTime) throws Exception
	{
		execute(cDb, "insert into OrderItemStatus (OrderItemID, Status, UpdateTime) values (?,?,?)",
			strOrderItemID, Integer.valueOf(iStatus), tsUpdateTime);
	}

	/** The item's history, oldest first. */
	public static Vector getOrderItemStatus(Connection cDb, String strOrderItemID) throws Exception
	{
		// Entries with equal UpdateTime come back in no set order.
		return query(cDb, PxOrderItemStatus.class,
			"select * from OrderItemStatus where OrderItemID=? order by UpdateTime", strOrderItemID);
	}
}
