package com.telvefen.core;

import java.sql.Connection;

/**
 * A user's album, calendar or card: its product and print options.
 */
public class PxAlbum extends PxDbObject
{
	private String m_strAlbumID;
	private int m_iProductID;
	public String m_strUserID;
	public int m_iPrintOptions;
	public int m_iSlipCase;
	public int m_iLamination;
	public String m_strCoverColor;
	public String m_strCoverType;
	public String m_strDescription;

	/** The album, or null when there is none with that ID. */
	public static PxAlbum getAlbumByAlbumID(Connection cDb, String strAlbumID) throws Exception
	{
		return (PxAlbum) queryOne(cDb, PxAlbum.class, "select * from Albums where AlbumID=?", strAlbumID);
	}

	public String getId()
	{
		return m_strAlbumID;
	}

	public PxPrintProduct getProduct() throws Exception
	{
		return PxPrintProduct.getProductByProductID(m_cDb, m_iProductID);
	}
}
