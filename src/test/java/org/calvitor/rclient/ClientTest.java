/*
 * Runs the client against local servers on ports the system picks: the card server fed from
 * stubs/cards.txt, a port with no listener, and handlers that answer get_card with a Date. Good
 * card data must yield status 0 and a mask that decodes to the PIN; a refused connection or such
 * answers must yield status 20.
 */
package org.calvitor.rclient;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.Test;
import stubs.CardRepository;
import tokens.Pin;

public class ClientTest {

    /**
     * Reads the port the server actually bound, since every server here binds port 0.
     */
    private static String base(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void fetchesCardAndDecodesPin() throws IOException {
        // The first line's whitespace-separated fields are used as card id, PIN and the expected
        // matrix.
        String[] card = Files.readAllLines(Path.of("stubs/cards.txt")).get(0).split("\\s+");
        HttpServer server = CardRepository.start(0, "stubs/cards.txt");
        try {
            Pin pin = new Client().getPin(base(server), card[0], card[1]);
            assertEquals(0, pin.getStatus());
            assertEquals(card[2], pin.getMatrix());
            assertEquals(card[1], decoder.decodePin(pin.getMask1A()[0], pin.getMatrix()));
        } finally {
            // Delay 0 stops the server at once; in finally, the port is freed even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void serverDownGivesStatus20() throws IOException {
        int port;
        // Binding port 0 and closing again yields a port with nothing listening, so the call below
        // meets a refused connection.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        assertEquals(20, new Client().getPin("http://localhost:" + port + "/", "1", "1").getStatus());
    }

    /**
     * Cookie header of the latest request to either odd server, or null if it had none; volatile
     * because the handler thread writes it and the test thread reads it.
     */
    private static volatile String sentCookie;

    /** A server whose up answer may lack a cookie and whose get_card answer is a Date. */
    private static HttpServer odd(boolean cookie) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/requestCard", ex -> {
            sentCookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie) {
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=1; Path=/");
            }
            ex.sendResponseHeaders(200, 0);
            if (ex.getRequestURI().getQuery().equals("command=up")) {
                ex.getResponseBody().write("up\n".getBytes());
            } else {
                ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody());
                out.writeObject(new Date());
                out.flush();
            }
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void badAnswersGiveStatus20AndOldSessionIsNotResent() throws IOException {
        HttpServer noCookie = odd(false), foreign = odd(true);
        try {
            assertEquals(20, new Client().getPin(base(noCookie), "1", "1").getStatus());
            Client client = new Client();
            // The first call's status is not checked; it only makes the server send Set-Cookie
            // JSESSIONID=1 to this client.
            client.getPin(base(foreign), "1", "1");
            assertEquals(20, client.getPin(base(foreign), "1", "1").getStatus());
            assertEquals("JSESSIONID=1", sentCookie); // the first call's session is not sent again
        } finally {
            noCookie.stop(0);
            foreign.stop(0);
        }
    }
}
