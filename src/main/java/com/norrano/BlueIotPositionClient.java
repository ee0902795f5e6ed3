/*
 * Streams tag positions from a WebSocket positioning server into a PositionCallback. connect opens
 * the socket and sends a login frame once it opens, and each binary message is then decoded into
 * position records. The webSocket field is the only shared state: connect sets it and does nothing
 * while it is set, and disconnect and the close and failure callbacks clear it. Frames in both
 * directions start with the bytes 0xcc 0x5f and store numbers big-endian.
 */
package com.norrano;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

class BlueIotPositionClient {

    interface PositionCallback {
        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onError(String message) {
        }

        void onPosition(long tagId, double x, double y, double z, int battery);
    }

    private static final String SERVER_URL = System.getProperty("infotel.position.url", "ws://192.168.1.11:48300");
    private static final String WS_PROTOCOL = "localSensePush-protocol";
    private static final String USERNAME = "admin";
    private static final String PASSWORD = "<BLUEIOT_PASSWORD>";
    private static final String SALT = "abcdefghijklmnopqrstuvwxyz20191107salt";
    private static final int TYPE_MASK = 0x7f;
    private static final int NEW_MASK = 0x80;
    private static final int FRAME_TYPE_POS = 1;

    private final OkHttpClient httpClient = new OkHttpClient();
    private WebSocket webSocket;

    /**
     * Returns at once while a socket is held, so repeated calls keep the existing connection.
     */
    void connect(PositionCallback callback) {
        if (webSocket != null) {
            return;
        }
        Request request = new Request.Builder()
                .url(SERVER_URL)
                .header("Sec-WebSocket-Protocol", WS_PROTOCOL)
                .build();
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket current, Response response) {
                // The login frame is sent before onConnected is reported.
                current.send(ByteString.of(createAuthFrame(USERNAME, PASSWORD)));
                callback.onConnected();
            }

            @Override
            public void onMessage(WebSocket current, ByteString bytes) {
                // Only binary frames are decoded; text frames are ignored.
                handleBinaryMessage(bytes.toByteArray(), callback);
            }

            @Override
            public void onClosed(WebSocket current, int code, String reason) {
                // Clearing the field here and on failure lets a later connect() open a new socket.
                // Only this socket is cleared, so a late callback cannot drop its successor.
                if (webSocket == current) webSocket = null;
                callback.onDisconnected();
            }

