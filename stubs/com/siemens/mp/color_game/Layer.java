package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Siemens phone firmware's com.siemens.mp.color_game.Layer, which no registry
 * serves: a drawable with a position. Sprite hands the work on to MIDP 2.0.
 */
public abstract class Layer {
    public abstract void setPosition(int x, int y);

    public abstract void move(int dx, int dy);

    public abstract int getHeight();

    public abstract void paint(Graphics g);
}
