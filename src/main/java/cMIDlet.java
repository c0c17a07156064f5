/*
 * Creates one GameScreen, keeps static handles to it and to this MIDlet, and forwards the start,
 * pause and destroy callbacks to resume, pause and clear it.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    static cMIDlet instance;
    static GameScreen gameScreen;

    public cMIDlet()
  {
      instance = this;

      gameScreen = new GameScreen();
    }

    public void startApp()
  {
      gameScreen.resumeRendering();

  }

  public void pauseApp()
  {
      gameScreen.pauseRendering();

  }

  public void destroyApp(boolean unconditional)
  {
      gameScreen.clearDisplay();
      notifyDestroyed();
  }
}
