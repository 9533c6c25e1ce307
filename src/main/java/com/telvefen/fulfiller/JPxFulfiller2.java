/*
 * Adds order-status polling, per-item shipping and cancel hooks, album layout queries and an
 * image-support setter to the basic contract; ClubPhotoFulfiller reads its connection and
 * properties in init, so init comes first.
 */
package com.telvefen.fulfiller;

import com.telvefen.core.PxAlbum;
import com.telvefen.core.PxImageSupport;
import com.telvefen.core.PxPrintProduct;
import com.telvefen.demo.PxOrder;
import com.telvefen.demo.PxOrderItem;

import java.awt.Point;

public interface JPxFulfiller2 extends JPxFulfiller {

    // deal with shipping info for non-telvefen events after order completion
    public void updateOrderShippingInfo(
            PxOrder cOrder, 
            PxOrderItem cItem, 
            boolean isMethodModified,
            boolean isAddressModified) throws Exception;

    public void cancelOrder(
        PxOrder cOrder, 
        PxOrderItem cItem) throws Exception;

    // send image data in telvefen-stored order
    public int transmitOrder2 (
        String   strOrderImagesPath,
        String   c_strOrderID) throws Exception;
    
    /**
     * Takes the local order ID; ClubPhotoFulfiller looks up the partner order and sets shipped
     * items to status 60.
     */
    public void updateOrderStatus(String strOrderID) throws Exception;

    /**
     * A null result is allowed; ClubPhotoFulfiller returns null.
     */
    public Point getPageNumberLocation(PxPrintProduct cPrintProduct, PxAlbum cAlbum, int iRotation);
    
    public String getBookCoverPageXML(PxPrintProduct cPrintProduct, PxAlbum cAlbum, String strLayoutXML, String strLayoutXML2) throws Exception;

    public int getExtraProductPageCount(PxPrintProduct cPrintProduct, String strPartnerCode);

    /**
     * ClubPhotoFulfiller's init resets this to null, so call it after init.
     */
    public void setDirectIF(PxImageSupport cImageSupport);
    }
