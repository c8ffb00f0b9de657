/*
 * Fetches a Pin token from a remote HTTP service using two requests that share a session cookie.
 * The first is a GET to requestCard with command=up. If any line comes back and the response sets
 * a cookie, that cookie's value is stored as a JSESSIONID Cookie header. The second request goes
 * to the same endpoint with command=get_card, sends a serialized requestSS holding the card ID and
 * PIN, and reads back one object, allowing only Pin, int arrays and String. Each failure path
 * leaves the returned Pin with status 20.
 */
package org.calvitor.rclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import tokens.Pin;
import tokens.requestSS;

public class Client {
    /**
     * Set from each getPin call, and "requestCard" is appended directly, so the base needs its own
     * trailing separator.
     */
    private String baseUrl = "";
    /**
     * Headers copied onto each connection by applyHeaders; getPin only ever stores "Cookie", which
     * carries the session id from the first request to the second.
     */
    private Hashtable headers = new Hashtable();
    
    /**
     * The result is never null: Card exists before the try. Because finally returns it, an
     * IOException is only logged and the caller sees the Pin as it stood at that point.
     */
    public Pin getPin(String base, String cardID, String pIN) {
        
        String COOKIE = "JSESSIONID";
        InputStream in = null;
        baseUrl = base;
        headers.remove("Cookie"); // each call starts a new session

    // Starts with status 999 from Pin's field initialiser; it is either replaced by the server's
    // Pin or marked 20.
    Pin Card = new Pin();
    
    //Wrap the stuff we need.
    requestSS request = new requestSS();
    request.setCardID(cardID);
    request.setPIN(pIN);

    
    try {
        Properties params = null;
        String query = null;
        URL url = null;
        URL urlu = null;
        URLConnection uc = null;
        
        URLConnection cardConnection = null;
        


        params = new Properties();
        params.put("command", "up");
        // With one property, buildQuery yields "command=up", so query is "?command=up".
        query = '?' + buildQuery(params);
        url = new URL(baseUrl + "requestCard" );
        // url is kept without a query so the second request can reuse it with a different command.
        urlu = new URL(url.toExternalForm() + query);
        
        uc = urlu.openConnection();
        
        //Force we go to the server.
        uc.setUseCaches(false);
        applyHeaders(uc);
        
        BufferedReader reader = null;
        String line = null;
        
        try {                                                   
            in = uc.getInputStream();
            reader  = new BufferedReader(new InputStreamReader(in));
            // Only the first body line is read; its content is never examined, only whether a line
            // arrived.
            line = reader.readLine().trim();
            
        } catch (Exception e) {
            System.out.println("CardRepository Down:\n"+e.getMessage());
            // line stays null in this case, so the else at the end also sets 20.
            Card.setStatus(20);
        }
            
        reader.close();
        if (line != null) {
            String cookie = uc.getHeaderField("Set-Cookie");
                     
        if (cookie != null) {
            // Keeps the text between the first '=' and the first ';'. For example, "SID=abc123;
            // Path=/" yields "abc123", which is then always sent back under the name JSESSIONID.
            int i = cookie.indexOf("=");
            int end = cookie.indexOf(";");
                if (end != -1) {
                    cookie = cookie.substring(i + 1, end);
                } else {
                    cookie = cookie.substring(i + 1);
                }
                    System.out.println("Communications with CardRepository Server OK\n");
		    in.close();
                               
                    // Get current "Cookie" header if presend
                    String curCookie = null;
                    // Within a single call the Cookie entry was removed at the start, so curCookie
                    // is null and the first branch runs.
                    if (headers.containsKey("Cookie")) {
                    curCookie = (String) headers.get("Cookie");
                }
                        
                    if (curCookie == null) {
                        setHeader("Cookie", COOKIE + '=' + cookie);
                    } else {
                        setHeader("Cookie", curCookie + "; " + COOKIE + '=' + cookie);
                    }
                    
                    Object oObj = null;
                    ObjectOutputStream oos = null;
                    ObjectInputStream ois = null;
                    // Process request
                    params = new Properties();
                    params.put("command", "get_card");
                    // Same endpoint as before, now with "?command=get_card".
                    query = '?' + buildQuery(params);
                    
                    urlu = new URL(url.toExternalForm() + query);
                    cardConnection = urlu.openConnection();
                    cardConnection.setDoInput(true);
                    // Enabling output gives the request a body; HttpURLConnection sends it as POST
                    // instead of GET.
                    cardConnection.setDoOutput(true);
                    cardConnection.setUseCaches(false);
                    // Names the serialized class, e.g. "java-internal/tokens.requestSS".
                    cardConnection.setRequestProperty("Content-Type",
                    "java-internal/" + request.getClass().getName());
                    // Adds the session cookie captured above, tying this request to the first one.
                    applyHeaders(cardConnection);
                    oos = new ObjectOutputStream(cardConnection.getOutputStream());
                    oos.writeObject(request);
                    oos.flush();
                    // The body must be fully written and closed before getInputStream reads the
                    // reply.
                    oos.close();
                    try {
                        InputStream zin = cardConnection.getInputStream();
                        // Checks each class descriptor in the reply before it is loaded.
                        ois = new ObjectInputStream(zin) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc)
                                    throws IOException, ClassNotFoundException {
                                String name = desc.getName();
                                // Allows Pin, int[][], int[] and String, which covers Pin's mask1A
                                // and MATRIX fields. Any other class, including a subclass of Pin,
                                // aborts with InvalidClassException, which is caught below as an
                                // IOException.
                                if (!name.equals(Pin.class.getName())
                                        && !name.equals("[[I")
                                        && !name.equals("[I")
                                        && !name.equals("java.lang.String")) {
                                    throw new InvalidClassException(name, "Unexpected class in response");
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        oObj = ois.readObject();
                        ois.close();
                        
                    } catch (ClassNotFoundException x) {
                        System.out.println("Data Error:\n" + x);
                    } catch (IOException y) {
                        System.out.println("IO Exception From Comms:\n" + y);
                    }
                                            
                    // After a caught exception oObj stays null, so that case also falls to status
                    // 20.
                    if (oObj instanceof Pin) {
                        Card = (Pin) oObj;
                    } else {
                        Card.setStatus(20);
                    }
                                    
        } else {
            // Without a Set-Cookie header there is no session to carry over, so the card request
            // is never made.
            Card.setStatus(20);
        }
        }else {
            // No line was read from the first request.
            Card.setStatus(20);
        }
    } catch (IOException ex) {
            // Errors from URL building or the card request that escape the inner handlers land
            // here.
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            return Card;
        }

    }       
    
        
    /**
     * Builds "k1=v1&k2=v2" with both names and values URL-encoded as UTF-8. Pair order follows
     * propertyNames, which Properties does not define, and an empty Properties gives "".
     */
    private static String buildQuery(Properties params)
        throws UnsupportedEncodingException {
        StringBuffer buf = new StringBuffer();
        Enumeration names = params.propertyNames();
        while(names.hasMoreElements()) {
            String name = (String)names.nextElement();
            String value = params.getProperty(name);
            buf.append(URLEncoder.encode(name, "UTF-8") + '='+
                URLEncoder.encode(value,"UTF-8"));
            // The '&' goes only between pairs, never after the last one.
            if (names.hasMoreElements()) buf.append('&');
        }
        return buf.toString();
    }


    /**
     * The field initialiser already creates the table, so the null branch only matters if headers
     * is cleared elsewhere.
     */
    private void setHeader(String key, String value) {
        if(headers == null) {
            headers = new Hashtable();
        }
        headers.put(key, value);
    }

    
    /**
     * Must be called before the connection connects; each stored header replaces any request
     * property with the same key.
     */
    private void applyHeaders(URLConnection u) {
        if (headers != null) {
            Enumeration e = headers.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                u.setRequestProperty((String) key,(String) headers.get(key));
            }
        }
    }
}
