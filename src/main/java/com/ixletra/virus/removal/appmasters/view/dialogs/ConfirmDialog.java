/*
 * Base dialog that holds an optional ok/cancel listener; subclasses call responseOk or
 * responseCancel to report a choice and hideDialog to close.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.app.Dialog;
import android.content.Context;

public class ConfirmDialog extends Dialog {

	public interface ConfirmListener {
		public void onOk();
		public void onCancel();
	};
	
	protected ConfirmListener listener;

	public ConfirmDialog(Context context, ConfirmListener listener) {
		super(context);
		this.listener = listener;
	}
	
	protected final void responseCancel() {
		if (listener != null) {
			listener.onCancel();
		}
	}
	
	protected final void responseOk() {
		if (listener != null) {
			listener.onOk();
		}
	}
	
	protected final void hideDialog() {
		dismiss();
		// Clearing the listener after dismissing means response calls made after hiding do
		// nothing.
		listener = null;
	}
}
