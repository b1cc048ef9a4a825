// Stand-in for the release server: serves a release manifest built from the installers in a folder,
// and the installers themselves, on the loopback address.
// Run: java stubs/ReleaseServer.java <version> <folder> [port]   (port 8787 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReleaseServer {

    private static final Map<String, String[]> PLATFORM_AND_TYPE = Map.of(
            ".msi", new String[] {"windows", "msi"},
            ".exe", new String[] {"windows", "exe"},
            ".pkg", new String[] {"macos", "pkg"},
            ".dmg", new String[] {"macos", "dmg"},
            ".appimage", new String[] {"linux", "appimage"},
            ".deb", new String[] {"linux", "deb"});

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ReleaseServer.java <version> <folder> [port]");
            System.exit(2);
        }
        String version = args[0];
        Path folder = Path.of(args[1]).toAbsolutePath();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8787;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/api/v1/releases/latest", exchange ->
                send(exchange, 200, manifest(version, folder, base).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/downloads/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/downloads/".length())).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        System.out.println("Release server stand-in on " + base + " serving " + folder);
    }

    private static String manifest(String version, Path folder, String base) throws IOException {
        Map<String, List<String>> assets = Map.of("windows", new ArrayList<>(), "macos", new ArrayList<>(), "linux", new ArrayList<>());
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                String name = file.getFileName().toString();
                int dot = name.lastIndexOf('.');
                String[] platformAndType = dot < 0 ? null : PLATFORM_AND_TYPE.get(name.substring(dot).toLowerCase(Locale.ROOT));
                if (platformAndType == null) {
                    continue;
                }
                // Entries carry only name, fileName, url, packageType and sha256; architecture,
                // buildId, signed, recommendedAsset, update and meta are never sent, so those
                // VersionManifest fields read as null.
                assets.get(platformAndType[0]).add("{\"name\":" + quote(name)
                        + ",\"fileName\":" + quote(name)
                        + ",\"url\":" + quote(base + "/downloads/" + name)
                        + ",\"packageType\":" + quote(platformAndType[1])
                        + ",\"sha256\":" + quote(sha256(file)) + "}");
            }
        }
        return "{\"version\":{\"latest\":" + quote(version) + "},\"platforms\":{"
                + assets.entrySet().stream()
                        .map(platform -> quote(platform.getKey()) + ":{\"assets\":[" + String.join(",", platform.getValue()) + "]}")
                        .collect(Collectors.joining(","))
                + "}}";
    }

    private static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
