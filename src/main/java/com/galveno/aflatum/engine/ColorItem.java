package com.galveno.aflatum.engine;

/**
 * A colour with its label. color2 and textColor are set only by the three-colour constructor.
 */
public class ColorItem {
    public int color;
    public int color2;
    public int textColor;
    public String name;

    public ColorItem(int color, String name) {
        this.color = color;
        this.name = name;
    }

    public ColorItem(int color, int color2, int textColor, String name) {
        this.color = color;
        this.color2 = color2;
        this.textColor = textColor;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
