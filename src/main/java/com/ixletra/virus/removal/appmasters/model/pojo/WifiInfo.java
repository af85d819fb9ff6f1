/*
 * ActiveAndroid row in table checked_wifi recording a network by its required SSID and BSSID.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "checked_wifi")
public class WifiInfo extends Model {
    @Column(name = "ssid" , notNull = true)
    public String ssid;
    @Column(name = "bssid" , notNull = true)
    public String bssid;
}
