/*
 * Connects the three views of one inflated tab layout to the fields of a
 * JobViewTabActivity.TabView, and disconnects them again through the ButterKnife Unbinder
 * contract.
 */
package com.cyridor.dispatch.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyridor.dispatch.x.R;

import butterknife.internal.Utils;

public class JobViewTabActivity$TabView_ViewBinding implements Unbinder
{
	private JobViewTabActivity.TabView target;
	/**
	 * Each view is looked up by id under source and cast to the given class; the optional lookup
	 * leaves a field null when the id is absent, instead of failing.
	 */
	public JobViewTabActivity$TabView_ViewBinding(JobViewTabActivity.TabView target, View source)
	{
		this.target = target;
		target.tabLayout = Utils.findOptionalViewAsType(source, R.id.tabLayout, "field 'tabLayout'", LinearLayout.class);
		target.tabImage = Utils.findOptionalViewAsType(source, R.id.tabImage, "field 'tabImage'", ImageView.class);
		target.tabText = Utils.findOptionalViewAsType(source, R.id.tabText, "field 'tabText'", TextView.class);
	}

	@Override
	public void unbind()
	{
		JobViewTabActivity.TabView target = this.target;
		// The binding can be cleared only once: target is nulled first, so a second unbind call
		// throws.
		if(target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		target.tabLayout = null;
		target.tabImage = null;
		target.tabText = null;
	}
}
