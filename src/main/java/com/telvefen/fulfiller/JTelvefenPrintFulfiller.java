/*
 * Declares the calls made on TelvefenFulfiller order data: naming the order, picking track-string
 * and end-sheet colours, FTP upload and status lookup.
 */
package com.telvefen.fulfiller;

import com.telvefen.core.PxUtility;

import java.util.Properties;

/**
 * Contract for a print fulfiller driven by TelvefenFulfiller order data. Its init takes no database
 * connection.
 */
public interface JTelvefenPrintFulfiller {

    public void init(
        PxUtility.FilenameMapper   cMapper,
        PxUtility.Logger         cLogger,
        String           strPropPrefix,
        Properties       cProps) throws Exception;

    public String GetOrderID(TelvefenFulfiller.OrderInfo cOrder) throws Exception;

    public String GetTrackStringColor(TelvefenFulfiller.OrderInfo cOrder);
    
    public String GetEndSheetColor(TelvefenFulfiller.OrderInfo cOrder);
    
    public void SendViaFTP(
        String strPath, 
        String strDestinationFilename) throws Exception;
        
    /**
     * The lookup key is a fulfillment number rather than an order ID, and the reply is a
     * TelvefenFulfiller.OrderStatus.
     */
    public TelvefenFulfiller.OrderStatus GetOrderStatus(String strFulfillmentNumber) throws Exception;
}
