/*
 * Feeds a list view with vehicles that could take an assignment, one row per Candidate. The caller
 * builds the candidates and hands them to setCandidates, which keeps that list and tells the list
 * view to redraw. getView then builds a CandidateView or rebinds a recycled one. A CandidateView
 * inflates the row layout and looks up its child views once. Each bind fills in the vehicle,
 * driver and distance, one availability indicator chosen by status code, and the load percentage
 * and job count.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.common.data.vehicle.state.AvailabilityStatus;
import com.cyridor.dispatch.x.R;

import java.util.ArrayList;

import model.LocationReport;
import model.Vehicle;
import dispatch.VehicleStates;
import geo.DistanceFormat;

public class VehicleAssignAdapter extends BaseAdapter
{
	private Context context = null;
	
	/**
	 * Data for one row. The constructor fills every field except distance, which stays 0 until the
	 * caller sets the public field.
	 */
	public static class Candidate
	{
		public Vehicle vehicle;
		
		VehicleStates.Load load;
		
		LocationReport driver;
		
		/**
		 * Holds an AvailabilityStatus code; the NONE default is always replaced by the constructor
		 * argument.
		 */
		int status = AvailabilityStatus.NONE.getCode();
		
		public float distance = 0.f;
	
		public Candidate(Vehicle vehicle, VehicleStates.Load load, LocationReport job, int status)
		{
			this.vehicle =vehicle;
			this.load = load;
			this.driver = job;
			this.status = status;
		}
	}
	
	ArrayList<Candidate> candidates = new ArrayList<Candidate>();
	
	public VehicleAssignAdapter(Context context)
	{
		super();
		this.context = context;
	}
	
	public Candidate getCandidate(int position)
	{
		return (Candidate)candidates.get(position);
	}
	
	/**
	 * Stores the caller's list itself rather than a copy, so the caller's later changes to it show
	 * up on the next redraw.
	 */
	public void setCandidates(ArrayList<Candidate> c)
	{
		candidates = c;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return candidates.size();
	}

	/**
	 * Returns the position, not the candidate; callers that need the row data use getCandidate.
	 */
	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Candidate candidate = candidates.get(position);
		
		if (convertView == null)
		{
			convertView = new VehicleAssignAdapter.CandidateView(context, candidate);
		
		} else
		{
			// A recycled view is cast straight to CandidateView, so every view passed back to this
			// adapter must have been created here.
			VehicleAssignAdapter.CandidateView view = (VehicleAssignAdapter.CandidateView)convertView;
			view.bind(candidate);
		}

		return convertView;
	}
	
	
	 private class CandidateView extends LinearLayout
	 {
			private TextView vehicleIdText;
			private TextView vehicleNameText;
			private TextView driverText;
			private TextView distanceText;
			private TextView loadText;
			private TextView jobsText;
			
			private LinearLayout awayLayout;
			private LinearLayout busyLayout;
			private LinearLayout availableLayout;
			
			public CandidateView(Context context, Candidate item)
			{
				super(context);
				
				this.setOrientation(LinearLayout.VERTICAL);
				
				// Inflates the row layout into this LinearLayout so the lookups below can cache
				// the child views for every later bind.
				inflate(context, R.layout.item_vehicle_assign_candidate, this);
				
				vehicleIdText = (TextView)this.findViewById(R.id.vc_li_vehicleid);
				vehicleNameText = (TextView)this.findViewById(R.id.vc_li_vehiclename);
				driverText = (TextView)this.findViewById(R.id.vc_li_driver);
				loadText = (TextView)this.findViewById(R.id.vc_li_load_tv);
				distanceText = (TextView)this.findViewById(R.id.vc_li_distance_tv);
				jobsText = (TextView)this.findViewById(R.id.vc_li_jobs_tv);
				
				awayLayout = (LinearLayout)this.findViewById(R.id.vc_li_away_layout);
				busyLayout = (LinearLayout)this.findViewById(R.id.vc_li_busy_layout);
				availableLayout = (LinearLayout)this.findViewById(R.id.vc_li_available_layout);
				
				bind(item);
			}
			
			public void bind(Candidate candidate)
			{
				vehicleIdText.setText("#"+Integer.toString(candidate.vehicle.id));
				vehicleNameText.setText(candidate.vehicle.name);
				
				
				if(candidate.vehicle.driver != null)
				{
					driverText.setText(candidate.vehicle.driver.firstName+" "+candidate.vehicle.driver.lastName);
					
					distanceText.setText(DistanceFormat.format(candidate.distance));
		
					// Each indicator is compared with its own status code, so at most one is
					// visible. A code matching none of them, such as NONE, leaves all three
					// invisible while they still hold their space.
					awayLayout.setVisibility(candidate.status==AvailabilityStatus.AWAY.getCode() ? View.VISIBLE : View.INVISIBLE);
					
					busyLayout.setVisibility(candidate.status==AvailabilityStatus.BUSY.getCode() ? View.VISIBLE : View.INVISIBLE);
					
					availableLayout.setVisibility(candidate.status==AvailabilityStatus.FREE.getCode() ? View.VISIBLE : View.INVISIBLE);
					
				}else
				{
					// Without a driver there is no distance or status to show, so placeholders are
					// written and all three indicators are hidden.
					driverText.setText("no one");
					
					distanceText.setText(" - ");
					
					awayLayout.setVisibility(View.INVISIBLE);
					busyLayout.setVisibility(View.INVISIBLE);
					availableLayout.setVisibility(View.INVISIBLE);
				}
				
				// Converts the fraction to a whole percent, truncated by the cast: 0.756 becomes
				// 75.6 and shows as 75.
				loadText.setText(Integer.toString((int)(candidate.load.fraction*100.f)));
				
				this.jobsText.setText(Integer.toString(candidate.load.getJobCount()));
			}
	 }
	 
	 
}
