/*
 * Stand-in for the companion program on the computer (the PC server that the app controls); this
 * machine has no such host. Plain JDK, no Android classes. It answers UDP discovery (1 -> 2 with
 * its name) and, over TCP, connect (10 -> 11, or 13 on a wrong password; with --pending 12, then
 * 11 or 13), server info (20 -> 21, 12 fields) and the program list (24 -> 25), and prints every
 * message it receives (control messages 100..116 decoded), one line each.
 * Run: java -cp target/classes com.teldeza.server.StandInServer [--password 1234] [--name StandInPC]
 *      [--pending] [--udp-port 6788] [--tcp-port 6789] [--programs Notepad,Calculator,Paint]
 * Typing "d" + Enter sends 14 (server-side disconnect) to every client; Ctrl+C stops it.
 * In-process (tests): new StandInServer(), set its public fields, start(), disconnectAll(), stop().
 * With cut set to n >= 0, each message sent is cut after n characters and the connection closed, as a
 * dropped network leaves it.
 */
package com.teldeza.server;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer
{
    /** Every line printed, in order, so that in-process tests can read what arrived. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    // Settings: set them before start() (main sets them from its arguments).
    public String password = "1234";
    public String name = "StandInPC";
    public boolean pending;
    public volatile int cut = -1;
    public int udpPort = 6788;
    public int tcpPort = 6789;
    public List<String> programs = List.of("Notepad", "Calculator", "Paint", "Media Player");

    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private final long startMillis = System.currentTimeMillis();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile boolean running;

    public static void main(String[] args) throws Exception
    {
        StandInServer server = new StandInServer();
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--password": server.password = args[++i]; break;
                case "--name": server.name = args[++i]; break;
                case "--pending": server.pending = true; break;
                case "--udp-port": server.udpPort = Integer.parseInt(args[++i]); break;
                case "--tcp-port": server.tcpPort = Integer.parseInt(args[++i]); break;
                case "--programs":
                    server.programs = Arrays.stream(args[++i].split(",")).filter(x -> !x.isEmpty()).toList();
                    break;
                default:
                    System.err.println("usage: StandInServer [--password P] [--name N] [--pending]"
                            + " [--udp-port 6788] [--tcp-port 6789] [--programs a,b,c]");
                    System.exit(2);
            }
        }
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            if (line.trim().equals("d"))
                server.disconnectAll();
        }
        Thread.currentThread().join(); // stdin closed: serve until killed
    }

    /** Binds both ports and serves on daemon threads; returns at once. */
    public void start() throws IOException
    {
        udp = new DatagramSocket(udpPort);
        tcp = new ServerSocket(tcpPort);
        running = true;
        daemon(() -> loop(this::udpOnce));
        daemon(() -> loop(() ->
        {
            Client c = new Client(tcp.accept());
            clients.add(c);
            daemon(c::serve);
        }));
        print("listening: udp " + udpPort + ", tcp " + tcpPort + ", name " + name + (pending ? ", pending" : ""));
    }

    public void stop()
    {
        running = false;
        closeQuietly(udp);
        closeQuietly(tcp);
        clients.forEach(Client::close);
    }

    /** Sends 14 (server-side disconnect) with one parameter to every client; the app then closes. */
    public void disconnectAll()
    {
        for (Client c : clients)
        {
            print("14 disconnect -> " + c.socket.getRemoteSocketAddress());
            c.send(14, "Disconnected by the computer");
        }
    }

    private void udpOnce() throws IOException
    {
        byte[] buf = new byte[1024];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        udp.receive(p);
        Msg m = decode(new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1));
        if (m.code() == 1)
        {
            byte[] reply = encode(m.charset(), 2, name).getBytes(StandardCharsets.US_ASCII);
            udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        }
        print(m.code() == 1 ? "1 discover user=" + m.p(0) + " device=" + m.p(1) + " from " + p.getSocketAddress()
                + " -> 2 " + name : "udp " + m.code() + " ignored " + m.params());
    }

    interface IoStep
    {
        void run() throws IOException;
    }

    private void loop(IoStep step)
    {
        while (running)
        {
            try
            {
                step.run();
            }
            catch (IOException | RuntimeException e)
            {
                if (running)
                    print("error: " + e);
            }
        }
    }

    private class Client
    {
        final Socket socket;
        Charset charset = StandardCharsets.UTF_8;
        volatile boolean accepted;

        Client(Socket socket)
        {
            this.socket = socket;
        }

        void serve()
        {
            print("tcp open " + socket.getRemoteSocketAddress());
            try (DataInputStream in = new DataInputStream(socket.getInputStream()))
            {
                while (true)
                {
                    String text = in.readUTF(); // the app's writeUTF: 2-byte length, then base64
                    try
                    {
                        handle(decode(text));
                    }
                    catch (IllegalArgumentException e)
                    {
                        print("invalid: " + text);
                    }
                }
            }
            catch (Exception e)
            {
                print("tcp closed " + socket.getRemoteSocketAddress());
            }
            close();
        }

        void handle(Msg m) throws Exception
        {
            charset = m.charset();
            if (m.code() == 10)
            {
                boolean ok = m.p(0).equalsIgnoreCase(md5(md5(password) + m.p(3)));
                print("10 connect user=" + m.p(1) + " device=" + m.p(2) + " -> " + (pending ? "12, then " : "")
                        + (ok ? 11 : 13));
                if (pending)
                {
                    send(12);
                    Thread.sleep(1500);
                }
                accepted = ok;
                send(ok ? 11 : 13);
            }
            else if (m.code() == 20)
            {
                long min = (System.currentTimeMillis() - startMillis) / 60000;
                print("20 serverinfo -> 21");
                // [0] unused, name, version, users, network, user, OS, uptime d,h,m, battery %,
                // battery left h,m,x (x = -1: on AC), monitors, resolution
                send(21, "0", name, "2.1.0", String.valueOf(clients.stream().filter(c -> c.accepted).count()),
                        "StandInNet", System.getProperty("user.name"),
                        System.getProperty("os.name") + " " + System.getProperty("os.version"),
                        (min / 1440) + "," + (min / 60 % 24) + "," + (min % 60) + ",", "76", "2,15,0,", "1",
                        "1920x1080");
            }
            else if (m.code() == 24)
            {
                print("24 programs -> 25 " + programs);
                send(25, programs.toArray(new String[0]));
            }
            else
                print(describe(m));
        }

        /** One message per write, no length prefix: the app takes each read() as one message. */
        synchronized void send(int code, String... params)
        {
            byte[] b = encode(charset, code, params).getBytes(StandardCharsets.US_ASCII);
            if (b.length >= 1024)
                print("warning: message " + code + " has " + b.length + " bytes; the app reads 1024");
            try
            {
                socket.getOutputStream().write(b, 0, cut < 0 ? b.length : Math.min(cut, b.length));
                socket.getOutputStream().flush();
                if (cut >= 0)
                    close();
            }
            catch (IOException e)
            {
                close();
            }
        }

        void close()
        {
            clients.remove(this);
            closeQuietly(socket);
        }
    }

    /** One line for a control message: code, short name, decoded parameters. */
    static String describe(Msg m)
    {
        switch (m.code())
        {
            case 100: return "100 keydown vk=" + m.p(0);
            case 101: return "101 keyup vk=" + m.p(0);
            case 102: return "102 keypress vk=" + String.join(",", m.params());
            case 105: return "105 mousemove dx=" + m.p(0) + " dy=" + m.p(1);
            case 106: return "106 mouseset x=" + m.p(0) + " y=" + m.p(1);
            case 107: return "107 scroll offset=" + m.p(0);
            case 108: return "108 mouseclick button=" + m.p(0);
            case 109: return "109 mousedown button=" + m.p(0);
            case 110: return "110 mouseup button=" + m.p(0);
            case 111: return "111 launch name=" + m.p(0);
            case 112: return "112 keyjoystick vk=" + m.p(0) + " vk2=" + m.p(1) + " ratio=" + m.p(2)
                    + " power=" + m.p(3);
            case 113: return "113 text \"" + m.p(0).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\0", "\\0") + "\"";
            case 114: return "114 frequency vk=" + m.p(0) + " freq=" + m.p(1);
            case 115: return "115 mousejoystick px=" + m.p(0) + " py=" + m.p(1) + " sens=" + m.p(2);
            case 116: return "116 mousejoystick stop";
            default: return m.code() + " unknown params=" + m.params();
        }
    }

    record Msg(int code, List<String> params, Charset charset)
    {
        String p(int i)
        {
            return i < params.size() ? params.get(i) : "";
        }
    }

    /** base64("@code|b64(p1)|...|b64(pn)||"); UTF-8, or UTF-16LE when the client sent that. */
    static String encode(Charset cs, int code, String... params)
    {
        StringBuilder sb = new StringBuilder("@").append(code);
        for (String p : params)
            sb.append('|').append(Base64.getEncoder().encodeToString(p.getBytes(cs)));
        return Base64.getEncoder().encodeToString(sb.append("||").toString().getBytes(cs));
    }

    /** The inverse of encode; UTF-16LE is told apart by the NUL after its '@'. */
    static Msg decode(String outer)
    {
        byte[] b = Base64.getMimeDecoder().decode(outer.trim());
        Charset cs = b.length > 1 && b[1] == 0 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
        String inner = new String(b, cs);
        if (!inner.startsWith("@") || !inner.endsWith("||"))
            throw new IllegalArgumentException("not a protocol message");
        String[] parts = inner.split("\\|");
        List<String> params = new ArrayList<>();
        for (int i = 1; i < parts.length; i++)
            params.add(new String(Base64.getMimeDecoder().decode(parts[i]), cs));
        return new Msg(Integer.parseInt(parts[0].substring(1)), params, cs);
    }

    /** Lowercase hex MD5 of the UTF-8 bytes; the app sends md5(md5(password) + salt). */
    static String md5(String s) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void closeQuietly(AutoCloseable c)
    {
        try
        {
            c.close();
        }
        catch (Exception ignored)
        {
        }
    }

    private static void daemon(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void print(String line)
    {
        log.add(line);
        System.out.println(line);
        System.out.flush();
    }
}
