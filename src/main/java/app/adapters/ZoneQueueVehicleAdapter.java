/*
 * Fills a list view with vehicles queued in a zone, one VehicleView row per VehicleEntry. update
 * replaces the entries together with the highlight flag and the selected id, then triggers a
 * redraw. Each bind shows the queue position, an icon chosen from the entry's priority, the
 * vehicle's number and name unless highlighting hides them, and an indicator and wait time that
 * depend on whether waitMillis is nonzero. The wait text is computed on the first bind of an entry
 * and cached on it.
 */
package app.adapters;

import app.jobs.SessionManager;
import app.jobs.ZoneQueueCache;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyridor.dispatch.x.R;

import java.util.ArrayList;

import model.Vehicle;
import app.util2.TimeFormatter;

public class ZoneQueueVehicleAdapter extends BaseAdapter
{
	/**
	 * Drawable ids for the priority icon, read on each bind: clearIcon for priority 1 and
	 * unselectedIcon for priority 2.
	 */
	public static int unselectedIcon = R.drawable.ic_tab_dispatch_unselected;
	public static int clearIcon = R.drawable.ic_clear;
	
	public static class VehicleEntry
	{
		/**
		 * The queue position as given by the caller; bind shows it followed by a dot.
		 */
		int position;
		public Vehicle vehicle;
		ZoneQueueCache.VehicleEntry stats;
		
		/**
		 * Set on the first bind with a nonzero waitMillis and reused afterwards, so the shown wait
		 * does not grow until update supplies new entries.
		 */
		String waitLabel = null;
		
		public VehicleEntry(int position, Vehicle vehicle, ZoneQueueCache.VehicleEntry stats)
		{
			this.position = position;
			this.vehicle = vehicle;
			this.stats = stats;
		}
		
	}
	
	private boolean highlight = false;
	private int selectedZoneId = 0;
	private Context context = null;
	
	ArrayList<VehicleEntry> entries = new ArrayList<VehicleEntry>();
	
	public ZoneQueueVehicleAdapter(Context context)
	{
		super();
		this.context = context;
	}
	
	/**
	 * Keeps the caller's list itself. Since the wait labels live on the entries, passing new
	 * entries is what refreshes them.
	 */
	public void update(ArrayList<VehicleEntry> entries,boolean highlight,int selectedZoneId)
	{
		this.highlight = highlight;
		this.selectedZoneId = selectedZoneId;
		this.entries = entries;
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
		VehicleEntry vehicle = entries.get(position);
		
		if (convertView == null)
		{
			convertView = new ZoneQueueVehicleAdapter.VehicleView(context, vehicle);
		} else
		{
			
			// The cast assumes every recycled view came from this adapter.
			VehicleView view = (VehicleView)convertView;
			view.bind(vehicle);
		}

		return convertView;
	}
	
	
	 private class VehicleView extends LinearLayout
	 {
			private TextView vehicleIdText;
			private TextView vehicleNameText;
			private TextView positionText;
			private TextView waitText;
			
			
			private LinearLayout awayLayout;
			private LinearLayout busyLayout;
			private LinearLayout availableLayout;
			private View waitedLayout;
			
			private View vehicleLayout;
			
			private ImageView waitImage;
			
			public VehicleView(Context context, ZoneQueueVehicleAdapter.VehicleEntry vehicle)
			{
				super(context);
				
				this.setOrientation(LinearLayout.VERTICAL);
				
				inflate(context, R.layout.item_zone_queue_vehicle, this);
				
				vehicleIdText = (TextView)this.findViewById(R.id.vc_li_vehicleid);
				vehicleNameText = (TextView)this.findViewById(R.id.vc_li_vehiclename);
				positionText = (TextView)this.findViewById(R.id.zqv_li_pos_txt);
				waitText = (TextView)this.findViewById(R.id.zqv_li_wait_txt);
				
				awayLayout = (LinearLayout)this.findViewById(R.id.vc_li_away_layout);
				busyLayout = (LinearLayout)this.findViewById(R.id.vc_li_busy_layout);
				availableLayout = (LinearLayout)this.findViewById(R.id.vc_li_available_layout);
				waitedLayout = this.findViewById(R.id.zqv_li_waited_layout);
				
				vehicleLayout = (View)this.findViewById(R.id.zqv_li_vehicle_layout);
				waitImage = (ImageView)this.findViewById(R.id.vc_li_wait_info_image);
				
				bind(vehicle);
			}
			
			public void bind(VehicleEntry entry)
			{
				positionText.setText(entry.position+".");
				
				switch(entry.stats.priority)
				{
				case 1 :
					waitImage.setImageDrawable(ContextCompat.getDrawable(this.getContext(),clearIcon));
					break;
				case 2 :
					waitImage.setImageDrawable(ContextCompat.getDrawable(this .getContext(),unselectedIcon));
					break;
				default :
					// Any priority other than 1 or 2 clears the icon, so a recycled row does not
					// keep the previous vehicle's icon.
					waitImage.setImageDrawable(null);
					break;
				}
				
				// When highlighting, only the entry matching the selection shows its vehicle details
				boolean hide = (highlight && selectedZoneId!= entry.stats.vehicleId);
				
				vehicleLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
					
				if(!hide)
				{
					// A queue entry without a vehicle object still gets a row, with placeholder
					// number and name.
					if(entry.vehicle != null)
					{
						vehicleIdText.setText("#"+String.valueOf(entry.vehicle.number));
						this.vehicleNameText.setText(entry.vehicle.name);
						
					}else
					{
						vehicleIdText.setText("#");
						this.vehicleNameText.setText("-");
					}
				}
				
				// Any nonzero waitMillis counts here. When it is nonzero the available indicator
				// and the waited row are shown; when it is zero only the busy indicator shows.
				boolean busy = entry.stats.waitMillis !=0;
				
				awayLayout.setVisibility(View.GONE);
				busyLayout.setVisibility(busy? View.INVISIBLE:View.VISIBLE);
				availableLayout.setVisibility(busy? View.VISIBLE:View.INVISIBLE);
				
				waitedLayout.setVisibility(busy? View.VISIBLE:View.GONE);
				
				if(busy)
				{
					if(entry.waitLabel == null)
					{
						// The cast applies before the division, so elapsed milliseconds become
						// whole seconds: 45000 ms passes 45 to the formatter.
						entry.waitLabel = TimeFormatter.formatDurationWords((int)(SessionManager.currentServerTime()-entry.stats.waitMillis)/1000);
					}
					
					waitText.setText(entry.waitLabel);
				}
			}
	 }
	 
	 
}
