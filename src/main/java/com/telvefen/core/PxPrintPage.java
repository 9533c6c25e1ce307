package com.telvefen.core;

import java.sql.Connection;
import java.util.Vector;

/**
 * A rendered page of an album: its ID names the page's picture files, and its layout XML
 * describes the page.
 */
public class PxPrintPage extends PxDbObject
{
	private String m_strPrintPageID;
	private String m_strLayoutXML;

	/** The print pages of an album (RefID is the album ID) in page order. */
	public static Vector getPrintPagesByRefID(Connection cDb, String strRefID) throws Exception
	{
		// PageNum order makes the first element the first page and the last the last page, which
		// the cover job relies on.
		return query(cDb, PxPrintPage.class,
			"select * from PrintPages where RefID=? order by PageNum", strRefID);
	}

	public String getId()
	{
		return m_strPrintPageID;
	}

	public String getLayoutXML()
	{
		return m_strLayoutXML;
	}
}
