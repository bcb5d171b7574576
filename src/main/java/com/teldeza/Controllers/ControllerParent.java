/*
 * Callbacks a controller uses to reach its hosting screen: choosing a controller, showing an alert
 * tagged with an Action, and asking whether edit mode is on.
 */
package com.teldeza.Controllers;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ControllerParent {

    @IntDef({Action.NONE, Action.CONNECTION})
    @Retention(RetentionPolicy.SOURCE)
    @interface Action {
        int NONE = 1;
        int CONNECTION = 2;
    }

    void choseController (int controller);

    void showAlert (int message, @Action int params);

    boolean getEditMode ();
}
