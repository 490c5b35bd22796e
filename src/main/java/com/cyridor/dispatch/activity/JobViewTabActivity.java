/*
 * Builds the driver's tabbed job screen, with one tab per JobTab, each hosting its own activity
 * through an Intent. rebuildTabs decides which tabs exist (two in bus mode, otherwise up to seven)
 * and records each TabView by tab. Listeners registered on the app's managers in onCreate keep the
 * chat and offers icons current and close the screen when the session or driver state calls for
 * it; onDestroy removes them. Hardware keys mapped through the session key map raise the alarm or
 * cycle tabs, and most other key releases finish the screen.
 */
package com.cyridor.dispatch.activity;

import app.jobs.AlarmController;
import app.jobs.JobController;
import app.jobs.JobOfferManager;
import app.jobs.SessionManager;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.common.data.tariff.TariffUtils;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.ChatActivity;
import com.cyridor.driver.app.quanetro.activity.ExtendedQuanetroActivity;
import com.cyridor.driver.app.quanetro.activity.QuanetroActivity;
import com.cyridor.driver.broadcast.activity.BroadcastedJobsActivity;

import app.messages2.MessageEvent;
import app.messages2.MessageListener;

import keymap.KeyAction;

import java.util.HashMap;

import model.Vehicle;

import app.dispatch.ui.JobTabListener;

