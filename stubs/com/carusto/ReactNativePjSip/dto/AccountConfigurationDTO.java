package com.carusto.ReactNativePjSip.dto;

/**
 * Stand-in for the react-native-pjsip module (PJSIP, not served): a SIP account to register.
 */
public class AccountConfigurationDTO {
    public String name;
    public String username;
    public String domain;
    public String password;
    public String proxy;
    public String transport;
    public int port;
    public int regTimeout;
    public boolean regOnAdd;
}
