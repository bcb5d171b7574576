/*
 * Holds what the app knows about one remote machine: the name and IP address given at construction
 * or through setters, plus status values such as version, monitor and user counts, battery and
 * uptime that stay unset until their setters are called. toString joins name and IP on two lines,
 * and getNameParse takes the first line back out of such a string.
 */
package com.teldeza.Networking;

public class Server {
    private String name;
    private String ip;

    private String server_version;
    private int monitor_count;
    private int connected_users_count;
    private String network_name;
    private String win_user_name;
    private String os_version;
    private String display_resolution;
    /**
     * Both arrays are stored as passed, with no length check, and the getters return the same
     * array.
     */
    private Integer[] battery_time_left;
    private Integer[] uptime;
    private int battery_percentage;

    public Server(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    public Server() {

    }

    /**
     *
     * @param name: a Server's name WITH ADDITIONAL DATA on the following lines
     * @return the first line of the given string, the Server's name only
     */
    public static String getNameParse(String name){
        String[] temp = name.split("\n");
        return temp[0];
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getServer_version() {
        return server_version;
    }

    public void setServer_version(String server_version) {
        this.server_version = server_version;
    }

    public String getNetwork_name() {
        return network_name;
    }

    public void setNetwork_name(String network_name) {
        this.network_name = network_name;
    }

    public String getWin_user_name() {
        return win_user_name;
    }

    public void setWin_user_name(String win_user_name) {
        this.win_user_name = win_user_name;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getDisplay_resolution() {
        return display_resolution;
    }

    public void setDisplay_resolution(String display_resolution) {
        this.display_resolution = display_resolution;
    }

    public Integer[] getBattery_time_left() {
        return battery_time_left;
    }

    public String getBattery_time_left_string() {
        // Needs a non-null array with at least three elements, and no element may be null, since
        // each one is unboxed. Values are not zero-padded, so {1, 5, 30} gives "1:5:30".
        String ret = Integer.toString(battery_time_left[0]);
        ret += ":";
        ret += Integer.toString(battery_time_left[1]);
        ret += ":";
        ret += Integer.toString(battery_time_left[2]);
        return ret;
    }

    public void setBattery_time_left(Integer[] battery_time_left) {
        this.battery_time_left = battery_time_left;
    }

    public Integer[] getUptime() {
        return uptime;
    }

    public void setUptime(Integer[] uptime) {
        this.uptime = uptime;
    }

    public int getBattery_percentage() {
        return battery_percentage;
    }

    public String getBattery_percentage_string() {
        return Integer.toString(battery_percentage);
    }

    public void setBattery_percentage(int battery_percentage) {
        this.battery_percentage = battery_percentage;
    }

    public int getMonitor_count() {
        return monitor_count;
    }

    public void setMonitor_count(int monitor_count) {
        this.monitor_count = monitor_count;
    }

    public int getConnected_users_count() {
        return connected_users_count;
    }

    public void setConnected_users_count(int connected_users_count) {
        this.connected_users_count = connected_users_count;
    }

    @Override
    public String toString() {
        // getNameParse reads the first line of this text back as the name, as long as the name
        // itself holds no newline.
        String ret = name;
        ret += "\n";
        ret += ip;
        return ret;
    }
}
