package com.telvefen.core;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One web request as a command handler sees it: its parameters, the site log and the response.
 */
public class PxWebContext
{
	private HttpServletRequest m_cRequest;
	private HttpServletResponse m_cResponse;

	public PxWebContext(HttpServletRequest cRequest, HttpServletResponse cResponse)
	{
		m_cRequest = cRequest;
		m_cResponse = cResponse;
	}

	/** The request parameter from the query or the form body, or null when absent. */
	public String getParameter(String strName)
	{
		return m_cRequest.getParameter(strName);
	}

	public void log(int iLevel, String strMessage)
	{
		// Writes to standard output, not the servlet log; the level only goes into the prefix.
		System.out.println("[" + iLevel + "] " + strMessage);
	}

	/** Sets the Content-Type exactly as given. */
	public void setContentType(String strType)
	{
		m_cResponse.setContentType(strType);
	}

	/** Writes the text as UTF-8 to the response's output stream. */
	public void printString(String str) throws Exception
	{
		// The bytes are always UTF-8 whatever charset the Content-Type names, so the type set
		// should name UTF-8.
		m_cResponse.getOutputStream().write(str.getBytes(StandardCharsets.UTF_8));
	}
}
