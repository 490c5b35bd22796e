/*
 * Shows the passenger's name and a five-star rating form for a job passed in as JSON, and submits
 * the chosen stars and comment through the pending-rating manager. newInstance stores the job as a
 * string in the arguments, and onCreateView rebuilds it, finishing the activity if that fails. One
 * shared star listener keeps selectedRating in step with the star images. The submit button hides
 * the form behind a progress bar until the callback either finishes the activity or brings the
 * form back.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.jobs.PendingRatingManager;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import json.JsonException;
import json.JsonObject2;
import model.Job;

public class PassengerRatingFragment extends Fragment
{
	private DriverApp driverApp;

	private TextView passengerNameView;

	private ImageView star0;
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private EditText commentField;
	private Button submitButton;
	private ProgressBar submitProgress;
	private View ratingView;

	/**
	 * Stays 0 until a star is tapped, so a submit without a choice sends 0.
	 */
	private int selectedRating;

	private Job ratingJob;

	/**
	 * The job is kept as a JSON string in the arguments so it can be rebuilt after recreation;
	 * toJson can throw JsonException to the caller.
	 */
	public static PassengerRatingFragment newInstance(Job j) throws JsonException
	{
		PassengerRatingFragment frag = new PassengerRatingFragment();
		Bundle args = new Bundle();
		args.putString("job", j.toJson().toString());
		frag.setArguments(args);
		return frag;
	}

	public void showPassengerName()
	{
		// Needs ratingJob, so it is called only after parsing in onCreateView succeeds.
		this.passengerNameView.setText(this.ratingJob.passenger.name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.driverApp = (DriverApp) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_passenger_rating, container, false);
		this.passengerNameView = (TextView) v.findViewById(R.id.fragment_passenger_rating_passenger_name);
		this.star0 = (ImageView) v.findViewById(R.id.fragment_passenger_rating_star_0);
		this.star1 = (ImageView) v.findViewById(R.id.fragment_passenger_rating_star_1);
		this.star2 = (ImageView) v.findViewById(R.id.fragment_passenger_rating_star_2);
		this.star3 = (ImageView) v.findViewById(R.id.fragment_passenger_rating_star_3);
		this.star4 = (ImageView) v.findViewById(R.id.fragment_passenger_rating_star_4);

		this.commentField = (EditText) v.findViewById(R.id.fragment_passenger_rating_comment);
		this.submitButton = (Button) v.findViewById(R.id.fragment_passenger_rating_submit_comment);
		this.submitProgress = (ProgressBar) v.findViewById(R.id.fragment_passenger_rating_submit_progress);
		this.ratingView = v.findViewById(R.id.fragment_passenger_rating_view);
		this.submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ratingView.setVisibility(View.GONE);
				submitProgress.setVisibility(View.VISIBLE);
				// onSuccess closes the host only while the fragment still has an activity;
				// onFailure shows the form again so the driver can resubmit.
				driverApp.getPendingRatingManager().submitRating(ratingJob.id, selectedRating, commentField.getText().toString(), new PendingRatingManager.RatingCallback()
				{
					@Override
					public void onSuccess()
					{
						if(getActivity() != null)
						{
							getActivity().finish();
						}
					}

					@Override
					public void onFailure()
					{
						ratingView.setVisibility(View.VISIBLE);
						submitProgress.setVisibility(View.GONE);
					}

				});
			}
		});

		View.OnClickListener starClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int rating;
				// star0 to star4 map to ratings 1 to 5; any other view gives 0, which leaves every
				// star unselected.
				if(v == star0)
				{
					rating = 1;
				}
				else if(v == star1)
				{
					rating = 2;
				}
				else if(v == star2)
				{
					rating = 3;
				}
				else if(v == star3)
				{
					rating = 4;
				}
				else if(v == star4)
				{
					rating = 5;
				}
				else
				{
					rating = 0;
				}

				// All stars are reset first so that lowering the rating clears the higher ones,
				// e.g. going from 5 to 3 leaves star3 and star4 unselected.
				star0.setImageResource(R.drawable.star_unselected);
				star1.setImageResource(R.drawable.star_unselected);
				star2.setImageResource(R.drawable.star_unselected);
				star3.setImageResource(R.drawable.star_unselected);
				star4.setImageResource(R.drawable.star_unselected);

				// falls through so every star up to the rating is selected
				switch(rating)
				{
					case 5: star4.setImageResource(R.drawable.star_selected);
					case 4: star3.setImageResource(R.drawable.star_selected);
					case 3: star2.setImageResource(R.drawable.star_selected);
					case 2: star1.setImageResource(R.drawable.star_selected);
					case 1: star0.setImageResource(R.drawable.star_selected);
				}

				selectedRating = rating;
			}
		};

		this.star0.setOnClickListener(starClickListener);
		this.star1.setOnClickListener(starClickListener);
		this.star2.setOnClickListener(starClickListener);
		this.star3.setOnClickListener(starClickListener);
		this.star4.setOnClickListener(starClickListener);

		try
		{
			// Runs after all listeners are set; any failure, including missing arguments, finishes
			// the host activity and returns the view without a passenger name.
			Bundle args = this.getArguments();
			String jsonstr = args.getString("job");
			JsonObject2 obj = new JsonObject2(jsonstr);
			this.ratingJob = new Job(obj);
		}
		catch(Exception e)
		{
			this.getActivity().finish();
			return v;
		}
		this.showPassengerName();

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
