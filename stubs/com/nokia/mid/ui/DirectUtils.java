package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator does not have: only the
 * members the game calls. MicroEmulator's Graphics draws on a java.awt.Graphics2D, so the
 * translucent colours and images are drawn there.
 */
public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                graphics.setColor(argb);
                if (graphics instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argb, true));
                }
            }
        };
    }

    /** A mutable width x height image filled with argb, transparency kept. */
    public static Image createImage(int width, int height, int argb) {
        final BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D fill = pixels.createGraphics();
        fill.setColor(new Color(argb, true));
        fill.fillRect(0, 0, width, height);
        fill.dispose();
        return new J2SEMutableImage(width, height) {
            public java.awt.Image getImage() {
                return pixels;
            }

            public Graphics getGraphics() {
                Graphics2D graphics = pixels.createGraphics();
                graphics.setClip(0, 0, getWidth(), getHeight());
                return new J2SEDisplayGraphics(graphics, this);
            }

            public int[] getData() {
                return pixels.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
            }

            public void getRGB(int[] argbData, int offset, int scanlength, int x, int y, int width, int height) {
                pixels.getRGB(x, y, width, height, argbData, offset, scanlength);
            }
        };
    }
}
