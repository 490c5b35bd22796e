package com.cyridor.common.data.jobqueue;

public class CommonAwayEntry extends CommonJobQueueEntry
	{
	public String id;
	public int wait = 0;
	public int flags = 0;
	public static int FLAG_FORCED = 1;
	
	/**
	 * No-arg form: every time is 0, id is "invalid" and flags is 0.
	 */
	public CommonAwayEntry()
		{
		super(0, 0, 0, null, null, false);
		this.id = "invalid";
		this.duration = 0;
		}
	
	/**
	 * asap is passed as both scheduled and estimated, and length sets the duration.
	 */
	public CommonAwayEntry(String aid, int asap, int length, int flags)
		{
		super(asap, asap, length, null, null, false);
		this.id = aid;
		this.duration = length;
		this.flags = flags;
		}
		
	}
