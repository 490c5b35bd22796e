/*
 * Base activity that shows a bottom-anchored, full-width sheet of selectable rows plus a cancel
 * button. Subclasses supply the items, the row layout and view holder for each view type, and the
 * reactions to a selection or to cancel through the abstract hooks. Items are reloaded into
 * ChoiceAdapter on every onResume. A tap on a row is pushed into the adapter's PublishSubject and
 * reaches onItemSelected on the main thread through the subscription made in onCreate and disposed
 * in onDestroy. The list starts hidden and slides up from below once layout gives it a height.
 */
package com.cyridor.driver.app.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.context.DriverAppActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class ChoiceListActivity extends DriverAppActivity {
    /**
     * A row model: getViewType picks the layout and holder, and bindTo fills a holder of the
     * matching class.
     */
    public interface ChoiceItem<V extends ChoiceViewHolder> {
        public int getViewType();

        public void bindTo(V viewHolder);
    }

    public static abstract class ChoiceViewHolder extends RecyclerView.ViewHolder {

        public ChoiceViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The raw ChoiceItem call leaves the holder type unchecked at compile time; an item must
         * only reach a holder of the class it declares, or the cast fails at runtime.
         */
        public void bind(ChoiceItem item) {
            item.bindTo(this);
        }
    }

    public static void slideOut(View v) {
        // Zero duration with fillAfter shifts the view down by its current height at once; before
        // the first layout the height is 0, so the shift is zero.
        TranslateAnimation anim = new TranslateAnimation(0,0,0,v.getHeight());
        anim.setDuration(0);
        anim.setFillAfter(true);
        v.startAnimation(anim);
        v.setVisibility(View.GONE);
    }

    public static void slideIn(View v) {
        // The view starts one view-height below its place and, after a 50 ms delay, slides back to
        // offset 0 over 250 ms.
        TranslateAnimation anim = new TranslateAnimation(0,0,v.getHeight(),0);
        anim.setStartOffset(50);
        anim.setDuration(250);
        anim.setFillAfter(true);
        v.startAnimation(anim);
        anim.setInterpolator(new DecelerateInterpolator());
        v.setVisibility(View.VISIBLE);
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = 0;
            outRect.right = 0;
            // Each row gets the gap below it and only adapter position 0 also gets it above, so
            // neighbouring rows are one gap apart rather than two; with 8 px and three rows the
            // list has 8 px above row 0 and after each row.
            outRect.bottom = spacing;
            if(parent.getChildAdapterPosition(view)==0) {
                outRect.top = spacing;
            }
        }
    }


    protected abstract List<? extends ChoiceItem> loadItems();
    protected abstract int getItemLayoutRes(int viewType);
    protected abstract ChoiceListActivity.ChoiceViewHolder createViewHolder(View view, int viewType);
    protected abstract void onItemSelected(ChoiceListActivity.ChoiceItem item);
    protected abstract void onCancel();

    public class ChoiceAdapter extends RecyclerView.Adapter<ChoiceViewHolder>  {
        /**
         * List order is display order; positions from RecyclerView index straight into it for
         * binding and view type.
         */
        private List<ChoiceItem> items = new ArrayList<>();

        /**
         * A PublishSubject delivers only clicks made after subscribing; hide() exposes it as a
         * plain Observable that cannot be cast back to push events.
         */
        private final io.reactivex.subjects.PublishSubject<ChoiceItem> clickRelay = io.reactivex.subjects.PublishSubject.create();


        public void addItems(List<ChoiceItem> newItems) {
            int size = items.size();
            items.addAll(newItems);
            notifyItemRangeInserted(size, items.size());
        }

        public void clearItems() {
            items.clear();
            // A full data-set change notifies without per-item animations.
            notifyDataSetChanged();
        }

        public io.reactivex.Observable<ChoiceItem> getClickStream() {
            return clickRelay.hide();
        }

        @Override
        public void onBindViewHolder(ChoiceViewHolder holder, int position) {
            // The item is captured at bind time and the listener is replaced on every bind, so a
            // recycled row emits the item it currently shows.
            final ChoiceItem item = items.get(position);
            holder.bind(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickRelay.onNext(item);
                }
            });
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed so the layout's params resolve, with attachToRoot false because
            // RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutRes(viewType), parent, false);
            return ChoiceListActivity.this.createViewHolder(view, viewType);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The value returned here is the viewType later handed to getItemLayoutRes and
            // createViewHolder.
            return items.get(position).getViewType();
        }
    }

    @BindView(R.id.itemRecycler)
    RecyclerView itemRecycler;

    @BindView(R.id.cancelButton)
    Button cancelButton;

    /**
     * Created at construction, so it already exists when onCreate attaches it and onResume fills
     * it.
     */
    private ChoiceListActivity.ChoiceAdapter adapter = new ChoiceListActivity.ChoiceAdapter();

    private io.reactivex.observers.DisposableObserver subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choice_list);

        // Fills the @BindView fields; it must run after setContentView and before those fields are
        // used.
        ButterKnife.bind(this);

        Window window = this.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Bottom gravity with match-parent width pins the window along the lower edge across the
        // full width.
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        itemRecycler.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        itemRecycler.setLayoutManager(linearLayoutManager);
        itemRecycler.setNestedScrollingEnabled(false);

        RecyclerView.ItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(1000);
        itemRecycler.setItemAnimator(itemAnimator);

        // 8 dp is converted to pixels with the display density; at density 2.0 that gives 16 px of
        // spacing.
        itemRecycler.addItemDecoration(new SpacingDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())));

        // Observing on the main thread lets onItemSelected update views or finish the activity
        // directly.
        subscription = adapter.getClickStream()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<ChoiceItem>() {
                    @Override
                    public void onNext(ChoiceItem item) {
                        onItemSelected(item);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Hidden first, so the list only becomes visible through slideIn.
        slideOut(itemRecycler);

        // Global layout fires on every layout pass; while the list height is 0 the listener stays
        // registered, and the first pass with a positive height unregisters it, with slideIn
        // called on each pass including that last one.
        itemRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (itemRecycler.getHeight() > 0) {
                    itemRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                slideIn(itemRecycler);
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Disposing stops clicks from reaching onItemSelected after destroy; it relies on onCreate
        // having set the subscription.
        subscription.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first makes a return to the activity reload the list instead of appending
        // duplicates.
        adapter.clearItems();
        List<? extends ChoiceItem> items = loadItems();
        // A null or empty list shows a short toast and closes the activity without showing rows.
        if(items==null || items.size() == 0) {
            Toast.makeText(this, R.string.Nothing_to_display, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The unchecked cast widens the wildcard list; addItems only reads from it, so nothing
        // foreign is inserted into it.
        adapter.addItems((List<ChoiceItem>) items);
    }
}
