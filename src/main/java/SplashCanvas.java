/*
 * Shows a start-up splash: start2 launches one thread, whose run makes this canvas current and
 * then either plays a timed stripe animation or paints the logo once. paint stores its Graphics in
 * the static graphics field and dispatches on state, so the static drawing helpers work only
 * during a paint call. The animation repaints while advancing step from -1, and at step 19 it sets
 * state to 2, so the remaining frames show the logo.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class SplashCanvas extends Canvas implements Runnable
{
    MIDlet _cMIDlet;
    static Image _logo;
    static Graphics graphics;

    public static boolean animated = false;
    public static boolean shown = false;
    public static boolean started = false;

    public static int screenHeight;
    public static int screenWidth;

    public static int state;
    static Random rand = new Random();
    long time;
    static int midY = screenHeight / 2 - 10;
    static int baseY = screenHeight / 2 + 20;
    static int step = -1;
    static int[] colors = 
    {
        0x333300, 0x663300, 0xCC6600, 0xFF6633,
        0xFFFFFF, 0xFFFFFF,
        0xFFFFFF, 0xFFFFFF
    };
    /**
     * Left and right insets for 20 rows of each of 8 colours: 8*20*2 = 320 entries.
     */
    static int[] heights = new int[320];

    public SplashCanvas(MIDlet cMIDlet, int width, int height, boolean animate)
    {
        _cMIDlet = cMIDlet;
        screenHeight = height;
        screenWidth = width;
        animated = animate;
        // Recomputed because the static initialisers ran while screenHeight was still 0.
        midY = screenHeight / 2 - 10;
        baseY = screenHeight / 2 + 20;
        System.out.println("m_screenHeight: " + screenHeight);
        System.out.println("m_screenWidth: " + screenWidth);

        setFullScreenMode(true);
        try
               {
                   // If loading fails, _logo stays null and drawLogo paints nothing.
                   _logo = Image.createImage("/logo.png");
               }
               catch(Exception ex)
               {
                   ex.printStackTrace();
               }
    }

    public void start2()
    {
        if (!started)
        {

            started = true;
            new Thread(this).start();
        }
    }

    public void run()
    {
        // Clearing started lets a later start2 call spawn a fresh thread.
        if (!started || GameScreen.renderPaused)
        {
            Thread.yield();
            started = false;
            return;
        }

        Display.getDisplay(_cMIDlet).setCurrent(this);

        time = System.currentTimeMillis();

        if (animated)
        {
            state = 1;
            // Starting from -1, this repaints at steps -1 through 37, which is 39 frames.
            while (step < 38)
            {
                repaint();
                serviceRepaints();
                step++;

                // Yields until 20 ms have passed since the previous frame, which caps the rate
                // near 50 frames a second.
                while ((System.currentTimeMillis() - time) < (20))
                {
                    Thread.yield();
                }
                time = System.currentTimeMillis();

            }
        }
        else
        {
            state = 2;
            repaint();
            serviceRepaints();
        }

        started = false;
    }

    protected void paint(Graphics g)
    {
        graphics = g;
        switch (state)
        {
            case 1:

                animate();

                break;
            case 2:


                drawLogo();
                break;
        }

        // Cleared after each paint, so a helper called outside paint finds it null.
        graphics = null;
    }

    static void drawLogo()
    {
        if (_logo != null)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(_logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static void initHeights()
    {
        int index = 0;
        for (int c = 0; c < 8; c++)
        {
            for (int h = 0; h < 20; h++)
            {
                int diff = h - 10;
                if (diff < 0)
                {
                    diff = -diff;
                }

                // The squared distance from the middle row ranges from 0 to 100, so outer rows get
                // larger insets and shorter lines. Colour c adds c*20 more, so brighter stripes
                // sit inside darker ones.
                int bump = diff * diff;

                // A random 0..49 is added to each inset to give a ragged edge.
                heights[index++] = (Math.abs(rand.nextInt() % 50)) + c * 20 + bump;
                heights[index++] = (Math.abs(rand.nextInt() % 50)) + c * 20 + bump;
            }
        }
    }

    static void drawStripes(int numColors, int min)
    {
        int index = 0;
        for (int c = 0; c < numColors; c++)
        {
            graphics.setColor(colors[c]);

            for (int h = 0; h < 20; h++)
            {
                // Reads in the same order initHeights wrote, so colour c uses entries c*40 to
                // c*40+39. Adding min*10 pulls both ends outward.
                int from = heights[index++] - min * 10;
                int to = screenWidth - heights[index++] + min * 10;

                if (from < to)
                {
                    graphics.drawLine(from, midY + h, to, midY + h);
                }
            }
        }
    }

    static void animate()
    {
        if (step <= 10)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (step == 10)
        {
            // Filled once, just before the first stripe frame at step 11.
            initHeights();
        }

        if (step >= 11 && step <= 19)
        {
            // clear out the middle lines
            graphics.setColor(0);
            // Blanks the 40-pixel band centred on the screen, which holds the 20 stripe rows
            // starting at midY.
            graphics.fillRect(0, (screenHeight - 40) / 2, screenWidth, 40);
        }

        if (step >= 11 && step <= 14)
        {
            // Steps 11 to 14 give 2, 4, 6 and 8 colours with min 14, 10, 6 and 2, so the lines
            // start 140 pixels wider on each side and close in.
            int numStripes = (step - 10) * 2;
            int min = 2 * (9 - numStripes);

            drawStripes(numStripes, min);
        }

        if (step >= 15 && step <= 18)
        {
            // Steps 15 to 18 redraw 2, 4, 6 and 8 colours while min grows 2, 4, 6, 8, so the lines
            // spread out again.
            int numStripes = (step - 14) * 2;
            int min = (step - 14) * 2;

            drawStripes(numStripes, min);
        }

        if (step == 19)
        {
            // Later repaints in run draw the logo instead.
            state = 2;
        }
    }
}
