/*
 * App bar behavior that joins a nested scroll only when the given recycler view uses a
 * LinearLayoutManager and its adapter holds more than two items. In every other case it declines
 * the scroll at its start, so the app bar does not react to it.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class ScrollBehavior extends AppBarLayout.Behavior {
    public final RecyclerView recyclerView;

    public ScrollBehavior(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onStartNestedScroll(
            CoordinatorLayout parent,
            AppBarLayout child,
            View directTargetChild,
            View target,
            int axes,
            int type
    ) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A missing layout manager, or one that is not linear, declines the scroll.
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) return false;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // A missing adapter declines, and so does a short list: with 2 items this returns false,
        // while with 3 the default AppBarLayout check decides.
        if (adapter == null || adapter.getItemCount() <= 2) return false;
        return super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type);
    }
}
