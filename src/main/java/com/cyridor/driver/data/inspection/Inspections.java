package com.cyridor.driver.data.inspection;

import com.cyridor.common.data.workshift.inspection.InspectionListDef;

/**
 * The inspections the company asks for; pre: the one before a shift.
 */
public class Inspections {
    public InspectionListDef pre;
}
