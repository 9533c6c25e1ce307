package com.telvefen;

import com.telvefen.host.PxFulfill;
import com.telvefen.host.PxSite;
import com.telvefen.host.PxWebServer;
import com.telvefen.stubs.ClubPhotoServer;
import com.telvefen.stubs.FtpStandIn;
import com.telvefen.stubs.LoggingServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.h2.tools.RunScript;

/**
 * Runs the site for the tests as the starts do: a copy of the site folder with a database of its
 * own under target/, the web host and the stand-ins, once per test run.
 */
public class TestSite
{
	public static final String ROOT = "target/testsite";
	public static final String ORDERS = "target/testorders/";
	private static boolean s_bStarted;
	public static FtpServer ftp;

	public static synchronized void start() throws Exception
	{
		// Once per JVM: the servers hold fixed ports, so later calls return at once.
		if (s_bStarted)
			return;
		// Cleared first so each run starts from a fresh copy of the site folder and an empty
		// database.
		deleteTree(Paths.get(ROOT));
		deleteTree(Paths.get("target/testdb"));
		copyTree(Paths.get("src/main/webapp"), Paths.get(ROOT));
		Path cSettings = Paths.get(ROOT, "WEB-INF/telvefen.properties");
		// The tests use target/testdb only while the settings name ./data/telvefen; otherwise the
		// URL stays as written.
		Files.writeString(cSettings, Files.readString(cSettings).replace("./data/telvefen", "./target/testdb/telvefen"));
		// PxFulfill.run reads the root from this property, so its jobs see the test copy.
		System.setProperty("telvefen.root", ROOT);

		// get() always calls port 8080, so telvefen.web.port must be 8080 or unset.
		PxWebServer.start(ROOT);
		ClubPhotoServer.start(8091);
		LoggingServer.start(8092);
		ftp = FtpStandIn.start(PxSite.loadSettings(ROOT));
		s_bStarted = true;
	}

	/** Loads the README's example orders afresh, with their page pictures in ORDERS. */
	public static void loadExample() throws Exception
	{
		start();
		try (Connection cDb = db())
		{
			RunScript.execute(cDb, Files.newBufferedReader(Paths.get("example/example.sql")));
		}
		deleteTree(Paths.get(ORDERS));
		copyTree(Paths.get("example/orders"), Paths.get(ORDERS));
	}

	public static Connection db() throws Exception
	{
		return DriverManager.getConnection(PxSite.loadSettings(ROOT).getProperty("telvefen.db.url"));
	}

	public static void sql(String strSQL) throws Exception
	{
		try (Connection cDb = db(); Statement st = cDb.createStatement())
		{
			st.execute(strSQL);
		}
	}

	/** The first column of the first row, or null. */
	public static String value(String strSQL) throws Exception
	{
		try (Connection cDb = db(); Statement st = cDb.createStatement(); ResultSet rs = st.executeQuery(strSQL))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Runs a PxFulfill job; transmit gets the example order's pictures folder. Returns what it printed. */
	public static String fulfill(String strClass, String strJob, String strID) throws Exception
	{
		PrintStream cOut = System.out;
		ByteArrayOutputStream cBuffer = new ByteArrayOutputStream();
		// System.out is swapped for the whole JVM, so other threads' output during the job lands
		// in the buffer too.
		System.setOut(new PrintStream(cBuffer, true, "UTF-8"));
		try
		{
			// The folder is always passed; the cover job does not use it.
			PxFulfill.run(new String[] { strClass, strJob, strID, ORDERS + "Order" + strID });
		}
		finally
		{
			System.setOut(cOut);
		}
		return cBuffer.toString("UTF-8");
	}

	/** Runs a PxFulfill job with one setting changed (removed when the value is null). */
	public static String fulfillWith(String strKey, String strValue, String strClass, String strJob,
		String strID) throws Exception
	{
		Path cSettings = Paths.get(ROOT, "WEB-INF/telvefen.properties");
		String strOriginal = Files.readString(cSettings);
		Properties cProps = PxSite.loadSettings(ROOT);
		if (strValue == null)
			cProps.remove(strKey);
		else
			cProps.setProperty(strKey, strValue);
		try (Writer w = Files.newBufferedWriter(cSettings))
		{
			// store rewrites the file in its own order and format; the original text is put back
			// afterwards.
			cProps.store(w, null);
		}
		try
		{
			return fulfill(strClass, strJob, strID);
		}
		finally
		{
			Files.writeString(cSettings, strOriginal);
		}
	}

	/** The text of a PDF file. */
	public static String pdfText(String strPath) throws Exception
	{
		try (PDDocument cDoc = PDDocument.load(new File(strPath)))
		{
			return new PDFTextStripper().getText(cDoc);
		}
	}

	/** An HTTP GET to the web host: the status, the Content-Type and the body. */
	public static String[] get(String strPathAndQuery) throws Exception
	{
		HttpURLConnection cConn = (HttpURLConnection) new URL("http://localhost:8080" + strPathAndQuery).openConnection();
		int iStatus = cConn.getResponseCode();
		// For 400 and up getInputStream throws, so the body is read from the error stream.
		byte[] aBody = (iStatus < 400 ? cConn.getInputStream() : cConn.getErrorStream()).readAllBytes();
		return new String[] { Integer.toString(iStatus), cConn.getContentType(), new String(aBody, StandardCharsets.UTF_8) };
	}

	/** The text a file gained since it had iFrom characters (the stand-ins append to theirs). */
	public static String readFrom(String strPath, int iFrom) throws Exception
	{
		File f = new File(strPath);
		return f.exists() ? Files.readString(f.toPath()).substring(iFrom) : "";
	}

	public static int length(String strPath) throws Exception
	{
		File f = new File(strPath);
		return f.exists() ? Files.readString(f.toPath()).length() : 0;
	}

	private static void copyTree(Path cFrom, Path cTo) throws Exception
	{
		try (Stream<Path> s = Files.walk(cFrom))
		{
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, cTo.resolve(cFrom.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void deleteTree(Path cPath) throws Exception
	{
		if (!Files.exists(cPath))
			return;
		try (Stream<Path> s = Files.walk(cPath))
		{
			// Reverse order deletes contents before their folder; failed deletes are ignored.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
