/*
 * Shows a full-screen canvas with a centered logo on a white background, then switches the display
 * to a given next screen. The switch happens on a key press, a pointer press or when a delay
 * expires. The constructor makes the canvas current and showNotify starts a one-shot timer. Every
 * exit path goes through dismiss, which stops the timer before handing the display over.
 */
package AlnoLin;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Exibe a tela de Splash que integra o MobilDoMidlet
 */
public final class Splash extends Canvas {
    private Display display;
    private Displayable next;
    private Timer timer = new Timer();
    private Image logo;
    private int delayMillis;

    /**
     * The logo is loaded once, up front. A failed load leaves it null, and paint draws a
     * placeholder instead.
     */
    public Splash(Display display, Displayable next, int milliseconds) {
        this.display = display;
        this.next = next;
        this.delayMillis = milliseconds;
        try {
            this.logo = Image.createImage("/AlnoLin/images/MobilDoT.png");
        }
        catch (IOException ex) {
            this.logo = null;
        }
        // Making itself current here is what later triggers showNotify and so starts the
        // countdown.
        display.setCurrent(this);
    }

    protected final void keyPressed( int keyCode) {
        dismiss();
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(255,125,125);

        if (this.logo == null) { // Image not found, so draw a placeholder square.
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0,0,this.getWidth(),this.getHeight());
            graphics.setColor(0x000000);
            // The placeholder is a black 20x20 square centered on screen. On a 176x208 canvas its
            // top-left corner lands at (78,94).
            graphics.fillRect( (this.getWidth()/2) -10,(this.getHeight()/2) -10,20,20);
        }
        else {//Draw the logo loaded from the image file
        	graphics.setColor(0xFFFFFF);
        	graphics.fillRect(0,0,this.getWidth(),this.getHeight());
        	// Integer halves center the image. A 240-wide canvas with a 100-wide logo gives
        	// logoLeft = 120 - 50 = 70.
        	int logoLeft = (this.getWidth()/2) - (this.logo.getWidth()/2);
        	int logoTop = (this.getHeight()/2) - (this.logo.getHeight()/2);
            // In MIDP an anchor of 0 is treated as TOP|LEFT, so logoLeft and logoTop are the
            // image's top-left corner.
            graphics.drawImage(this.logo, logoLeft, logoTop, 0);
        }
    }

    protected final void pointerPressed(int x, int y) {
        dismiss();
    }

    /**
     * The delay counts from when the canvas is actually shown, not from construction.
     */
    protected final void showNotify() {
        timer.schedule(
            new TimerTask() {
                public final void run() {
                    dismiss();
                }
            },
            delayMillis);
    }

    private void dismiss() {
        // Cancelling first keeps a pending task from running later and switching the display a
        // second time after a key or pointer already dismissed the splash.
        timer.cancel();
        display.setCurrent(next);
    }
}
