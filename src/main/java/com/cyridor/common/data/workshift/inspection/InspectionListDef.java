package com.cyridor.common.data.workshift.inspection;

import com.cyridor.common.data.workshift.inspection.item.InputItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A vehicle inspection form: its titles and the items to check.
 */
public class InspectionListDef {
    public String title;
    public String sub_title;
    public List<InputItem> items = new ArrayList<>();
}
