/** Stand-in del API de perfiles de Mojang (stubs/): 200 para los nombres dados, 404 para los demás. */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class MojangApi {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static HttpServer start(int port, String... names) throws IOException {
        List<String> paid = Arrays.asList(names);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean known = paid.stream().anyMatch(path.substring(path.lastIndexOf('/') + 1)::equalsIgnoreCase);
            // A found name gets 200 with no body here, whereas Mojang's API sends JSON with the id
            // and name.
            exchange.sendResponseHeaders(known ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
