package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone firmware's com.siemens.mp.color_game.Sprite: real drawing,
 * handed on to MIDP 2.0's javax.microedition.lcdui.game.Sprite.
 */
public class Sprite extends Layer {
    private final javax.microedition.lcdui.game.Sprite sprite;

    public Sprite(Image image) {
        sprite = new javax.microedition.lcdui.game.Sprite(image);
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        sprite = new javax.microedition.lcdui.game.Sprite(image, frameWidth, frameHeight);
    }

    public Sprite(Sprite other) {
        sprite = new javax.microedition.lcdui.game.Sprite(other.sprite);
    }

    public void setPosition(int x, int y) {
        sprite.setPosition(x, y);
    }

    public void move(int dx, int dy) {
        sprite.move(dx, dy);
    }

    public int getHeight() {
        return sprite.getHeight();
    }

    public void paint(Graphics g) {
        sprite.paint(g);
    }

    public void setFrame(int frame) {
        sprite.setFrame(frame);
    }

    public int getFrame() {
        return sprite.getFrame();
    }
}
