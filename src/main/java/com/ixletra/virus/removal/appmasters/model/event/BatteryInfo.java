/*
 * Holds one battery reading. Voltage and scale are filled afterwards through setters that return
 * this, so calls can chain.
 */
package com.ixletra.virus.removal.appmasters.model.event;

public class BatteryInfo {
    public int level;
    public boolean charging = false;
    public int status = -1;
    public int voltage;
    public int scale;

    public BatteryInfo(int level, boolean charging, int status) {
        this.level = level;
        this.charging = charging;
        this.status = status;
    }

    public BatteryInfo setVoltage(int voltage) {
        this.voltage = voltage;
        return this;
    }

    /**
     * Returns level unchanged, without applying scale.
     */
    public int batteryPercent() {
        return level;
    }

    public BatteryInfo setScale(int scale) {
        this.scale = scale;
        return this;
    }
}
