/*
 * Callback interface that receives a newly chosen name as a String.
 */
package com.teldeza.Listeners;

public interface ChangeNameListener {

    void changeName(String name);
}
