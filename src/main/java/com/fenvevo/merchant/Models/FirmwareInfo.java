package com.fenvevo.merchant.Models;

/** A firmware update the backend offers for a reader. */
public class FirmwareInfo {
    private String version;
    private String url;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
