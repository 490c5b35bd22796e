package com.cyridor.common.data.workshift;

/**
 * The driver's current shift as the job queue carries it.
 */
public class DriverShift {
}
