/*
 * Runs the same two refusals against all five classes in FULFILLERS, each on freshly loaded
 * example data. The class name is passed as the assertion message, so a failure names the
 * fulfiller that let the order through.
 */
package com.telvefen.fulfiller;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvefen.TestSite;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What every fulfiller's transmit refuses: a missing order and an order with no items.
 */
public class FulfillerRulesTest
{
	private static final String[] FULFILLERS = { "ClubPhotoFulfiller", "ONESRC", "TelvefenFulfiller", "RECLCT", "PxTestFulfiller" };

	@BeforeEach
	public void load() throws Exception
	{
		TestSite.loadExample();
	}

	@Test
	public void missingOrderIsRefused() throws Exception
	{
		for (String strClass : FULFILLERS)
		{
			Exception e = assertThrows(Exception.class, () -> TestSite.fulfill(strClass, "transmit", "9999"), strClass);
			assertTrue(e.getMessage().contains("unable to find order with ID 9999"), strClass + ": " + e.getMessage());
		}
	}

	@Test
	public void orderWithNoItemsIsRefused() throws Exception
	{
		// Order 1099 gets no OrderItems rows, so transmit meets an order that exists but is empty.
		TestSite.sql("insert into Orders (OrderID, Status, Partner, ShipToCountry) values ('1099', 40, 'DEMO', 'USA')");
		for (String strClass : FULFILLERS)
		{
			Exception e = assertThrows(Exception.class, () -> TestSite.fulfill(strClass, "transmit", "1099"), strClass);
			assertTrue(e.getMessage().contains("Order ID 1099 contains no items"), strClass + ": " + e.getMessage());
		}
	}
}
