/*
 * Runs the RECLCT fulfiller for album order 1004 and reads back the order text file under
 * data/recollections, which is named by the item's FulfillerOrderId. The other tests check that a
 * missing page picture leaves the item at status 0, and that a first name over 15 characters is
 * refused with an exact message.
 */
package com.telvefen.fulfiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvefen.TestSite;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RECLCT from PxFulfill, through the Recollections order-entry stand-in.
 */
public class ReclctTest
{
	@BeforeEach
	public void load() throws Exception
	{
		TestSite.loadExample();
	}

	@Test
	public void transmitSendsTheAlbumAsOneOrder() throws Exception
	{
		// a user with no second address line and no e-mail address
		TestSite.sql("delete from ImageSiteUsers where PartnerUserID='u1'");
		// The second address line and e-mail columns are left unset, so transmit has to cope
		// without them.
		TestSite.sql("insert into ImageSiteUsers (PartnerUserID, ShipToFirstName, ShipToLastName, ShipToAddress1, ShipToCity, "
			+ "ShipToState, ShipToZip) values ('u1', 'Ann', 'Lee', '12 Main St', 'Austin', 'TX', '78701')");
		TestSite.fulfill("RECLCT", "transmit", "1004");
		assertEquals("50", TestSite.value("select Status from Orders where OrderID='1004'"));
		assertEquals("10", TestSite.value("select Status from OrderItems where OrderItemID='I1004-1'"));
		String strID = TestSite.value("select FulfillerOrderId from OrderItems where OrderItemID='I1004-1'");
		String strOrder = Files.readString(new File("data/recollections/" + strID + ".txt").toPath());
		assertTrue(strOrder.contains("PartnerId=P100") && strOrder.contains("PartnerReference=A400"), strOrder);
		// (?s) lets .* cross line breaks, so the pattern checks line order: the book SKU, the
		// cover with P400-1, the LEATHR and JACKET lines, then each page with its own picture.
		assertTrue(strOrder.matches("(?s).*Sku=BOOKCP Quantity=1 Color=BLUE.*Sku=COVER .*P400-1\\.jpg.*Sku=LEATHR.*Sku=JACKET"
			+ ".*Sku=PG001 .*P400-2\\.jpg.*Sku=PG002 .*P400-3\\.jpg.*"), strOrder);
	}

	@Test
	public void missingPagePictureFailsTheItem() throws Exception
	{
		new File(TestSite.ORDERS + "Order1004/P400-3.jpg").delete();
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("RECLCT", "transmit", "1004"));
		assertTrue(e.getMessage().startsWith("RECLCT Fulfiller:  (AddLineItem:Image): "), e.getMessage());
		// The failed item keeps status 0.
		assertEquals("0", TestSite.value("select Status from OrderItems where OrderItemID='I1004-1'"));
	}

	@Test
	public void overlongShippingNameIsRefused() throws Exception
	{
		// The new first name has 20 characters, five over the limit in the expected message.
		TestSite.sql("update ImageSiteUsers set ShipToFirstName='Maximiliana-Josefina' where PartnerUserID='u1'");
		Exception e = assertThrows(Exception.class, () -> TestSite.fulfill("RECLCT", "transmit", "1004"));
		assertEquals("RECLCT Fulfiller:  first name cannot be longer than 15 characters", e.getMessage());
	}
}
