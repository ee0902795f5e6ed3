// Stands in for the BlueIot positioning server's push WebSocket (subprotocol
// localSensePush-protocol), on a loopback port, over OkHttp's mockwebserver. It checks the
// client's binary auth frame against the user and password it was started with, prints what it
// received, then pushes one position frame per line "tagId x y z battery", with a pause between.
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Accepts a WebSocket only when the client asks for the localSensePush-protocol subprotocol
 * (otherwise 400), and names it back in the reply. The client's binary frame must hold cc 5f 27, a
 * length-prefixed user name, a length-prefixed hash equal to md5(md5(password) + SALT) in
 * lowercase hex, a skipped short, then aa bb with nothing after; a frame that fails these checks
 * or cannot be read closes the socket with 1008. After a pass, a new thread sleeps pauseMs before
 * each line and sends one positionFrame for it, with coordinates in hundredths, so x 2.5 goes out
 * as 250.
 */
public final class PositionServer implements Closeable {
    private static final String PROTOCOL = "localSensePush-protocol";
    /** The salt of the positioning server's password hash: md5(md5(password) + salt). */
    private static final String SALT = "abcdefghijklmnopqrstuvwxyz20191107salt";

    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final String user;
    private final String password;
    private final List<String> positions;
    private final long pauseMs;

    public PositionServer(int port, String user, String password, List<String> positions, long pauseMs)
            throws IOException {
        this.user = user;
        this.password = password;
        this.positions = positions;
        this.pauseMs = pauseMs;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!PROTOCOL.equals(request.getHeader("Sec-WebSocket-Protocol"))) {
                    System.out.println("[positions] refused, no " + PROTOCOL);
                    return new MockResponse().setResponseCode(400);
                }
                return new MockResponse().setHeader("Sec-WebSocket-Protocol", PROTOCOL)
                        .withWebSocketUpgrade(new PushListener());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** One position frame: header cc 5f, type 0x81 (new position), count 1, one 27-byte record. */
    public static byte[] positionFrame(long tagId, double x, double y, double z, int battery) {
        ByteBuffer frame = ByteBuffer.allocate(4 + 27);
        frame.put((byte) 0xcc).put((byte) 0x5f).put((byte) 0x81).put((byte) 1);
        frame.putLong(tagId);
        frame.putInt((int) Math.round(x * 100));
        frame.putInt((int) Math.round(y * 100));
        frame.putShort((short) Math.round(z * 100));
        frame.put((byte) battery);
        return frame.array();
    }

    private boolean authenticates(ByteBuffer frame) throws Exception {
        if ((frame.get() & 0xff) != 0xcc || (frame.get() & 0xff) != 0x5f || (frame.get() & 0xff) != 0x27) {
            return false;
        }
        byte[] name = new byte[frame.getInt()];
        frame.get(name);
        byte[] hash = new byte[frame.getInt()];
        frame.get(hash);
        frame.getShort();
        boolean endMarker = (frame.get() & 0xff) == 0xaa && (frame.get() & 0xff) == 0xbb && !frame.hasRemaining();
        return endMarker
                && user.equals(new String(name, StandardCharsets.UTF_8))
                && md5(md5(password) + SALT).equals(new String(hash, StandardCharsets.UTF_8));
    }

    private static String md5(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private final class PushListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            sockets.add(socket);
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            System.out.println("[positions] auth frame " + bytes.hex());
            boolean ok;
            try {
                ok = authenticates(ByteBuffer.wrap(bytes.toByteArray()));
            } catch (Exception malformed) {
                ok = false;
            }
            if (!ok) {
                System.out.println("[positions] auth refused");
                socket.close(1008, "auth refused");
                return;
            }
            System.out.println("[positions] auth ok for " + user);
            new Thread(() -> push(socket)).start();
        }

        private void push(WebSocket socket) {
            for (String line : positions) {
                try {
                    Thread.sleep(pauseMs);
                } catch (InterruptedException interrupted) {
                    return;
                }
                String[] f = line.trim().split("\\s+");
                socket.send(ByteString.of(positionFrame(Long.parseLong(f[0]), Double.parseDouble(f[1]),
                        Double.parseDouble(f[2]), Double.parseDouble(f[3]), Integer.parseInt(f[4]))));
                System.out.println("[positions] pushed " + line.trim());
            }
        }
    }

    @Override
    public void close() throws IOException {
        for (WebSocket socket : sockets) socket.close(1001, "server stopping");
        server.shutdown();
    }
}
