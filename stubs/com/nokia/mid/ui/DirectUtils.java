// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for building and testing on
// MicroEmulator. It is not the real library and holds only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
