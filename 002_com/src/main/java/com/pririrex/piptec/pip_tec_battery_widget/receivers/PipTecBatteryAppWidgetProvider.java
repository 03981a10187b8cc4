/*
 * Declares a battery app widget provider that inherits all of its behaviour from
 * VaultDroidBatteryAppWidgetProvider and adds nothing of its own.
 */
package com.pririrex.piptec.pip_tec_battery_widget.receivers;

import com.pririrex.libs.app_widgets.vault_droid_battery.receivers.VaultDroidBatteryAppWidgetProvider;

public class PipTecBatteryAppWidgetProvider extends VaultDroidBatteryAppWidgetProvider {
}
