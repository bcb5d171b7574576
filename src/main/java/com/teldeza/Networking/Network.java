package com.teldeza.Networking;

import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.teldeza.Activities.MainActivity;
import com.teldeza.Fragments.LoginFragment;
import com.teldeza.Helper;
import com.teldeza.TeldeZaApp;
import com.teldeza.NotificationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Network: Interfaces with Server to Send Control Messages and Receive Updates
 */
public class Network {
    public static boolean isInit = false;
    private static boolean control_permitted;
    private static Server connected_server;
    private static Socket soc_tcp = null;
    private static DatagramSocket soc_udp;

    //data streams
    private static DataOutputStream output_data;
    private static DataInputStream input_data;

    //queues
    private static ConcurrentLinkedQueue<Message> udp_incoming_messages;
    private static ConcurrentLinkedQueue<Message> udp_outgoing_messages;

    private static ConcurrentLinkedQueue<Message> tcp_incoming_messages;
    private static ConcurrentLinkedQueue<Message> tcp_outgoing_messages;

    //threads
    private static TCPSendThread tcp_send_thread;
    private static TCPRecThread tcp_rec_thread;

    //callback for UI close
    private static Runnable closeServerInfo;

    private Network() {}

    /**
     * Initialize network static Class
     */
    public static void init() {
        control_permitted = false;
        udp_incoming_messages = new ConcurrentLinkedQueue<>();
        udp_outgoing_messages = new ConcurrentLinkedQueue<>();
        tcp_incoming_messages = new ConcurrentLinkedQueue<>();
        tcp_outgoing_messages = new ConcurrentLinkedQueue<>();

        //init udp
        Thread init_udp_thread = new Thread() {
            @Override
            public void run() {
                try {
                    soc_udp = new DatagramSocket();
                } catch (Exception e) {
                    Helper.safeLog("udp init", e.getMessage());
                }
            }
        };
        init_udp_thread.start();
        Helper.timeOutThread(init_udp_thread, 0);

        //init threads
        UDPRecThread udpRecThread = new UDPRecThread();
        UDPSendThread udpSendThread = new UDPSendThread();
        udpRecThread.start();
        udpSendThread.start();
    }

