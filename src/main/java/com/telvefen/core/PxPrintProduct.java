package com.telvefen.core;

import java.sql.Connection;

/**
 * A printable product: which fulfiller prints it, its category and code, and its print size in
 * inches.
 */
public class PxPrintProduct extends PxDbObject
{
	/**
	 * Private with getId, so callers can read the key but not set it.
	 */
	private int m_iProductID;
	public String m_strPrintFulfiller;
	public String m_strProductCategory;
	public String m_strProductCode;
	public String m_strRenderFormat;
	public float m_fPrintWidth;
	public float m_fPrintHeight;
	public int m_iMinResolution;

	public static PxPrintProduct getProductByProductID(Connection cDb, int iProductID) throws Exception
	{
		// The ID is boxed to pass as an object parameter to the query helper.
		return (PxPrintProduct) queryOne(cDb, PxPrintProduct.class,
			"select * from PrintProducts where ProductID=?", Integer.valueOf(iProductID));
	}

	public int getId()
	{
		return m_iProductID;
	}
}
