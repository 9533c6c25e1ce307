package com.telvefen.core;

import java.sql.Connection;

/**
 * A site user and the partner site it came from.
 */
public class PxUser extends PxDbObject
{
	public String m_strPartnerCode;
	public String m_strPartnerUserID;

	/** The user, or null when there is none with that ID. */
	public static PxUser getUserByUserId(Connection cDb, int iUserID) throws Exception
	{
		// The ID is boxed to pass as an object parameter to the query helper.
		return (PxUser) queryOne(cDb, PxUser.class, "select * from Users where UserID=?",
			Integer.valueOf(iUserID));
	}
}
