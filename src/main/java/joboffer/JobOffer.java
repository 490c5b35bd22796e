/*
 * Holds one job offer, filled either field by field from the caller's values or by reading a JSON
 * object whose keys (offertype, sub_type, offerid, route, extra, info, src, client, expires,
 * ts_pickup, status_flags) map to the matching fields. The field-by-field constructor does not set
 * statusFlags, so it stays zero. statusFlags is a bit set that callers test with hasStatusFlag and
 * replace as a whole with setStatusFlags.
 */
package joboffer;

import json.JsonObject2;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.offer.JobOfferExtra;

import model.ActiveJob;
import model.JobDetails;

public class JobOffer
{

	public int offerType=0;
	public int subType =0;
	public int statusFlags;
	
	public long offerId;
	
	public ActiveJob.ClientInfo2 client;
	
	public JobDetails route;

	public JobOfferExtra extra;
	
	public String info;
	

	public int source;
	

	public long expiresAt;
	
	public long pickupTimeMillis=0;
	

	public JobOffer(int offerType,int subType,long offerid, long pickupTimeMillis,ActiveJob.ClientInfo2 client,JobDetails route,JobOfferExtra extra,String info, int source,long expires)
	{
		this.offerType=offerType;
		this.subType=subType;
		this.offerId=offerid;
		this.client=client;
		this.route=route;
		this.extra=extra;
		this.info=info;
		this.source=source;
		this.expiresAt=expires;
		this.pickupTimeMillis=pickupTimeMillis;

	}
	
	
JsonObject2 json=null;
	public JobOffer(JsonObject2 json)
	{
		readJson(json);
	}
	
	public void readJson(JsonObject2 json)
	{
		// offertype and sub_type default to 0 when absent. route, client, src, ts_pickup and
		// status_flags are read with the get variants.
		offerType=json.optInt("offertype",0);
		subType=json.optInt("sub_type",0);

		offerId=json.getLong("offerid");
		route=new JobDetails(json.getJsonObject("route"));

		// extra starts as an empty JobOfferExtra and is replaced only when an "extra" object is
		// present and maps without error. Any Throwable from the mapping is swallowed, so the
		// empty default stays.
		extra=new JobOfferExtra();
		try {
			JsonObject2 o = json.optJsonObject("extra");
			if (o != null)
				extra = CommonJSONMapper.get().readValue(o.toString(), JobOfferExtra.class);
		}
		catch (Throwable e){}


		// A missing info becomes an empty string, not null.
		info=json.optString("info","");
		source=json.getInt("src");
		client=new ActiveJob.ClientInfo2();
		client.readJson(json.getJsonObject("client"));
		expiresAt=json.optLong("expires");
		
		// the pickup timestamp arrives in seconds
		pickupTimeMillis=json.getInt("ts_pickup")*1000L;
		
		statusFlags = json.getInt("status_flags");
	}

	public boolean hasStatusFlag(int flag)
	{
		// True only when every bit of flag is set. For example, statusFlags 0b0110 with flag
		// 0b0010 gives true, and with flag 0b0011 gives false. A flag of zero always gives true.
		return (statusFlags & flag) == flag;
	}

	public void setStatusFlags(int statusFlags)
	{
		this.statusFlags = statusFlags;
	}

}
