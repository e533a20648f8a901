/*
 * Callbacks that settings sub-views call on their host: menu, close, restart, HiFi setup.
 */
package com.philips.airstudio.settings.interfaces;

public interface SettingsController {

	void toMenuView();

	void closeDialog();

	void restartActivity();

	void setupHiFi();

}
