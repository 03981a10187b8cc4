/*
 * Concrete widget provider using the shared battery drawing unchanged.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.receivers;

public class VaultDroidBatteryAppWidgetProvider extends BaseVaultDroidBatteryAppWidgetProvider {
}
