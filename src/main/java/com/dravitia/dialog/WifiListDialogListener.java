/*
 * Callback that receives the Wi-Fi device chosen for login.
 */
package com.dravitia.dialog;

import com.dravitia.model.WifiDeviceInfo;

public interface WifiListDialogListener {
    void devLogin(WifiDeviceInfo device);
}
