/*
 * Extra data for a job offer: integer capacity counts that default to 0, created and eta times,
 * the creator's id, and a set of string tags that ignores duplicates.
 */
package com.cyridor.common.data.job.offer;

import java.util.HashSet;
import java.util.Set;

public class JobOfferExtra
	{
	public Capacity caps = new Capacity();
	public Times times = new Times();
	public Meta meta = new Meta();
	
	public Set<String> tags = new HashSet<>();

	public static class Capacity
		{
		public int bags = 0;
		public int wc = 0;
		public int ppl = 0;
		}
	
	public static class Times
		{
		public int created; // Timestamp created
		public int eta;
		}
	
	public static class Meta
		{
		public int creator_id;
		}
	}
