/*
 * Runs a JUnit test under Robolectric from a plain-text script. Each non-blank line that does not
 * start with # is echoed with "> ", dispatched on its first word, and its effect printed. Server
 * steps open EdgeServer and PositionServer on the ports of the infotel.*.url system properties and
 * collect them for closing. All other steps go through one JavaScriptSide, whose event sink prints
 * straight to standard output. Calls whose promise is still open are held and reported after the
 * first later step that finds them settled, and the finally block destroys the module side before
 * closing every server.
 */
package com.norrano.example;

import java.io.Closeable;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.EdgeServer;
import stubs.PositionServer;

/**
 * The example: runs the script named by -Dexample.script on Robolectric, one step a line, and
 * prints each call's result and every event the module emits to JavaScript.
 *
 * <pre>
 * edge TOKEN RULES_FILE|- ALARMS_FILE|-      start the edge stand-in (alarms: one JSON frame a line)
 * positions USER PASSWORD POSITIONS_FILE PAUSE_MS   start the position stand-in
 * media SOURCE DURATION_MS                   the phone's decoder can play SOURCE
 * call METHOD [JSON arguments]               call a @ReactMethod as JavaScript does
 * gps LAT LON ACCURACY | accel X Y Z | finger ok|fail | wait MS
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void runScript() throws Exception {
        // Every server opened so far is collected here, so the finally block can close it even
        // when a later step throws.
        List<Closeable> servers = new ArrayList<>();
        // pendingNames and pending are parallel lists: index i of one names the call whose Result
        // sits at index i of the other, so both are always added to and removed from together.
        List<String> pendingNames = new ArrayList<>();
        List<JavaScriptSide.Result> pending = new ArrayList<>();
        // The event sink is System.out::println, so emitted events appear interleaved with the
        // output of the step that caused them.
        JavaScriptSide js = new JavaScriptSide(System.out::println);
        try {
            // The whole script file named by -Dexample.script is read before the first step runs.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("example.script")))) {
                String step = line.trim();
                if (step.isEmpty() || step.startsWith("#")) continue;
                System.out.println("> " + step);
                // The split stops at three fields so a call step keeps its JSON arguments in one
                // piece even when they contain spaces; e.g. call login ["a", "b"] gives f = {call,
                // login, ["a", "b"]}.
                String[] f = step.split("\\s+", 3);
                switch (f[0]) {
                    case "edge": {
                        // Steps whose arguments hold no spaces are split again without a limit; a
                        // missing argument throws ArrayIndexOutOfBoundsException and ends the run.
                        String[] a = step.split("\\s+");
                        // A - for the rules file passes null instead of file contents, while the
                        // alarms file goes through lines(), which also accepts -.
                        servers.add(new EdgeServer(port("infotel.edge.url"), "Authorization", a[1],
                                a[2].equals("-") ? null : Files.readString(Paths.get(a[2])), lines(a[3])));
                        break;
                    }
                    case "positions": {
                        String[] a = step.split("\\s+");
                        // Arguments in order: port, user, password, the non-blank lines of the
                        // positions file, and PAUSE_MS parsed as a long.
                        servers.add(new PositionServer(port("infotel.position.url"), a[1], a[2], lines(a[3]),
                                Long.parseLong(a[4])));
                        break;
                    }
                    case "media": {
                        String[] a = step.split("\\s+");
                        // Registers SOURCE with Robolectric's media player shadow so a player
                        // given that source reports DURATION_MS as its duration, with a
                        // preparation delay of 0.
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a[1]),
                                new ShadowMediaPlayer.MediaInfo(Integer.parseInt(a[2]), 0));
                        break;
                    }
                    case "call": {
                        // With no third field the method gets an empty JSON array, which suits
                        // methods whose only parameter, if any, is a Promise.
                        JavaScriptSide.Result result = js.call(f[1], f.length > 2 ? f[2] : "[]");
                        System.out.println("  " + result);
                        // Calls without a Promise, and promises settled during the call's own
                        // looper run, are printed just above; only still-open promises are kept
                        // for later.
                        if (!result.settled && !result.noPromise) {
                            pendingNames.add(f[1]);
                            pending.add(result);
                        }
                        break;
                    }
                    case "gps": {
                        String[] a = step.split("\\s+");
                        js.gpsFix(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Float.parseFloat(a[3]));
                        break;
                    }
                    case "accel": {
                        String[] a = step.split("\\s+");
                        js.accelerometer(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                        break;
                    }
                    case "finger":
                        js.fingerprint("ok".equals(f[1]));
                        break;
                    case "wait":
                        js.waitMs(Long.parseLong(f[1]));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown step: " + step);
                }
                // Walks backwards so remove(i) does not shift the indices still to visit; a
                // promise settled by any step, such as a wait that lets a network callback land,
                // is printed once with its method name and dropped.
                for (int i = pending.size() - 1; i >= 0; i--) {
                    if (!pending.get(i).settled) continue;
                    System.out.println("  " + pendingNames.remove(i) + " " + pending.remove(i));
                }
            }
        } finally {
            // Runs even when a step throws, so the module and any live service are torn down
            // before the servers close.
            js.destroy();
            for (Closeable server : servers) server.close();
        }
    }

    /**
     * Only the port of the configured URL is used; a URL without an explicit port yields -1.
     */
    private static int port(String property) {
        return URI.create(System.getProperty(property)).getPort();
    }

    /**
     * Returns the file's non-blank lines in order and untrimmed, or an empty list when the
     * argument is -.
     */
    private static List<String> lines(String file) throws Exception {
        if (file.equals("-")) return Collections.emptyList();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            if (!line.isBlank()) lines.add(line);
        }
        return lines;
    }
}
