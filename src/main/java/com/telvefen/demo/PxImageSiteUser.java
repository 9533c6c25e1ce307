package com.telvefen.demo;

import com.telvefen.core.PxDbObject;

import java.sql.Connection;

/**
 * A partner site's user with the shipping address kept for that user.
 */
public class PxImageSiteUser extends PxDbObject
{
	public String m_strEmailAddress;
	public String m_strShipToFirstName;
	public String m_strShipToLastName;
	public String m_strShipToAddress1;
	public String m_strShipToAddress2;
	public String m_strShipToCity;
	public String m_strShipToState;
	public String m_strShipToZip;

	/** The user, or null when there is none with that partner user ID. */
	public static PxImageSiteUser getUserByUserId(Connection cDb, String strPartnerUserID) throws Exception
	{
		// Keyed by the partner's user ID as a string, unlike PxUser, which is looked up by the
		// numeric UserID.
		return (PxImageSiteUser) queryOne(cDb, PxImageSiteUser.class,
			"select * from ImageSiteUsers where PartnerUserID=?", strPartnerUserID);
	}
}
