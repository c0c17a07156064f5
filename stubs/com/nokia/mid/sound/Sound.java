package com.nokia.mid.sound;

// Stand-in for the Nokia sound API: the emulated phone has no Nokia tone player, so a sound only
// keeps its playing or stopped state and makes no noise.
public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
    }

    public void setGain(int gain)
    {
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
