// Stand-in for the Recollections order-entry client: the failure codes that Order.errorCode
// carries, and their readable messages.
package com.recollections.orderentry;

public class ExceptionCode
{
	// Order header
	public static final int MISSING_PARTNER_ID = 101;
	public static final int MISSING_ORDER_TYPE = 102;
	public static final int MISSING_FIRST_NAME = 103;
	public static final int MISSING_LAST_NAME = 104;
	public static final int MISSING_ADDRESS_LINE1 = 105;
	public static final int MISSING_CITY = 106;
	public static final int MISSING_STATE = 107;
	public static final int MISSING_ZIP = 108;

	// Order state
	public static final int ORDER_ALREADY_ADDED = 201;
	public static final int ORDER_NOT_ADDED = 202;
	public static final int ORDER_CANCELLED = 203;
	public static final int ORDER_COMPLETED = 204;
	public static final int UNKNOWN_ORDER = 205;
	public static final int NO_LINE_ITEMS = 206;
	public static final int ORDER_NOT_WRITTEN = 207;

	// Line items
	public static final int MISSING_SKU = 301;
	public static final int INVALID_SKU = 302;
	public static final int INVALID_QUANTITY = 303;
	public static final int INVALID_COLOR = 304;
	public static final int MISSING_IMAGE = 305;
	public static final int IMAGE_NOT_FOUND = 306;
	public static final int MISSING_COOKIE = 307;
	public static final int INVALID_COOKIE = 308;

	/**
	 * Returns a readable message for a failure code; an unknown code is named as such.
	 */
	public static String getMessage(int iCode)
	{
		switch (iCode)
		{
		case MISSING_PARTNER_ID:	return "No partner id";
		case MISSING_ORDER_TYPE:	return "No order type";
		case MISSING_FIRST_NAME:	return "No first name";
		case MISSING_LAST_NAME:		return "No last name";
		case MISSING_ADDRESS_LINE1:	return "No address line 1";
		case MISSING_CITY:			return "No city";
		case MISSING_STATE:			return "No state";
		case MISSING_ZIP:			return "No zip code";
		case ORDER_ALREADY_ADDED:	return "Order has already been added";
		case ORDER_NOT_ADDED:		return "Order has not been added";
		case ORDER_CANCELLED:		return "Order has been cancelled";
		case ORDER_COMPLETED:		return "Order has already been completed";
		case UNKNOWN_ORDER:			return "Unknown order id";
		case NO_LINE_ITEMS:			return "Order has no line items";
		case ORDER_NOT_WRITTEN:		return "Order could not be written";
		case MISSING_SKU:			return "No SKU";
		case INVALID_SKU:			return "Invalid SKU";
		case INVALID_QUANTITY:		return "Quantity must be at least 1";
		case INVALID_COLOR:			return "Invalid color";
		case MISSING_IMAGE:			return "This SKU needs an image file";
		case IMAGE_NOT_FOUND:		return "Image file not found";
		case MISSING_COOKIE:		return "A line with an image needs the order cookie";
		case INVALID_COOKIE:		return "Cookie does not match the order";
		default:					return "Unknown error code " + iCode;
		}
	}
}
