// Stand-in for the Nokia UI API's device control (not served by any registry): the emulated
// device has no vibrator, so there is nothing to stop.
package com.nokia.mid.ui;

public final class DeviceControl
{
	private DeviceControl()
	{
	}

	public static void stopVibra()
	{
	}
}
