/*
 * Callback interface that lets a caller read a boolean edit-mode flag.
 */
package com.teldeza.Listeners;

public interface EditModeListener {

    boolean getEditMode();
}
