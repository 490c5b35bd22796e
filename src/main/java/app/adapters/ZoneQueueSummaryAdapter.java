/*
 * Shows one row per zone with its available and busy vehicle counts, how long the first vehicle
 * has waited, upcoming jobs from a JobScheduler and, optionally, per-slot history counts. refresh
 * filters and sorts the caller's entries using the ZoneComparator given at construction. getView
 * then builds or rebinds a SummaryView. The scheduler set through setScheduler is read on each
 * bind. Job counts and the wait label are computed on the first bind of a ZoneEntry and cached on
 * that entry, so they stay fixed until refresh receives new entries. The history row of TextViews
 * is built only in the SummaryView constructor, and getView rebuilds a recycled view whose history
 * row does not match the entry.
 */
package app.adapters;

import app.jobs.SessionManager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.common.data.api.v2.ZoneApiTypes;
import com.cyridor.dispatch.x.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.geofence.ZoneRegion;
import zones.JobScheduler;
import model.ZoneStatus;
import app.util2.TimeFormatter;
import reservation.Reservation;

public class ZoneQueueSummaryAdapter extends BaseAdapter
{
	
	/**
	 * Orders entries in refresh and also gives the text shown under each row when showTotals is
	 * set.
	 */
	public static interface ZoneComparator extends Comparator<ZoneEntry>
	{
		public String slotLabel(int zoneId);
	}
	
	public static class ZoneEntry
	{
		public ZoneRegion zone;
		
		public ZoneStatus counts;
		
		public Reservation reservation;
		
		public ZoneApiTypes.SlotCounts slotCounts;
		
		/**
		 * Filled on the first bind that has counts, then reused on later binds of the same entry.
		 */
		String waitLabel = null;
		
		/**
		 * These three counts use -1 to mean not yet counted; bind fills all three together from
		 * the scheduler and keeps them on the entry.
		 */
		public int busCount = -1;
		
		public int carCount = -1;
		
		public int wcCount = -1;
		
		public ZoneEntry(ZoneRegion zone,ZoneStatus counts,Reservation reservation, ZoneApiTypes.SlotCounts slotCounts)
		{
			this.zone = zone;
			this.counts = counts;
			this.reservation = reservation;
			this.slotCounts = slotCounts;
		}
		
	}
	
	public ZoneEntry getEntry(int position)
	{
		return entries.get(position);
	}
	
	private Context context = null;
	
	ArrayList<ZoneEntry> entries = new ArrayList<ZoneEntry>();
	
	boolean showUpcoming = false;
	
	JobScheduler scheduler = null;
	
	long lookahead = 0;
	
	final ZoneComparator sorter;
	
	final boolean showTotals;
	final boolean hideBusy;
	final ZoneApiTypes.ZoneHistoryInfo history;
	
	public ZoneQueueSummaryAdapter(Context context, long lookahead, boolean showUpcoming, ZoneComparator sorter, ZoneApiTypes.ZoneHistoryInfo history, boolean hideBusy, boolean showTotals)
	{
		super();
		this.context = context;
		this.lookahead = lookahead;
		this.showUpcoming = showUpcoming;
		this.sorter = sorter;
		this.history = history;
		this.hideBusy = hideBusy;
		this.showTotals = showTotals;
	}
	
	/**
	 * Not used by refresh. On each bind a null scheduler leaves the job counts at -1 and skips the
	 * reserved or qualified colouring and the availability row.
	 */
	public void setScheduler(JobScheduler scheduler)
	{
		this.scheduler = scheduler;
	}
	
