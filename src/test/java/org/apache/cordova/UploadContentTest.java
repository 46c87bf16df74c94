package org.apache.cordova;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadContentTest {

    @Test
    public void postSendsEachKeysFirstValueEncodedWithoutCaching() throws Exception {
        List<Object> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath());
            received.add(exchange.getRequestHeaders().getFirst("Pragma"));
            TreeSet<String> pairs = new TreeSet<>();
            // Each whole pair is decoded and the set sorts them, so order does not matter; "a=b&c
            // 错误" can only come back as one pair if it was sent encoded.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                pairs.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
            received.add(pairs);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The code's address is fixed: its https goes to the server above, on this machine.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                // url.getFile() keeps both path and query.
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
        try {
            UploadContent upload = new UploadContent();
            upload.AddParams("error", "a=b&c 错误");
            upload.AddParams("version", "1.0");
            // A second value for error, which must not be sent.
            upload.AddParams("error", "later");
            upload.Upload(true);
        } finally {
            // The server stops right after Upload returns, so the request must have been handled
            // by then for the assertion to hold.
            server.stop(0);
        }
        assertEquals(Arrays.asList("/error.error", "no-cache",
                new TreeSet<>(Arrays.asList("error=a=b&c 错误", "version=1.0"))), received);
    }
}
