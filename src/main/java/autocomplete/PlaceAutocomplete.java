package autocomplete;

import android.widget.Filter;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only one query is in flight at a time. Later ones wait in FIFO order and each finished query is
 * stored in cache.
 */
public class PlaceAutocomplete {
	public static class Prediction {
		public CharSequence primaryText;
		public CharSequence fullText;
		public MapsServiceResult place;
		public List<Integer> types;

		public Prediction(CharSequence primaryText, CharSequence fullText, List<Integer> types) {
			this.primaryText = primaryText;
			this.fullText = fullText;
			this.types = types;
		}

		@Override
		public boolean equals(Object o) {
			// Equal when primaryText and fullText match. place and types are ignored.
			if ((o instanceof Prediction)) {
				Prediction p = (Prediction) o;
				return (p.primaryText.equals(this.primaryText)) && (p.fullText.equals(this.fullText));
			}
			return super.equals(o);
		}

		@Override
		public String toString() { return this.fullText.toString(); }
	}

	public static class Query {
		public String query;
		public LatLngBounds bounds;
		public AutocompleteFilter filter;
		private int limit;

		public Query(String query, LatLngBounds bounds, AutocompleteFilter filter, int limit) {
			this.query = query;
			this.bounds = bounds;
			this.filter = filter;
			this.limit = limit;
		}

		public String getQuery() { return this.query; }

		@Override
		public boolean equals(Object o) {
			if ((o instanceof Query)) {
				Query r = (Query) o;
				String s = r.query;
				// Each field is compared null-safely, and two nulls count as equal.
				boolean eqQ = (s == null) && (this.query == null) || (s != null) && (s.equals(this.query));
				LatLngBounds b = r.bounds;
				boolean eqB = (b == null) && (this.bounds == null) || (b != null) && (b.equals(this.bounds));
				AutocompleteFilter f = r.filter;
				boolean eqF = (f == null) && (this.filter == null) || (f != null) && (f.equals(this.filter));
				return (eqQ) && (eqB) && (eqF);
			}
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			// Null fields hash to 0, which keeps hashCode consistent with equals.
			int result = 1;
			int h1 = this.query == null ? 0 : this.query.hashCode();
			result = 31 * result + h1;
			int h2 = this.bounds == null ? 0 : this.bounds.hashCode();
			result = 31 * result + h2;
			int h3 = this.filter == null ? 0 : this.filter.hashCode();
			result = 31 * result + h3;
			return result;
		}
	}

	public static abstract interface PlacesService
	{
		public abstract boolean isConnected();

		public abstract List<PlaceAutocomplete.Prediction> findPlaces(PlaceAutocomplete.Query paramQuery);

		public abstract void disconnect();

		public abstract void connect();
	}

	public static abstract interface ResultListener
	{
		public abstract void deliver(ArrayList<PlaceAutocomplete.Prediction> paramArrayList, int paramInt);
	}

	final PlacesService service;
	private ResultListener listener;
	private Query pending = null;
	private ArrayList<Query> queue = new ArrayList<>();
	private HashMap<Query, ArrayList<Prediction>> cache = new HashMap<>();
	private List<Prediction> predictions;


	public PlaceAutocomplete(PlacesService service, ResultListener listener) {
		this.service = service;
		this.listener = listener;
	}


	private void dispatchNext() {
		synchronized (this.queue) {
			// A non-null pending means a request is running. The next one starts from onResults.
			if ((this.pending == null) && (this.queue.size() > 0)) {
				this.pending = this.queue.remove(0);
				FilterTask task = createFilterTask(this.pending);
				task.startFiltering();
			}
		}
	}


	private List<Prediction> fetchPredictions(Query query)
	{
		// Null or empty text returns null without calling the service, which yields an empty
		// result.
		if ((query.query != null) && (query.query.length() != 0)) {
			return this.service.findPlaces(query);
		}
		return null;
	}

	private FilterTask createFilterTask(Query query) {
		return new FilterTask(query)
		{
			@Override
			protected Filter.FilterResults buildResults() {
				Filter.FilterResults res = new Filter.FilterResults();
				if (getRequest().query != null) {
					PlaceAutocomplete.this.predictions = PlaceAutocomplete.this.fetchPredictions(getRequest());
					if (PlaceAutocomplete.this.predictions != null) {
						res.values = PlaceAutocomplete.this.predictions;
						res.count = PlaceAutocomplete.this.predictions.size();
					}
				}
				return res;
			}

			@Override
			protected void onResults(Filter.FilterResults results)
			{
				ArrayList<Prediction> predictions;
				// The listener is called only when there is at least one prediction. Empty results
				// are cached but not delivered. findPlaces must return an ArrayList or this cast
				// fails.
				if ((results != null) && (results.count > 0)) {
					predictions = (ArrayList<Prediction>) results.values;
					PlaceAutocomplete.this.listener.deliver(predictions, getRequest().limit);
				} else {
					predictions = new ArrayList<>();
				}
				PlaceAutocomplete.this.cache.put(getRequest(), predictions);
				// pending must be cleared before dispatchNext, or the queue stalls.
				PlaceAutocomplete.this.pending = null;
				PlaceAutocomplete.this.dispatchNext();
			}
		};
	}

	public void search(CharSequence query, LatLngBounds bounds, AutocompleteFilter filter, int limit) {
		// query must be non-null.
		Query r = new Query(query.toString(), bounds, filter, limit);
		synchronized (this.queue) {
			this.queue.add(r);
		}
		dispatchNext();
	}
}
