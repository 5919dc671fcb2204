// Stand-in for the TouchBridge PC program, which can't be had here. A single-file Java program:
//   java stubs/PcStandIn.java [--port 7755] [--code ACCESS_CODE] [--name NAME]
// It listens on 127.0.0.1 only and reads what the app sends:
//   UDP port      state packets (echoed back, changes printed) and discovery requests
//   TCP port      the same state packets and echoes over a stream (the cable link)
//   TCP port + 1  the game's video stream
//   TCP port + 2  the PC control channel (access code checked), commands printed
//   TCP port + 3  the desktop video stream (access code checked)
// The video stands in for the PC's screen encoder: valid SPS/PPS for the profile's size, then
// slices that carry no picture.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PcStandIn {
    static final byte MAGIC = (byte) 0xB7, TYPE_STATE = 1, TYPE_ECHO = 2;
    static final int PACKET_SIZE = 24, ECHO_SIZE = 12, SUB = 256, SERVER_FLAG_POINTER_NEUTRAL = 0x01;
    static final String DISCOVERY_REQUEST = "TOUCHBRIDGE_DISCOVER_V1";
    static final String DISCOVERY_RESPONSE_PREFIX = "TOUCHBRIDGE_HERE_V1|";

    static int port = 7755;
    static String code = "";
    static String name = "PC stand-in";
    static byte[] lastState;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--code": code = args[i + 1]; break;
                case "--name": name = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(port, loopback);
        // Discovery broadcasts to this machine's 127.255.255.255 arrive only at a socket bound there.
        DatagramSocket broadcast = new DatagramSocket(new InetSocketAddress("127.255.255.255", port));
        ServerSocket input = new ServerSocket(port, 8, loopback);
        ServerSocket gameVideo = new ServerSocket(port + 1, 8, loopback);
        ServerSocket control = new ServerSocket(port + 2, 8, loopback);
        ServerSocket desktopVideo = new ServerSocket(port + 3, 8, loopback);
        accept(input, s -> stateStream(s));
        accept(gameVideo, s -> video(s, false));
        accept(control, s -> control(s));
        accept(desktopVideo, s -> video(s, true));
        Thread broadcasts = new Thread(() -> receive(broadcast, udp));
        broadcasts.setDaemon(true);
        broadcasts.start();
        System.out.println("PC stand-in on 127.0.0.1: input UDP/TCP " + port + ", game video " + (port + 1)
                + ", control " + (port + 2) + ", desktop video " + (port + 3));
        receive(udp, udp);
    }

    /** Answers the datagrams that arrive at [from] (discovery requests, state packets) through [reply]. */
    static void receive(DatagramSocket from, DatagramSocket reply) {
        byte[] buf = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                from.receive(packet);
                int n = packet.getLength();
                if (new String(buf, 0, n, StandardCharsets.US_ASCII).equals(DISCOVERY_REQUEST)) {
                    byte[] answer = (DISCOVERY_RESPONSE_PREFIX + name + "|" + port).getBytes(StandardCharsets.UTF_8);
                    reply.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    System.out.println("discovery from " + packet.getSocketAddress());
                    continue;
                }
                byte[] echo = state(Arrays.copyOf(buf, n));
                if (echo != null) reply.send(new DatagramPacket(echo, echo.length, packet.getSocketAddress()));
            }
        } catch (IOException e) {
            System.out.println("UDP: " + e);
        }
    }

    interface Handler { void handle(Socket socket) throws Exception; }

    static void accept(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try (socket) { handler.handle(socket); } catch (Exception e) {
                            System.out.println("port " + server.getLocalPort() + ": " + e);
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Reads a state packet, prints it when it differs from the last one and returns its echo. */
    static synchronized byte[] state(byte[] p) {
        if (p.length < PACKET_SIZE || p[0] != MAGIC || p[1] != TYPE_STATE) return null;
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int phoneTime = b.getInt(4);
        byte[] body = Arrays.copyOfRange(p, 8, 22);
        if (lastState == null || !Arrays.equals(lastState, body)) {
            lastState = body;
            int buttons = b.getInt(16);
            List<Integer> bits = new ArrayList<>();
            for (int bit = 0; bit < 32; bit++) if ((buttons & (1 << bit)) != 0) bits.add(bit);
            System.out.printf("state seq=%d buttons=%s flags=0x%02x smoothing=%d motion=%.2f,%.2f counts%n",
                    b.getShort(2) & 0xFFFF, bits, p[20] & 0xFF, p[21] & 0xFF,
                    b.getInt(8) / (double) SUB, b.getInt(12) / (double) SUB);
        }
        return ByteBuffer.allocate(ECHO_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put(MAGIC).put(TYPE_ECHO).putShort((short) 0).putInt(phoneTime)
                .putInt(SERVER_FLAG_POINTER_NEUTRAL).array();
    }

    /** The cable link: state packets and echoes over one TCP stream. */
    static void stateStream(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] packet = new byte[PACKET_SIZE];
        while (true) {
            in.readFully(packet);
            byte[] echo = state(packet);
            if (echo == null) throw new IOException("not a state packet");
            out.write(echo);
            out.flush();
        }
    }

    /** The access code as the app sends it (u16 length, bytes); answers 1 when it matches. */
    static boolean checkCode(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] token = new byte[length];
        in.readFully(token);
        if (!new String(token, StandardCharsets.UTF_8).equals(code)) {
            System.out.println("wrong access code from " + socket.getRemoteSocketAddress());
            return false;
        }
        socket.getOutputStream().write(1);
        return true;
    }

    static void control(Socket socket) throws IOException {
        if (!checkCode(socket)) return;
        System.out.println("control connected");
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            int type = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(payload);
            ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            switch (type) {
                case 1: System.out.println("move " + b.getInt() + " " + b.getInt()); break;
                case 2: System.out.println("click " + b.get()); break;
                case 3: System.out.println("wheel " + b.getInt()); break;
                case 4: System.out.println("text " + new String(payload, StandardCharsets.UTF_8)); break;
                case 5: System.out.println("key " + (b.get() & 0xFF) + (b.get() != 0 ? " down" : " up")); break;
                case 6: System.out.println("button " + b.get() + (b.get() != 0 ? " down" : " up")); break;
                default: System.out.println("unknown command " + type);
            }
        }
    }

    /** The video stream: profile byte in; header, then frames at the profile's rate out. */
    static void video(Socket socket, boolean desktop) throws Exception {
        if (desktop && !checkCode(socket)) return;
        int profile = socket.getInputStream().read();
        if (profile < 1 || profile > 4) throw new IOException("unknown video profile " + profile);
        int width = profile <= 2 ? 1280 : 1920, height = profile <= 2 ? 720 : 1080;
        int fps = profile == 2 || profile == 4 ? 120 : 60;
        System.out.println((desktop ? "desktop" : "game") + " video: profile " + profile + ", "
                + width + "x" + height + " " + fps + " FPS");
        OutputStream out = socket.getOutputStream();
        out.write(ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put("TBV1".getBytes(StandardCharsets.US_ASCII))
                .putInt(width).putInt(height).putInt(fps).putInt(fps * 100_000).putInt(1).putInt(16).putInt(fps).array());
        byte[] sps = nal(0x67, sps(width, height)), pps = nal(0x68, new byte[] {(byte) 0xCE, 0x38, (byte) 0x80});
        long start = System.nanoTime();
        for (long frame = 0; ; frame++) {
            long timestampUs = frame * 1_000_000L / fps;
            long waitNs = start + timestampUs * 1000 - System.nanoTime();
            if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
            boolean key = frame % fps == 0;
            byte[] slice = nal(key ? 0x65 : 0x41, new byte[] {(byte) 0x88, (byte) 0x84, 0x00});
            byte[] data = key ? concat(sps, pps, slice) : slice;
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(data.length).putInt(key ? 1 : 0).putLong(timestampUs).array());
            out.write(data);
            out.flush();
        }
    }

    static byte[] nal(int header, byte[] payload) {
        return concat(new byte[] {0, 0, 0, 1, (byte) header}, payload);
    }

    static byte[] concat(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) all.put(part);
        return all.array();
    }

    /** A baseline-profile sequence parameter set for the size, cropped to it. */
    static byte[] sps(int width, int height) {
        Bits bits = new Bits();
        bits.put(66, 8).put(0xC0, 8).put(40, 8); // profile 66, constraint flags, level 4.0
        bits.ue(0).ue(0).ue(0).ue(0).ue(1).put(0, 1); // id, log2 frame num, poc type 0, log2 poc lsb, 1 ref
        int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
        bits.ue(mbWidth - 1).ue(mbHeight - 1).put(1, 1).put(1, 1); // frame_mbs_only, direct_8x8
        int cropRight = (mbWidth * 16 - width) / 2, cropBottom = (mbHeight * 16 - height) / 2;
        if (cropRight > 0 || cropBottom > 0) bits.put(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        else bits.put(0, 1);
        bits.put(0, 1).put(1, 1); // no VUI, stop bit
        return bits.bytes();
    }

    static final class Bits {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int current, count;

        Bits put(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) { out.write(current); current = 0; count = 0; }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return put(0, length - 1).put(value + 1, length);
        }

        byte[] bytes() {
            if (count > 0) put(0, 8 - count);
            return out.toByteArray();
        }
    }
}
