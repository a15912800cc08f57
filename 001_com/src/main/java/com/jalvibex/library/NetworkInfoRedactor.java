/*
 * Overwrites identifying fields of Wi-Fi and cellular network info in place with fixed placeholder
 * values; redact picks the variant by runtime type and does nothing for null or other subtypes.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;

public abstract class NetworkInfoRedactor {

  public static void redactCellular(CellularNetworkInfo cond) {
    if (cond == null) return;

    // Only non-empty fields are replaced, so null or empty values stay as they are; the country
    // and network codes get fixed digit strings rather than text.
    if (!StringUtils.isNullOrEmpty(cond.NetworkOperatorName)) {
      cond.NetworkOperatorName = "<redacted>";
    }

    if (!StringUtils.isNullOrEmpty(cond.MobileCountryCode)) {
      cond.MobileCountryCode = "001";
    }

    if (!StringUtils.isNullOrEmpty(cond.MobileNetworkCode)) {
      cond.MobileNetworkCode = "01";
    }
  }

  public static void redactWifi(WifiNetworkInfo wifi) {
    if (wifi == null) return;

    if (!StringUtils.isNullOrEmpty(wifi.Ssid)) {
      wifi.Ssid = "<redacted>";
    }

    if (!StringUtils.isNullOrEmpty(wifi.Bssid)) {
      wifi.Bssid = "<redacted>";
    }
  }

  public static void redact(GeneralNetworkInfo info) {
    if (info instanceof WifiNetworkInfo) {
      redactWifi((WifiNetworkInfo) info);
    } else if (info instanceof CellularNetworkInfo) {
      redactCellular((CellularNetworkInfo) info);
    }
  }
}
