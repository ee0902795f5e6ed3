/*
 * Holds the edge API base URL, replaceable by a JVM system property, and the request paths.
 */
package com.norrano;

final class EdgeMobileConfig {
    static final String BASE_URL = System.getProperty("infotel.edge.url", "https://edge-api.example");
    static final String RULES_PATH = "/api/mobile/rules";
    static final String GPS_POSITION_PATH = "/api/mobile/gps-position";

    private EdgeMobileConfig() {
    }
}
