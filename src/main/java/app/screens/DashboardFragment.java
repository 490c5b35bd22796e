/*
 * Shows a statistics page in a WebView under a toolbar that becomes the activity's action bar,
 * with a spinner until the page reports a result. A WebViewController loads the dashboard overview
 * path and reports state changes through a callback. Loaded and error both swap the spinner for
 * the web view after a 200 ms delay, while cancel pops the fragment back stack.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dispatch.ui.WebViewController;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

public class DashboardFragment extends BaseFragment {
    private DriverApp app;

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an attached activity; the application is cast to DriverApp.
        app = (DriverApp) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_driver_dashboard, container, false);
        // Stores the ButterKnife unbinder that BaseFragment releases in onDestroyView.
        bindViews(this, root);

        // toolbar
        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.cyridor_toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        // After setSupportActionBar this returns the toolbar-backed bar; the host must be an
        // AppCompatActivity or the cast fails.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setTitle(R.string.Statistics);

        final View mProgressView = root.findViewById(R.id.act_driver_dashboard_spinner);
        final WebView mWebView = (WebView) root.findViewById(R.id.act_driver_dashboard_web_view);
        final WebViewController wvc = new WebViewController(getActivity(), mWebView, new WebViewController.Callback() {
            @Override
            public void onStateChanged(WebViewController.State state) {
                switch (state) {
                    case PAGE_LOADED: {
                        // The reveal waits 200 ms; a fragment that lost its activity meanwhile
                        // returns early instead of touching views.
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressView.setVisibility(View.GONE);
                                        mWebView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }, 200);
                        break;
                    }

                    // An error reveals the web view the same way, so whatever page it loaded is
                    // shown in place of the spinner.
                    case ERROR: {
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressView.setVisibility(View.GONE);
                                        mWebView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }, 200);
                        break;
                    }

                    case CANCEL: {
                        // Cancel leaves the screen by popping the activity's fragment back stack.
                        getActivity().getSupportFragmentManager().popBackStack();
                        break;
                    }
                }
            }
        });
        // The path is relative; the controller decides the base it is loaded against.
        wvc.loadPage("/dashboard/overview");

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }


    /**
     * Has no body, so onResume changes nothing beyond the base behaviour.
     */
    private void refresh() {
    }
}
