// Stand-in for the Recollections order-entry client: one line of an order. add(orderId) checks
// the SKU, the image file and the cookie and adds the line to that order; the failures go into
// that order's errorCode.
package com.recollections.orderentry;

import java.io.File;
import java.util.Vector;

public class LineItem
{
	/** Book option SKUs; calendar and other product SKUs are any other word, see checkSku. */
	private static final String[] OPTION_SKUS = { "BOOKCP", "COVER", "LEATHR", "JACKET", "SLIPCS" };
	private static final String[] COLORS = { "BLACK", "BLUE", "GREEN", "RED" };

	private String m_strSku;
	private int m_iQuantity = 1;
	private String m_strColor;
	private File m_cImageFile;
	private String m_strCookie;

	public void setSku(String strSku) { m_strSku = strSku; }
	public void setQuantity(int iQuantity) { m_iQuantity = iQuantity; }
	public void setColor(String strColor) { m_strColor = strColor; }
	public void setImageFile(File cImageFile) { m_cImageFile = cImageFile; }
	public void setCookie(String strCookie) { m_strCookie = strCookie; }

	/**
	 * Adds this line to the order with that id. The failures are left in the order's errorCode
	 * (empty when the line was added); an unknown order id has no order to report in, so it
	 * throws IllegalArgumentException. Returns a short info text.
	 */
	public String add(String strOrderId)
	{
		Order cOrder = Order.findOrder(strOrderId);
		if (cOrder == null)
			throw new IllegalArgumentException(ExceptionCode.getMessage(ExceptionCode.UNKNOWN_ORDER) + " " + strOrderId);

		Vector<Integer> vErrors = new Vector<Integer>();
		boolean bNeedsImage = checkSku(vErrors);
		if (m_iQuantity < 1)
			vErrors.add(ExceptionCode.INVALID_QUANTITY);
		if (m_strColor != null && !contains(COLORS, m_strColor))
			vErrors.add(ExceptionCode.INVALID_COLOR);
		if (m_cImageFile == null)
		{
			if (bNeedsImage)
				vErrors.add(ExceptionCode.MISSING_IMAGE);
		}
		else if (!m_cImageFile.isFile())
			vErrors.add(ExceptionCode.IMAGE_NOT_FOUND);
		if (m_strCookie != null)
		{
			if (!m_strCookie.equals(cOrder.getCookie()))
				vErrors.add(ExceptionCode.INVALID_COOKIE);
		}
		else if (m_cImageFile != null)
			vErrors.add(ExceptionCode.MISSING_COOKIE);

		cOrder.addLine(this, vErrors);
		if (cOrder.errorCode.length > 0)
			return "Line " + m_strSku + " not added to order " + strOrderId;
		return "Line " + cOrder.getLineCount() + " (" + m_strSku + ") added to order " + strOrderId;
	}

	/**
	 * SKU rule: it must be present; COVER and page SKUs (PG followed by digits) need an image;
	 * BOOKCP, LEATHR, JACKET and SLIPCS are book options; anything else is a calendar or
	 * product SKU made of letters, digits, '-' and '_', at most 20 characters. Returns whether
	 * the SKU needs an image.
	 */
	private boolean checkSku(Vector<Integer> vErrors)
	{
		if (m_strSku == null || m_strSku.length() == 0)
		{
			vErrors.add(ExceptionCode.MISSING_SKU);
			return false;
		}
		if (m_strSku.matches("PG[0-9]+") || m_strSku.equals("COVER"))
			return true;
		if (contains(OPTION_SKUS, m_strSku))
			return false;
		if (!m_strSku.matches("[A-Za-z0-9_-]{1,20}"))
			vErrors.add(ExceptionCode.INVALID_SKU);
		return false;
	}

	/** The line as complete() writes it into the order file. */
	String describe()
	{
		return "Sku=" + m_strSku + " Quantity=" + m_iQuantity +
			" Color=" + (m_strColor == null ? "" : m_strColor) +
			" Image=" + (m_cImageFile == null ? "" : m_cImageFile.getAbsolutePath());
	}

	private static boolean contains(String[] aValues, String str)
	{
		for (int i = 0; i < aValues.length; i++)
			if (aValues[i].equals(str))
				return true;
		return false;
	}
}
