/*
 * Shows geocoded addresses as a list sorted by distance from a point that a DistanceCalculator
 * measures against. setAddresses drops addresses that lack either coordinate and wraps each
 * remaining one in an AddressEntry with its distance. It sorts the entries nearest first, replaces
 * the entries array and notifies the list. getView builds or rebinds one AddressRowView per slot
 * from that array, and getAddress maps a position back to its Address.
 */
package app.adapters;

import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.geo.AddressFormat;
import location.DistanceCalculator;
import geo.DistanceFormat;
import geo.GeoPoint;

public class AddressListAdapter extends BaseAdapter {
	private Context	context;

	public AddressListAdapter(Context context) {
		// Starts as an empty array rather than null, so getCount returns 0 and nothing fails
		// before the first setAddresses call.
		entries = new AddressEntry[0];
		this.context = context;
	}

	public Address getAddress(int i) {
		return entries[i].address;
	}

	/**
	 * Orders entries by distance, nearest first. For example, 120 against 80 returns 1. Equal
	 * distances return 0, and Collections.sort is stable, so those entries keep their input order.
	 */
	public class AddressEntry implements Comparable<AddressEntry> {
		public Address	address;
		public float	distance;

		public AddressEntry(Address address, float distance) {
			this.address = address;
			this.distance = distance;
		}

		@Override
		public int compareTo(AddressEntry other) {
			if (distance > other.distance) {
				return 1;
			} else if (distance < other.distance) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	private AddressEntry[]	entries;

	private class AddressRowView extends LinearLayout {
		private TextView	titleView;
		private TextView	detailView;

		public AddressRowView(Context context, AddressEntry address) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setPadding(10, 10, 10, 10);

			titleView = new TextView(context);
			titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			this.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			detailView = new TextView(context);
			this.addView(detailView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			bind(address, context);
		}

		public void bind(AddressEntry item, Context c) {
			titleView.setText(AddressFormat.formatAddress(item.address, ", "));
			// setAddresses stores 0 when no calculator is given, and a distance of 0 hides the
			// detail line instead of showing a zero distance.
			if (item.distance > 0.0) {
				detailView.setVisibility(View.VISIBLE);
				detailView.setText(String.format("%s", DistanceFormat.formatDistance(item.distance)));
			} else {
				detailView.setVisibility(View.GONE);
			}
		}
	}

	public void setAddresses(List<Address> addresses, DistanceCalculator distance) {
		List<AddressEntry> _entries = new ArrayList<AddressEntry>();
		for (Address address : addresses) {
			if (address.hasLongitude() && address.hasLatitude()) {
				// GeoPoint receives longitude before latitude here. Without a calculator every
				// entry's distance is 0, so the sort keeps the input order.
				final AddressEntry entry = new AddressEntry(address, (distance == null) ? 0.0f : distance.distanceTo(new GeoPoint(address.getLongitude(), address.getLatitude())));
				_entries.add(entry);
			}
		}
		Collections.sort(_entries);
		entries = new AddressEntry[_entries.size()];
		entries = _entries.toArray(entries);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.length;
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
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		if (arg1 == null) {
			// A new slot builds its row; a recycled view is cast back and rebound. This relies on
			// getViewTypeCount returning 1, so only AddressRowView instances come back.
			arg1 = new AddressRowView(context, entries[arg0]);
		} else {
			((AddressRowView) arg1).bind(entries[arg0], context);
		}
		return arg1;
	}

}
