// Plain stand-in for the keep-alive daemon library (MarsDaemon-style, not served by any registry): keeps its
// configuration and starts nothing (the real one forks native watchdog processes).
package com.third.marsdaemon;

import android.content.Context;

public class DaemonClient {
    private final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
    }
}
