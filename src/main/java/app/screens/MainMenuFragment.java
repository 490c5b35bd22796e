/*
 * Builds the driver's main menu as a three-column RecyclerView grid over one list of menu items.
 * Each item keeps an enabled flag, updated from the app managers it listens to.
 * MenuAdapter.refreshItems turns changes in that flag into row inserts and removals, and every
 * adapter lookup maps a grid position to the n-th visible item. onCreate creates the adapter
 * before the items and attaches their listeners; onDestroy detaches them. A warnings row shows
 * sorted WarningReason values, rebuilt from stored warning events on each resume and updated by a
 * broadcast handled only between onResume and onPause.
 */
package app.screens;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jobs.BankAccountManager;
import app.jobs.JobController;
import app.jobs.PermitUploader;
import app.jobs.SessionManager;
import app.receipt2.TransactionsFragment;
import rows.ButtonRowHolder;
import observable.EventListener;
import model.User;
import model.Vehicle;
import server.api.ServerRegistry;
import dialogs.ConfirmDialog;
import dialog.MessageDialog;
import app.util2.TimeFormatter;
import z9.HeaderAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyridor.common.data.cobanking.DispatchAccountStatus;
import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.config.menu.MenuButton;
import com.cyridor.common.data.config.menu.WebButton;
import com.cyridor.dispatch.activity.JobQueueActivity;
import com.cyridor.dispatch.activity.JobViewTabActivity;
import com.cyridor.dispatch.activity.MainPreferenceActivity;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.MainActivity;
import com.cyridor.driver.app.fragment.FinancesFragment;
import com.cyridor.driver.app.fragment.PermitsFragment;
import com.cyridor.driver.app.geo.LocationLossReceiver;
import com.cyridor.driver.app.quanetro.activity.components.CircularImageView;
import com.cyridor.driver.settings.ServerSettings;
import com.cyridor.txconnect.connect.ui.fontmaterial.TextMaterial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

public class MainMenuFragment extends Fragment
{
    static final Logger log = LoggerFactory.getLogger(MainMenuFragment.class);

