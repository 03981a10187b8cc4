/*
 * 3x3 widget provider variant; all behaviour comes from VaultDroidBatteryAppWidgetProvider.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.receivers;

public class VaultDroidBatteryAppWidgetProvider_3x3 extends VaultDroidBatteryAppWidgetProvider {
}
