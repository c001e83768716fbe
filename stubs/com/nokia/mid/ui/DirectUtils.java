package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator does not have: only the
 * members the game calls. MicroEmulator draws a Graphics on a java.awt.Graphics2D (its
 * getGraphics()) and keeps a mutable image's pixels in a BufferedImage (its field img); the
 * MIDlet cannot name those classes, so they are reached by reflection, and the translucent
 * colours and images are drawn there.
 */
public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                graphics.setColor(argb);
                try {
                    Object awt = graphics.getClass().getMethod("getGraphics").invoke(graphics);
                    ((Graphics2D) awt).setColor(new Color(argb, true));
                } catch (Exception notMicroEmulator) {
                }
            }
        };
    }

    /** A mutable width x height image filled with argb, transparency kept. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D fill = pixels.createGraphics();
        fill.setColor(new Color(argb, true));
        fill.fillRect(0, 0, width, height);
        fill.dispose();
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception notMicroEmulator) {
        }
        return image;
    }
}
