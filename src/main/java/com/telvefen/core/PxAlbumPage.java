package com.telvefen.core;

import java.sql.Connection;
import java.util.Vector;

/**
 * One page of an album, pointing at the print page that holds its layout.
 */
public class PxAlbumPage extends PxDbObject
{
	public String m_strPrintPageId;

	/** The album's pages in page order. */
	public static Vector getAlbumPagesByAlbumID(Connection cDb, String strAlbumID) throws Exception
	{
		return query(cDb, PxAlbumPage.class,
			"select * from AlbumPages where AlbumID=? order by PageNum", strAlbumID);
	}
}
