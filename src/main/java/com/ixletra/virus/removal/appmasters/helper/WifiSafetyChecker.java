package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Safety checks of the Wi-Fi network the device is on, from the Wi-Fi state, the DHCP lease, the
 * ARP table and the trusted certificates.
 */
public class WifiSafetyChecker {
    /** Where the kernel's ARP table is read; tests may point it at a file of their own. */
    static String arpTablePath = "/proc/net/arp";

    private static final String NO_MAC = "00:00:00:00:00:00";

    private final WifiManager wifiManager;

    public WifiSafetyChecker(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private WifiInfo connection() {
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * The current network's security: -1 unknown (or no Wi-Fi), 0 open, 1 WEP, 2 WPA/WPA2
     * personal, 3 enterprise, 4 WPA3.
     */
    public int getEncryptionType() {
        WifiInfo info = connection();
        if (info == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return encryptionFromScan(info.getBSSID());
        }
        switch (info.getCurrentSecurityType()) {
            case WifiInfo.SECURITY_TYPE_OPEN:
            case WifiInfo.SECURITY_TYPE_OWE:
                return 0;
            case WifiInfo.SECURITY_TYPE_WEP:
                return 1;
            case WifiInfo.SECURITY_TYPE_PSK:
                return 2;
            case WifiInfo.SECURITY_TYPE_EAP:
            case WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE:
            case WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT:
                return 3;
            case WifiInfo.SECURITY_TYPE_SAE:
                return 4;
            default:
                return encryptionFromScan(info.getBSSID());
        }
    }

    /** The security of the access point from the last scan, when the connection does not tell. */
    private int encryptionFromScan(String bssid) {
        if (bssid == null) {
            return -1;
        }
        List<ScanResult> results = wifiManager.getScanResults();
        if (results == null) {
            return -1;
        }
        for (ScanResult result : results) {
            if (bssid.equalsIgnoreCase(result.BSSID)) {
                String caps = result.capabilities == null ? "" : result.capabilities;
                if (caps.contains("SAE")) {
                    return 4;
                } else if (caps.contains("EAP")) {
                    return 3;
                } else if (caps.contains("PSK")) {
                    return 2;
                } else if (caps.contains("WEP")) {
                    return 1;
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * True when DNS is safe: no DNS server from the DHCP lease is another machine of the local
     * network than the gateway (a rogue LAN host answering DNS is how lookups get hijacked).
     */
    @SuppressWarnings("deprecation")
    public boolean checkDns() {
        DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0 || dhcp.netmask == 0) {
            return true;
        }
        return !isRogueLanHost(dhcp.dns1, dhcp) && !isRogueLanHost(dhcp.dns2, dhcp);
    }

    private static boolean isRogueLanHost(int dns, DhcpInfo dhcp) {
        boolean onLan = (dns & dhcp.netmask) == (dhcp.ipAddress & dhcp.netmask);
        return dns != 0 && onLan && dns != dhcp.gateway;
    }

    /**
     * True when ARP spoofing is found: another address of the ARP table answers with the
     * gateway's hardware address.
     */
    @SuppressWarnings("deprecation")
    public boolean checkArp() {
        DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return false;
        }
        String gateway = ipToString(dhcp.gateway);
        Map<String, String> macByIp = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTablePath))) {
            reader.readLine(); // the header line
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, flags, HW address, mask, device
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && !NO_MAC.equals(columns[3])) {
                    macByIp.put(columns[0], columns[3].toLowerCase());
                }
            }
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
        String gatewayMac = macByIp.get(gateway);
        if (gatewayMac == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : macByIp.entrySet()) {
            if (!entry.getKey().equals(gateway) && entry.getValue().equals(gatewayMac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when HTTPS can be intercepted without warnings: a certificate authority was added by
     * the user to the trusted ones, which is what interception proxies need.
     */
    public boolean checkHttpsHook() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                if (aliases.nextElement().startsWith("user:")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    public String getBSSID() {
        WifiInfo info = connection();
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    public String getSSID() {
        WifiInfo info = connection();
        return info == null ? "" : convertValidString(info.getSSID());
    }

    /**
     * An SSID as shown to the user: without the quotes Android puts around it; "" for none.
     */
    public static String convertValidString(String ssid) {
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** DhcpInfo keeps IPv4 addresses as ints with the first byte lowest. */
    private static String ipToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
