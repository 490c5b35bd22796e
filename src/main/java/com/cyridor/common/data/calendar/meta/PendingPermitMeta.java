package com.cyridor.common.data.calendar.meta;

/**
 * Meta data of a usage block whose permit document waits for upload: the uploaded document's id.
 */
public class PendingPermitMeta {
    public String resource_id;
}
