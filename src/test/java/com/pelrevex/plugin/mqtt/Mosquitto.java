/*
 * Starts mosquitto for the MQTT tests and hands them its ports and certificate paths. The
 * constructor picks three free ports, has openssl write the certificates into a fresh temporary
 * folder, writes a configuration naming those files, starts the broker and returns only once every
 * port accepts a connection. A daemon thread copies the broker's output into a shared buffer,
 * which logged polls.
 */
package com.pelrevex.plugin.mqtt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/**
 * Debian's mosquitto on loopback, with a plain listener, a TLS listener and a TLS listener that
 * requires a client certificate; openssl makes the CA, the server's certificate and the client's
 * certificate with its key encrypted with PASSWORD, in a temporary folder. The broker's log is kept.
 */
class Mosquitto {
    /**
     * The tests also send this as the password for the client's keyPath.
     */
    static final String PASSWORD = "secret";
    final File dir;
    final int plainPort = freePort();
    final int tlsPort = freePort();
    final int clientCertPort = freePort();
    private final StringBuffer log = new StringBuffer();
    private final Process process;

    Mosquitto() throws Exception {
        dir = Files.createTempDirectory("mosquitto").toFile();
        // The CA's key is left unencrypted by -nodes, so openssl can sign the next two
        // certificates with it.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=test-ca",
                "-keyout", "ca.key", "-out", "ca.crt");
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1", "-CA", "ca.crt", "-CAkey", "ca.key",
                "-keyout", "server.key", "-out", "server.crt");
        // With no -nodes, -passout encrypts the client key under PASSWORD.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-passout", "pass:" + PASSWORD, "-days", "1", "-subj", "/CN=client",
                "-CA", "ca.crt", "-CAkey", "ca.key", "-keyout", "client.key", "-out", "client.crt");
        String tls = "cafile " + path("ca.crt") + "\ncertfile " + path("server.crt") + "\nkeyfile " + path("server.key") + "\n";
        // Settings after a listener line apply to that listener. So the plain listener has no TLS,
        // and only the third demands a client certificate. log_type all produces the connection
        // lines that logged looks for.
        Files.writeString(new File(dir, "mosquitto.conf").toPath(), "user root\nallow_anonymous true\nlog_type all\n"
                + "listener " + plainPort + " 127.0.0.1\n"
                + "listener " + tlsPort + " 127.0.0.1\n" + tls
                + "listener " + clientCertPort + " 127.0.0.1\n" + tls + "require_certificate true\n");
        process = new ProcessBuilder("mosquitto", "-c", path("mosquitto.conf")).redirectErrorStream(true).start();
        // Reading the output as it comes keeps the broker from blocking on a full pipe.
        // StringBuffer is synchronised because logged reads it from another thread.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    log.append(new String(buffer, 0, n));
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int port : new int[]{plainPort, tlsPort, clientCertPort}) {
            awaitListening(port);
        }
    }

    String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Whether the broker's log shows text within five seconds.
     */
    boolean logged(String text) throws InterruptedException {
        // 100 waits of 50 ms make the five seconds, and the text is checked once more after the
        // last wait.
        for (int i = 0; i < 100 && log.indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        return log.indexOf(text) >= 0;
    }

    void stop() {
        process.destroy();
    }

    private void openssl(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("openssl"));
        command.addAll(List.of(args));
        Process openssl = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps openssl from stalling on a full pipe.
        String output = new String(openssl.getInputStream().readAllBytes());
        if (openssl.waitFor() != 0) {
            throw new IOException("openssl failed: " + output);
        }
    }

    private void awaitListening(int port) throws Exception {
        // It tries up to 201 times, 50 ms apart, for about ten seconds, and stops early if the
        // broker has exited.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 200 || !process.isAlive()) {
                    throw new IOException("mosquitto is not listening on " + port + ": " + log, e);
                }
                Thread.sleep(50);
            }
        }
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port, which is released on return so the broker can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
