/*
 * Checks small text helpers on their own: URL-style unescaping, XML node lookups, splitting,
 * marker replacement, XML escaping and price formatting from cents.
 */
package com.telvefen.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvefen.commerce.PxOrderCalculator;

import org.junit.jupiter.api.Test;

/**
 * The text rules under the fulfillers' labels, requests and replies.
 */
public class UtilityTest
{
	@Test
	public void unEscapeDecodesBothFormsAndKeepsTheRest()
	{
		// Both %20 and %u00E9 are decoded, while a % followed by a space and the invalid %zz stay
		// as written.
		assertEquals("Summer trip\u00e9 100% %zz", PxEscStrUtils.unEscape("Summer%20trip%u00E9 100% %zz"));
	}

	@Test
	public void replyLookupsFindTextOrThrow() throws Exception
	{
		PxXMLParser cParser = new PxXMLParser();
		cParser.parse("<R><S><Status></Status><Id>7</Id></S></R>");
		// An empty element reads as "", a lookup from R finds the Id nested inside S, and a
		// missing name throws.
		assertEquals("", cParser.getNodeValue(cParser.getNode(null, 0, "S"), 0, "Status"));
		assertEquals("7", cParser.getNodeValue(cParser.getNode(null, 0, "R"), 0, "Id"));
		assertThrows(Exception.class, () -> cParser.getNodeValue(cParser.getNode(null, 0, "S"), 0, "Message"));
	}

	@Test
	public void stringsAndPricesKeepTheirParts()
	{
		// Empty fields between separators are kept, so three parts come back.
		assertArrayEquals(new String[] { "Print", "", "PN" }, PxUtility.splitString("Print,,PN", ","));
		assertEquals("a  b", PxUtility.ReplaceStrings("a ***X*** b", "***X***", null));
		assertEquals("&lt;a&gt; &amp; &quot;", PxUtility.XMLEscape("<a> & \""));
		assertEquals("7.95", PxOrderCalculator.PriceToString(795));
		// The sign is kept even when the whole part is zero: -5 cents gives -0.05.
		assertEquals("-0.05", PxOrderCalculator.PriceToString(-5));
	}
}
