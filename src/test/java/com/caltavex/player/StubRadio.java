/*
 * Gives tests ownership of port 8000. start() runs the RadioServer on files from
 * stubs/radio-server/files, and down() holds the port with a socket that closes every connection
 * at once. Both retry a bind that fails with BindException every 100 ms. They rethrow on the
 * failure numbered 3000, after about five minutes. Callers free the port by stopping the server or
 * closing the socket.
 */
package com.caltavex.player;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import radioserver.RadioServer;

/**
 * Starts the stub radio server on port 8000, the port the shipped track URLs name, waiting while
 * another test run on this machine still holds it.
 */
final class StubRadio {
    static RadioServer start() throws Exception {
        // attempt counts failed binds, so up to 3001 tries are made with 100 ms sleeps between
        // them.
        for (int attempt = 0; ; attempt++) {
            RadioServer server = new RadioServer(8000, new File("stubs/radio-server/files"));
            try {
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 3000) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Holds port 8000 as a server that is down: every connection is dropped unanswered, so the app
     * meets the I/O error of a server that is down, while other test runs on this machine cannot
     * take the port meanwhile. Closing the socket frees the port.
     */
    static ServerSocket down() throws Exception {
        ServerSocket socket = null;
        for (int attempt = 0; socket == null; attempt++) {
            try {
                // Backlog 50, bound to localhost only, the host named in the track URLs.
                socket = new ServerSocket(8000, 50, InetAddress.getByName("localhost"));
            } catch (BindException e) {
                if (attempt == 3000) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // An effectively final copy, so the lambda can capture the socket.
        ServerSocket held = socket;
        Thread dropper = new Thread(() -> {
            try {
                while (true) {
                    // Each connection is accepted and closed at once, so the client gets no
                    // response at all. accept() throws once the socket is closed, which ends the
                    // loop.
                    held.accept().close();
                }
            } catch (IOException e) {
                // closed: the port is free again
            }
        });
        // A daemon thread, so this loop never keeps the JVM alive if the socket is left open.
        dropper.setDaemon(true);
        dropper.start();
        return held;
    }
}
