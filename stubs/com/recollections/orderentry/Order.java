// Stand-in for the Recollections order-entry client: an order header. add() checks it and
// registers it in this process; complete() writes the order with its lines to
// data/recollections/<orderId>.txt. Failures of every call are left in errorCode.
package com.recollections.orderentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Order
{
	/** Folder that complete() writes to, relative to the working directory. */
	static final String ORDER_FOLDER = "data/recollections";

	private static Hashtable<String, Order> m_cOrders = new Hashtable<String, Order>();
	private static int m_iNextOrder = 1;
	private static SecureRandom m_cRandom = new SecureRandom();

	/** Failure codes (ExceptionCode) of the last call on this order; empty when it went well. */
	public int[] errorCode = new int[0];

	private String m_strPartnerId;
	private String m_strOrderType;
	private String m_strPartnerReference;
	private String m_strFirstName;
	private String m_strLastName;
	private String m_strAddressLine1;
	private String m_strAddressLine2;
	private String m_strCity;
	private String m_strState;
	private String m_strZip;
	private String m_strEmail;

	private String m_strOrderId;
	private String m_strCookie;
	private boolean m_bCancelled;
	private boolean m_bCompleted;
	private Vector<LineItem> m_vLines = new Vector<LineItem>();

	public void setPartnerId(String strPartnerId) { m_strPartnerId = strPartnerId; }
	public void setOrderType(String strOrderType) { m_strOrderType = strOrderType; }
	public void setPartnerReference(String strReference) { m_strPartnerReference = strReference; }
	public void setFirstName(String strFirstName) { m_strFirstName = strFirstName; }
	public void setLastName(String strLastName) { m_strLastName = strLastName; }
	public void setAddressLine1(String strAddress) { m_strAddressLine1 = strAddress; }
	public void setAddressLine2(String strAddress) { m_strAddressLine2 = strAddress; }
	public void setCity(String strCity) { m_strCity = strCity; }
	public void setState(String strState) { m_strState = strState; }
	public void setZip(String strZip) { m_strZip = strZip; }
	public void setEmail(String strEmail) { m_strEmail = strEmail; }

	/** The order id that add() gave, or null before that. */
	public String getOrderId() { return m_strOrderId; }

	/** The cookie that add() gave, or null before that; image lines must carry it. */
	public String getCookie() { return m_strCookie; }

	/**
	 * Checks the header fields and, when all are present, gives the order its id and cookie and
	 * registers it. Returns a short info text.
	 */
	public synchronized String add()
	{
		Vector<Integer> vErrors = new Vector<Integer>();
		if (m_bCancelled)
			vErrors.add(ExceptionCode.ORDER_CANCELLED);
		else if (m_strOrderId != null)
			vErrors.add(ExceptionCode.ORDER_ALREADY_ADDED);
		else
		{
			if (isEmpty(m_strPartnerId)) vErrors.add(ExceptionCode.MISSING_PARTNER_ID);
			if (isEmpty(m_strOrderType)) vErrors.add(ExceptionCode.MISSING_ORDER_TYPE);
			if (isEmpty(m_strFirstName)) vErrors.add(ExceptionCode.MISSING_FIRST_NAME);
			if (isEmpty(m_strLastName)) vErrors.add(ExceptionCode.MISSING_LAST_NAME);
			if (isEmpty(m_strAddressLine1)) vErrors.add(ExceptionCode.MISSING_ADDRESS_LINE1);
			if (isEmpty(m_strCity)) vErrors.add(ExceptionCode.MISSING_CITY);
			if (isEmpty(m_strState)) vErrors.add(ExceptionCode.MISSING_STATE);
			if (isEmpty(m_strZip)) vErrors.add(ExceptionCode.MISSING_ZIP);
		}
		setErrors(vErrors);
		if (errorCode.length > 0)
			return "Order not added: " + errorCode.length + " error(s)";

		m_strOrderId = newOrderId();
		byte[] aCookie = new byte[8];
		m_cRandom.nextBytes(aCookie);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < aCookie.length; i++)
			sb.append(String.format("%02x", aCookie[i] & 0xff));
		m_strCookie = sb.toString();
		m_cOrders.put(m_strOrderId, this);
		return "Order " + m_strOrderId + " added";
	}

	/**
	 * Marks the order cancelled; later calls on it fail. A completed order cannot be cancelled.
	 */
	public synchronized void cancel()
	{
		Vector<Integer> vErrors = new Vector<Integer>();
		if (m_bCompleted)
			vErrors.add(ExceptionCode.ORDER_COMPLETED);
		else
			m_bCancelled = true;
		setErrors(vErrors);
	}

	/**
	 * Closes the order and writes it with its lines to data/recollections/<orderId>.txt. Needs at
	 * least one line. Returns a short info text.
	 */
	public synchronized String complete()
	{
		Vector<Integer> vErrors = new Vector<Integer>();
		if (m_bCancelled)
			vErrors.add(ExceptionCode.ORDER_CANCELLED);
		else if (m_strOrderId == null)
			vErrors.add(ExceptionCode.ORDER_NOT_ADDED);
		else if (m_bCompleted)
			vErrors.add(ExceptionCode.ORDER_COMPLETED);
		else if (m_vLines.size() == 0)
			vErrors.add(ExceptionCode.NO_LINE_ITEMS);
		setErrors(vErrors);
		if (errorCode.length > 0)
			return "Order not completed";

		File cFile = new File(ORDER_FOLDER, m_strOrderId + ".txt");
		try
		{
			cFile.getParentFile().mkdirs();
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(cFile), "UTF-8"));
			out.println("OrderId=" + m_strOrderId);
			out.println("Completed=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			out.println("PartnerId=" + m_strPartnerId);
			out.println("OrderType=" + m_strOrderType);
			out.println("PartnerReference=" + nullToEmpty(m_strPartnerReference));
			out.println("FirstName=" + m_strFirstName);
			out.println("LastName=" + m_strLastName);
			out.println("AddressLine1=" + m_strAddressLine1);
			out.println("AddressLine2=" + nullToEmpty(m_strAddressLine2));
			out.println("City=" + m_strCity);
			out.println("State=" + m_strState);
			out.println("Zip=" + m_strZip);
			out.println("Email=" + nullToEmpty(m_strEmail));
			for (int i = 0; i < m_vLines.size(); i++)
				out.println("Line" + (i + 1) + "=" + m_vLines.elementAt(i).describe());
			out.close();
			if (out.checkError())
				throw new Exception("write error");
		}
		catch (Exception e)
		{
			errorCode = new int[] { ExceptionCode.ORDER_NOT_WRITTEN };
			return "Order not completed: " + cFile.getPath() + ": " + e.getMessage();
		}
		m_bCompleted = true;
		return "Order " + m_strOrderId + " completed with " + m_vLines.size() + " line(s)";
	}

	/** The registered order with that id, or null. */
	static Order findOrder(String strOrderId)
	{
		if (strOrderId == null)
			return null;
		return m_cOrders.get(strOrderId);
	}

	/**
	 * Called by LineItem.add: checks the order's state, then the line; adds the line when
	 * nothing failed. The failures go into errorCode.
	 */
	synchronized void addLine(LineItem cLine, Vector<Integer> vLineErrors)
	{
		Vector<Integer> vErrors = new Vector<Integer>();
		if (m_bCancelled)
			vErrors.add(ExceptionCode.ORDER_CANCELLED);
		else if (m_bCompleted)
			vErrors.add(ExceptionCode.ORDER_COMPLETED);
		else
			vErrors.addAll(vLineErrors);
		setErrors(vErrors);
		if (errorCode.length == 0)
			m_vLines.add(cLine);
	}

	int getLineCount() { return m_vLines.size(); }

	private void setErrors(Vector<Integer> vErrors)
	{
		int[] aCodes = new int[vErrors.size()];
		for (int i = 0; i < aCodes.length; i++)
			aCodes[i] = vErrors.elementAt(i).intValue();
		errorCode = aCodes;
	}

	/** Counter-based id, skipping ids whose order file an earlier run already wrote. */
	private static synchronized String newOrderId()
	{
		while (true)
		{
			String strId = String.format("RC%06d", m_iNextOrder++);
			if (!m_cOrders.containsKey(strId) && !new File(ORDER_FOLDER, strId + ".txt").exists())
				return strId;
		}
	}

	private static boolean isEmpty(String str)
	{
		return (str == null) || (str.trim().length() == 0);
	}

	private static String nullToEmpty(String str)
	{
		return (str == null) ? "" : str;
	}
}
