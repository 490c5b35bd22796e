/*
 * Walks the user through a list of feature pages taken from the zone button manager, shown in a
 * ViewPager with a circle indicator. The pager adapter creates one page fragment per image page.
 * Each page fragment receives only its index and re-reads the page from the same list.
 * updateNavigation sets the title and switches the action button between Next and Done, and it
 * runs on every scroll event and on resume. Done and Skip both pop this fragment off the back
 * stack and mark the pages as seen.
 */
package app.screens;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyridor.dispatch.x.R;

import com.cyridor.driver.app.DriverApp;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import app.jobs.NewFeatures;

public class NewFeaturesFragment
        extends Fragment
{
    private DriverApp app;

    private TextView titleView;
    private ViewPager pager;
    private NewFeaturesPagerAdapter pagerAdapter;

    private Button skipButton;
    private Button actionButton;

    public NewFeaturesFragment()
    {
        // Required empty public constructor
    }

    public static NewFeaturesFragment newInstance()
    {
        return new NewFeaturesFragment();
    }

    /**
     * Must run after onCreateView, since it uses pager, pagerAdapter and both buttons.
     */
    public void updateNavigation()
    {
        NewFeatures.Page page = pagerAdapter.getPage(pager.getCurrentItem());
        // Clearing first means a null page leaves a blank title instead of the previous page's
        // title.
        titleView.setText("");
        if (page != null) {
            titleView.setText(page.title);
        }
        // This tests whether the current page is the last one. With 3 pages, index 2 gets Done and
        // indexes 0 and 1 get Next.
        if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            skipButton.setVisibility(View.GONE);
            actionButton.setText(R.string.Done);
            // A new listener is attached on each call, replacing the one set for the other branch.
            actionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentActivity a = getActivity();
                    a.getSupportFragmentManager().popBackStack();
                    // Marking the pages seen happens only on Done or Skip, not on paging alone.
                    app.getZoneButtonManager().setSeen(true);
                }
            });
        }
        else {
            actionButton.setText(R.string.Next);
            actionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The min clamps to the last index, e.g. 3 pages at index 1 moves to 2. The
                    // true argument animates the scroll.
                    pager.setCurrentItem(
                            Math.min(pagerAdapter.getCount() - 1, pager.getCurrentItem() + 1),
                            true
                    );
                }
            });
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (DriverApp) getActivity().getApplication();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    )
    {
        View root =
                inflater.inflate(R.layout.fragment_new_features, container, false);
        // LayoutTransition's CHANGING type needs API 16. Enabling it animates size changes in the
        // root FrameLayout, and the zero delay starts change-disappearing animations at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            LayoutTransition transition =
                    ((FrameLayout) root.findViewById(ViewIds.fragment_new_features)).getLayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
            transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        }

        titleView = root.findViewById(ViewIds.fragment_new_features_text_view_title);

        pager = root.findViewById(ViewIds.fragment_new_features_view_pager);
        // Uses the child fragment manager because the page fragments live inside this fragment.
        pagerAdapter = new NewFeaturesPagerAdapter(
                getChildFragmentManager(),
                app.getZoneButtonManager().getPages()
        );
        pager.setAdapter(pagerAdapter);

        skipButton = root.findViewById(ViewIds.fragment_new_features_skip_button);
        actionButton = root.findViewById(ViewIds.fragment_new_features_done_button);

        CirclePageIndicator circleIndicator =
                root.findViewById(ViewIds.fragment_new_features_titles);
        // The listener is registered on the indicator after it is bound to the pager. Only
        // onPageScrolled acts, so the title and buttons update continuously during swipes.
        circleIndicator.setViewPager(pager);
        circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(
                    int position,
                    float positionOffset,
                    int positionOffsetPixels
            )
            {
                updateNavigation();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {}

            @Override
            public void onPageSelected(int position)
            {}
        });

        // Skip does the same as Done: it closes the screen and marks the pages seen.
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
                app.getZoneButtonManager().setSeen(true);
            }
        });
        return root;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This sets the first page's title and buttons, since no scroll event has fired yet.
        updateNavigation();
    }

    /**
     * Holds the same page list the page fragments read by index, so both must see the same list
     * for positions to match.
     */
    private class NewFeaturesPagerAdapter
            extends FragmentStatePagerAdapter
    {
        private List<NewFeatures.Page> pages;

        public NewFeaturesPagerAdapter(FragmentManager fm, List<NewFeatures.Page> pages)
        {
            super(fm);
            this.pages = pages;
        }

        public NewFeatures.Page getPage(int position)
        {
            return pages.get(position);
        }

        @Override
        public int getCount()
        {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            NewFeatures.Page page = pages.get(position);
            // Only ImagePage entries get a fragment, and any other kind of page yields null.
            if (page instanceof NewFeatures.ImagePage) {
                // Passes only the index, kept in the arguments Bundle, so a recreated fragment can
                // find its page again.
                fragment = NewFeaturePageFragment.newInstance(position);
            }
            return fragment;
        }
    }

    /**
     * Public and static so the fragment framework can recreate it through its no-argument
     * constructor without an outer instance.
     */
    public static class NewFeaturePageFragment
            extends Fragment
    {
        private DriverApp app;
        private int position;
        private ImageView imageView;
        private TextView textView;

        public static NewFeaturePageFragment newInstance(int position)
        {
            NewFeaturePageFragment f = new NewFeaturePageFragment();
            Bundle b = new Bundle();
            // The key "position" must match the one read back in onCreateView.
            b.putInt("position", position);
            f.setArguments(b);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            app = (DriverApp) getActivity().getApplication();
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState
        )
        {
            View root = inflater.inflate(
                    R.layout.fragment_new_features_text_image,
                    container,
                    false
            );

            imageView = root.findViewById(ViewIds.fragment_new_features_text_image_image_view);
            textView = root.findViewById(ViewIds.fragment_new_features_text_image_text_view);

            position = getArguments().getInt("position");

            // The cast holds because getItem creates this fragment only for positions holding an
            // ImagePage.
            NewFeatures.ImagePage page = (NewFeatures.ImagePage) app.getZoneButtonManager()
                    .getPages()
                    .get(
                            position);
            imageView.setImageDrawable(ContextCompat.getDrawable(app, page.imageRes));
            // CENTER_INSIDE scales the image down to fit, without cropping or enlarging it.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            textView.setText(page.text);

            return root;
        }
    }
}
