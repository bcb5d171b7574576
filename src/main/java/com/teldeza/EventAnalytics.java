/*
 * Reports app usage events to Crashlytics Answers through static helpers. Most helpers log each
 * event twice. The first uses a shared name and carries the variable value as an attribute. The
 * second appends the value to the name, such as "server connect - " plus the method, so each value
 * shows up as its own event. The parameterless helpers log one fixed event name each.
 */
package com.teldeza;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;

public class EventAnalytics {
    public static void sharingPanel(String method, String panelName) {
        // Sharing is also reported as a built-in share event with content type "panel", alongside
        // the two custom events.
        Answers.getInstance().logShare(new ShareEvent()
                .putMethod(method)
                .putContentType("panel")
                .putContentName(panelName));

        Answers.getInstance().logCustom(new CustomEvent("panel share - " + method)
                .putCustomAttribute("name", panelName));
    }

    public static void newPanel(String method, String panelName) {
        // The combined "new panel" event is skipped when method is "default panel", but the
        // per-method event is still logged.
        if (!method.equals("default panel")) {
            Answers.getInstance().logCustom(new CustomEvent("new panel")
                    .putCustomAttribute("method", method)
                    .putCustomAttribute("name", panelName));
        }

        Answers.getInstance().logCustom(new CustomEvent("new panel - " + method)
                .putCustomAttribute("name", panelName));
    }

    public static void removePanel(String method, String panelName) {
        Answers.getInstance().logCustom(new CustomEvent("remove panel")
                .putCustomAttribute("method", method)
                .putCustomAttribute("name", panelName));

        Answers.getInstance().logCustom(new CustomEvent("remove panel - " + method)
                .putCustomAttribute("name", panelName));
    }

    public static void removeController(String controllerType, String panelName) {
        // panelName is recorded under the attribute key "method" in both events.
        Answers.getInstance().logCustom(new CustomEvent("remove controller")
                .putCustomAttribute("type", controllerType)
                .putCustomAttribute("method", panelName));

        Answers.getInstance().logCustom(new CustomEvent("remove controller - " + controllerType)
                .putCustomAttribute("method", panelName));
    }

    /**
     * Both the new and the old name are attached to each of the two events, keyed newName and
     * oldName.
     */
    public static void changePanelName(String method, String panelName, String oldPanelName) {
        Answers.getInstance().logCustom(new CustomEvent("change panel name")
                .putCustomAttribute("method", method)
                .putCustomAttribute("newName", panelName)
                .putCustomAttribute("oldName", oldPanelName));

        Answers.getInstance().logCustom(new CustomEvent("change panel name - " + method)
                .putCustomAttribute("newName", panelName)
                .putCustomAttribute("oldName", oldPanelName));
    }

    public static void newController(String controllerType, String panelName) {
        // Unlike newPanel, this tests panelName; when it is "default panel", only the per-type
        // event is logged.
        if (!panelName.equals("default panel")) {
            Answers.getInstance().logCustom(new CustomEvent("new controller")
                    .putCustomAttribute("type", controllerType)
                    .putCustomAttribute("method", panelName));
        }

        Answers.getInstance().logCustom(new CustomEvent("new controller - " + controllerType)
                .putCustomAttribute("method", panelName));
    }

    public static void serverInfo(String method) {
        Answers.getInstance().logCustom(new CustomEvent("server info")
                .putCustomAttribute("method", method));

        Answers.getInstance().logCustom(new CustomEvent("server info - " + method));
    }

    public static void serverConnect(String method) {
        Answers.getInstance().logCustom(new CustomEvent("server connect")
                .putCustomAttribute("method", method));

        Answers.getInstance().logCustom(new CustomEvent("server connect - " + method));
    }

    /**
     * The version string becomes part of the second event's name, giving one event name per
     * reported version.
     */
    public static void serverConnectVersion(String version) {
        Answers.getInstance().logCustom(new CustomEvent("server connect version")
                .putCustomAttribute("version", version));

        Answers.getInstance().logCustom(new CustomEvent("server connect version - " + version));
    }

    /**
     * launchProgram and the three helpers below it each log one fixed event with no attributes.
     */
    public static void launchProgram() {
        Answers.getInstance().logCustom(new CustomEvent("open in computer"));
    }

    public static void forgetServerPass() {
        Answers.getInstance().logCustom(new CustomEvent("forget server password"));
    }

    public static void forgetAllPasswords() {
        Answers.getInstance().logCustom(new CustomEvent("forget all passwords"));
    }

    public static void removeAllPanels() {
        Answers.getInstance().logCustom(new CustomEvent("remove all panels"));
    }

    /**
     * name is used both as the "type" attribute and as the suffix of the second event's name.
     */
    public static void helpView(String name) {
        Answers.getInstance().logCustom(new CustomEvent("help view")
                .putCustomAttribute("type", name));

        Answers.getInstance().logCustom(new CustomEvent("help view - " + name));
    }

    /**
     * Like the fixed-event helpers above, these three log one event each with no attributes.
     */
    public static void notificationEnter() {
        Answers.getInstance().logCustom(new CustomEvent("Notification enter"));
    }

    public static void panelSettingEnter() {
        Answers.getInstance().logCustom(new CustomEvent("panel setting enter"));
    }

    public static void applicationSettingEnter() {
        Answers.getInstance().logCustom(new CustomEvent("application setting enter"));
    }
}
