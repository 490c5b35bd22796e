/*
 * Hosts a web page for editing one job. The job id comes from the launching intent, an
 * OrderWebClient loads the page into the layout's WebView, and the page's events drive the screen.
 * A spinner and a cancel button stay visible until the page reports it has loaded. Saving or
 * cancelling inside the page, or pressing the cancel button, closes the activity.
 */
package com.cyridor.dispatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import server.api.UserApi;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import analytics.OrderWebClient;

public class JobEditWebViewActivity extends DriverAppActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_edit_web_view);
        final DriverApp driverApp = (DriverApp)getApplicationContext();

        final UserApi userAPI = new UserApi(driverApp.getNetworkManager());
        final View spinner = findViewById(R.id.act_job_edit_spinner);
        final View cancelButton = findViewById(R.id.act_job_edit_cancel_btn);
        final WebView webView = findViewById(R.id.act_job_edit_web_view);
        // A missing job_id extra yields 0, which is still formatted into the page path.
        final long orderId = getIntent().getLongExtra("job_id", 0);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JobEditWebViewActivity.this.finish();
            }

        });

        OrderWebClient orderWebView = new OrderWebClient(this, webView, new OrderWebClient.Listener() {
            @Override
            public void onOrderEvent(OrderWebClient.OrderEvent event) {
                switch (event) {
                    case ORDER_LOADED:
                        // The views are changed through runOnUiThread, so the change runs on the
                        // UI thread whichever thread delivers the event.
                        JobEditWebViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelButton.setVisibility(View.GONE);
                                spinner.setVisibility(View.GONE);
                            }
                        });
                        break;
                    // Saving and cancelling inside the page both close the screen; any other event
                    // value falls through the switch with no effect.
                    case ORDER_SAVED:
                    case CANCEL:
                        JobEditWebViewActivity.this.finish();
                }
            }
        });

        // The id is formatted as a decimal, so job 42 gives the path /order/job_42/edit.
        orderWebView.load(String.format("/order/job_%s/edit", orderId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
