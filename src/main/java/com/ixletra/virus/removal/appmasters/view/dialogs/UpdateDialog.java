/*
 * Presents an available update from an AppUpdater and lets the user start it or dismiss it.
 * onCreate fills the header and content from the updater's update info, keeping the layout's own
 * text for any field that is null. The check button calls update before closing.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.updater.core.client.AppUpdater;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {

	private Context context;

	/**
	 * Must carry update info by the time the dialog is created, since onCreate calls getUpdateInfo
	 * and reads from it without a null check.
	 */
	private AppUpdater updater;

	public UpdateDialog(final Context context, AppUpdater updater) {
		super(context, R.style.ProcessCleanDialog);
		this.context = context;
		this.updater = updater;
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update);
		TextView updateCancel = (TextView) findViewById(R.id.update_cancel);
		TextView updateCheck = (TextView) findViewById(R.id.update_check);
		updateCancel.setOnClickListener(this);
		updateCheck.setOnClickListener(this);

		if (updater.getUpdateInfo().getDescription() != null) {
			((TextView)findViewById(R.id.update_content)).setText(updater.getUpdateInfo().getDescription());
		}
		if (updater.getUpdateInfo().getTitle() != null) {
			((TextView)findViewById(R.id.update_header)).setText(updater.getUpdateInfo().getTitle());
		}

		FontHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{
				R.id.update_title,
				R.id.update_header,
				R.id.update_cancel,
				R.id.update_check,
				R.id.update_content
		});

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.update_check:
                // update is called before dismiss, so whatever it does on this thread finishes
                // while the dialog is still showing.
                updater.update();
				dismiss();
				break;
			// Cancel only dismisses the dialog; the updater is not told.
			case R.id.update_cancel:
				dismiss();
				break;
		}
	}
}
