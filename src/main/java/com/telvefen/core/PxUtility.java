package com.telvefen.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Small string and file helpers, and the interfaces through which the host hands the fulfillers
 * its file mapping and its log.
 */
public class PxUtility
{
	/** Maps a site-relative name such as "WEB-INF/x.xml" to a file path. */
	public interface FilenameMapper
	{
		public String mapFile(String strName);
	}

	/** The host's log; the level runs from 1 (most severe) upward. */
	public interface Logger
	{
		public void log(int iLevel, String strMessage);

		public void log(int iLevel, String strMessage, Throwable t);
	}

	/** Splits at each occurrence of the delimiter; empty parts are kept. */
	public static String[] splitString(String str, String strDelimiter)
	{
		Vector vParts = new Vector();
		int iStart = 0;
		int iPos;
		// The search resumes after each delimiter: "a,,b" with "," gives "a", "", "b", and "a,"
		// gives "a", "".
		while ((iPos = str.indexOf(strDelimiter, iStart)) != -1)
		{
			vParts.add(str.substring(iStart, iPos));
			iStart = iPos + strDelimiter.length();
		}
		// The rest after the last delimiter is always added, so a string with no delimiter gives
		// one element, "" gives [""].
		vParts.add(str.substring(iStart));
		return (String[]) vParts.toArray(new String[vParts.size()]);
	}

	/** Joins the two strings, taking a null as "". */
	public static String concatNoThrow(String str1, String str2)
	{
		return (str1 == null ? "" : str1) + (str2 == null ? "" : str2);
	}

	/** The whole file as UTF-8 text, or null when it can't be read. */
	public static String readWholeFile(String strPath)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			// A missing file, an unreadable file and a bad path all end here as null; the cause is
			// not kept.
			return null;
		}
	}

	/** Replaces every occurrence of strFind; a null replacement is taken as "". */
	public static String ReplaceStrings(String str, String strFind, String strReplace)
	{
		return str.replace(strFind, strReplace == null ? "" : strReplace);
	}

	/** Escapes the five XML special characters; null gives "". */
	public static String XMLEscape(String str)
	{
		if (str == null)
			return "";
		// & is replaced first so the ampersands of the other entities are not escaped twice.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
