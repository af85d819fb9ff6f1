// Plain stand-in for a service of the keep-alive daemon library (not served by any registry): does nothing.
package thirdparty.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DaemonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
