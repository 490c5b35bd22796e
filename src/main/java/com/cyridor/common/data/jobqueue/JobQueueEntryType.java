/*
 * Names each queue entry subtype with an integer code. The constants job to run carry codes 1 to
 * 5, matching the TYPE_ values, while TYPE_INVALID and TYPE_AWAY_EXT have no constant.
 */
package com.cyridor.common.data.jobqueue;

public enum JobQueueEntryType
	{
	job(1), away(2), bus(3), bus_on_demand(4), run(5);
	
	public static final int TYPE_INVALID = 0;
	public static final int TYPE_JOB = 1;
	public static final int TYPE_AWAY = 2;
	public static final int TYPE_BUSRUN = 3;
	public static final int TYPE_BUSONDEMAND = 4;
	public static final int TYPE_VEHICLE_RUN = 5;
	
	public static final int TYPE_AWAY_EXT = 102;
	
	final int code;
	
	private JobQueueEntryType(int code)
		{
		this.code = code;
		}
	
	public int getCode()
		{
		return code;
		}
	}
