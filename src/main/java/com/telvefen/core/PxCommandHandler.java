package com.telvefen.core;

import java.sql.Connection;

import javax.servlet.ServletContext;

/**
 * Base of the site's command handlers: a handler's public on<Command>() methods answer the
 * requests /<Handler>?Cmd=<Command>.
 */
public class PxCommandHandler
{
	protected ServletContext m_cContext;
	protected PxWebContext m_con;
	protected Connection m_cDb;
	protected PxImageSupport m_cImageSupport;

	public PxCommandHandler(ServletContext cContext, PxWebContext con, Connection cDb,
		PxImageSupport cImageSupport) throws Exception
	{
		m_cContext = cContext;
		m_con = con;
		m_cDb = cDb;
		m_cImageSupport = cImageSupport;
	}

	/** The request parameter, or null when absent. */
	protected String getStrParam(String strName)
	{
		return m_con.getParameter(strName);
	}

	/** The request parameter as a number; throws when it is absent or not a number. */
	protected int getIntParam(String strName) throws Exception
	{
		String strValue = getStrParam(strName);
		if (strValue == null)
			throw new Exception("Missing parameter " + strName);
		return Integer.parseInt(strValue.trim());
	}
}