            @Override
            public void onFailure(WebSocket current, Throwable throwable, Response response) {
                if (webSocket == current) webSocket = null;
                callback.onError(throwable.getMessage());
            }
        });
    }

    /**
     * Clears the field at once rather than in onClosed, so connect can open a new socket
     * immediately; code 1000 is the WebSocket normal-closure status.
     */
    void disconnect() {
        WebSocket current = webSocket;
        if (current != null) {
            current.close(1000, "activity closed");
            webSocket = null;
        }
    }

    /**
     * Drops frames under four bytes, with another header or of another type, without telling the
     * callback.
     */
    private void handleBinaryMessage(byte[] data, PositionCallback callback) {
        if (data.length < 4) {
            return;
        }
        int header0 = data[0] & 0xff;
        int header1 = data[1] & 0xff;
        if (header0 != 0xcc || header1 != 0x5f) {
            return;
        }
        int type = data[2] & 0xff;
        // The low seven bits must equal FRAME_TYPE_POS and the high bit must be set: 0x81 passes,
        // but 0x01 and 0x82 do not.
        boolean hasPosition = (type & TYPE_MASK) == FRAME_TYPE_POS && (type & NEW_MASK) == NEW_MASK;
        if (!hasPosition) {
            return;
        }

        // Each position record spans 27 bytes; only the leading fields are read.
        int count = data[3] & 0xff;
        int offset = 4;
        // Ends at the count in byte 3 or at the first record that would overrun data. For example,
        // count 3 in 60 bytes yields two records, since a third would need bytes up to 85.
        for (int i = 0; i < count && offset + 27 <= data.length; i++) {
            // Record layout: 8-byte tag id, 4-byte x, 4-byte y, 2-byte z, 1-byte battery, then 8
            // skipped bytes.
            long tagId = readUnsigned(data, offset, 8).longValue();
            offset += 8;
            // Coordinates are signed hundredths: raw 1234 gives 12.34.
            double x = readSignedInt32(data, offset) / 100.0;
            offset += 4;
            double y = readSignedInt32(data, offset) / 100.0;
            offset += 4;
            double z = readSignedInt16(data, offset) / 100.0;
            offset += 2;
            int battery = data[offset++] & 0xff;
            offset += 8;
            callback.onPosition(tagId, x, y, z, battery);
        }
    }

    /**
     * The leading zero byte makes BigInteger read the bytes as non-negative; longValue keeps the
     * low 64 bits.
     */
    private static BigInteger readUnsigned(byte[] data, int offset, int size) {
        byte[] value = new byte[size + 1];
        System.arraycopy(data, offset, value, 1, size);
        return new BigInteger(value);
    }

    /**
     * Big-endian two's complement, so bytes ff ff ff ce give -50.
     */
    private static int readSignedInt32(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    /**
     * The short cast restores the sign: ff 9c gives -100.
     */
    private static short readSignedInt16(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    /**
     * Layout: cc 5f 27, username length and UTF-8 bytes, hash length and hash, then CRC and end
     * marker. The hash has 32 hex characters, so a 5-byte username gives a 48-byte body and a
     * 52-byte frame.
     */
    private static byte[] createAuthFrame(String username, String password) {
        byte[] user = username.getBytes(StandardCharsets.UTF_8);
        byte[] pass = blueIotPasswordHash(password).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[3 + 4 + user.length + 4 + pass.length];
        int offset = 0;
        data[offset++] = (byte) 0xcc;
        data[offset++] = (byte) 0x5f;
        data[offset++] = (byte) 0x27;
        offset = writeInt32(data, offset, user.length);
        System.arraycopy(user, 0, data, offset, user.length);
        offset += user.length;
        offset = writeInt32(data, offset, pass.length);
        System.arraycopy(pass, 0, data, offset, pass.length);

        // Frame trailer: two CRC bytes followed by the 0xaa 0xbb end marker.
        byte[] crc = createBlueIotCrc(data);
        byte[] frame = new byte[data.length + 4];
        System.arraycopy(data, 0, frame, 0, data.length);
        frame[data.length] = crc[0];
        frame[data.length + 1] = crc[1];
        frame[data.length + 2] = (byte) 0xaa;
        frame[data.length + 3] = (byte) 0xbb;
        return frame;
    }

    /**
     * Returns the offset past the four bytes so writes can be chained; 5 becomes 00 00 00 05.
     */
    private static int writeInt32(byte[] data, int offset, int value) {
        data[offset++] = (byte) ((value >> 24) & 0xff);
        data[offset++] = (byte) ((value >> 16) & 0xff);
        data[offset++] = (byte) ((value >> 8) & 0xff);
        data[offset++] = (byte) (value & 0xff);
        return offset;
    }

    /**
     * Hex MD5 of the hex MD5 of the password followed by SALT, 32 lowercase hex characters long.
     */
    private static String blueIotPasswordHash(String password) {
        return md5(md5(password) + SALT);
    }

    /**
     * The mask keeps negative bytes from printing as sign-extended values.
     */
    private static String md5(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte item : hash) {
                builder.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("MD5 non disponibile", exception);
        }
    }

    private static final String CRC_POLYNOMIAL = "11000000000000011";

    // CRC computed by repeated subtraction of the polynomial on a binary string.
    private static byte[] createBlueIotCrc(byte[] data) {
        // Eight '0'/'1' characters per byte of the frame body.
        String bits = bytesToBits(data);
        String remainder = subtractFromHead(bits, CRC_POLYNOMIAL);
        BigInteger polynomialValue = new BigInteger(CRC_POLYNOMIAL, 2);
        // An empty remainder, or one not above the divisor, ends the loop.
        while (!remainder.isEmpty() && new BigInteger(remainder, 2).compareTo(polynomialValue) > 0) {
            remainder = subtractFromHead(remainder, CRC_POLYNOMIAL);
        }

        // Keeps exactly 16 digits, padding or cutting from the left, and splits them into high and
        // low CRC bytes.
        String crc = leftPad(remainder, 16);
        if (crc.length() > 16) {
            crc = crc.substring(crc.length() - 16);
        }
        return new byte[]{
                (byte) Integer.parseInt(crc.substring(0, 8), 2),
                (byte) Integer.parseInt(crc.substring(8, 16), 2)
        };
    }

    /**
     * Subtracts the divisor's numeric value from as many leading digits as the divisor has, or
     * from one more when those are smaller and more digits follow, then reattaches the rest. The
     * difference loses its leading zeros, so the divisor followed by 0101 gives 0 plus 0101, that
     * is 00101.
     */
    private static String subtractFromHead(String data, String polynomial) {
        int polynomialBits = polynomial.length();
        String head = data.substring(0, Math.min(polynomialBits, data.length()));
        String tail = data.length() > polynomialBits ? data.substring(polynomialBits) : "";
        BigInteger headValue = new BigInteger(head, 2);
        BigInteger polynomialValue = new BigInteger(polynomial, 2);
        if (headValue.compareTo(polynomialValue) < 0 && data.length() > polynomialBits) {
            head = data.substring(0, polynomialBits + 1);
            tail = data.length() > polynomialBits + 1 ? data.substring(polynomialBits + 1) : "";
        }
        return new BigInteger(head, 2).subtract(polynomialValue).toString(2) + tail;
    }

    private static String bytesToBits(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 8);
        for (byte item : data) {
            builder.append(leftPad(Integer.toBinaryString(item & 0xff), 8));
        }
        return builder.toString();
    }

    /**
     * Prepends zeros up to length; a longer value is returned unchanged.
     */
    private static String leftPad(String value, int length) {
        StringBuilder builder = new StringBuilder();
        while (builder.length() + value.length() < length) {
            builder.append('0');
        }
        builder.append(value);
        return builder.toString();
    }
}
