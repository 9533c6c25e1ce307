package com.telvefen.commerce;

/**
 * Price arithmetic for orders.
 */
public class PxOrderCalculator
{
	/** A price in cents as dollars and cents, e.g. 1250 gives "12.50". */
	public static String PriceToString(int iCents)
	{
		String strSign = iCents < 0 ? "-" : "";
		int iAbs = Math.abs(iCents);
		return strSign + (iAbs / 100) + "." + String.format("%02d", iAbs % 100);
	}
}