	public void refresh(ArrayList<ZoneEntry> ent)
	{
		// The reservation test looks ahead by lookahead milliseconds from server time, so with a
		// lookahead of 600000 a reservation that becomes active within ten minutes already keeps
		// its zone in the list.
		long t = SessionManager.currentServerTime()+lookahead;
		// Builds a fresh list instead of filtering the old one, so the list view never sees a
		// half-filtered list before notifyDataSetChanged.
		this.entries = new ArrayList<ZoneEntry>();
		
		for(ZoneEntry entry : ent)
		{
			// When hideBusy is set, every zone with a nonzero parentId is dropped.
			if(hideBusy && entry.zone.parentId != 0)
			{
				continue;
			}
			
			// A zone with no counts is kept only if its reservation is active at the look-ahead
			// time.
			if(entry.counts == null  &&  (entry.reservation == null || !entry.reservation.isActiveAt(t)))
			{
				continue;
			}
			
			entries.add(entry);
		}
		
		Collections.sort(entries, sorter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ZoneEntry entry = entries.get(position);
		// The history TextViews exist only when the constructor was given a top-level zone
		// (parentId at most 0). If history is enabled and a recycled view's history visibility
		// does not match this entry, a new view is built instead of rebinding. A sub-zone view
		// reused for a top-level zone would otherwise have no slot views to fill.
		if (convertView == null || (history.enabled && (entry.zone.parentId <= 0) != (((SummaryView)convertView).historyLayout.getVisibility() == View.VISIBLE)))
		{
			convertView = new ZoneQueueSummaryAdapter.SummaryView(context, entry);
		} else
		{
			SummaryView view = (SummaryView)convertView;
			
			view.bind(entry);
		}
		return convertView;
	}
	
	
	 private class SummaryView extends LinearLayout
	 {	
			private Map<Integer, TextView> slotViews = new HashMap<Integer, TextView>();
			private TextView zoneIdText;
			private TextView zoneNameText;
			private TextView availableText;
			private TextView busyText;
			private LinearLayout awayLayout;
			private LinearLayout busyLayout;
			private LinearLayout availableLayout;
			private View waitLayout;
			private TextView waitText;
			
			private View upcomingLayout;
			private View soonLayout;
			
			private View carSoon;
			private View busSoon;
			private View wcSoon;
			private TextView carSoonCount;
			private TextView busSoonCount;
			private TextView wcSoonCount;
			
			private LinearLayout fullLayout;
			private TextView extraText;
			
			private LinearLayout historyLayout;
			
			private LinearLayout jobAvailableLayout;
			private TextView jobAvailableTitle;
			private TextView jobAvailableTime;
			
			public SummaryView(Context context, ZoneQueueSummaryAdapter.ZoneEntry entry)
			{
				super(context);
				
				this.setOrientation(LinearLayout.VERTICAL);
				
				inflate(context, R.layout.item_zone_queue_summary, this);
				
				

				zoneIdText = (TextView)this.findViewById(R.id.zqs_li_zoneid_txt);
				zoneNameText = (TextView)this.findViewById(R.id.zqs_li_zonename_txt);
				availableText = (TextView)this.findViewById(R.id.zqs_available_txt);
				busyText = (TextView)this.findViewById(R.id.zqs_busy_txt);
				awayLayout = (LinearLayout)this.findViewById(R.id.vc_li_away_layout);
				busyLayout = (LinearLayout)this.findViewById(R.id.vc_li_busy_layout);
				availableLayout = (LinearLayout)this.findViewById(R.id.vc_li_available_layout);
				waitLayout = (View)this.findViewById(R.id.zqs_li_wait_layout);
				waitText = (TextView)this.findViewById(R.id.zqs_li_wait_txt);
				
				upcomingLayout =  (View)this.findViewById(R.id.zqs_li_upcoming_jobs_layout);
				soonLayout =  (View)this.findViewById(R.id.vc_li_soon_layout);
				
				carSoon = this.findViewById(R.id.vc_li_car_soon);
				busSoon = this.findViewById(R.id.vc_li_bus_soon);
				wcSoon = this.findViewById(R.id.vc_li_wc_soon);
				
				carSoonCount = (TextView)this.findViewById(R.id.vc_li_car_soon_cnt);
				busSoonCount = (TextView)this.findViewById(R.id.vc_li_bus_soon_cnt);
				wcSoonCount = (TextView)this.findViewById(R.id.vc_li_wc_soon_cnt);
				
				fullLayout = (LinearLayout)this.findViewById(R.id.vc_li_full_layout);
				
				jobAvailableLayout = (LinearLayout)this.findViewById(R.id.zqs_li_job_available_layout);
				jobAvailableTitle  = (TextView)this.findViewById(R.id.zqs_li_job_available_title);
				jobAvailableTime  = (TextView)this.findViewById(R.id.zqs_li_job_available_time);
				
				this.historyLayout = (LinearLayout)this.findViewById(R.id.zqs_li_history_layout);
				
				if(history.enabled && entry.zone.parentId <= 0)
				{
					historyLayout.setVisibility(View.VISIBLE);
					
					// Converts 3dp to pixels, rounded to nearest: at density 2.0, 3*2+0.5 = 6.5
					// gives 6 px of side padding per slot label.
					float scale = getResources().getDisplayMetrics().density;
					
					int pad = (int)(3.f*scale+0.5f);
					
					// Creates one weighted TextView per slot so the labels share the row width.
					// Each is keyed by slot_id so bind can find and update it.
					for(ZoneApiTypes.ZoneHistorySlotMapping s : history.slots)
					{
						TextView hv = new TextView(this.getContext());
						
						hv.setText(s.label+": 0");
						
						hv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
						hv.setTextAppearance(getContext(), R.style.LargeFont);
						hv.setPadding(pad, 0, pad, 0);
						
						historyLayout.addView(hv);
						
						slotViews.put(s.slot_id, hv);
					}
					
					
				}else
				{
					// Uses GONE, not INVISIBLE, so rows without history take no space; getView
					// also compares against VISIBLE to decide whether a recycled view fits.
					historyLayout.setVisibility(View.GONE);
				}
				
				if(showTotals)
				{
					// Added after the inflated layout, so it sits at the bottom of this vertical
					// row.
					extraText = new TextView(this.getContext());
					
					extraText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					addView(extraText);
				}
				
				bind(entry);
			}
			
			public void bind(ZoneQueueSummaryAdapter.ZoneEntry entry)
			{
				float scale = getResources().getDisplayMetrics().density;
				
				// At density 1.5, pad is (int)12.5 = 12 px, and a sub-zone's left margin is
				// (int)48.5 = 48 px.
				int pad = (int)(8.f*scale+0.5f);
				
				int m = pad;
				
				// Sub-zones are indented
				if(entry.zone!=null && entry.zone.parentId!=0)
				{
					m = (int)(32.f*scale+0.5f);
				}
				
				// Padding is set on every bind because a recycled view may have held a zone of the
				// other kind.
				fullLayout.setPadding(m, pad, pad, pad);
				
				awayLayout.setVisibility(View.GONE);
				zoneIdText.setText( Integer.toString(entry.zone.id)+".");
				zoneNameText.setText(entry.zone.name);
			
				if(entry.counts != null)
				{
					availableText.setText(Integer.toString(entry.counts.availableCount));
					busyText.setText(Integer.toString(entry.counts.busyCount));
					
					// The busy indicator shows only when no vehicle is available and at least one
					// is busy. With two available and three busy, only the available indicator and
					// the wait row show.
					busyLayout.setVisibility(entry.counts.availableCount <=0 && entry.counts.busyCount >0 ? View.VISIBLE : View.INVISIBLE);
					
					availableLayout.setVisibility(entry.counts.availableCount >0 ? View.VISIBLE : View.INVISIBLE);
					
					waitLayout.setVisibility(entry.counts.availableCount <=0 ? View.GONE : View.VISIBLE);
					
					if(entry.waitLabel == null)
					{
						// The cast applies before the division, so elapsed milliseconds become
						// whole seconds: 90500 ms passes 90 to the formatter. A waitStart of 0 or
						// less caches an empty label.
						entry.waitLabel = entry.counts.waitStart > 0 ? TimeFormatter.formatDurationWords((int)(SessionManager.currentServerTime()-entry.counts.waitStart)/1000) : "";
					}
					
				}else
				{
					availableText.setText(Integer.toString(0));
					busyText.setText(Integer.toString(0));
					
					busyLayout.setVisibility(View.INVISIBLE);
					
					availableLayout.setVisibility(View.INVISIBLE);
					
					waitLayout.setVisibility(View.GONE);
				}
				
				waitText.setText(entry.waitLabel);
				
				boolean show = false;
				
				// Reset on every bind so a recycled view does not keep the reservation colour of
				// the zone it showed before.
				setBackgroundColor(getResources().getColor(R.color.black));
				
				// The upcoming-jobs section is considered only for zones with a reservation and a
				// positive lookahead; otherwise show stays false and the section is hidden below.
				if(entry.reservation != null && lookahead > 0)
				{
					long t = SessionManager.currentServerTime();
					
					long m2 = t+lookahead;
					
					// Counts are taken only while any of them is still -1. After one successful
					// count, later binds reuse the cached values instead of querying the scheduler
					// again.
					if(scheduler != null &&  (entry.carCount==-1 || entry.busCount==-1 || entry.wcCount==-1 )  )
					{
						entry.carCount = scheduler.countJobs(entry.reservation, -1, 4, m2);
						 
						entry.busCount = scheduler.countJobs(entry.reservation, 5, -1, m2);
						 
						entry.wcCount = scheduler.countWheelchairJobs(entry.reservation, m2);
					}
					
					if(entry.carCount > 0 || entry.busCount > 0 || entry.wcCount > 0)
					{
						show = true;
						
						// Icons use INVISIBLE so they keep their place in the row, while the count
						// texts use GONE and collapse.
						carSoon.setVisibility(  entry.carCount > 0 ? View.VISIBLE : View.INVISIBLE);
						
						busSoon.setVisibility(  entry.busCount > 0 ? View.VISIBLE : View.INVISIBLE);
						
						wcSoon.setVisibility( entry.wcCount > 0 ? View.VISIBLE : View.INVISIBLE);
						
						carSoonCount.setVisibility( entry.carCount > 0 ? View.VISIBLE : View.GONE);
						
						busSoonCount.setVisibility(  entry.busCount > 0 ? View.VISIBLE : View.GONE);
						
						wcSoonCount.setVisibility( entry.wcCount > 0 ? View.VISIBLE : View.GONE);
						
							
						
						carSoonCount.setText(Integer.toString(entry.carCount));
						
						busSoonCount.setText(Integer.toString(entry.busCount));
						
						wcSoonCount.setText(Integer.toString(entry.wcCount));
						
	
						
						boolean anyPending = false;
						
						if(scheduler != null)
						{
							// The reserved colour takes precedence; the qualified check runs only
							// when the reservation is not reserved at the look-ahead time.
							if(scheduler.isReserved(entry.reservation, m2))
							{
								anyPending = true;
								setBackgroundColor(getResources().getColor(R.color.futurejob_reserved));
							}else	if(scheduler.isQualified(entry.reservation, m2))
							{
								anyPending = true;
								setBackgroundColor(getResources().getColor(R.color.futurejob_qualified));
							}
							
							long time = scheduler.getTimeUntilAvailable(entry.reservation, m2);
							
							// Hidden first so that it appears only when the conditions below hold
							// for this entry.
							jobAvailableLayout.setVisibility(View.GONE);
							
							
							// A result equal to m2 keeps the row hidden, as does a zone with
							// nothing reserved or qualified.
							if(showUpcoming && anyPending && time !=  m2)
							{
								jobAvailableLayout.setVisibility(View.VISIBLE);
								
								// A positive time is shown as a clock countdown in seconds, so
								// 125000 ms shows 125 seconds. Zero or less is shown as available
								// now.
								if(time > 0)
								{
									jobAvailableTitle.setText(R.string.upcoming);
									
									jobAvailableTime.setTextColor(Color.parseColor("#fff960"));
									
									jobAvailableTime.setText(TimeFormatter.formatDurationClock((int)(time/1000)));
								}else
								{
									jobAvailableTitle.setText(R.string.available);
									
									jobAvailableTime.setTextColor(Color.parseColor("#18ff00"));
									
									jobAvailableTime.setText(R.string.now);
								}
							}
						}
					}
				}
				upcomingLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				soonLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				
				
				if(history.enabled)
				{
					for(ZoneApiTypes.ZoneHistorySlotMapping s : history.slots)
					{
						TextView sv = slotViews.get(s.slot_id);
						
						// Views built for a sub-zone have no slot views, so their lookups return
						// null and are skipped.
						if(sv != null)
						{
							int c = 0;
							
							if(entry.slotCounts != null )
							{
								// Slot counts are keyed by the slot id as a string. A missing map
								// or key shows 0.
								Integer v = entry.slotCounts.get(Integer.toString(s.slot_id));
								
								if(v!=null)
								{
									c =  v.intValue();
								}
								
							}
							
							sv.setText(String.format("%s: %d", s.label,c));
						}
					}
				}
				
				if(showTotals && extraText != null)
				{
					// The label comes from the comparator, so the text under the row matches the
					// same object that ordered the list.
					extraText.setText(sorter.slotLabel( entry.zone.id));
				}
			}
	 }
	 
	 
}
