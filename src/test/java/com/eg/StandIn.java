package com.eg;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Starts the stand-in WebLogic server once per test run, on a free port, with the sample domain. */
final class StandIn {
    static final String HOST = "127.0.0.1";
    static final String USER = "weblogic";
    static final String PASSWORD = "welcome1";
    static final String SERVER = "AdminServer";
    static final int PORT;
    static final StandInServer STAND_IN;

    static {
        try {
            PORT = freePort();
            STAND_IN = StandInServer.start(PORT, Path.of("stubs/sample-domain.ini"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StandIn() {
    }

    /** A loopback port that nothing listens on at the moment. */
    static int freePort() throws java.io.IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The measure list of a helper's [measures, debug] result. */
    @SuppressWarnings("unchecked")
    static List<String> measures(ArrayList result) {
        return (List<String>) result.get(0);
    }
}
