/*
 * Callback interface through which a single int id is passed to the implementer.
 */
package com.teldeza.Listeners;

public interface ColorChangeListener {

    void chooseColor(int id);
}
