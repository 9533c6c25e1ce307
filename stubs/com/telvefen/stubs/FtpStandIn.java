// Stand-in for the printers' FTP servers (Vario and ONESRC): Apache FtpServer on port 21 with one
// user that may write, whose home is data/ftp, holding the folders that the settings' FTP URLs
// name. The user and password are the Vario ones; the ONESRC settings must name the same.
package com.telvefen.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn
{
	public static final int PORT = 21;

	/** The FTP home, relative to the working directory. */
	public static final String FTP_HOME = "data/ftp";

	/** The settings whose URL paths become folders under the home. */
	private static final String[] URL_KEYS = {
		"telvefen.fulfillment.Vario.serverFtpURL",
		"telvefen.site.fulfiller.ONESRC.serverFtpURL" };

	/**
	 * Creates the home and the URL folders, and starts the server on port 21 with the user from
	 * telvefen.fulfillment.Vario.serverFtpUser / serverFtpPwd.
	 */
	public static FtpServer start(Properties cProps) throws Exception
	{
		String strUser = cProps.getProperty("telvefen.fulfillment.Vario.serverFtpUser");
		String strPwd = cProps.getProperty("telvefen.fulfillment.Vario.serverFtpPwd");
		if (strUser == null || strPwd == null)
			throw new Exception("telvefen.fulfillment.Vario.serverFtpUser and serverFtpPwd must be set");

		File cHome = new File(FTP_HOME).getAbsoluteFile();
		cHome.mkdirs();
		for (int i = 0; i < URL_KEYS.length; i++)
		{
			String strURL = cProps.getProperty(URL_KEYS[i]);
			if (strURL == null)
				continue;
			String strPath = new URL(strURL).getPath();
			if (strPath.length() > 0)
				new File(cHome, strPath).mkdirs();
		}

		// No user file: the manager keeps the one user in memory.
		UserManager cUserManager = new PropertiesUserManagerFactory().createUserManager();
		BaseUser cUser = new BaseUser();
		cUser.setName(strUser);
		cUser.setPassword(strPwd);
		cUser.setHomeDirectory(cHome.getPath());
		List<Authority> vAuthorities = new ArrayList<Authority>();
		vAuthorities.add(new WritePermission());
		cUser.setAuthorities(vAuthorities);
		cUserManager.save(cUser);

		// The listener's default data connection settings allow both passive and active (PORT)
		// transfers.
		ListenerFactory cListener = new ListenerFactory();
		cListener.setPort(PORT);
		FtpServerFactory cFactory = new FtpServerFactory();
		cFactory.addListener("default", cListener.createListener());
		cFactory.setUserManager(cUserManager);
		FtpServer cServer = cFactory.createServer();
		cServer.start();
		return cServer;
	}

	/** Reads WEB-INF/telvefen.properties from the site folder (system property telvefen.root). */
	public static void main(String[] args) throws Exception
	{
		String strRoot = System.getProperty("telvefen.root", "src/main/webapp");
		Properties cProps = new Properties();
		FileInputStream in = new FileInputStream(new File(strRoot, "WEB-INF/telvefen.properties"));
		cProps.load(in);
		in.close();
		start(cProps);
		System.out.println("FTP stand-in listening on port " + PORT + ", home " + new File(FTP_HOME).getAbsolutePath());
	}
}