    /**
     * Holds all menu rows in display order, including hidden ones. The adapter is given this same
     * list, so positions are always derived from it by skipping items that are not visible.
     */
    private ArrayList<BaseMenuItem> items = new ArrayList<>();
    /**
     * Created in onCreate before any item, because item constructors call refreshState, which
     * reaches this adapter through setEnabledState and notifyItemUpdated.
     */
    private MenuAdapter menuAdapter;
    private HeaderAdapter headerAdapter;
    DriverApp app;
    /**
     * Created on the thread that builds the fragment; SessionItem.onUpdate posts to it so that
     * adapter notification runs on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Matches the action check in warningReceiver; the receiver is registered with it in onResume
     * and unregistered in onPause.
     */
    private final static IntentFilter warningFilter = new IntentFilter("com.cyridor.driver.WARNING");
    /**
     * The "reason" extra carries a code from WarningReason.toCode: the low bits select the reason
     * and the top bit marks it as flagged. A missing extra gives -1, which masks to 0x7fffffff,
     * beyond the last constant, so fromCode returns null and the broadcast is ignored.
     */
    private final BroadcastReceiver warningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyridor.driver.WARNING")) {
                WarningReason reason = WarningReason.fromCode(intent.getIntExtra("reason", -1));
                boolean active = WarningReason.hasFlag(intent.getIntExtra("reason", -1));
                if (reason != null)
                    dispatchWarning(reason, active);
            }
        }
    };

    public static MainMenuFragment newInstance()
    {
        return new MainMenuFragment();
    }

    /**
     * Assigned in onCreateView, so they are null before the view exists; updateDebugServerText
     * writes to debugServerText and is only called from onCreateView and onResume.
     */
    public TextView deviceIdText;
    public TextView versionText;
    public TextView debugServerText;

    /**
     * Applies one live warning change to each WarningsItem: a set flag removes the reason and a
     * clear flag adds it. Both calls do nothing when the reason is already in the wanted state.
     */
    private void dispatchWarning(WarningReason reason, boolean active)
    {
        for(BaseMenuItem item: items)
        {
            if (item instanceof WarningsItem)
            {
                WarningsItem warningsItem = (WarningsItem)item;
                if (active)
                    warningsItem.removeWarning(reason);
                else
                    warningsItem.addWarning(reason);
            }
        }
    }

    /**
     * Immutable record of one warning change as returned by app.loadWarnings. refreshWarnings
     * replays these in order and reads reason directly.
     */
    public static class WarningEvent
    {
        private final long timestamp;
        private final WarningReason reason;
        private final boolean active;

        public WarningEvent(long timestamp, WarningReason reason, boolean active)
        {
            this.timestamp = timestamp;
            this.reason = reason;
            this.active = active;
        }

        public WarningReason getReason() {
            return reason;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Rebuilds the active set from scratch: start from the runtime app-killed check, then replay
     * stored events so the latest event for each reason wins. Adds use binarySearch's insertion
     * point, which keeps the list sorted by enum order as binarySearch itself requires. Example:
     * killed by OS gives [WARNING_APP_KILLED]; an unflagged WARNING_LOST_GPS event searches to -1
     * and inserts at 0, giving [WARNING_LOST_GPS, WARNING_APP_KILLED]; a later flagged
     * WARNING_APP_KILLED event finds index 1 and removes it.
     */
    private void refreshWarnings()
    {
        ArrayList<WarningReason> activeReasons = new ArrayList<>();

        // add app killed runtime check
        if (app.isKilledByOs())
            activeReasons.add(WarningReason.WARNING_APP_KILLED);

        // apply warning events
        for (WarningEvent event : app.loadWarnings())
        {
            // A negative result encodes the insertion point as -(point + 1), which the add branch
            // decodes.
            int index = Collections.binarySearch(activeReasons, event.reason);
            if (event.isActive() && index >= 0)
                activeReasons.remove(index);
            else if (!event.isActive() && index < 0)
                activeReasons.add(-(index+1), event.reason);
        }

        // update menu items
        for(BaseMenuItem item: items)
        {
            if (item instanceof WarningsItem)
            {
                ((WarningsItem)item).setWarnings(activeReasons);
            }
        }
    }

    /**
     * Shows the current server URL only when server settings exist with debug on and the URL is
     * non-empty, and hides the line otherwise. Warnings are refreshed even when there are no
     * server settings, so onResume gets a full warning rebuild from this call alone.
     */
    public void updateDebugServerText()
    {
        ServerSettings serverSettings=app.getServerSettings();
        if ( serverSettings!=null)
        {
            String server=ServerRegistry.getCurrentUrl();

            boolean showDebugText = ((serverSettings.debug)&& (server!=null)&& (server.length()>0));

            debugServerText.setVisibility(showDebugText ? View.VISIBLE : View.GONE);

            if (showDebugText)
                debugServerText.setText(server);
        }
        refreshWarnings();
    }

    /**
     * Base for every menu row. enabled is the state the item wants; visible is whether the adapter
     * currently counts it as a row. MenuAdapter.refreshItems moves visible toward enabled and
     * sends the matching insert or remove, so the two can differ until it runs.
     */
    public abstract class BaseMenuItem
    {
        protected boolean visible = true;
        protected boolean enabled = true;

        /**
         * viewType selects the layout in MenuAdapter.onCreateViewHolder (0 header, 1 session, 2
         * button, 3 warning). spanSize is how many of the grid's three columns the row takes.
         */
        protected int viewType;
        protected int spanSize;

        public BaseMenuItem(int viewType, int spanSize)
        {
            this.viewType = viewType;
            this.spanSize = spanSize;
        }

        public int getSpanSize()
        {
            return spanSize;
        }

        public int getViewType()
        {
            return viewType;
        }

        public boolean isVisible()
        {
            return visible;
        }

        /**
         * Only a real change triggers refreshItems, so repeated calls with the same value send no
         * notifications. It needs menuAdapter to exist already.
         */
        public void setEnabledState(boolean enabled)
        {
            if (this.enabled != enabled) {
                this.enabled = enabled;
                menuAdapter.refreshItems();
            }
        }

        /**
         * Sets the flag only; refreshItems calls it just before sending the insert or remove that
         * matches the change.
         */
        public void setVisible(boolean visible)
        {
            this.visible = visible;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        /**
         * onAttach and onDetach register and unregister the item's listeners; the fragment calls
         * them for every item in onCreate and onDestroy.
         */
        public abstract void onAttach();
        public abstract void onDetach();
        public abstract void bindViewHolder(RecyclerView.ViewHolder holder);
    }

    /**
     * Adapter positions count only visible items, so every lookup walks the full list and skips
     * hidden entries. Position n is the n-th visible item in items.
     */
    public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<BaseMenuItem> items;

        public MenuAdapter(ArrayList<BaseMenuItem> items)
        {
            this.items = items;
        }

        /**
         * Sends a change for entry at its visible position. Matching uses equals, which none of
         * these item classes override, so it matches the same instance. A hidden item is never
         * reached, so nothing is sent for it.
         */
        public void notifyItemUpdated(BaseMenuItem entry)
        {
            int viewItemIndex = 0;

            for (int i=0; i<items.size(); i++)
            {
                if (items.get(i).isVisible() == false) continue;
                if (items.get(i).equals(entry))
                {
                    notifyItemChanged(viewItemIndex);
                    break;
                }

                viewItemIndex += 1;
            }
        }

        /**
         * Reconciles visible with enabled in one pass, sending each notification at a position
         * that already reflects the earlier changes in the same pass. A removed row does not
         * advance viewItemIndex, because later rows shift up into its place. Example: A shown and
         * enabled, B shown but disabled, C hidden but enabled: A stays at 0, B is removed at 1, C
         * is inserted at 1, leaving two rows.
         */
        public void refreshItems()
        {
            int viewItemIndex = 0;
            for (int i=0; i<items.size(); i++)
            {
                if (items.get(i).isVisible()) {
                    if (!items.get(i).isEnabled()) {
                        items.get(i).setVisible(false);
                        notifyItemRemoved(viewItemIndex);
                        continue;
                    }
                } else {
                    if (!items.get(i).isEnabled()) continue;
                    items.get(i).setVisible(true);
                    notifyItemInserted(viewItemIndex);
                }

                viewItemIndex += 1;
            }
        }

        /**
         * Counts visible items only, matching the positions used in refreshItems.
         */
        @Override
        public int getItemCount() {
            int c = 0;
            for (BaseMenuItem i : items)
                if (i.isVisible()) c += 1;

            return c;
        }

        /**
         * Returns -1 when position is past the last visible item.
         */
        @Override
        public int getItemViewType(int position) {

            int viewItemIndex = 0;

            for (int i=0; i<items.size(); i++)
            {
                if (items.get(i).isVisible() == false) continue;
                if  (viewItemIndex == position)
                {
                    return items.get(i).getViewType();
                }

                viewItemIndex += 1;
            }

            return -1;
        }

        /**
         * Binds the visible item at position. The loop keeps going after the match, but no later
         * item can match because the index only grows.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewItemIndex = 0;

            for (int i=0; i<items.size(); i++)
            {
                if (items.get(i).isVisible() == false) continue;
                if  (viewItemIndex == position)
                {
                    items.get(i).bindViewHolder(holder);
                }

                viewItemIndex += 1;
            }
        }

        /**
         * Maps the viewType values set by the item constructors to their layouts; any other type
         * returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch(viewType)
            {
                case 0: {
                    return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_menu_item_header, parent, false));
                }

                case 1: {
                    return new SessionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_menu_item_session, parent, false));
                }

                case 2: {
                    return new MenuItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_menu_item, parent, false));
                }

                case 3: {
                    return new WarningViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_menu_item_warning, parent, false));
                }
            }
            return null;
        }
    }

    /**
     * Click action for a MenuItem2; StartShiftAction implements it outside this class.
     */
    public interface MenuAction
    {
        void run2();
    }

    /**
     * Shows one warning reason at a time. owner is the WarningsItem that last bound this holder,
     * and the dismiss button acts through it.
     */
    public class WarningViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView messageView;
	    private final ImageView dismissView;
        private WarningsItem owner;
        private WarningReason reason;

        public WarningViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.fragment_main_menu_item_warning_text_view_message);
	        dismissView = itemView.findViewById(R.id.fragment_main_menu_item_warning_dismiss);
        }

        /**
         * The dismiss icon appears only for dismissable reasons, which in the enum excludes only
         * WARNING_BGLOC_PERMISSION.
         */
        private void refreshView() {
            dismissView.setVisibility(reason.isDismissable() ? View.VISIBLE : View.GONE);
            dismissView.setOnClickListener(this::onDismissClicked);
            messageView.setText(reason.getMessage(requireContext()));
            messageView.setOnClickListener(this::onMessageClicked);
        }

        /**
         * Hides the warnings row first, then removes the reason. If other reasons remain,
         * removeWarning re-enables the row through updateVisibility, so the next reason is shown.
         * Dismissing the app-killed warning also clears the app's killed-by-OS state, so
         * refreshWarnings will not add it back.
         */
        private void onDismissClicked(View view) {
			if (owner != null) {
				owner.setEnabledState(false);
				owner.removeWarning(reason);
				if (reason.equals(WarningReason.WARNING_APP_KILLED)) app.clearKilledByOs();
			}
        }

        /**
         * A non-dismissable reason (only WARNING_BGLOC_PERMISSION) sends the user to this app's
         * system details page with request code 2. A reason with a help URL (only
         * WARNING_LOST_GPS) is opened in a viewer.
         */
        private void onMessageClicked(View view) {
        	if (!reason.isDismissable()) {
		        // open app details settings
		        Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				        .setData(Uri.fromParts("package", requireContext().getPackageName(), null));
		        startActivityForResult(appDetailsIntent, 2);
	        }

	        if (reason.hasHelpUrl()) {
		        Context ctx = requireContext();
		        // If no activity can open the link, the URL is copied to the clipboard and a toast
		        // says so. When no clipboard service is available, the toast shows the link
		        // itself.
		        try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reason.getHelpUrl())));
		        } catch (Exception ignore) {
			        ClipboardManager clipboardManager = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			        if (clipboardManager != null) {
				        clipboardManager.setPrimaryClip(ClipData.newUri(ctx.getContentResolver(), reason.getHelpUrl(), Uri.parse(reason.getHelpUrl())));
				        Toast.makeText(ctx, getString(R.string.no_browser_check_clipboard), Toast.LENGTH_LONG).show();
			        } else {
				        Toast.makeText(ctx, String.format(getString(R.string.no_browser_check_link), reason.getHelpUrl()), Toast.LENGTH_LONG).show();
			        }
		        }
	        }
        }

        /**
         * Set by WarningsItem.bindViewHolder; while it is null, dismiss clicks do nothing.
         */
        public void setOwner(WarningsItem owner) {
            this.owner = owner;
        }

        /**
         * Called by WarningsItem.updateVisibility with the first active reason; both click
         * handlers read the stored reason.
         */
        public void bind(WarningReason reason) {
            this.reason=reason;
            refreshView();
        }
    }

    /**
     * Wraps a standard button row; ButtonRowHolder supplies the icon, title, label and status
     * views that MenuItem2 and its subclasses fill.
     */
    public class MenuItemViewHolder extends RecyclerView.ViewHolder
    {
        public ButtonRowHolder binding;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            binding = new ButtonRowHolder(itemView);
        }
    }

    /**
     * The header row binds no data; its content comes from the inflated layout alone.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views for the driver session row; SessionItem.bindViewHolder resets and fills them on every
     * bind.
     */
    public class SessionViewHolder extends RecyclerView.ViewHolder
    {
        public TextMaterial materialIcon;
        public CircularImageView driverImage;
        public TextView nameText;
        public TextView carText;
        public TextView shiftEndText;

        public SessionViewHolder(View itemView) {
            super(itemView);
            materialIcon = itemView.findViewById(R.id.fragment_main_menu_item_session_text_material_icon);
            driverImage = itemView.findViewById(R.id.fragment_main_menu_item_session_driver_image_view_driver);
            nameText= itemView.findViewById(R.id.fragment_main_menu_item_session_text_view_name);
            carText = itemView.findViewById(R.id.fragment_main_menu_item_session_text_view_car);

            shiftEndText = itemView.findViewById(R.id.fragment_main_menu_item_session_text_view_shift_end);
        }
    }

    /**
     * Left and right insets are half the margin, so two neighbouring cells end up one full margin
     * apart. Every row gets a full top margin and no bottom margin. Example: with a 16 px margin,
     * each cell gets 8 px on each side and 16 px above.
     */
    public class MenuItemDecoration extends RecyclerView.ItemDecoration
    {
        private int margin;

        public MenuItemDecoration(Context context)
        {
            margin = context.getResources().getDimensionPixelSize(R.dimen.fragment_main_menu_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(margin / 2, margin, margin / 2, 0);
        }
    }

    /**
     * Single full-width row showing the first active warning. The list is kept sorted by enum
     * order so that binarySearch works on it, and updateVisibility enables the row exactly when
     * the list is non-empty.
     */
    public final class WarningsItem extends BaseMenuItem {
        private final List<WarningReason> activeWarnings = new ArrayList<>();

        /**
         * The last holder this item was bound to. It is null until the row is first bound, so
         * changes before then only update the list and the enabled state.
         */
        private WarningViewHolder holder;

        private WarningsItem() {
            super(3, 3);
        }

        @Override
        public void onAttach() {

        }

        /**
         * Disabling removes the row through refreshItems. While the row stays visible, the holder
         * is rebound to the first reason, which has the lowest enum ordinal.
         */
        private void updateVisibility() {
            boolean visible = !activeWarnings.isEmpty();
            setEnabledState(visible);
            if (visible && isVisible() && holder != null) {
                holder.bind(activeWarnings.get(0));
            }
        }

        @Override
        public void onDetach() {

        }

        /**
         * Stores the holder and registers this item as its owner before showing the current
         * reason.
         */
        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            if (holder instanceof WarningViewHolder) {
                (this.holder = (WarningViewHolder) holder).setOwner(this);
                updateVisibility();
            }
        }

        /**
         * Keeps the list sorted by inserting at binarySearch's insertion point; a reason that is
         * already present is left alone. Example: with [WARNING_LOST_GPS], adding
         * WARNING_BGLOC_PERMISSION (ordinal 0) searches to -1 and inserts at index 0.
         */
        public void addWarning(WarningReason reason) {
            int index = Collections.binarySearch(activeWarnings, reason);
            if (index < 0) {
                activeWarnings.add(-(index + 1), reason);
                updateVisibility();
            }
        }

        /**
         * Removing a reason also passes it to app.reportWarningFlagged with true. A reason that is
         * not in the list changes nothing and reports nothing.
         */
        public void removeWarning(WarningReason reason) {
            int index = Collections.binarySearch(activeWarnings, reason);
            if (index >= 0) {
                activeWarnings.remove(index);
                app.reportWarningFlagged(reason, true);
                updateVisibility();
            }
        }

        /**
         * Replaces the whole list; the clear makes no reportWarningFlagged calls, unlike
         * removeWarning. The final updateVisibility covers empty input, where no addWarning call
         * would have run it.
         */
        public void setWarnings(Iterable<WarningReason> reasons)
        {
            activeWarnings.clear();
            for (WarningReason reason: reasons)
                addWarning(reason);
            updateVisibility();
        }
    }

    /**
     * Full-width header row; binding does nothing beyond the type check.
     */
    public class HeaderItem extends BaseMenuItem
    {
        public HeaderItem()
        {
            super(0, 3);
        }

        @Override
        public void onAttach() {

        }

        @Override
        public void onDetach() {

        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            if (holder instanceof HeaderViewHolder)
            {
                HeaderViewHolder h = (HeaderViewHolder)holder;


            }
        }
    }

    /**
     * Full-width row with the driver's avatar, name, vehicle and shift details. It rebinds
     * whenever the driver manager or the session manager reports a change.
     */
    public class SessionItem extends BaseMenuItem implements SessionManager.StateListener, JobController.StateListener
    {
        public SessionItem()
        {
            super(1, 3);
        }

        @Override
        public void onAttach() {
            app.getDriverManager().addListener(this);
            app.getSessionManager().addListener(this);
        }

        @Override
        public void onDetach() {
            app.getDriverManager().removeListener(this);
            app.getSessionManager().removeListener(this);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            // Every bind first resets all views to the signed-out look, because holders are
            // recycled, and then fills them step by step. It returns early when a step has no
            // data: with no session (mode not 1) the reset look stays, and with no shift (driver
            // state not 1) only the name and avatar are shown.
            if (holder instanceof SessionViewHolder)
            {
                SessionViewHolder h = (SessionViewHolder)holder;

                boolean sessionOn = app.getSessionManager().getSessionMode() == 1;
                boolean shiftOn = app.getDriverManager().getDriverState() == 1;

                h.driverImage.setVisibility(View.GONE);
                h.materialIcon.setVisibility(View.VISIBLE);
                h.nameText.setVisibility(View.INVISIBLE);
                h.carText.setText("");
                h.carText.setVisibility(View.INVISIBLE);
                h.shiftEndText.setVisibility(View.INVISIBLE);

                if (sessionOn == false) return;

                User driverInfo = app.getSessionManager().getDriverInfo();
                if (driverInfo != null)
                {
                    if (driverInfo.avatarId != null && driverInfo.avatarId.length()>0)
                    {
                        final DisplayImageOptions opts = new DisplayImageOptions.Builder()
                                        .delayBeforeLoading(0)
                                        .cacheInMemory(true)
                                        .build();

                        final String imgUrl = "https://res3.vendor-res.example/Resources/v1/avatar/"+driverInfo.avatarId;

                        // Captured so that the image callbacks can skip their work once the
                        // activity is finishing.
                        final Activity activity = getActivity();

                        // The avatar starts transparent and hidden. After a successful load it
                        // waits 100 ms, hides the icon and fades in over 500 ms; failed or
                        // cancelled loads keep the icon.
                        ViewCompat.setAlpha(h.driverImage, 0.0F);

                        ImageLoader.getInstance().displayImage(imgUrl, h.driverImage, opts, new ImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                if (activity.isFinishing() == true) return;

                                if (h.driverImage!=null) {
                                    h.driverImage.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (activity.isFinishing() == true) return;

                                            if (h.driverImage!=null) {
                                                h.materialIcon.setVisibility(View.GONE);
                                                h.driverImage.setVisibility(View.VISIBLE);
                                                ViewCompat.animate(h.driverImage).alpha(1.0F).setDuration(500L).setInterpolator(new DecelerateInterpolator()).start();
                                            }
                                        }
                                    }, 100L);
                                }
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }

                    h.nameText.setText(driverInfo.firstName+" "+driverInfo.lastName);
                    h.nameText.setVisibility(View.VISIBLE);
                }

                if (shiftOn == false) return;

                // The value from getAssignedJobs is used as a vehicle id, and 0 means none.
                // Example: vehicle number 12 named Sedan with shift name Night gives "#12, Sedan,
                // Night"; without a vehicle the shift name stands alone.
                int activeVehicleId = app.getDriverManager().getAssignedJobs();
                if (activeVehicleId != 0)
                {
                    Vehicle vehicle = app.getSessionManager().getVehicleInfo(activeVehicleId);
                    if (vehicle!=null)
                    {
                        String num = vehicle.number;
                        String name = vehicle.name;
                        h.carText.setText("#" + num+", "+name);
                        h.carText.setVisibility(View.VISIBLE);
                    }
                }

                SessionManager.SessionState state= app.getSessionManager().getSessionState();
                if (state!=null)
                {
                    if (state.shiftDetails!=null&&state.shiftDetails.name.length()>0)
                    {
                        if (h.carText.getText().length()>0)
                            h.carText.append(", "+state.shiftDetails.name);
                        else
                            h.carText.setText(state.shiftDetails.name);
                        h.carText.setVisibility(View.VISIBLE);
                    }
                }

                // A non-zero value from getLastJobId is formatted as a date and time in the
                // shift-end field; 0 leaves that field hidden.
                long shiftLastTime = app.getDriverManager().getLastJobId();
                if (shiftLastTime != 0)
                {
                    h.shiftEndText.setText(TimeFormatter.formatDateTime(shiftLastTime));
                    h.shiftEndText.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Posts to the handler so the adapter is notified on the handler's thread. onStateChanged,
         * by contrast, notifies directly on the calling thread.
         */
        @Override
        public void onUpdate(int flags, Object context) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    menuAdapter.notifyItemUpdated(SessionItem.this);
                }
            });
        }

        @Override
        public void onStateChanged(int what, Object context) {
            menuAdapter.notifyItemUpdated(this);
        }
    }

    /**
     * Standard one-column button. icon, title, titleRes and action are protected so subclasses can
     * swap them; the next bind shows the new values.
     */
    public class MenuItem2 extends BaseMenuItem
    {
        protected Integer icon;
        protected String title;
        protected int titleRes;
        protected MenuAction action;
        protected String subtitle;

        /**
         * title fills titleText when non-null, and titleRes fills labelText unless a subtitle is
         * set.
         */
        public MenuItem2(Integer icon, String title, int titleRes, MenuAction action)
        {
            super(2, 1);

            this.icon = icon;
            this.title = title;
            this.titleRes = titleRes;
            this.action = action;
        }

        public MenuItem2(Integer icon, int titleRes, MenuAction action)
        {
            this(icon, null, titleRes, action);
        }

        /**
         * Used for custom web buttons: the subtitle takes the label's place. R.string.Unknown
         * becomes titleRes, but the label never shows it while subtitle is set.
         */
        public MenuItem2(Integer icon, String subtitle, MenuAction action)
        {
            this(icon, null, R.string.Unknown, action);
            this.subtitle = subtitle;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder)
        {
            if (holder instanceof MenuItemViewHolder)
            {
                final MenuItemViewHolder h = (MenuItemViewHolder)holder;

                if (icon != null)
                    h.binding.iconImage.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
                if (title != null)
                    h.binding.titleText.setText(title);
                // The label always gets text on bind: the subtitle if present, otherwise titleRes.
                if (subtitle != null)
                    h.binding.labelText.setText(subtitle);
                else
                    h.binding.labelText.setText(titleRes);

                // The listener reads the action field at click time, so a swapped action takes
                // effect even before the row is rebound.
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        action.run2();
                    }
                });
            }
        }

        @Override
        public void onAttach() {

        }

        @Override
        public void onDetach() {
        }
    }

    /**
     * Enabled unless the permit uploader reports UNAVAILABLE; re-evaluated on UPDATED_STATE
     * events.
     */
    public class PermitsItem extends MenuItem2 implements PermitUploader.Listener
    {
        public PermitsItem()
        {
            super(R.drawable.permits, R.string.Permits, new MenuAction() {
                @Override
                public void run2() {
                    MainActivity a = (MainActivity)getActivity();
                    a.replaceFragmentWithBackStack(R.id.fragment_container, PermitsFragment.newInstance(), "PermitsFragment");
                }
            });

            // Runs before the item is added to items or attached. Its enabled state is therefore
            // already set when the final refreshItems in onCreate runs.
            refreshState();
        }

        @Override
        public void onAttach()
        {
            app.getPermitUploader().addListener(this);
        }

        @Override
        public void onDetach()
        {
            app.getPermitUploader().removeListener(this);
        }

        @Override
        public void onEvent(PermitUploader.Event event, Object args)
        {
            switch(event){
                case UPDATED_STATE:
                    refreshState();
                    break;
            }
        }

        public void refreshState()
        {
            setEnabledState(app.getPermitUploader().getStatus().getState() != PermitUploader.State.UNAVAILABLE);
            menuAdapter.notifyItemUpdated(this);
        }

        /**
         * Status text is shown when permits are critical or have a warning; critical takes the red
         * color over warning's yellow.
         */
        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder)
        {
            super.bindViewHolder(holder);

            if (holder instanceof MenuItemViewHolder)
            {
                final MenuItemViewHolder h = (MenuItemViewHolder)holder;

                boolean critical = app.getPermitUploader().hasCritical();
                boolean warning = app.getPermitUploader().hasWarning();

                h.binding.statusText.setVisibility(critical||warning?View.VISIBLE:View.GONE);
                h.binding.statusText.setTextColor(getResources().getColor(critical?R.color.red:R.color.yellow));
            }
        }
    }

    /**
     * Enabled only while the bank account manager has an account status; every update event
     * re-evaluates it.
     */
    public class FinancesItem extends MenuItem2 implements EventListener<BankAccountManager.UpdateType>
    {
        public FinancesItem()
        {
            super(R.drawable.finance, R.string.Finances, new MenuAction() {
                @Override
                public void run2() {
                    MainActivity a = (MainActivity)getActivity();
                    a.replaceFragmentWithBackStack(R.id.fragment_container, FinancesFragment.newInstance(), "FinancesFragment");
                }
            });

            refreshState();
        }

        @Override
        public void onAttach()
        {
            app.getBankAccountManager().addListener(this);
        }

        @Override
        public void onDetach()
        {
            app.getBankAccountManager().removeListener(this);
        }

        @Override
        public void onEvent(BankAccountManager.UpdateType eventType, Object args)
        {
            refreshState();
        }

        public void refreshState()
        {
            setEnabledState(app.getBankAccountManager().getAccountStatus()!=null);
            menuAdapter.notifyItemUpdated(this);
        }

        /**
         * Repeats the base binding, then sets the status text. blocked uses the blocked text and
         * one color; low_funds and overdraw share the warning text and another color. Any other
         * status, or no status, keeps it hidden.
         */
        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder)
        {
            super.bindViewHolder(holder);

            if (holder instanceof MenuItemViewHolder)
            {
                final MenuItemViewHolder h = (MenuItemViewHolder)holder;
                h.binding.titleText.setText(title);
                h.binding.labelText.setText(titleRes);
                h.binding.statusText.setText(R.string.fm_blocked);
                h.binding.statusText.setVisibility(View.GONE);
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        action.run2();
                    }
                });

                DispatchAccountStatus status = app.getBankAccountManager().getAccountStatus();
                if (status!=null)
                {
                    switch (status.status)
                    {
                        case blocked:
                            h.binding.statusText.setText(R.string.fm_blocked);
                            h.binding.statusText.setTextColor(Color.parseColor("#ff4444"));
                            h.binding.statusText.setVisibility(View.VISIBLE);
                            break;
                        case low_funds:
                            h.binding.statusText.setText(R.string.fm_warning);
                            h.binding.statusText.setTextColor(Color.parseColor("#ffff44"));
                            h.binding.statusText.setVisibility(View.VISIBLE);
                            break;

                        case overdraw:
                            h.binding.statusText.setText(R.string.fm_warning);
                            h.binding.statusText.setTextColor(Color.parseColor("#ffff44"));
                            h.binding.statusText.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Always enabled; onCreate adds it only when session-state flag 32768 is not set.
     */
    public class TransactionsItem extends MenuItem2
    {
        public TransactionsItem()
        {
            super(R.drawable.finance, R.string.Transactions, new MenuAction()
            {
                @Override
                public void run2()
                {
                    MainActivity a = (MainActivity)getActivity();
                    a.replaceFragmentWithBackStack(R.id.fragment_container, TransactionsFragment.newInstance(), "QuebecSRSTransactionsFragment");
                }
            });

            refreshState();
        }

        public void refreshState()
        {
            setEnabledState(true);
            menuAdapter.notifyItemUpdated(this);
        }
    }

    /**
     * Enabled from the session state's showDriverDashboard value. It registers no listener, so
     * that value is read only when the item is built.
     */
    public class StatisticsItem extends MenuItem2
    {
        public StatisticsItem()
        {
            super(R.drawable.dashboard, R.string.Statistics, new MenuAction() {
                @Override
                public void run2() {
                    MainActivity a = (MainActivity)getActivity();
                    a.replaceFragmentWithBackStack(R.id.fragment_container, DashboardFragment.newInstance(), "DriverDashboardFragment");
                }
            });

            refreshState();
        }

        public void refreshState()
        {
            setEnabledState(app.getSessionManager().getSessionState().showDriverDashboard);
            menuAdapter.notifyItemUpdated(this);
        }
    }

    /**
     * Enabled while driver state is 1 or the session state lacks flag 512. lastState starts at 0,
     * so refreshState does nothing while the driver state stays 0, and the item keeps its default
     * enabled state.
     */
    public class ZonesItem extends MenuItem2 implements JobController.StateListener
    {
        private int lastState;

        public ZonesItem()
        {
            super(R.drawable.zones, R.string.Zones, new MenuAction() {
                @Override
                public void run2() {
                    Intent intent = JobQueueActivity.createIntent(getActivity(), 15);
                    startActivity(intent);
                }
            });

            refreshState();
        }

        @Override
        public void onAttach()
        {
            app.getDriverManager().addListener(this);
        }

        @Override
        public void onDetach()
        {
            app.getDriverManager().removeListener(this);
        }

        public void refreshState()
        {
            // Comparing with lastState means only a driver-state change causes a refresh; other
            // updates are ignored.
            if (lastState != app.getDriverManager().getDriverState()) {
                setEnabledState(app.getDriverManager().getDriverState() == 1 || app.getSessionManager().getSessionState().hasFlag(512) == false);
                lastState = app.getDriverManager().getDriverState();
                menuAdapter.notifyItemUpdated(this);
            }
        }

        @Override
        public void onUpdate(int flags, Object context) {
            refreshState();
        }
    }

    /**
     * Enabled while the session manager has an inspection; re-evaluated on every driver-manager
     * update.
     */
    public class InspectionListItem extends MenuItem2 implements JobController.StateListener
    {
        public InspectionListItem()
        {
            super(R.drawable.webpage, R.string.Inspection_list, new MenuAction() {
                @Override
                public void run2() {
                    MainActivity a = (MainActivity)getActivity();
                    a.replaceFragmentWithBackStack(R.id.fragment_container, InspectionResultFragment.newInstance(), "InspectionListResultFragment");
                }
            });

            refreshState();
        }

        @Override
        public void onAttach()
        {
            app.getDriverManager().addListener(this);
        }

        @Override
        public void onDetach()
        {
            app.getDriverManager().removeListener(this);
        }

        public void refreshState()
        {
            setEnabledState(app.getSessionManager().getInspection()!=null);
            menuAdapter.notifyItemUpdated(this);
        }

        @Override
        public void onUpdate(int flags, Object context) {
            refreshState();
        }
    }

    /**
     * Uses the same enabling rule and lastState check as ZonesItem; it opens the job view activity
     * class resolved through DriverApp.resolveClass.
     */
    public class JobViewItem extends MenuItem2 implements JobController.StateListener {
        private int lastState;

        public JobViewItem() {
            super(R.drawable.jobview, R.string.Job_view, new MenuAction() {
                @Override
                public void run2() {
                    Intent i = new Intent(getActivity(), DriverApp.resolveClass(JobViewTabActivity.class));
                    startActivity(i);
                }
            });

            refreshState();
        }

        @Override
        public void onAttach() {
            app.getDriverManager().addListener(this);
        }

        @Override
        public void onDetach() {
            app.getDriverManager().removeListener(this);
        }

        public void refreshState() {
            if (lastState != app.getDriverManager().getDriverState()) {
                setEnabledState(app.getDriverManager().getDriverState() == 1 || app.getSessionManager().getSessionState().hasFlag(512) == false);
                lastState = app.getDriverManager().getDriverState();
                menuAdapter.notifyItemUpdated(this);
            }
        }

        @Override
        public void onUpdate(int flags, Object context) {
            refreshState();
        }
    }

    /**
     * Toggles between a start-shift and an end-shift button. The start set comes from the super
     * constructor and the end set is built here; refreshState picks one of them from the driver
     * state.
     */
    public class StartShiftItem extends MenuItem2 implements JobController.StateListener
    {
        private int startIcon;
        private int startTitleRes;
        private MenuAction startAction;
        private int endIcon;
        private int endTitleRes;
        private MenuAction endAction;
        /**
         * Starts at 2, so the first refreshState applies a set unless the driver state is already
         * 2. In that case the start set from the constructor stays.
         */
        private int lastDriverState = 2;

        public StartShiftItem()
        {
            super(R.drawable.startshift, R.string.Start_shift, new StartShiftAction(MainMenuFragment.this));
            startIcon = icon;
            startTitleRes = titleRes;
            startAction = action;
            endIcon = R.drawable.endshift;
            endTitleRes = R.string.End_shift;
            endAction = new MenuAction() {
                @Override
                public void run2() {
                    // Ending a shift is refused while session-state flag 131072 is set and a job
                    // is active. Otherwise a confirmation dialog resets the driver manager.
                    if (app.getSessionManager().getSessionState().hasFlag(131072) && app.getDriverManager().getActiveJob() != null) {
                        new MessageDialog(getActivity(), R.string._cannot_end_shift_while_job_active, R.string._active_job_preventing_shift_end).show();
                    } else {
                        new ConfirmDialog(getActivity(), R.string.End_Shift, R.string.Are_you_sure_q, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.getDriverManager().reset();
                            }
                        }).show();
                    }
                }
            };

            refreshState();
        }

        @Override
        public void onAttach()
        {
            app.getDriverManager().addListener(this);
        }

        @Override
        public void onDetach()
        {
            app.getDriverManager().removeListener(this);
        }

        /**
         * Driver state 1 selects the end set, and any other value selects the start set. Example:
         * going from 0 to 1 swaps in the end icon, title and action and notifies the row.
         */
        public void refreshState()
        {
            if (lastDriverState != app.getDriverManager().getDriverState()) {
                if (app.getDriverManager().getDriverState() == 1) {
                    icon = endIcon;
                    titleRes = endTitleRes;
                    action = endAction;
                } else {
                    icon = startIcon;
                    titleRes = startTitleRes;
                    action = startAction;
                }

                lastDriverState = app.getDriverManager().getDriverState();
                menuAdapter.notifyItemUpdated(this);
            }
        }

        @Override
        public void onUpdate(int flags, Object context) {
            refreshState();
        }
    }

    /**
     * Opens only http and https URLs and logs a WebButton analytics event after each launch. A URL
     * with no scheme makes compareTo throw, which lands in the catch and shows the generic error
     * toast, as does a failing startActivity.
     */
    void launchWebButton(WebButton btn)
    {
        try
        {
            Uri uri = Uri.parse(btn.url);
            if (("http".compareTo(uri.getScheme()) == 0) || ("https".compareTo(uri.getScheme()) ==0))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                FirebaseAnalytics.getInstance(app).logEvent("WebButton", null);
            }
            else
            {
                Toast.makeText(getActivity(),"Failed to launch: Invalid URL", Toast.LENGTH_LONG).show();
            }
        }
        catch (Throwable ste)
        {
            Toast.makeText(getActivity(),"Failed to trigger: Unknown error", Toast.LENGTH_LONG).show();
            log.warn("Failed to trigger url", ste);
        }
    }

    /**
     * Called only from onCreate, before the adapter is set on a RecyclerView, so adding straight
     * to items needs no notification.
     */
    void addWebButton(final WebButton btn)
    {
        items.add(new MenuItem2(R.drawable.webpage, btn.label, new MenuAction() {
            @Override
            public void run2() {
                launchWebButton(btn);
            }
        }));
    }

    /**
     * Request code matched in onRequestPermissionsResult, where a grant registers the SIP account.
     */
    int sipPermissionRequestCode=1;

    final String sipPermissions[] = {Manifest.permission.USE_SIP};

    /**
     * Skipped when the session is not active. Otherwise it asks for SIP permission only if that
     * permission is missing.
     */
    public void requestSipPermissionIfNeeded() {
        if (app.getSessionManager().isActive()==false) return;

        if (EasyPermissions.hasPermissions(getContext(), sipPermissions) == false) {
            EasyPermissions.requestPermissions(this,
                    app.getString(R.string._sip_permissions_rationale),
                    sipPermissionRequestCode, sipPermissions);
        }
    }

    /**
     * Order matters here. app is read first, and the adapter is created before any item because
     * item constructors call setEnabledState and notifyItemUpdated on it. The final refreshItems
     * aligns every item's visible flag with its enabled state once all listeners are attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DriverApp)getActivity().getApplication();

        menuAdapter = new MenuAdapter(items);
        items.add(new HeaderItem());
        items.add(new SessionItem());
        items.add(new WarningsItem());
        items.add(new StartShiftItem());
        items.add(new JobViewItem());
        items.add(new ZonesItem());

        items.add(new MenuItem2(R.drawable.history, R.string.Shift_History, new MenuAction() {
            @Override
            public void run2() {
                app.getShiftTraceManager().refreshTraces();
                MainActivity a = (MainActivity) getActivity();
                a.replaceFragmentWithBackStack(R.id.fragment_container, ShiftHistoryFragment.newInstance(), "ShiftHistoryFragment");
            }
        }));

	    items.add(new PermitsItem());

        items.add(new FinancesItem());

        // Transactions appear only when session-state flag 32768 is not set; this is decided once,
        // each time the fragment is created.
        if ( !app.getSessionManager().getSessionState().hasFlag(32768))  {
            items.add(new TransactionsItem());
        }

        items.add(new StatisticsItem());

        items.add(new InspectionListItem());

        items.add(new MenuItem2(R.drawable.settings, R.string.Settings, new MenuAction() {
            @Override
            public void run2() {
                Intent i = new Intent(getActivity(), DriverApp.resolveClass(MainPreferenceActivity.class));
                getActivity().startActivityForResult(i, 1234);
            }
        }));

        // What's New is added only when the zone button manager reports new features.
        if (app.getZoneButtonManager().hasNewFeatures())
        {
            items.add(new MenuItem2(R.drawable.news, R.string.Whats_New, new MenuAction() {
                @Override
                public void run2() {
                    MainActivity a = (MainActivity)getActivity();
                    a.replaceFragmentWithBackStack(R.id.fragment_container, NewFeaturesFragment.newInstance(), "NewFeaturesFragment");
                }
            }));
        }

        // Custom buttons from the driver app config are added in config order, only for enabled
        // WebButton entries, after Settings or What's New and before Sign out.
        DriverAppConfig cfg = app.getSessionManager().getDriverAppConfig();
        if (cfg.menus.main_menu!=null)
        {
            if (cfg.menus.main_menu.custom_buttons!=null)
            {
                for (MenuButton m : cfg.menus.main_menu.custom_buttons)
                {
                    if (m instanceof WebButton)
                    {
                        WebButton b=(WebButton)m;
                        if (b.enabled)
                            addWebButton(b);
                    }
                }
            }
        }

        // Uses the same active-job rule as ending a shift; a confirmed sign-out calls stopDongle
        // on the session manager.
        items.add(new MenuItem2(R.drawable.signout, R.string.Sign_out, new MenuAction() {
            @Override
            public void run2() {
                if (app.getSessionManager().getSessionState().hasFlag(131072) && app.getDriverManager().getActiveJob() != null) {
                    new MessageDialog(getActivity(), R.string._cannot_signout_while_job_active, R.string._active_job_preventing_signout).show();
                } else {
                    new ConfirmDialog(getActivity(), R.string.Sign_out, R.string.Are_you_sure_q, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.getSessionManager().stopDongle();
                        }
                    }).show();
                }
            }
        }));

        for(BaseMenuItem item: items)
            item.onAttach();
        menuAdapter.refreshItems();
    }

    /**
     * Warning kinds in a fixed order. The ordinal is both the sort key in warning lists and the
     * low bits of broadcast codes, so reordering or inserting constants changes both. Only
     * WARNING_BGLOC_PERMISSION is not dismissable, and only WARNING_LOST_GPS has a help URL.
     */
    public enum WarningReason
    {
        WARNING_BGLOC_PERMISSION(R.string.warning_reason_bgloc_permission, false),
        WARNING_LOST_GPS(R.string.warning_reason_lost_gps, true, "https://www.vendor.example/en/help/kb/433838"),
        WARNING_APP_KILLED(R.string.warning_reason_app_killed, true);

        /**
         * Number of constants, currently three.
         */
        public static final int COUNT = values().length;
        private final int messageRes;
        private final boolean dismissable;
        private final String helpUrl;

        WarningReason(int messageRes, boolean dismissable) {
            this(messageRes, dismissable, null);
        }

        WarningReason(int messageRes, boolean dismissable, String helpUrl) {
            this.messageRes = messageRes;
	        this.dismissable = dismissable;
	        this.helpUrl = helpUrl;
        }

        public boolean isDismissable() {
            return dismissable;
        }

        public String getHelpUrl() { return helpUrl; }

        /**
         * Sets the top bit when active. Example: WARNING_APP_KILLED gives 2, or 0x80000002 when
         * active, which is negative as an int.
         */
        public int toCode(boolean active) {
            return active ? (0x80000000 | ordinal()) : ordinal();
        }

        public String getMessage(Context ctx) {
            return ctx.getString(messageRes);
        }

        public boolean hasHelpUrl() {
        	return helpUrl != null;
        }

        /**
         * Tests the top bit, so any negative code, including the -1 default, counts as flagged.
         */
        public static boolean hasFlag(int code) { return (code & 0x80000000) != 0; }

        /**
         * Drops the top bit and maps the rest to a constant, or to null when it is beyond the last
         * one. Example: 0x80000001 gives WARNING_LOST_GPS; -1 becomes 0x7fffffff and gives null.
         * The mask keeps the index non-negative.
         */
        public static WarningReason fromCode(int code) {
            WarningReason[] reasons = values();
            code &= 0x7fffffff;
            return code >= reasons.length ? null : reasons[code];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);

        headerAdapter = new HeaderAdapter(getActivity());

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.fragment_main_menu_recycler_view_items);

        recyclerView.addItemDecoration(new MenuItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);
        // A zero change duration stops notifyItemChanged from cross-fading rows, which would
        // otherwise happen on every item refresh.
        recyclerView.getItemAnimator().setChangeDuration(0L);


        // Three columns. The span lookup walks visible items the same way the adapter does, so
        // full-width rows (span 3) sit alone and buttons (span 1) fill three to a row. Positions
        // past the visible items get span 1.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                int dataPosition = 0;

                for (int i=0; i<items.size(); i++)
                {
                    if (items.get(i).isVisible() == false) continue;
                    if  (dataPosition==position)
                    {
                        return items.get(i).getSpanSize();
                    }

                    dataPosition += 1;
                }

                return 1;

            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(menuAdapter);

        deviceIdText = view.findViewById(R.id.fragment_main_menu_text_view_device_id);
        versionText = view.findViewById(R.id.fragment_main_menu_text_view_version);
        debugServerText = view.findViewById(R.id.debugServerText);

	    // The device id line shows only when the session manager has an id.
	    String deviceId = app.getSessionManager().getDeviceId();

	    if (deviceId != null) {
		    deviceIdText.setText(getResources().getString(R.string.Device_ID) + " " + deviceId);
		    deviceIdText.setVisibility(View.VISIBLE);
	    } else {
		    deviceIdText.setVisibility(View.GONE);
	    }

        // The version comes from this package's versionName; a failed lookup hides the line.
        try
        {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText("v" + packageInfo.versionName);
            versionText.setVisibility(View.VISIBLE);
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
            versionText.setVisibility(View.GONE);
        }

       // Runs only after debugServerText is found, because it writes to that view.
       updateDebugServerText();

        requestSipPermissionIfNeeded();

        return view;
    }

    /**
     * Detaches every item, removing the manager listeners registered in onCreate.
     */
    @Override
    public void onDestroy() {
        for(BaseMenuItem item: items)
            item.onDetach();

        super.onDestroy();
    }

    /**
     * Unregisters the receiver registered in onResume, so warning broadcasts are handled only
     * while the fragment is resumed. onResume then rebuilds warnings from the app's stored events.
     */
    @Override
    public void onPause() {
        app.unregisterReceiver(warningReceiver);
        super.onPause();
    }

    /**
     * Code 420 comes from StartShiftAction's background-location request, and a grant opens the
     * new-shift screen. A grant for the SIP code registers the SIP account. Other codes and
     * denials do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 420 && EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            MainActivity a = (MainActivity)getActivity();
            a.replaceFragmentWithBackStack(R.id.fragment_container, NewShiftFragment.newInstance(), "NewShiftFragment");
        }  else if (requestCode == sipPermissionRequestCode && EasyPermissions.hasPermissions(getContext(), sipPermissions)) {
            app.getSipBackend().registerAccount();
        }
    }

    /**
     * Registers the warning receiver as not exported, so other apps cannot deliver to it. It then
     * calls LocationLossReceiver.sendSpoofBroadcast and refreshes the debug text and the warnings.
     */
    @Override
    public void onResume() {
        super.onResume();
        app.registerReceiver(warningReceiver, warningFilter, Context.RECEIVER_NOT_EXPORTED);
      LocationLossReceiver.sendSpoofBroadcast(getContext());
      updateDebugServerText();
    }

}
