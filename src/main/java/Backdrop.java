/*
 * Draws a loading progress bar over a background image, either as its own canvas repainted by a
 * polling thread or into an off-screen buffer. Callers reset the counters and call advance once
 * per step. Each advance raises _repaintBackdrop, which run polls to repaint. drawProgress draws
 * nothing while that flag is clear. When _running turns false, run restores the screen that was
 * shown before.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class Backdrop extends Canvas implements Runnable
{
    MIDlet _cMIDlet;
    Displayable _currentDisplayable;

    static Image _background = Image.createImage(128, 149);
    static Image _backdropBuffer = Image.createImage(128, 149);
    static boolean _running;
    static boolean _repaintBackdrop;
    static boolean _backgroundChanged = false;

    static int _progress;
    static int _total = 44;
    static int _oldBarWidth = 0;

    public Backdrop(MIDlet cMIDlet)
    {
        _cMIDlet = cMIDlet;
    }

    public static void reset()
    {
        _progress = 0;
        _total = 44;
        _repaintBackdrop = true;
    }

    public static void stop()
    {
        _running = false;
        _repaintBackdrop = false;
    }

    /**
     * drawProgress divides by this value, so it must not be zero.
     */
    public static void setTotal(int total)
    {
        _total = total;
    }

    public static void setBackground(Image image)
    {
        _backgroundChanged = true;
        _background = image;
    }

    public static Image renderBuffer()
    {
        // Raised first because drawProgress returns early while the flag is clear, then lowered so
        // the run loop does not repaint the same state again.
        _repaintBackdrop = true;
        drawProgress(_backdropBuffer.getGraphics());
        _repaintBackdrop = false;
        return _backdropBuffer;
    }

    public void run()
    {
        // Remembered so it can be put back once _running is cleared.
        _currentDisplayable = Display.getDisplay(_cMIDlet).getCurrent();
        Display.getDisplay(_cMIDlet).setCurrent(this);

        while (_running)
        {
            if (_repaintBackdrop)
            {
                repaint();
                serviceRepaints();
                _repaintBackdrop = false;
            }
            Thread.yield();
        }

        Display.getDisplay(_cMIDlet).setCurrent(_currentDisplayable);
    }

    public static void advance()
    {
        _progress++;
        _repaintBackdrop = true;
    }

    protected void paint(Graphics g)
    {
        drawProgress(g);
    }

    public static void drawProgress(Graphics g)
    {
        if (!_repaintBackdrop)
        {
            return;
        }

        g.drawImage(_background, 0, 0, Graphics.LEFT | Graphics.TOP);

        _backgroundChanged = false;

        int numBlocks = 17;
        int width = 4;
        int height = 4;

        // Integer share of 17 blocks; for example, progress 22 of total 44 gives 17*22/44 = 8 lit
        // blocks, then clamped to 0..17.
        int barWidth = (numBlocks * _progress) / _total;

        if (barWidth < 0) {barWidth = 0;}
        if (barWidth > numBlocks) {barWidth = numBlocks;}
        
        if (_oldBarWidth != barWidth)
        {
            GameScreen.redrawFlags = GameScreen.redrawFlags | 2;
        }

        // outline
        g.setColor(0x770000);
        // At a 5-pixel pitch the 17 blocks span x 22 to 106 and y 100 to 103, inside this 20..107
        // by 98..105 outline.
        g.drawRect(20, 98, 87, height + 3);

        // background
        g.setColor(0x330000);

        for (int i = 0; i < numBlocks; i++)
        {
            g.fillRect(22 + i * (width + 1),
                100,
                width,
                height);
        }

        // Zeroed so the lit pass starts at the first block, since the dark pass above has just
        // covered every block.
        _oldBarWidth = 0;

        // foreground
        g.setColor(0xCC0000);

        for (int i = _oldBarWidth; i < barWidth; i++)
        {
            g.fillRect(22 + i * (width + 1),
                100,
                width,
                height);
        }

        _oldBarWidth = barWidth;

        GameScreen.redrawFlags = 0;
    }
}
