package com.telvefen.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A partner site and its named properties.
 */
public class PxPartner extends PxDbObject
{
	private String m_strPartnerCode;

	/** The partner, or null when there is none with that code. */
	public static PxPartner getPartnerByPartnerCode(Connection cDb, String strPartnerCode) throws Exception
	{
		return (PxPartner) queryOne(cDb, PxPartner.class, "select * from Partners where PartnerCode=?",
			strPartnerCode);
	}

	/** The value of the partner's property, or null when it has none of that name. */
	public String getProperty(String strName) throws Exception
	{
		// The statement and result set are closed in finally blocks, so a failure in either query
		// step leaves neither open.
		PreparedStatement ps = m_cDb.prepareStatement(
			"select PropertyValue from PartnerProperties where PartnerCode=? and Name=?");
		try
		{
			ps.setString(1, m_strPartnerCode);
			ps.setString(2, strName);
			ResultSet rs = ps.executeQuery();
			try
			{
				// Only the first matching row is read; further rows with the same name are
				// ignored.
				return rs.next() ? rs.getString(1) : null;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
	}
}
