package com.telvefen.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request: GET, or POST with a form-encoded body. An HTTP error status throws.
 */
public class PxHttpRequest
{
	private String m_strURL;
	private String m_strMethod = "GET";
	private String m_strRequestData;
	private String m_strContentType;
	private String m_strResponse;

	public PxHttpRequest(String strURL)
	{
		m_strURL = strURL;
	}

	public void setMethod(String strMethod)
	{
		m_strMethod = strMethod;
	}

	/** The body of a POST, sent as application/x-www-form-urlencoded. */
	public void setRequestData(String strData)
	{
		m_strRequestData = strData;
	}

	public void doRequest() throws Exception
	{
		HttpURLConnection cConn = (HttpURLConnection) new URL(m_strURL).openConnection();
		cConn.setRequestMethod(m_strMethod);
		if (m_strRequestData != null && m_strMethod.equals("POST"))
		{
			cConn.setDoOutput(true);
			cConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = cConn.getOutputStream();
			out.write(m_strRequestData.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int iCode = cConn.getResponseCode();
		if (iCode >= 400)
			throw new Exception("HTTP request to " + m_strURL + " failed (" + iCode + ") - "
				+ cConn.getResponseMessage());
		InputStream in = cConn.getInputStream();
		ByteArrayOutputStream cBuffer = new ByteArrayOutputStream();
		in.transferTo(cBuffer);
		in.close();
		m_strContentType = cConn.getContentType();
		m_strResponse = new String(cBuffer.toByteArray(), StandardCharsets.UTF_8);
	}

	public String getContentType()
	{
		return m_strContentType;
	}

	public String getResponseString()
	{
		return m_strResponse;
	}
}
