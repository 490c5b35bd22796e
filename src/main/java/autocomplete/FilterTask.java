package autocomplete;

import android.widget.Filter;

public abstract class FilterTask extends Filter {
	private PlaceAutocomplete.Query request;

	public FilterTask(PlaceAutocomplete.Query request) {
		this.request = request;
	}

	/**
	 * The text is passed as the constraint but ignored. Subclasses read getRequest instead.
	 */
	public void startFiltering() { super.filter(this.request.getQuery()); }

	protected PlaceAutocomplete.Query getRequest() { return this.request; }

	@Override
	protected Filter.FilterResults performFiltering(CharSequence constraint) {
		// Filter runs this on a worker thread and publishResults on the UI thread.
		return buildResults();
	}

	@Override
	protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
		onResults(results);
	}

	protected abstract Filter.FilterResults buildResults();

	protected abstract void onResults(Filter.FilterResults paramFilterResults);
}
