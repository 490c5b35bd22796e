package com.carusto.ReactNativePjSip.utils;

/**
 * Stand-in for the react-native-pjsip module (PJSIP, not served): the kind of a reply ("type").
 */
public enum MessageTypes {
    RESULT,
    EXCEPTION
}
