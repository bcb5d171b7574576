package com.teldeza.Controllers;

/**
 * Interface allowing to change the controller shape
 */
public interface ShapeChangeable {
    /**
     * Returns the shape code passed to Helper.makeSelector.
     */
    public int getShape();

    public void setShape(int shape);
}
