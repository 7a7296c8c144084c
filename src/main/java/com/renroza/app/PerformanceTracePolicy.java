/*
 * Accepts a trace only when the id is exactly 36 hex digits or hyphens and the name is one of
 * eight fixed trace kinds; a null id fails.
 */
package com.renroza.app;

import java.util.Arrays;

final class PerformanceTracePolicy {
    static boolean valid(String id, String name) {
        return id != null && id.matches("[a-fA-F0-9-]{36}") && Arrays.asList(
            "table_load",
            "screenshot_upload",
            "video_token",
            "video_signal",
            "video_connect",
            "video_camera",
            "video_microphone",
            "video_reconnect"
        ).contains(name);
    }
}
