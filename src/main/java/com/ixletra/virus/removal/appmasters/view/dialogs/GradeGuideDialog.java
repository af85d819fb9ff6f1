/*
 * Asks the user to rate now or defer, and reports the choice through the ConfirmDialog listener.
 * The confirm button reports ok. The later button and any cancel, by back or by a touch outside,
 * report cancel. Each path then calls hideDialog, which dismisses the dialog and drops the
 * listener.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;

public class GradeGuideDialog extends ConfirmDialog
		implements DialogInterface.OnCancelListener, View.OnClickListener {
    public GradeGuideDialog(Context context, ConfirmListener listener) {
		super(context, listener);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);		
		// Outside touches and back both lead to onCancel below, which reports them the same way as
		// the later button.
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.dialog_guide_grade);
		Button btnMaybeLater = (Button) findViewById(R.id.btn_gp_guide_grade_back);
		Button btnGrade = (Button) findViewById(R.id.btn_gp_guide_grade_confirm);
		btnMaybeLater.setOnClickListener(this);
		btnGrade.setOnClickListener(this);
		setOnCancelListener(this);
		FontHelper.setFontTypeTransation(getWindow().getDecorView(), new int[] {
			R.id.tv_gp_guide_grade_title, R.id.tv_gp_guide_grade_content
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_gp_guide_grade_back:
			responseCancel();
			hideDialog();
			break;
		case R.id.btn_gp_guide_grade_confirm:
			responseOk();
			hideDialog();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		responseCancel();
		hideDialog();
	}
}
