// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for building and testing on
// MicroEmulator. It is not the real library and holds only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Draws through the wrapped MIDP Graphics; alpha in the ARGB colour is ignored. */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        // Masking drops the alpha byte, so a translucent colour draws opaque here; Nokia's
        // DirectGraphics blends by that alpha.
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(old);
    }
}
