package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator does not have: only the
 * member the game calls. After setARGBColor, the fills of the same Graphics use that colour
 * with its alpha.
 */
public interface DirectGraphics {
    void setARGBColor(int argb);
}
