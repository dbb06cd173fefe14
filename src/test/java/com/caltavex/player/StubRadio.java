package com.caltavex.player;

import java.io.File;
import java.net.BindException;

import radioserver.RadioServer;

/**
 * Starts the stub radio server on port 8000, the port the shipped track URLs name, waiting while
 * another test run on this machine still holds it.
 */
final class StubRadio {
    static RadioServer start() throws Exception {
        for (int attempt = 0; ; attempt++) {
            RadioServer server = new RadioServer(8000, new File("stubs/radio-server/files"));
            try {
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
