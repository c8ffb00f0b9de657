/*
 * Stand-in for the CardRepository server that org.calvitor.rclient.Client talks to; it is
 * not the real server. Cards come from a text file, one a line: card id, PIN, matrix key.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tokens.Pin;
import tokens.requestSS;

public class CardRepository {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("CardRepository stand-in at http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, String cardsFile) throws IOException {
        Map<String, String[]> cards = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(cardsFile))) {
            String[] card = line.trim().split("\\s+");
            if (card.length == 3) {
                cards.put(card[0], card);
            }
        }
        Set<String> sessions = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/requestCard", ex -> {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            byte[] body;
            if (query.equals("command=up")) {
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
                body = "CardRepository up\n".getBytes();
            } else if (query.equals("command=get_card") && cookie.startsWith("JSESSIONID=")
                    && sessions.contains(cookie.substring(11).split(";")[0])) {
                requestSS request;
                try (ObjectInputStream in = new ObjectInputStream(ex.getRequestBody())) {
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("tokens.requestSS;java.lang.String;!*"));
                    request = (requestSS) in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
                Pin pin = new Pin();
                String[] card = cards.get(request.getCardID());
                if (card != null && card[1].equals(request.getPIN())) {
                    int[][] mask = new int[pin.getMWidth()][pin.getMHeight()];
                    for (int i = 0; i < 4; i++) {
                        mask[0][i] = card[1].charAt(i) ^ card[2].charAt(4 + 3 * i);
                    }
                    pin.setMatrix(card[2]);
                    pin.setStatus(0);
                    pin.setMask1A(mask);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                    oos.writeObject(pin);
                }
                body = out.toByteArray();
            } else {
                ex.sendResponseHeaders(403, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }
}
