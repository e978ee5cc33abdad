package net.syvovia.medical.wz.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Server addresses and the reading of reply bodies. The addresses come from the resource
 * /server.properties: base_url (one address, or several separated by commas: the first is used,
 * the others are spares), xmpp_host and xmpp_port.
 */
public class HttpUtil {

    private static final String[] BASE_URLS;

    public static String BASE_URL;
    public static String XMPPURL;
    public static int XMPPPORT;

    /**
     * True while there is a spare address that changeUrl can still switch to.
     */
    public static boolean isSerHttpURL;
    /**
     * Number of switches made so far; callers raise it before calling changeUrl(count).
     */
    public static int count = 0;

    static {
        Properties properties = new Properties();
        try {
            InputStream in = HttpUtil.class.getResourceAsStream("/server.properties");
            if (in != null) {
                properties.load(in);
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] urls = properties.getProperty("base_url", "").split(",");
        for (int i = 0; i < urls.length; i++) {
            urls[i] = urls[i].trim();
        }
        BASE_URLS = urls;
        BASE_URL = BASE_URLS[0];
        isSerHttpURL = BASE_URLS.length > 1;
        XMPPURL = properties.getProperty("xmpp_host", "").trim();
        XMPPPORT = Integer.parseInt(properties.getProperty("xmpp_port", "5222").trim());
    }

    /**
     * Switches BASE_URL to the address at the given index of base_url (wrapping round), and says
     * through isSerHttpURL whether a further one is left.
     */
    public static void changeUrl(int count) {
        int index = count < 0 ? 0 : count % BASE_URLS.length;
        BASE_URL = BASE_URLS[index];
        isSerHttpURL = count < BASE_URLS.length - 1;
        Log.v("url", "BASE_URL: " + BASE_URL);
    }

    /**
     * Reads the whole body as UTF-8 text, with its line breaks dropped. The caller closes the
     * stream.
     */
    public static String toString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
