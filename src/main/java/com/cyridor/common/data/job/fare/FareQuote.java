/*
 * A priced fare quote holding a currency, its components, a type code from the TYPE_ constants, a
 * group, a category and an optional wait formula kept as a JsonObject2.
 */
package com.cyridor.common.data.job.fare;

import json.JsonException;
import json.JsonObject2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.cyridor.common.data.order.fare.OrderFare;

import java.util.ArrayList;

public class FareQuote
	{
	public static final int TYPE_INVALID = -1;
	public static final int TYPE_APPROXIMATE = 0;
	public static final int TYPE_FIXED = 1;
	
	public float price;
	public String currency;
	public ArrayList<FareComponent> comps;
	public int type; // 0 == APPX 
	public OrderFare.FareGroup group;
	public int cat;
	public JsonObject2 wf;
	public boolean per_item = false;
	
	/**
	 * JsonRawValue makes Jackson write the formula's text unquoted, as embedded JSON, and a null
	 * formula is written as null.
	 */
	@JsonProperty("wf")
	@JsonRawValue
	public String getWaitFormula()
		{
		return wf != null ? wf.toString() : null;
		}
	
	@JsonProperty("wf")
	public void setWaitFormula(JsonNode wf)
		{
		try
			{
			if (wf != null)
				this.wf = new JsonObject2(wf.toString());
			else
				this.wf = null;
			}
		catch (JsonException e)
			{
			}
		}
	
	}
