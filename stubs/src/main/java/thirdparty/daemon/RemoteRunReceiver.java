// Plain stand-in for a receiver of the keep-alive daemon library (not served by any registry): does nothing.
package thirdparty.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteRunReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
