package com.nordatra.ipctester.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the IP-camera tester box (a device, not to be had here), for the ESee service
 * that the libesee stand-in asks, and for the vendor's update server: plain HTTP servers on
 * loopback, written from what the app sends and reads.
 * <ul>
 * <li>box port: /PieCake/Login, /PieCake/live (packets 'P' 'C', XML length, XML, data: the
 * access units of stubs/clip.h264 and, once a second, the box's state as userData),
 * /PieCake/live/picture (stubs/picture.jpg), /PieCake/ptz, /Testor/authorize,
 * /Testor/setnetwork, /Testor/version, /Esee/login, /Esee/live (4-byte length, frame);</li>
 * <li>update port (8088): /ipcamtester/IPCamAssistUpdate.xml, announcing {@link #announcedVersion};</li>
 * <li>download port (80): /download/IPCamAssist.php, the bytes of a stand-in APK.</li>
 * </ul>
 * Its state is real: a locked camera unlocks on the right credentials, a new IP shows in the
 * next userData after a second without frames, ptz actions are recorded, open live streams are
 * counted. Tests start it themselves; {@link #main} starts it alone.
 */
public class TesterBox {
    /** the box's own login, as UtilTool.passParameter sends it */
    public static final String USER = "admin";
    public static final String PASSWORD = "";
    /** the camera's credentials, asked for while it is locked */
    public static final String CAMERA_USER = "admin";
    public static final String CAMERA_PASSWORD = "123456";
    /** the camera's ESee account */
    public static final String ESEE_ID = "100200300";
    public static final String ESEE_USER = "admin";
    public static final String ESEE_PASSWORD = "esee";
    /** the size of stubs/clip.h264 */
    public static final int CLIP_WIDTH = 160;
    public static final int CLIP_HEIGHT = 120;
    private static final int FRAME_RATE = 25;
    private static final int KEY = 0x5A;

    public volatile boolean cameraConnected = true;
    public volatile boolean cameraLocked;
    public volatile boolean authorized;
    public volatile String cameraIp = "192.168.1.64";
    public volatile int announcedVersion = 1;
    public volatile String announcedName = "1.0";
    public volatile int lastVenc = -1;
    /** ptz actions accepted (with a valid Session), in order */
    public final List<String> ptzActions = Collections.synchronizedList(new ArrayList<String>());
    /** every request's path and query, in order */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** /PieCake/live streams being sent now */
    public final AtomicInteger liveStreams = new AtomicInteger();
    /** a camera given a new IP sends nothing for a second, while it comes back on that IP */
    private volatile long cameraBackAt;

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final List<byte[]> accessUnits;
    private final byte[] picture;
    private final byte[] apk;
    private final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

    private TesterBox(File stubs) throws IOException {
        byte[] clip = Files.readAllBytes(new File(stubs, "clip.h264").toPath());
        accessUnits = splitAccessUnits(clip);
        picture = Files.readAllBytes(new File(stubs, "picture.jpg").toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.setLevel(0);
        zip.putNextEntry(new ZipEntry("assets/clip.h264"));
        for (int i = 0; i < 8; i++) {
            zip.write(clip);
        }
        zip.close();
        apk = bytes.toByteArray();
    }

    /** Starts the box and the update server on loopback; the ports may be the same. */
    public static TesterBox start(int boxPort, int updatePort, int downloadPort) throws IOException {
        final TesterBox box = new TesterBox(new File(System.getProperty("ipctester.stubs", "stubs")));
        HttpHandler boxHandler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                box.handleBox(exchange);
            }
        };
        box.server(boxPort).createContext("/PieCake", boxHandler);
        box.server(boxPort).createContext("/Testor", boxHandler);
        box.server(boxPort).createContext("/Esee", boxHandler);
        box.server(updatePort).createContext("/ipcamtester/IPCamAssistUpdate.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                box.requests.add(exchange.getRequestURI().toString());
                box.reply(exchange, 200, ("<update><version>" + box.announcedVersion + "</version><name>"
                        + box.announcedName + "</name></update>").getBytes(StandardCharsets.UTF_8));
            }
        });
        box.server(downloadPort).createContext("/download/IPCamAssist.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                box.requests.add(exchange.getRequestURI().toString());
                box.reply(exchange, 200, box.apk);
            }
        });
        for (HttpServer server : box.servers.values()) {
            server.start();
        }
        return box;
    }

    /** Starts the box at the port of host[:port] (default 80), the update server on 8088 and 80. */
    public static TesterBox start(String boxAddress) throws IOException {
        int colon = boxAddress.indexOf(':');
        return start(colon < 0 ? 80 : Integer.parseInt(boxAddress.substring(colon + 1)), 8088, 80);
    }

    public void stop() {
        for (HttpServer server : servers.values()) {
            server.stop(0);
        }
    }

    public byte[] getApk() {
        return apk;
    }

    private HttpServer server(int port) throws IOException {
        HttpServer server = servers.get(port);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
            server.setExecutor(Executors.newCachedThreadPool());
            servers.put(port, server);
        }
        return server;
    }

    private void handleBox(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestURI().toString());
        boolean session = sessions.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Session")));
        if (path.equals("/PieCake/Login")) {
            String[] login = decrypt(String.valueOf(query.get("authorization"))).split(":", 3);
            if (login.length == 3 && login[0].equals("PieCake") && login[1].equals(USER) && login[2].equals(PASSWORD)) {
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.add(id);
                exchange.getResponseHeaders().add("Session", id);
                reply(exchange, 200, new byte[0]);
            } else {
                reply(exchange, 401, new byte[0]);
            }
        } else if (path.equals("/PieCake/live") && session) {
            lastVenc = Integer.parseInt(query.get("venc"));
            exchange.sendResponseHeaders(200, 0);
            liveStreams.incrementAndGet();
            stream(exchange.getResponseBody(), false);
            liveStreams.decrementAndGet();
        } else if (path.equals("/PieCake/live/picture") && session) {
            reply(exchange, 200, picture);
        } else if (path.equals("/PieCake/ptz") && session) {
            ptzActions.add(query.get("-act"));
            reply(exchange, 200, new byte[0]);
        } else if (path.equals("/Testor/authorize")) {
            authorized = CAMERA_USER.equals(query.get("username")) && CAMERA_PASSWORD.equals(query.get("password"));
            reply(exchange, authorized ? 200 : 404, new byte[0]);
        } else if (path.equals("/Testor/setnetwork")) {
            boolean valid = isIPv4(query.get("ipaddr"));
            if (valid) {
                cameraIp = query.get("ipaddr");
                cameraBackAt = System.currentTimeMillis() + 1000;
            }
            reply(exchange, valid ? 200 : 400, new byte[0]);
        } else if (path.equals("/Testor/version")) {
            reply(exchange, 200, ("<testor>" + deviceInfo() + "</testor>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/Esee/login")) {
            boolean valid = ESEE_ID.equals(query.get("id")) && ESEE_USER.equals(query.get("user"))
                    && ESEE_PASSWORD.equals(query.get("password"));
            reply(exchange, valid ? 200 : 403, new byte[0]);
        } else if (path.equals("/Esee/live") && ESEE_ID.equals(query.get("id"))) {
            exchange.sendResponseHeaders(200, 0);
            stream(exchange.getResponseBody(), true);
        } else {
            reply(exchange, session || !path.startsWith("/PieCake") ? 404 : 401, new byte[0]);
        }
    }

    /** Writes the clip over and over until the client goes away. */
    private void stream(OutputStream out, boolean esee) {
        try {
            for (int i = 0; ; i++) {
                while (System.currentTimeMillis() < cameraBackAt) {
                    Thread.sleep(20);
                }
                byte[] unit = accessUnits.get(i % accessUnits.size());
                if (esee) {
                    out.write(new byte[] { (byte) (unit.length >> 24), (byte) (unit.length >> 16),
                            (byte) (unit.length >> 8), (byte) unit.length });
                    out.write(unit);
                } else {
                    if (i % FRAME_RATE == 0) {
                        packet(out, "<userData>" + userData() + "</userData>", new byte[0]);
                    }
                    packet(out, "<video><timeStamp>" + i * 1000 / FRAME_RATE + "</timeStamp><resolutionWidth>"
                            + CLIP_WIDTH + "</resolutionWidth><resolutionHeight>" + CLIP_HEIGHT
                            + "</resolutionHeight><frameRate>" + FRAME_RATE + "</frameRate><dataLength>"
                            + unit.length + "</dataLength></video>", unit);
                }
                out.flush();
                Thread.sleep(1000 / FRAME_RATE);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    private static void packet(OutputStream out, String xml, byte[] data) throws IOException {
        byte[] head = ("<PieCake>" + xml + "</PieCake>").getBytes(StandardCharsets.UTF_8);
        out.write(new byte[] { 'P', 'C', (byte) (head.length >> 8), (byte) head.length });
        out.write(head);
        out.write(data);
    }

    private String deviceInfo() {
        return "<model>IPC-TESTER-T1</model><version>1.2.0</version><build>20140728</build>";
    }

    private String userData() {
        return "<deviceInfo>" + deviceInfo() + "</deviceInfo><cameraState><portOn>" + cameraConnected
                + "</portOn><netLock>false</netLock><searchLock>false</searchLock><ipcamLock>" + cameraLocked
                + "</ipcamLock><authLock>" + authorized + "</authLock><bufferFull>false</bufferFull></cameraState>"
                + "<cameraInfo><ipaddr>" + cameraIp + "</ipaddr><port>80</port><userName>" + CAMERA_USER
                + "</userName><passWord></passWord><protocol>ONVIF</protocol><profile>"
                + profile(0, "MainStream", "1280x720", 1, 2048) + profile(1, "SubStream", "640x360", 2, 512)
                + "</profile></cameraInfo>";
    }

    private static String profile(int n, String name, String resolution, int quantMode, int bitRate) {
        return "<stream" + n + "><streamName>" + name + "</streamName><resolution>" + resolution
                + "</resolution><enc_type>2</enc_type><quant_mode>" + quantMode + "</quant_mode><frameRate>"
                + FRAME_RATE + "</frameRate><BitRate>" + bitRate + "</BitRate><enc_interval>50</enc_interval>"
                + "<enc_quality>3</enc_quality><enc_gov>1</enc_gov><enc_profile>1</enc_profile></stream" + n + ">";
    }

    private void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Reverses the libfrankcrypt stand-in: hex digits of each byte XOR 0x5A. */
    static String decrypt(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ KEY);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static boolean isIPv4(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    /** Splits an Annex B stream into access units: parameter sets and SEI go with the next slice. */
    private static List<byte[]> splitAccessUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<byte[]>();
        int unitStart = 0;
        int nal = nextStartCode(stream, 0);
        while (nal >= 0) {
            int payload = stream[nal + 2] == 1 ? nal + 3 : nal + 4;
            int next = nextStartCode(stream, payload);
            int type = stream[payload] & 0x1f;
            int end = next < 0 ? stream.length : next;
            if (type == 1 || type == 5) {
                byte[] unit = new byte[end - unitStart];
                System.arraycopy(stream, unitStart, unit, 0, unit.length);
                units.add(unit);
                unitStart = end;
            }
            nal = next;
        }
        return units;
    }

    private static int nextStartCode(byte[] s, int from) {
        for (int i = from; i + 3 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && (s[i + 2] == 1 || (s[i + 2] == 0 && s[i + 3] == 1))) {
                return i;
            }
        }
        return -1;
    }

    /** Starts the stand-in alone: TesterBox [boxPort [updatePort [downloadPort]]] (18080 8088 80). */
    public static void main(String[] args) throws IOException {
        int boxPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int updatePort = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        int downloadPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        TesterBox box = start(boxPort, updatePort, downloadPort);
        box.announcedVersion = Integer.getInteger("update.version", box.announcedVersion);
        System.out.println("tester box stand-in on 127.0.0.1:" + boxPort + ", update server on :" + updatePort
                + " and :" + downloadPort + " (announcing version " + box.announcedVersion + ")");
    }
}
