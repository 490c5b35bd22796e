package com.cyridor.common.data.user;

/**
 * Why the driver may not start a shift now (reason code; 0: no block).
 */
public class ShiftBlock {
    public int reason;
}
