/*
 * 2x2 widget provider variant; all behaviour comes from VaultDroidBatteryAppWidgetProvider.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.receivers;

public class VaultDroidBatteryAppWidgetProvider_2x2 extends VaultDroidBatteryAppWidgetProvider {
}
