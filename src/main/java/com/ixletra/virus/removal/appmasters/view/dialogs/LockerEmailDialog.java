/*
 * Collects an email address typed twice, checks it, and saves it to preferences. On confirm, the
 * first entry must pass the email check and match the second exactly; otherwise a toast explains
 * the problem and the dialog stays open. After saving, the dialog closes and posts a
 * send-password-mail event, but only in COVER_VIEW mode. It then passes the stored data string
 * back to the listener once. Callers set the mode, listener and data beforehand.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.helper.ToastUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.model.event.SendPasswordMailEvent;
import de.greenrobot.event.EventBus;
import thirdparty.locker.util.PrefsEditor;

public class LockerEmailDialog extends AlertDialog implements
        View.OnClickListener {

    public enum EmailMode {
        NORMAL,COVER_VIEW,
    }

    /**
     * NORMAL by default; COVER_VIEW also posts the mail event after a save.
     */
    private EmailMode mode = EmailMode.NORMAL;

	public LockerEmailDialog(Context context) {
		super(context, R.style.ShortcutDialog);
		getWindow().setWindowAnimations(R.style.dialog_animation);
	}

    private EmailSetListener listener;

    /**
     * Opaque to this dialog; it is handed unchanged to onEmailSetSuc after a successful save.
     */
    private String data;

    public interface EmailSetListener {
        public void onEmailSetSuc(String data);
    }

    public void setListener(EmailSetListener listener) {
        this.listener = listener;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locker_email);
        this.findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
		FontHelper.setFontTypeTransation(getWindow().getDecorView(),
				new int[] { R.id.set_security_email_Confirm });
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_security_email_Confirm:
            EditText edit1st = (EditText) findViewById(R.id.email_set_1st);
            EditText edit2nd = (EditText) findViewById(R.id.email_set_2nd);
            String email1st = edit1st.getText().toString();
            String email2nd = edit2nd.getText().toString();

            // Only the first entry is checked for format; the equality test below makes the second
            // entry satisfy it too.
            if (!StringUtils.isEmail(email1st)) {
                ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips2), Toast.LENGTH_SHORT);
                return;
            }

            // The comparison is exact, with no trimming or case folding, so entries that differ
            // only in letter case or by a trailing space count as a mismatch.
            if (!email1st.equals(email2nd)) {
                ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips3),Toast.LENGTH_SHORT);
                return;
            }

            PrefsEditor emlSetHelper = new PrefsEditor(ApplicationEx
                        .getInstance());
            // The address is saved before the event is posted and the listener is called, so it is
            // already stored when they run.
            emlSetHelper.putString(R.string.pref_key_lock_emailaddr, email1st);

            ToastUtils.showToast(ResourceUtils.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);
            this.dismiss();
            if (mode == EmailMode.COVER_VIEW) {
                EventBus.getDefault().post(new SendPasswordMailEvent(null));
            }
            if (listener != null) {
                listener.onEmailSetSuc(data);
                // Clearing the listener means a second successful confirm would not call it again.
                listener = null;
            }
			break;
		default:
			break;
		}
	}

    public void setMode(EmailMode mode) {
        this.mode = mode;
    }

    @Override
    public void onBackPressed() {
        this.dismiss();
    }

}