    /**
     * Make TCP connection with Server
     *
     * @param ip_address of Server to TCP connect to
     * @param port       of Server TCP socket
     * @return true if connected successfully
     */
    public static boolean connectTCP(final String ip_address, final int port) {
        //disconnect current connection if necessary
        if (isConnectedTCP())
            disconnectTCP();

        //attempt to establish new connection
        Thread connect_thread = new Thread() {
            @Override
            public void run() {
                try {
                    soc_tcp = new Socket(ip_address, port);
                    soc_tcp.setTcpNoDelay(true);
                    output_data = new DataOutputStream(soc_tcp.getOutputStream());
                    input_data = new DataInputStream(soc_tcp.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        connect_thread.start();
        Helper.timeOutThread(connect_thread, 2);

        //if connection established, start handler threads and store server
        if (isConnectedTCP()) {
            //init connected server w/ default params
            //server info can be refreshed later
            connected_server = new Server(ip_address, ip_address);
            tcp_rec_thread = new TCPRecThread();
            tcp_send_thread = new TCPSendThread();
            tcp_rec_thread.start();
            tcp_send_thread.start();
        }

        return isConnectedTCP();
    }

    /**
     * Disconnect TCP Connection
     */
    public static void disconnectTCP() {
        disconnectTCP(false);
    }

    public static void disconnectTcpManual() {
        disconnectTCP(true);
    }

    private static void disconnectTCP(boolean manual) {
        if (control_permitted) {
            control_permitted = false;
            Crashlytics.log("disconnecting computer - " + (connected_server == null ? null : connected_server.getName()));
            NotificationUtils.notifyDisconnected(connected_server != null ? connected_server.getName() : null, manual);

            if (connected_server == null) {
                Crashlytics.logException(new Exception("disconnecting from server that has no info"));
            }

            //call refresh on UI
            Handler handler = new Handler(TeldeZaApp.getAppContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFragment active_login_fragment = LoginFragment.getActive_login_fragment();
                    if (active_login_fragment != null)
                        active_login_fragment.refresh();

                    if (MainActivity.main != null)
                        MainActivity.main.refresh();

                    if (closeServerInfo != null)
                        closeServerInfo.run();
                }
            });
        }

        Thread disconnect_thread = new Thread() {
            @Override
            public void run() {
                try {
                    connected_server = null;
                    control_permitted = false;
                    tcp_rec_thread.kill();
                    tcp_send_thread.kill();
                    output_data.close();
                    input_data.close();
                    tcp_outgoing_messages.clear();
                    tcp_incoming_messages.clear();
                    if (soc_tcp != null)
                        soc_tcp.close();
                    soc_tcp = null;
                } catch (Exception e) {
                    Helper.safeLog("close exception", e.getMessage());
                }
            }
        };
        disconnect_thread.start();
        Helper.timeOutThread(disconnect_thread, 0);
        Helper.safeLog("disconnect tcp", "disconnected");
    }

    /**
     * add TCP message to synchronized queue to TCP send
     *
     * @param msg TCP message to be sent
     */
    private static void sendTCP(Message msg) {
        tcp_outgoing_messages.add(msg);
    }

    /**
     * add TCP message to synchronized queue to send
     *
     * @param msg_str raw message string to be converted into TCP message
     */
    public static void sendTCP(String msg_str) {
        Message msg = new Message(msg_str);
        tcp_outgoing_messages.add(msg);
    }

    public static void sendTCP(int code, ArrayList<String> info) {
        Message msg = new Message(code, info);
        sendTCP(msg);
    }

    /**
     * add Message to synchronized queue to TCP send
     *
     * @param code
     * @param info
     */
    private static void sendTCP(int code, String[] info) {
        Message toSend = new Message(code, info);
        sendTCP(toSend);
    }

    /**
     * add Message to synchronized queue to TCP send
     *
     * @param code
     * @param param
     */
    private static void sendTCP(int code, String param) {
        String[] params = {param};
        Message toSend = new Message(code, params);
        sendTCP(toSend);
    }

    /**
     * add Message to synchronized queue to TCP send
     *
     * @param code
     */
    private static void sendTCP(int code) {
        Message toSend = new Message(code);
        sendTCP(toSend);
    }

    /**
     * Receive TCP string from Server
     * Blocks if no message available
     *
     * @param block until message received, else null on timeout or no msgs
     * @return received message string
     */
    private static String recvTCP(boolean block) {
        Message msg = recvMsgTCP(block);
        if (msg == null)
            return null;
        else
            return msg.getRaw_message();
    }

    /**
     * Receive TCP Message from Server
     * Blocks if no message available
     *
     * @param block until message received, else null on timeout or no msgs
     * @return Message object received
     */
    private static Message recvMsgTCP(boolean block) {
        Message msg = null;

        if (block) {
            //block until first
            while (msg == null) {
                if (!tcp_incoming_messages.isEmpty())
                    msg = tcp_incoming_messages.poll();

                //if disconnected while blocking, stop
                if (!isConnectedTCP()) {
                    return null;
                }

                Helper.sleepMillis(20);
            }
            return msg;
        } else {
            if (tcp_incoming_messages.isEmpty()) {
                return null;
            } else {
                msg = tcp_incoming_messages.poll();
                return msg;
            }
        }
    }

    /**
     * Queue UDP message to be sent to ip
     *
     * @param rawMesage string to be sent
     * @param ip        to send to
     */
    private static void sendUdp(String rawMesage, String ip) {
        Message msg = new Message(rawMesage, ip);
        udp_outgoing_messages.add(msg);
    }

    /**
     * Blocking receive for UDP messages
     *
     * @param block
     * @return
     */
    private static Message recvMsgUDP(boolean block, long timeoutMillis) {
        long start_time = System.currentTimeMillis();
        Message msg = null;

        if (block) {
            //block until first and not since
            while (msg == null) {
                long blocktime = System.currentTimeMillis() - start_time;

                if (!udp_incoming_messages.isEmpty())
                    msg = udp_incoming_messages.poll();

                if (timeoutMillis != -1 && blocktime > timeoutMillis) {
                    Helper.safeLog("recvMsgUdp", "exit on timeout");
                    return msg;
                }

                Helper.sleepMillis(20);
            }
            return msg;
        } else {
            if (udp_incoming_messages.isEmpty()) {
                return null;
            } else {
                msg = udp_incoming_messages.poll();
                return msg;
            }
        }
    }

    /**
     * Reception: Message Rec Thread will fill up queue
     */
    public static String recvUDP(boolean block) {
        Message msg = recvMsgUDP(block, -1);
        if (msg == null)
            return null;
        return msg.getRaw_message();
    }

    /**
     * wait then get all queued up udp messages
     *
     * @param seconds
     * @return
     */
    private static ArrayList<String> getUdpStrs(float seconds) {
        ArrayList<String> msgs = new ArrayList<>();
        ArrayList<Message> m = getUdpMsgs(seconds);
        for (Message msg : m)
            msgs.add(msg.getRaw_message());
        return msgs;
    }

    /**
     * wait then get all queued up udp messages
     *
     * @param seconds
     * @return
     */
    private static ArrayList<Message> getUdpMsgs(float seconds) {
        ArrayList<Message> msgs = new ArrayList<>();
        Helper.sleep(seconds);
        while (!udp_incoming_messages.isEmpty())
            msgs.add(recvMsgUDP(false, -1));
        return msgs;
    }

    /**
     * clear udp inc buffer
     */
    private static void clearIncomingUDP() {
        udp_incoming_messages.clear();
    }

    /**
     * Send broadcast hello message over network to discover open servers
     */
    public static ArrayList<Server> discoverNetwork() {
        ArrayList<Server> servers = new ArrayList<>();
        clearIncomingUDP();
        //send default discover filter
        String[] ips = {"255.255.255.255", "192.168.43.255"};
        // The system property teldeza.discovery (addresses split by commas) points discovery elsewhere.
        String discovery = System.getProperty("teldeza.discovery");
        if (discovery != null)
            ips = discovery.split(",");
        for (String ip : ips)
            sendDiscover(ip);

        //parse servers
        ArrayList<Message> replies = getUdpMsgs(Helper.Settings.discovery_timeout);
        for (Message reply : replies) {
            if (reply.getCodeNumber() != 2)
                continue;
            servers.add(parseDiscover(reply));
        }

        return servers;
    }

    /**
     * send out hello to a server ip
     *
     * @param serverIp
     */
    private static void sendDiscover(String serverIp) {
        String msg = Message.createProtocolMessage(1, new String[]{Helper.Settings.user_name, Helper.getDeviceType()});
        sendUdp(msg, serverIp);
    }

    /**
     * Parse reply message to discover message
     *
     * @param reply
     * @return
     */
    private static Server parseDiscover(Message reply) {
        if (reply.getCodeNumber() != 2)
            return null;

        ArrayList<String> info = reply.getInfo();
        String server_name = info.get(0);
        String server_ip = reply.getIp();
        return new Server(server_name, server_ip);
    }

    /**
     * Check if server exists at ip address
     *
     * @param server_ip to check for TeldeZa running
     * @return true if server reply is received
     */
    public static boolean checkServerExists(String server_ip) {
        sendDiscover(server_ip);
        Message reply = recvMsgUDP(true, 6000);

        if (reply == null)
            return false;

        Server server = parseDiscover(reply);
        if (server == null)
            return false;
        else if (server.getIp().equals(server_ip))
            return true;
        else
            return false;
    }

    /**
     * Attempt to connect control from win_user_name on android_model with password
     *
     * @param password to be attempted
     * @return true if control allowed on password connection
     */
    public static boolean connectControl(String password) {
        //set req parameters
        String salt = String.valueOf(System.currentTimeMillis());
        String[] params = new String[]{
                Helper.calcMD5(Helper.calcMD5(password) + salt),
                Helper.Settings.user_name,
                Helper.getDeviceType(),
                salt};
        sendTCP(10, params);
        Message recv = recvMsgTCP(true);

        int code = recv != null ? recv.getCodeNumber() : 0;
        switch (code) {
            case 11:
                return true;
            //pending
            case 12:
                return pendingConnection();
            //denied
            case 13:
                return false;
            default:
                return false;
        }
    }

    /**
     * Send key to be pressed on server device
     *
     * @param key_code of key to press
     * @return true if server control is permitted & not error
     */
    public static boolean keypress(Integer key_code) {
        if (isControlPermitted()) {
            switch (key_code) {
                case 1:
                    mouseClick(0);
                    break;
                case 2:
                    mouseClick(2);
                    break;
                case 4:
                    mouseClick(1);
                    break;
                default:
                    sendTCP(102, key_code.toString());
                    break;
            }
            return true;
        } else
            return false;
    }

    /**
     * Send key combination to be pressed like ctrl+c
     *
     * @param key_codes of combination in order from first to last
     * @return true if server control is permitted & not error
     */
    public static boolean keyCombination(Integer[] key_codes) {
        String[] key_strings = new String[key_codes.length];
        for (int i = 0; i < key_codes.length; i++)
            key_strings[i] = key_codes[i].toString();

        if (isControlPermitted()) {
            sendTCP(102, key_strings);
            return true;
        } else
            return false;
    }

    /**
     * Send key to be pressed on server device
     *
     * @param key_code of key to press down
     * @return true if server control is permitted & not error
     */
    public static boolean keydown(Integer key_code) {
        if (isControlPermitted()) {
            switch (key_code) {
                case 1:
                    mouseDown(0);
                    break;
                case 2:
                    mouseDown(2);
                    break;
                case 4:
                    mouseDown(1);
                    break;
                default:
                    sendTCP(100, key_code.toString());
                    break;
            }
            return true;
        } else
            return false;
    }

    /**
     * Notify relative key was pressed the pressed way.
     *
     * @param keycode    key that was pressed
     * @param mouse_mode current android mouse mode (LEFT CLICK, RIGHT CLICK, etc...)
     * @param offsetX    x movement since last mouse move
     * @param offsetY    y movement since last mouse move
     * @return true if control permitted
     */
    public static boolean relativeKeyDown(int keycode, int mouse_mode, float offsetX, float offsetY) {
        String[] params = {String.valueOf(keycode),
                String.valueOf(mouse_mode),
                String.valueOf(offsetX),
                String.valueOf(offsetY),
        };
        if (isControlPermitted()) {
            sendTCP(112, params);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Begin message frequency press based on force of press
     *
     * @param keycode  key that was pressed
     * @param strength of press
     * @return true if control permitted
     */
    public static boolean frequencyKeyDown(int keycode, float strength) {
        String[] params = {
                String.valueOf(keycode),
                String.valueOf(strength)
        };

        if (isControlPermitted()) {
            sendTCP(114, params);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Send key to be let up on server device
     *
     * @param key_code of key to release up
     * @return true if server control is permitted & not error
     */
    public static boolean keyup(Integer key_code) {
        if (isControlPermitted()) {
            switch (key_code) {
                case 1:
                    mouseUp(0);
                    break;
                case 2:
                    mouseUp(2);
                    break;
                case 4:
                    mouseUp(1);
                    break;
                default:
                    sendTCP(101, key_code.toString());
                    break;
            }
            return true;
        } else
            return false;
    }

    /**
     * Send mouse offset to be moved by Server computer
     *
     * @param offsetX
     * @param offsetY
     * @return
     */
    public static boolean mouseOffset(int offsetX, int offsetY) {
        String[] xyOffset = {String.valueOf(offsetX), String.valueOf(offsetY)};
        if (isControlPermitted()) {
            sendTCP(105, xyOffset);
            return true;
        } else
            return false;
    }

    /**
     * Send Absolute Position to be set by Mouse
     *
     * @param x absolute coordinate of X
     * @param y absolute coordinate of Y
     * @return true if control permitted
     */
    public static boolean mouseSet(int x, int y) {
        String[] xy = {
                String.valueOf(x),
                String.valueOf(y)
        };

        if (isControlPermitted()) {
            sendTCP(106, xy);
            return true;
        } else
            return false;
    }

    /**
     * Send mouse wheel scroll to be scrolled by Server computer
     *
     * @param offset relative mouse wheel scroll offset (+ or -)
     * @return true if control permitted
     */
    public static boolean mouseScroll(int offset) {
        if (isControlPermitted()) {
            sendTCP(107, String.valueOf(offset));
            return true;
        } else
            return false;
    }

    /**
     * Click mouse click of key_code on Server computer
     *
     * @param key_code of key to click
     * @return
     */
    private static boolean mouseClick(int key_code) {
        if (isControlPermitted()) {
            sendTCP(108, String.valueOf(key_code));
            return true;
        } else
            return false;
    }

    /**
     * Press mouse button of key_code down on Server computer
     *
     * @param key_code of key to press down
     * @return
     */
    private static boolean mouseDown(int key_code) {
        if (isControlPermitted()) {
            sendTCP(109, String.valueOf(key_code));
            return true;
        } else
            return false;
    }

    /**
     * Release mouse button of key_code on Server computer
     *
     * @param key_code of key to release
     * @return
     */
    private static boolean mouseUp(int key_code) {
        if (isControlPermitted()) {
            sendTCP(110, String.valueOf(key_code));
            return true;
        } else
            return false;
    }

    /**
     * Get list of supported games from the Server computer
     *
     * @return ArrayList of String of the detected games names
     */
    public static ArrayList<String> getGamesList() {
        ArrayList<String> detected_games = new ArrayList<>();
        if (isControlPermitted()) {
            sendTCP(24);
            String games_string = recvTCP(true);
            //disconnected while waiting
            if (games_string == null)
                return null;

            Message games_msg = new Message(games_string);
            for (String game : games_msg.getInfo())
                detected_games.add(game);

            return detected_games;
        } else
            return null;
    }

    /**
     * Get Server information from the Server computer
     *
     * @return Server object of the Server metadata
     */
    public static Server requestServerInfo() {
        Server server = new Server();
        if (isControlPermitted()) {
            sendTCP(20);
            String server_string = recvTCP(true);
            Message server_msg = new Message(server_string);
            ArrayList<String> server_info = server_msg.getInfo();

            Integer[] os_up_int = new Integer[3];
            String[] os_up_string = Message.getSubParam(server_info.get(7));
            Integer[] bat_time_left_int = new Integer[3];
            String[] bat_time_left_string = Message.getSubParam(server_info.get(9));
            for (int i = 0; i < 3; i++) {
                os_up_int[i] = Integer.valueOf(os_up_string[i]);
                bat_time_left_int[i] = Integer.valueOf(bat_time_left_string[i]);
            }

            server.setIp(connected_server.getIp());
            server.setName(server_info.get(1));
            server.setServer_version(server_info.get(2));
            server.setConnected_users_count(Integer.valueOf(server_info.get(3)));
            server.setNetwork_name(server_info.get(4));
            server.setWin_user_name(server_info.get(5));
            server.setOs_version(server_info.get(6));
            server.setUptime(os_up_int);
            server.setBattery_percentage(Integer.valueOf(server_info.get(8)));
            server.setBattery_time_left(bat_time_left_int);
            server.setMonitor_count(Integer.valueOf(server_info.get(10)));
            server.setDisplay_resolution(server_info.get(11));

            return server;
        } else
            return null;
    }

    /**
     * Launch program on Server
     *
     * @param program_command to be launched on Server
     */
    public static void launchProgram(String program_command) {
        if (isControlPermitted())
            sendTCP(111, program_command);
    }

    /**
     * Notify Server to type in str
     *
     * @param str to be unicode written on Server
     */
    public static void writeStr(String str) {
        if (isControlPermitted())
            sendTCP(113, str);
    }

    /**
     * Perform relative mouse move on PC
     */
    public static void relativeMouseMove(float xOffset, float yOffset, int component) {
        String[] params = {
                String.valueOf(xOffset),
                String.valueOf(yOffset),
                String.valueOf(component)
        };

        if (isControlPermitted())
            sendTCP(115, params);
    }

    /**
     * Stop relative mouse move on PC
     */
    public static void relativeMouseMoveStop() {
        if (isControlPermitted())
            sendTCP(116);
    }

    /**
     * Deal with pending connection: wait for accept or deny message
     */
    private static boolean pendingConnection() {
        Message reply = recvMsgTCP(true);
        //disconnected while waiting
        if (reply == null)
            return false;
        int code = reply.getCodeNumber();

        switch (code) {
            case 11:
                return true;

            case 13:
                return false;

            default:
                return false;
        }
    }

    /**
     * @return true if the connected server supports the given keys, false if not connected
     */
    public static boolean isSupported(ArrayList<Integer> soft_keys) {
        if (connected_server == null)
            return false;

        String server_version = connected_server.getServer_version();
        switch (server_version) {
            case "1.0.0":
                return Collections.disjoint(soft_keys, Helper.arrayToList(Helper.Keycodes.powerMode));
            default:
                return true;
        }
    }

    /**
     * @return true if this device has permission to control the server
     */
    public static boolean isControlPermitted() {
        return control_permitted;
    }

    /**
     * Permit this devices client to control server
     */
    public static void permit() {
        control_permitted = true;
    }

    /**
     * @return server that is connected
     */
    public static Server getConnectedServer() {
        return connected_server;
    }

    /**
     * @param newConnectedServer override currently connected server ref
     */
    public static void setConnectedServer(Server newConnectedServer) {
        connected_server = newConnectedServer;
    }

    /**
     * @return true if TCP socket is healthy
     */
    private static boolean isConnectedTCP() {
        return soc_tcp != null && soc_tcp.isConnected();
    }

    /**
     * @param callback Runnable to close UI for disconnection
     */
    public static void setCloseServerInfo(Runnable callback) {
        closeServerInfo = callback;
    }

    /**
     * Receive string UDP datastream
     * Will block if none available
     */
    private static String getStringUDPStream() {
        String received_string = "";
        try {
            byte[] recbuff = new byte[1024];
            DatagramPacket dprec = new DatagramPacket(recbuff, recbuff.length);
            soc_udp.receive(dprec);
            received_string = Helper.bytesToString(recbuff);
        } catch (Exception e) {
            Helper.safeLog("udp receive thread", e.getMessage());
        }
        return received_string;
    }

    /**
     * abstract thread class for networking queue handler
     */
    private static abstract class QueueHandlerThread extends Thread {
        static final int SEND_SLEEP = 5;
        static final int RECV_SLEEP = 100;
        boolean running;

        public boolean isRunning() {
            return running;
        }

        public void kill() {
            running = false;
            interrupt();
        }
    }

    private static class TCPRecThread extends QueueHandlerThread {
        public TCPRecThread() {
            this.running = false;
        }

        @Override
        public void run() {
            this.running = true;
            byte recbuff[] = new byte[1024];
            int read;
            String received_string;
            Message received_msg;
            boolean error_msg;
            boolean disconnect_msg;

            while (running && isConnectedTCP()) {
                try {
                    //read 1024 buffer or until null
                    read = input_data.read(recbuff);
                    if (read == -1) {
                        disconnectTCP();
                        return;
                    }
                    received_string = Helper.bytesToString(recbuff);
                    received_string = received_string.substring(0, read);
                    try {
                        received_string = Helper.base64UnicodeToString(received_string);
                        Helper.safeLog("tcp received: ", received_string);
                        received_msg = new Message(false, true, received_string, connected_server.getIp());

                        error_msg = errorMessage(received_msg);
                        disconnect_msg = !error_msg && disconnectMessage(received_msg);
                        if (!(error_msg || disconnect_msg))
                            tcp_incoming_messages.add(received_msg);
                    } catch (IllegalArgumentException e) {
                        tcp_incoming_messages.add(new Message(false, true, received_string, connected_server.getIp()));
                        Crashlytics.logException(new IllegalArgumentException("The bad base64: " + received_string, e));
                    }
                } catch (IOException e) {
                    disconnectTCP();
                    Helper.safeLog("TCP recv thread", e.getMessage());
                } catch (NullPointerException e) {
                    Crashlytics.log("receiving thread null pointer exception, is connected? " + isConnectedTCP());
                    Crashlytics.logException(e);
                    break;
                }

                //sleep cycle
                Helper.sleepMillis(RECV_SLEEP);
                if (Helper.Settings.power_saving)
                    Helper.sleepMillis(200);
            }

            if (!isConnectedTCP()) disconnectTCP();
        }

        private boolean errorMessage(Message msg) {
            int c = msg.getCodeNumber();
            if (c >= 200) {
                String s = msg.getRaw_message();
                Helper.safeLog("Network error", s);
                return true;
            }
            return false;
        }

        private boolean disconnectMessage(Message received_msg) {
            int c = received_msg.getCodeNumber();
            if (c == 14) {
                Helper.safeLog("Network disconnect request", received_msg.getRaw_message());
                disconnectTCP();
                return true;
            }
            return false;
        }
    }

    private static class TCPSendThread extends QueueHandlerThread {
        public TCPSendThread() {
            this.running = false;
        }

        @Override
        public void run() {
            Message msg_to_send;
            this.running = true;
            String raw_msg;
            while (running && isConnectedTCP()) {
                if (!tcp_outgoing_messages.isEmpty()) {
                    msg_to_send = tcp_outgoing_messages.poll();
                    raw_msg = msg_to_send.getRaw_message();
                    Helper.safeLog("tcp sending: ", raw_msg);
                    raw_msg = Helper.stringToUnicodeB64(raw_msg);
                    Helper.safeLog("tcp base64 sending: ", raw_msg);
                    try {
                        output_data.writeUTF(raw_msg);
                        continue;
                    } catch (IOException e) {
                        disconnectTCP();
                        Helper.safeLog("TCP sender thread", e.getMessage());
                        continue;
                    }
                }

                //sleep cycle, only when nothing was sent
                Helper.sleepMillis(SEND_SLEEP);
            }
        }
    }

    private static class UDPSendThread extends QueueHandlerThread {
        public UDPSendThread() {
            this.running = false;
        }

        @Override
        public void run() {
            this.running = true;
            Message msg_to_send;
            String raw_message;
            byte sendbuff[];
            InetAddress address;
            DatagramPacket dpsend;
            while (running) {
                if (!udp_outgoing_messages.isEmpty()) {
                    try {
                        //ip of server is inside message to send
                        msg_to_send = udp_outgoing_messages.poll();
                        address = InetAddress.getByName(msg_to_send.getIp());
                        raw_message = msg_to_send.getRaw_message();
                        Helper.safeLog("udp send: ", raw_message);
                        raw_message = Helper.stringToUnicodeB64(raw_message);
                        sendbuff = raw_message.getBytes();
                        dpsend = new DatagramPacket(sendbuff, sendbuff.length,
                                address, 6788);
                        soc_udp.send(dpsend);
                        continue;
                    } catch (Exception e) {
                        Helper.safeLog("UDP send thread", e.getStackTrace().toString());
                        continue;
                    }
                }

                //sleep cycle, only when nothing was sent
                Helper.sleepMillis(SEND_SLEEP);
                if (Helper.Settings.power_saving)
                    Helper.sleepMillis(10);
            }
        }
    }

    private static class UDPRecThread extends QueueHandlerThread {
        public UDPRecThread() {
            this.running = false;
        }

        @Override
        public void run() {
            this.running = true;
            byte recbuff[] = new byte[1024];
            String received_string = null;
            Message received_msg;
            while (running) {
                try {
                    Helper.clearBuf(recbuff, recbuff.length);
                    DatagramPacket dprec = new DatagramPacket(recbuff, recbuff.length);
                    soc_udp.receive(dprec);

                    received_string = Helper.bytesToString(recbuff);
                    received_string = Helper.base64UnicodeToString(received_string);
                    received_msg = new Message(received_string);
                    received_msg.setIp(dprec.getAddress().getHostAddress());

                    udp_incoming_messages.add(received_msg);
                    Helper.safeLog("udp rec: ", received_string);

                    //sleep cycle
                    Helper.sleepMillis(RECV_SLEEP);
                    if (Helper.Settings.power_saving)
                        Helper.sleepMillis(200);
                } catch (Exception e) {
                    Helper.safeLog("udp receive thread", e.getMessage() + " | recstr=" + received_string);
                }
            }
        }
    }
}