public class JobViewTabActivity extends TabActivity
	implements
		TabHost.TabContentFactory,
		TabHost.OnTabChangeListener,
		JobOfferManager.OfferListener,
		SessionManager.StateListener,
		JobController.StateListener,
		MessageListener,
		JobTabListener
{
	DriverApp driverApp;
	/**
	 * Counts the tabs added since the last rebuild; cycleTab uses it as the modulus for wrapping.
	 */
	int tabCount = 0;

	public enum JobTab
	{
		CURRENT_JOB,
		BUS_TIMETABLE,
		QUANETRO,
		QUEUE,
		BROADCAST,
		MAP,
		DISPATCH,
		CHAT
	}
	
	/**
	 * Filled by addTab and keyed by JobTab; tabs not built in bus mode have no entry, which
	 * setTabBadge and updateTabHighlight rely on.
	 */
	private HashMap<JobTab, TabView> tabViews = new HashMap<>();
	/**
	 * Indexed by the unread chat count: index 0 is the plain icon, 1 to 9 show that count, and the
	 * last entry covers 10 or more.
	 */
	private int[] tabIcons = {
			R.drawable.ic_tab_chat,
			R.drawable.ic_tab_chat_unselected_1,
			R.drawable.ic_tab_chat_unselected_2,
			R.drawable.ic_tab_chat_unselected_3,
			R.drawable.ic_tab_chat_unselected_4,
			R.drawable.ic_tab_chat_unselected_5,
			R.drawable.ic_tab_chat_unselected_6,
			R.drawable.ic_tab_chat_unselected_7,
			R.drawable.ic_tab_chat_unselected_8,
			R.drawable.ic_tab_chat_unselected_9,
			R.drawable.ic_tab_chat_unselected_9_plus
	};

	private void addTab(JobTab tab, int tabNameResourceId, int tabImageResourceId, Class<?> classToAdd)
	{
		TabHost host = getTabHost();
		// The tag is the enum name, so updateTabHighlight, updateChatTab and onJobTabSelected can
		// map tags back with JobTab.valueOf.
		TabHost.TabSpec spec = host.newTabSpec(tab.name());
		TabView tabView = new TabView(this, getTabHost(), R.layout.item_job_view_tab,
				tabNameResourceId, tabImageResourceId);
		spec.setIndicator(tabView.getView());
		spec.setContent(new Intent(this, classToAdd));

		host.addTab(spec);
		tabCount++;
		tabViews.put(tab, tabView);
	}

	// if direction<0, then tries to go left
	// if direction>0, then tries to go right
	// direction=0 does nothing.
	private void cycleTab(int direction)
	{
		TabHost host = getTabHost();
		int index = host.getCurrentTab();

		// With 7 tabs, going left from tab 0 gives -1, then -1 + 7 = 6, the last tab; going right
		// from tab 6 gives 7 % 7 = 0. The loop also handles a direction larger than tabCount.
		index += direction;
		while (index < 0)
		{
			index += this.tabCount;
		}

		index = index % this.tabCount;

		host.setCurrentTab(index);
	}

	private void rebuildTabs()
	{
		this.tabCount = 0;
		TabHost host = getTabHost();
		host.clearAllTabs();

		this.addTab(JobTab.CURRENT_JOB, R.string.current_job_tab, R.drawable.ic_tab_wheel,
				DriverApp.resolveClass(CurrentJobActivity.class));

		// In bus mode only the current job and timetable tabs exist, so tabCount is 2.
		if ((this.driverApp.getDriverManager().getFlags() & Vehicle.FLAG_BUS) != 0)
		{ // bus mode
			this.addTab(JobTab.BUS_TIMETABLE, R.string.timetable, R.drawable.ic_tab_queue,
					DriverApp.resolveClass(BusTimetableActivity.class));
		}
		else
		{
			// The meter tab needs the feature enabled and either at least one configured tariff or
			// an active SIP call manager; the session's newMeterUi flag picks the extended meter
			// activity.
			if (this.driverApp.getDriverManager().isQuanetroEnabled() && (TariffUtils.hasQuanetroConfigurationAnyTariffs(this.driverApp.getDriverManager().getQuanetroConfig()) || this.driverApp.getSipCallManager().isActive()))
			{
				if (this.driverApp.getSessionManager().getSessionState().newMeterUi)
				{
					this.addTab(JobTab.QUANETRO, R.string.taxameter, R.drawable.ic_tab_quanetro,
							DriverApp.resolveClass(ExtendedQuanetroActivity.class));
				}
				else
				{
					this.addTab(JobTab.QUANETRO, R.string.taxameter, R.drawable.ic_tab_quanetro,
							DriverApp.resolveClass(QuanetroActivity.class));
				}
			}


			this.addTab(JobTab.QUEUE, R.string.queue, R.drawable.ic_tab_queue, DriverApp.resolveClass(JobQueueActivity.class));


			int broadcast;
			// The offers icon reflects pending offers only at build time; updateBroadcastTab
			// refreshes it afterwards.
			if (this.driverApp.getGeoManager().hasPendingOffer())
			{
				broadcast = R.drawable.ic_tab_broadcast;
			}
			else
			{
				broadcast = R.drawable.ic_tab_broadcast_empty;
			}

			this.addTab(JobTab.BROADCAST, R.string.offers, broadcast, DriverApp.resolveClass(BroadcastedJobsActivity.class));
			this.addTab(JobTab.MAP, R.string.map, R.drawable.ic_tab_map,
					DriverApp.resolveClass(GoogleMap.class));
			this.addTab(JobTab.DISPATCH, R.string.dispatch, R.drawable.ic_tab_dispatch,
					DriverApp.resolveClass(DispatchActivity.class));

			this.addTab(JobTab.CHAT, R.string.chat, R.drawable.ic_tab_chat, DriverApp.resolveClass(ChatActivity.class));
		}

		host.setCurrentTab(0);

	}

	

	private void updateTabHighlight()
	{
		for (TabView tabView : tabViews.values())
		{
			tabView.setHighlighted(false);
		}
		// Requires a current tab whose tag is a JobTab name with an entry in tabViews; all others
		// are reset first, so exactly one stays highlighted.
		tabViews.get(JobTab.valueOf(getTabHost().getCurrentTabTag())).setHighlighted(true);
	}

	private void triggerAlarm()
	{
		AlarmController taskManagerRef = driverApp.getAlarmController();
		if (taskManagerRef != null)
		{
			taskManagerRef.toggleAlarm();
		}
	}

	@Override
	public void onJobTabSelected(JobTab tab)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The tab host is changed on the UI thread, so this callback posts the switch
				// rather than doing it directly.
				getTabHost().setCurrentTabByTag(tab.name());
			}

		});
	}

	@Override
	public View createTabContent(String tag)
	{
		// addTab gives each tab its content as an Intent and does not register this factory.
		return null;
	}

	@Override
	public void onStateChanged(int eventCode, Object eventInfo)
	{
		// For event codes 2, 3 or 11 the screen closes once the session manager reports no
		// session.
		if (eventCode == 2 || eventCode == 3 || eventCode == 11)
		{
			if (!this.driverApp.getSessionManager().hasSession())
			{
				this.finish();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Mapped actions consume both press and release, but act only on the first ACTION_DOWN
		// (repeat count 0), so holding the key fires once.
		for (KeyAction action : ((DriverApp) getApplication()).getSessionManager().getKeyMap().getActions(event.getKeyCode(), event))
		{
			switch (action)
			{
				case ALARM:
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0))
						triggerAlarm();
					return true;
				case TAB_BACK:
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0))
						cycleTab(-1);
					return true;
				case TAB_FORWARD:
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0))
						cycleTab(+1);
					return true;
				default:
					break;
			}
		}

		// Any key release not consumed above, except volume up and down, finishes the activity.
		if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) && (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN))
		{
			finish();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	public String getCurrentTag()
	{
		return getTabHost().getCurrentTabTag();
	}

	public void updateChatTab()
	{
		// Nothing is updated unless the app has a current job tab id.
		if (driverApp.getCurrentJobTabId() != null)
		{
			int unreadMessages = driverApp.getChatManager().getUnseenCount(); // unread messages
			// With the chat tab open, pending messages count as read: the count drops to 0 and the
			// manager's unseen count is cleared. Otherwise 12 unread picks index min(10, 12) = 10,
			// the 9+ icon, and 3 picks index 3.
			if (unreadMessages > 0 && getCurrentTag() != null && JobTab.valueOf(getCurrentTag()) == JobTab.CHAT)
			{
				// If tab chat selected, then no unread messages...
				unreadMessages = 0;
				driverApp.getChatManager().clearUnseen();
			}
			driverApp.notifyJobViewTabs(JobTab.CHAT, tabIcons[Math.min(tabIcons.length - 1, unreadMessages)]);
		}
	}

	public void updateBroadcastTab()
	{
		if (driverApp.getCurrentJobTabId() != null)
		{
			if (driverApp.getGeoManager().hasPendingOffer())
			{
				driverApp.notifyJobViewTabs(JobTab.BROADCAST, R.drawable.ic_tab_broadcast);
			}
			else
			{
				driverApp.notifyJobViewTabs(JobTab.BROADCAST, R.drawable.ic_tab_broadcast_empty);
			}
		}
	}

	/**
	 * badgeCount is passed straight to setIcon, which uses it as a drawable resource id.
	 */
	public void setTabBadge(JobTab jobTab, int badgeCount) {
		// A bus shift's tabs have no offers or chat tab to badge.
		TabView tabView = tabViews.get(jobTab);
		if (tabView != null)
			tabView.setIcon(badgeCount);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		

		// The title feature must be requested before rebuildTabs makes the tab host build its
		// content view.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.driverApp = (DriverApp) this.getApplicationContext();

		// driverApp must be set before this call, which reads the managers from it.
		this.rebuildTabs();
		// Setting the listener after the tabs are built keeps the tab additions from calling
		// onTabChanged while the screen is still being set up.
		getTabHost().setOnTabChangedListener(this);

		this.driverApp.addJobViewTab(this);

		this.driverApp.getGeoManager().addListener(this);
		this.driverApp.getSessionManager().addListener(this);
		this.driverApp.getDriverManager().addListener(this);

		this.driverApp.getChatManager().addListener(this);

		updateBroadcastTab();

		updateTabHighlight();
	}

	@Override
	public void onDestroy()
	{
		// Undoes every registration made in onCreate, so the app's managers stop calling back into
		// a destroyed activity.
		this.driverApp.removeJobViewTab(this);

		this.driverApp.getGeoManager().removeListener(this);
		this.driverApp.getSessionManager().removeListener(this);
		this.driverApp.getDriverManager().removeListener(this);

		this.driverApp.getChatManager().removeListener(this);

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Records this class with the app and refreshes the offers icon, which may have changed
		// while the screen was in the background.
		this.driverApp.setLastActivityClass(this.getClass());

		updateBroadcastTab();
	}

	@Override
	public void onTabChanged(String tabId)
	{
		// This is for chat messages...
		updateChatTab();

		updateTabHighlight();
	}

	/**
	 * Tab indicator holding an icon and a title on a coloured background; setHighlighted switches
	 * its colours between the selected and unselected look.
	 */
	public static class TabView
	{

		@BindView(R.id.tabLayout)
		LinearLayout tabLayout;

		@BindView(R.id.tabImage)
		ImageView tabImage;

		@BindView(R.id.tabText)
		TextView tabText;

		Context context;

		View rootView;

		public TabView(Context context, TabHost tabWidget, int tabLayoutId, int titleResId,
					   int imageResId)
		{
			this.context = context;
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated against the tab widget for layout parameters but not attached; addTab hands
			// it to the tab spec as the indicator.
			rootView = inflater.inflate(tabLayoutId, tabWidget.getTabWidget(), false);

			// Binding must happen before tabText and tabImage are used below.
			ButterKnife.bind(this, rootView);

			//Set title and set tab icon
			tabText.setText(titleResId);

			setIcon(imageResId);
		}
		
		public View getView()
		{
			
			return rootView;
		}

		public void setIcon(int iconResourceId)
		{
			tabImage.setImageDrawable(context.getResources().getDrawable(iconResourceId));
			tabImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		public void setHighlighted(boolean highlighted)
		{
			// The selected tab gets the highlighted background with icon and text in the controls
			// colour; unselected tabs get the shadowed background with white icon and text.
			int bgColor = context.getResources().getColor(highlighted ? R.color.blue_button_new_highlighted : R.color.blue_button_new_shadowed);
			int iconTextColor = context.getResources().getColor(highlighted ? R.color.material_ui_controls : R.color.white);
			tabImage.setColorFilter(iconTextColor);
			tabText.setTextColor(iconTextColor);
			tabLayout.setBackgroundColor(bgColor);
		}
	}

	@Override
	public void onOfferEvent(int code, int location)
	{
		updateBroadcastTab();
	}

	@Override
	public void onUpdate(int eventCode, Object eventInfo)
	{
		switch (eventCode)
		{
			case 3:
				// For event code 3 the screen closes when the driver manager reports driver state
				// 2.
				if (this.driverApp.getDriverManager().getDriverState() == 2)
				{
					this.finish();
				}
		}
	}

	@Override
	public void onMessageEvent(MessageEvent event, Object eventData)
	{
		switch (event)
		{
			// A change in the unseen message count redraws the chat icon; all other message events
			// are ignored.
			case UPDATED_UNSEEN_AMOUNT:
				updateChatTab();
				break;
			default:
				break;
		}
	}
}
