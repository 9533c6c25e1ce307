/*
 * Dispatches each HTTP request by reflection: the path after the slash picks a class in the
 * fulfiller package, Cmd picks its public no-argument on-method, and a new instance gets the
 * servlet context, a request wrapper, a fresh database connection and the shared image support. An
 * unknown class or method, or a class that is not a command handler, answers 404; anything thrown
 * while building or running the handler answers 500 with its message.
 */
package com.telvefen.host;

import com.telvefen.core.PxCommandHandler;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxWebContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Routes GET and POST /<Handler>?Cmd=<Command>&... to the public on<Command>() method of the
 * command handler com.telvefen.fulfiller.<Handler>, created for the request.
 */
public class PxCommandServlet extends HttpServlet
{
	private Properties m_cProps;
	private PxImageSupport m_cImageSupport;

	public PxCommandServlet(Properties cProps, String strRoot)
	{
		m_cProps = cProps;
		m_cImageSupport = new PxImageSupport(strRoot);
	}

	protected void service(HttpServletRequest cRequest, HttpServletResponse cResponse)
		throws java.io.IOException
	{
		// For /Foo this gives "Foo"; substring(1) drops the leading slash of the path info.
		String strHandler = cRequest.getPathInfo() == null ? "" : cRequest.getPathInfo().substring(1);
		String strCommand = cRequest.getParameter("Cmd");
		Class cHandler;
		Method cMethod;
		try
		{
			cHandler = Class.forName("com.telvefen.fulfiller." + strHandler);
			cMethod = cHandler.getMethod("on" + strCommand);
			if (!PxCommandHandler.class.isAssignableFrom(cHandler))
				throw new ClassNotFoundException(strHandler);
		}
		catch (ClassNotFoundException | NoSuchMethodException e)
		{
			answer(cResponse, 404, "No command " + strCommand + " in handler " + strHandler);
			return;
		}

		// The connection closes once the command returns or throws, so a handler must not keep it.
		try (Connection cDb = DriverManager.getConnection(m_cProps.getProperty("telvefen.db.url")))
		{
			Object cInstance = cHandler.getConstructor(ServletContext.class, PxWebContext.class,
				Connection.class, PxImageSupport.class).newInstance(getServletContext(),
				new PxWebContext(cRequest, cResponse), cDb, m_cImageSupport);
			cMethod.invoke(cInstance);
		}
		catch (Throwable t)
		{
			// Unwraps the handler's own exception so its message, not the reflection wrapper's,
			// reaches the reply.
			if (t instanceof InvocationTargetException)
				t = t.getCause();
			answer(cResponse, 500, String.valueOf(t.getMessage()));
		}
	}

	private static void answer(HttpServletResponse cResponse, int iStatus, String strMessage)
		throws java.io.IOException
	{
		// reset drops any headers and buffered body the handler already wrote, and throws if the
		// response is already committed.
		cResponse.reset();
		cResponse.setStatus(iStatus);
		cResponse.setContentType("text/plain");
		cResponse.getOutputStream().write(strMessage.getBytes(StandardCharsets.UTF_8));
	}
}
