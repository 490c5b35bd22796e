/*
 * Lists tariffs for a selection dialog in a RecyclerView. It keeps only tariffs that have an entry
 * for the schedule active at the current server time, sorted by category id. Tapping a row records
 * its tariff as the selection and rebinds every row, so the selected row shows SELECTED_COLOR and
 * the others DEFAULT_COLOR. Each TariffItem wraps one tariff and binds it into a TariffViewHolder.
 */
package soldenor;

import app.jobs.SessionManager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.common.data.schedule.ScheduleStack;
import com.cyridor.common.data.tariff.Tariff;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SoldeNorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	public static final int SELECTED_COLOR = Color.parseColor("#837c61");
	public static final int DEFAULT_COLOR = Color.parseColor("#4b4737");

	private ArrayList<TariffItem> items = new ArrayList<>();
	private Context context = null;
	/**
	 * Matched against rows with equals, so it may be set to a tariff that is not in the list, in
	 * which case no row is highlighted.
	 */
	private Tariff selectedTariff;
	private DriverApp driverApp;
	public SoldeNorAdapter(Context context)
	{
		this.context = context;
		// The cast requires the application object to be a DriverApp; any other type throws
		// ClassCastException.
		this.driverApp = (DriverApp)context.getApplicationContext();
	}

	public Tariff getSelectedTariff()
	{
		return selectedTariff;
	}

	public void setSelectedTariff(Tariff selectedTariff)
	{
		this.selectedTariff = selectedTariff;
		notifyDataSetChanged();
	}

	public void setTariffs(ArrayList<Tariff> tariffs)
	{
		// Rebuilds the list from scratch. The schedule is looked up once, for the current server
		// time, and used for every tariff.
		items.clear();
		ScheduleStack.ScheduleDescription sceduleDescription = driverApp.getDriverManager().getQuanetroConfig().tariff_options.schedules.getSceduleDescription(SessionManager.currentServerTime());
		for(Tariff tariff : tariffs)
		{
			// Tariffs with no entry for that schedule id are dropped.
			if (tariff.getEntryForSchedule(sceduleDescription.id) != null) {
				items.add(new TariffItem(tariff));
			}
		}
		Collections.sort(items, new Comparator<TariffItem>()
		{
			@Override
			public int compare(TariffItem o1, TariffItem o2)
			{
				// Sorts ascending by category_id; for example, categories 3 and 1 put 1 first.
				// Collections.sort is stable, so tariffs with the same category keep their input
				// order.
				return o1.tariff.category_id - o2.tariff.category_id;
			}
		});
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return items.get(position).getViewType();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		items.get(position).bind(holder);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Only view type 0 is inflated, and it matches the type every TariffItem reports. Any
		// other type returns null.
		switch (viewType)
		{
			case 0:
			{
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_dialog_tariff_selection_item, parent, false);
				return new TariffViewHolder(itemView);
			}

			default:
				return null;

		}
	}

	private class TariffItem
	{
		public Tariff tariff;
		public boolean selected = false;

		public TariffItem(Tariff tariff)
		{
			this(tariff, false);
		}

		public TariffItem(Tariff tariff, boolean selected)
		{
			this.tariff = tariff;
			this.selected = selected;
		}

		public void bind(RecyclerView.ViewHolder holder)
		{
			if (holder instanceof TariffViewHolder)
			{
				TariffViewHolder tariffViewHolder = (TariffViewHolder) holder;

				// The click listener is set again on every bind because holders are recycled. Each
				// time, it captures the tariff of the item now bound.
				tariffViewHolder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setSelectedTariff(tariff);
					}
				});
				tariffViewHolder.nameText.setText(tariff.name);
				// Both branches set a color so a recycled holder never keeps the highlight from
				// its previous row.
				if(selectedTariff != null && selectedTariff.equals(tariff))
				{
					tariffViewHolder.container.setBackgroundColor(SELECTED_COLOR);
				}
				else
				{
					tariffViewHolder.container.setBackgroundColor(DEFAULT_COLOR);
				}
			}
		}

		public int getViewType()
		{
			return 0;
		}
	}

	public class TariffViewHolder extends RecyclerView.ViewHolder
	{
		public TextView nameText;
		public LinearLayout container;

		public TariffViewHolder(View view)
		{
			super(view);
			container = (LinearLayout)view.findViewById(R.id.dialog_tariff_selection_listitem_linearlayout);
			nameText = (TextView) view.findViewById(R.id.dialog_tariff_selection_listitem_textview_name);
		}
	}
}
