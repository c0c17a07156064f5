package com.nokia.mid.ui;

// Stand-in for the Nokia UI API's DeviceControl: the emulated phone has no vibrator, so this
// does nothing.
public class DeviceControl
{
    public static void startVibra(int freq, long duration)
    {
    }
}
