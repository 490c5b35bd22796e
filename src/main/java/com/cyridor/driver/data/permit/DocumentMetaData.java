package com.cyridor.driver.data.permit;

/**
 * Meta data of an uploaded document.
 */
public class DocumentMetaData {
    public String _id;
}
