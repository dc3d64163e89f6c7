package kd.bos.mc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;

/**
 * The address of a service, "host:port", written with or without a scheme ("http://host:port").
 */
public class MCAddress {
    private static final int CONNECT_TIMEOUT = 3000;

    private final String host;
    private final int port;

    /**
     * Reads "host:port" or "scheme://host:port"; an address without a numeric port throws UnknownHostException.
     */
    public MCAddress(String address) throws UnknownHostException {
        String text = address.trim();
        int scheme = text.indexOf("://");
        if (scheme >= 0) {
            text = text.substring(scheme + 3);
        }
        int slash = text.indexOf('/');
        if (slash >= 0) {
            text = text.substring(0, slash);
        }
        int colon = text.lastIndexOf(':');
        if (colon <= 0 || !text.substring(colon + 1).matches("\\d{1,5}")) {
            throw new UnknownHostException(address);
        }
        this.host = text.substring(0, colon);
        this.port = Integer.parseInt(text.substring(colon + 1));
        if (port > 65535) {
            throw new UnknownHostException(address);
        }
    }

    /**
     * The addresses of a comma-separated list; empty items are skipped.
     */
    public static List<MCAddress> convert(String urls) throws UnknownHostException {
        List<MCAddress> addresses = new ArrayList<>();
        for (String url : urls.split(",")) {
            if (StringUtils.isNotEmpty(url.trim())) {
                addresses.add(new MCAddress(url));
            }
        }
        if (addresses.isEmpty()) {
            throw new UnknownHostException(urls);
        }
        return addresses;
    }

    /**
     * Opens a connection to each address: UnknownHostException when a host does not resolve, another IOException when
     * nothing answers.
     */
    public static void checkValidSocket(List<MCAddress> addresses) throws IOException {
        for (MCAddress address : addresses) {
            address.isValidSocket();
        }
    }

    public boolean isValidSocket() throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), CONNECT_TIMEOUT);
            return true;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
