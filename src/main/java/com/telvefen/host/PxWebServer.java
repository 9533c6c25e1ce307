package com.telvefen.host;

import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The web host: Jetty on telvefen.web.port serving the site's command handlers at /*.
 */
public class PxWebServer
{
	/** Creates the tables, then starts the host for the site folder and returns it running. */
	public static Server start(String strRoot) throws Exception
	{
		Properties cProps = PxSite.loadSettings(strRoot);
		// Opened only to run the schema, so the tables exist before the first request; each
		// request opens its own connection.
		PxSite.openDatabase(strRoot, cProps).close();

		Server cServer = new Server(Integer.parseInt(cProps.getProperty("telvefen.web.port", "8080")));
		ServletContextHandler cContext = new ServletContextHandler();
		cContext.addServlet(new ServletHolder(new PxCommandServlet(cProps, strRoot)), "/*");
		cServer.setHandler(cContext);
		cServer.start();
		return cServer;
	}

	public static void main(String[] args) throws Exception
	{
		Server cServer = start(PxSite.getRoot());
		System.out.println("Telvefen web host listening on " + cServer.getURI());
		// Blocks until the server stops, keeping the process alive.
		cServer.join();
	}
}
