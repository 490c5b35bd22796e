/*
 * An ordered list of queue entries of any subtype, which starts empty.
 */
package com.cyridor.common.data.jobqueue;

import java.util.ArrayList;

public class CommonJobQueue
	{
	public ArrayList<CommonJobQueueEntry> entries = new ArrayList<>();
	}
