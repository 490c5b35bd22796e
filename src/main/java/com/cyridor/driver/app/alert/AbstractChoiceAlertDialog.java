/*
 * Shows a title and message from resource ids in the choice layout, with either a lone OK button
 * or a No/Yes pair as okOnly picks. OK and Yes pass the click to the supplied listener and then
 * close the dialog, while No cancels it without calling the listener. setUpViews uses the view
 * fields that bindViews fills through ButterKnife.
 */
package com.cyridor.driver.app.alert;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.dispatch.x.R;

import dialogs.BaseAlertDialog;

public abstract class AbstractChoiceAlertDialog extends BaseAlertDialog
{
	@BindView(R.id.titleText)
	TextView titleText, messageText;
	@BindView(R.id.noButton)
	Button noButton,yesButton,okButton;

	private int titleResId;
	private int messageResId;
	private View.OnClickListener clickListener;
	private boolean okOnly;


	public AbstractChoiceAlertDialog(Activity activity,int titleResId,int messageResId,View.OnClickListener clickListener ,boolean okOnly)
	{
		super(activity,R.layout.alert_dialog_choice);
		this.titleResId = titleResId;
		this.messageResId = messageResId;
		this.clickListener = clickListener;
		this.okOnly = okOnly;
	}

	@Override
	final protected void bindViews(View v)
	{
		ButterKnife.bind(this,v);
	}

	@Override
	protected void onCancelled() {

	}

	@Override
	protected void onClosed() {

	}

	@Override
	protected void setUpViews() {
		titleText.setText(this.titleResId);
		messageText.setText(this.messageResId);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDialog();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchClick(v);
				closeDialog();
			}
		});
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchClick(v);
				closeDialog();
			}
		});
		// Only one button set stays visible: okOnly hides No and Yes, otherwise OK is hidden.
		if (okOnly)
		{
			noButton.setVisibility(View.GONE);
			yesButton.setVisibility(View.GONE);
		}
		else
		{
			okButton.setVisibility(View.GONE);
		}
	}

	public void dispatchClick(View v)
	{
		// With a null listener, OK and Yes simply close the dialog.
		if (clickListener!=null)clickListener.onClick(v);
	}
}
