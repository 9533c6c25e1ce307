// Stand-in for the Telvefen logging server: takes POST /log?Cmd=LogFulfillment|CancelFulfillment|
// ChangeShipInfo with the form body "&Partner=…&ecXML=…" (Base64 of AES(deflate(xml)) under
// PxLogEntry's key), checks the XML's root element against the command and appends command,
// partner and XML to data/logging.txt. Answers text/plain "0", or a non-zero code and the reason.
// JDK HttpServer on port 8092.
package com.telvefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvefen.core.PxLogEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class LoggingServer
{
	public static final int PORT = 8092;

	/** Where the accepted entries are appended, relative to the working directory. */
	public static final String LOG_FILE = "data/logging.txt";

	public static HttpServer start(int iPort) throws Exception
	{
		HttpServer cServer = HttpServer.create(new InetSocketAddress(iPort), 0);
		cServer.createContext("/log", LoggingServer::onLog);
		cServer.start();
		return cServer;
	}

	public static void main(String[] args) throws Exception
	{
		start(PORT);
		System.out.println("Telvefen logging stand-in listening on port " + PORT + ": POST /log?Cmd=…");
	}

	private static void onLog(HttpExchange cExchange) throws java.io.IOException
	{
		String strReply;
		try
		{
			strReply = handle(cExchange);
		}
		catch (Exception e)
		{
			strReply = "9 server error: " + e;
		}
		System.out.println("logging " + cExchange.getRequestURI() + " -> " + strReply);
		byte[] aBody = strReply.getBytes(StandardCharsets.UTF_8);
		// Exactly "text/plain": the client compares the content type with it.
		cExchange.getResponseHeaders().set("Content-Type", "text/plain");
		cExchange.sendResponseHeaders(200, aBody.length);
		OutputStream out = cExchange.getResponseBody();
		out.write(aBody);
		out.close();
	}

	/** Checks and logs one request; returns the reply text ("0" when it was logged). */
	private static String handle(HttpExchange cExchange) throws Exception
	{
		if (!cExchange.getRequestMethod().equals("POST"))
			return "1 method " + cExchange.getRequestMethod() + " not allowed, use POST";
		String strCmd = getParam(cExchange.getRequestURI().getQuery(), "Cmd");
		if (strCmd == null)
			return "1 no Cmd in the query";
		String strRoot;
		if (strCmd.equals("LogFulfillment"))
			strRoot = "PxFulfillmentOrderLog";
		else if (strCmd.equals("CancelFulfillment"))
			strRoot = "PxFulfillmentOrderCancel";
		else if (strCmd.equals("ChangeShipInfo"))
			strRoot = "PxFulfillmentOrderShipChange";
		else
			return "2 unknown command " + strCmd;

		String strBody = new String(cExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		String strPartner = getParam(strBody, "Partner");
		if (strPartner == null)
			return "1 no Partner field";
		try
		{
			strPartner = URLDecoder.decode(strPartner, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return "1 Partner does not decode: " + e.getMessage();
		}
		String strEncrypted = getParam(strBody, "ecXML");
		if (strEncrypted == null)
			return "1 no ecXML field";

		byte[] aXML;
		String strXMLRoot;
		try
		{
			byte[] aEncrypted = Base64.getDecoder().decode(URLDecoder.decode(strEncrypted, StandardCharsets.UTF_8));
			Cipher cCipher = Cipher.getInstance(PxLogEntry.LOG_CIPHER);
			cCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PxLogEntry.LOG_KEY, "AES"));
			byte[] aCompressed = cCipher.doFinal(aEncrypted);
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(aCompressed));
			aXML = in.readAllBytes();
			in.close();
			strXMLRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(aXML)).getDocumentElement().getTagName();
		}
		catch (Exception e)
		{
			return "3 payload does not decode: " + e;
		}
		if (!strXMLRoot.equals(strRoot))
			return "4 root element " + strXMLRoot + " does not match " + strCmd + " (needs " + strRoot + ")";

		synchronized (LoggingServer.class)
		{
			File cFile = new File(LOG_FILE);
			cFile.getAbsoluteFile().getParentFile().mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(cFile, true), StandardCharsets.UTF_8);
			out.write("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) +
				" Cmd=" + strCmd + " Partner=" + strPartner + "\n");
			String strXML = new String(aXML, StandardCharsets.UTF_8);
			out.write(strXML);
			if (!strXML.endsWith("\n"))
				out.write("\n");
			out.close();
		}
		return "0";
	}

	/** The value, still URL-encoded, of a name=value pair in a form body or query, or null. */
	static String getParam(String strForm, String strName)
	{
		if (strForm == null)
			return null;
		String[] aPairs = strForm.split("&");
		for (int i = 0; i < aPairs.length; i++)
		{
			int iEq = aPairs[i].indexOf('=');
			if (iEq > 0 && aPairs[i].substring(0, iEq).equals(strName))
				return aPairs[i].substring(iEq + 1);
		}
		return null;
	}
}
