/*
 * Serializable base for the saved state of a control element: colors, text, text size, position,
 * size, a database id and a type tag. Subclasses add their own fields. serialize writes the whole
 * object to the active DBManager instance under db_id, so db_id must be set first. rotate and
 * stretch recompute the geometry in place for a different parent size.
 */
package com.teldeza.Controllers;

import com.teldeza.DBManager;

import java.io.Serializable;

/**
 * This class represents a state of a specific controller. It provides an interface for the basic methods of every control
 * element. It is necessary, so that every controller can be serialized and saved to the database.
 */
public abstract class ControllerState implements Serializable {

    protected int back_color;
    protected int text_color;
    protected int text_size;
    protected String text;
    protected int x, y, width, height;
    protected int db_id;
    protected String TYPE;

    public ControllerState(String TYPE) {
        this.TYPE = TYPE;
    }

    public String getTYPE() {
        return this.TYPE;
    }

    public int getDbId() {
        return this.db_id;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void serialize(String path) {
        DBManager.getActiveInstance().setControllerState(db_id, this);
    }

    /**
     * Getter
     */
    public int getText_size() {
        return text_size;
    }

    public String getText() {
        return text;
    }

    public int getBack_color() {
        return back_color;
    }

    public int getText_color() {
        return text_color;
    }

    /**
     * Setter
     */
    public void setDb_id(int db_id) {
        this.db_id = db_id;
    }

    /**
     * Turns the box a quarter turn. The old height, scaled by angle, becomes the width and the old
     * width becomes the height. The old y, scaled, becomes x, and the new y is measured up from
     * the parent's bottom edge. Example: width 100, height 50, x 10, y 20, angle 2 and
     * parentHeight 800 give width 100, height 100, x 40, y 690.
     */
    public void rotate(double angle, int parentHeight) {
        int height = (int) Math.round(this.height * angle);
        int width = getWidth();
        int x = (int) Math.round(this.y * angle);
        int y = parentHeight - this.x - this.width;
        this.width = height;
        this.height = width;
        this.x = x;
        this.y = y;
    }

    /**
     * Scales position and size per axis with rounding; for example, width 200 and x 30 with xMod
     * 1.5 become 300 and 45.
     */
    public void stretch(double xMod, double yMod) {
        int width = (int) Math.round(this.width * xMod);
        int height = (int) Math.round(this.height * yMod);
        int x = (int) Math.round(this.x * xMod);
        int y = (int) Math.round(this.y * yMod);
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public String toString() {
        String s = TYPE + ", ";
        s += db_id + ", ";
        s += x + ", ";
        s += y + ", ";
        s += width + ", ";
        s += height + ", ";

        return s;
    }
}
