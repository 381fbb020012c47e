/*
 * Blank canvas created only to read the screen's width and height.
 */
package cro.animation;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class SizeCanvas extends Canvas {

    protected void paint(Graphics g) {

    }


}
