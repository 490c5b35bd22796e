package com.carusto.ReactNativePjSip.dto;

/**
 * Stand-in for the react-native-pjsip module (PJSIP, not served): extra SIP headers of a call.
 */
public class SipMessageDTO {
}
