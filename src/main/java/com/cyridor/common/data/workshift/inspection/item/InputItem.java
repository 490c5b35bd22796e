package com.cyridor.common.data.workshift.inspection.item;

/**
 * One item of an inspection form.
 */
public class InputItem {
    public String key;
    public String label;
}
