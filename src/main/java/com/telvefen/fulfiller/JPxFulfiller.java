package com.telvefen.fulfiller;

import com.telvefen.core.PxUtility;

import java.sql.Connection;
import java.util.Properties;

/**
 * Telvefen interface to _any_ print fulfiller
 */
public interface JPxFulfiller {

    /**
     * Called before any transmit call; implementations keep the connection and properties for
     * later use.
     */
    public void init(
        Connection cDb,
        PxUtility.FilenameMapper   cMapper,
        PxUtility.Logger         cLogger,
        String           strPropPrefix,
        Properties       cProps) throws Exception;

    /**
     * send the order data to the fulfiller server
     * viewer has prepared the filesystem with the per-product image data
     */
    public void transmitOrder (
        String   strOrderImagesPath,
        String   c_strOrderID) throws Exception;

    }
