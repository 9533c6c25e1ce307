package com.telvefen.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.h2.tools.RunScript;

/**
 * The site folder both starts share: its settings and its database.
 */
public class PxSite
{
	/** The site folder: the system property telvefen.root, src/main/webapp by default. */
	public static String getRoot()
	{
		return System.getProperty("telvefen.root", "src/main/webapp");
	}

	/** Reads WEB-INF/telvefen.properties from the site folder. */
	public static Properties loadSettings(String strRoot) throws Exception
	{
		Properties cProps = new Properties();
		// A missing settings file throws FileNotFoundException; there are no built-in defaults.
		FileInputStream in = new FileInputStream(new File(strRoot, "WEB-INF/telvefen.properties"));
		try
		{
			cProps.load(in);
		}
		finally
		{
			in.close();
		}
		return cProps;
	}

	/** Opens telvefen.db.url and creates any missing table from WEB-INF/schema.sql. */
	public static Connection openDatabase(String strRoot, Properties cProps) throws Exception
	{
		// The connection is returned open; the caller closes it.
		Connection cDb = DriverManager.getConnection(cProps.getProperty("telvefen.db.url"));
		FileReader cSchema = new FileReader(new File(strRoot, "WEB-INF/schema.sql"));
		try
		{
			// Runs on every open, so every statement in the script must be safe to repeat on
			// existing tables.
			RunScript.execute(cDb, cSchema);
		}
		finally
		{
			cSchema.close();
		}
		return cDb;
	}
}
