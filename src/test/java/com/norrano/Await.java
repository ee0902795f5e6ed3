/*
 * Reads the edge URL and the edge and position ports from system properties once, when the class
 * loads, and gives every test the same polling wait, run through JavaScriptSide.
 */
package com.norrano;

import com.norrano.example.JavaScriptSide;

import java.util.function.BooleanSupplier;

/** Lets the phone run until a condition holds, or fails after ten seconds. */
final class Await {
    static final String EDGE_URL = System.getProperty("infotel.edge.url");
    static final int EDGE_PORT = java.net.URI.create(EDGE_URL).getPort();
    static final int POSITION_PORT = java.net.URI.create(System.getProperty("infotel.position.url")).getPort();

    private Await() {
    }

    static void until(JavaScriptSide js, BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the call. The condition is checked before any wait, so
        // one that already holds returns at once, and each miss lets 20 ms pass.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            js.waitMs(20);
        }
    }
}
