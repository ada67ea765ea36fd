/*
 * Stand-in for the regional recovery service that the collector reaches through
 * SYSTOOLS.HTTPPOSTCLOB (https://recovery-{us,ca}.example/collectorRecovery). It listens on this
 * machine only, knows the LPAR ids and secrets it was given and refuses others, and keeps what it
 * accepted under its data folder, where a try can read it:
 *   stubs/run --recovery-service --port 8443 --data target/recovery-service --registration LPAR:SECRET
 * It also serves collectorDiagnostics: probe, upload (the bundle's digest checked, kept in
 * DIR/diagnostics/) and poll, which hands out the requests a try queued for that LPAR as files
 * DIR/requests/LPAR/NAME.json ({"id":…,"kind":"ON_DEMAND"|"CONTROLLED_TEST"}), oldest first.
 * A host reaches it through a route: INSERT INTO STANDIN.HTTP_ROUTES VALUES('https://recovery-us.example','http://127.0.0.1:8443').
 */
package standin;

import com.renronor.collector.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class RecoveryService {
    final Path data;
    final Map<String, String> secrets = new LinkedHashMap<>();
    HttpServer server;

    RecoveryService(Path data) { this.data = data; }

    /** Refused requests answer with an HTTP error status and a reason, as a web service does. */
    static final class Refused extends Exception {
        final int status;
        Refused(int status, String reason) { super(reason); this.status = status; }
    }

    public static RecoveryService start(int port, Path data, Map<String, String> registrations) throws IOException {
        RecoveryService service = new RecoveryService(data);
        service.secrets.putAll(registrations);
        Files.createDirectories(data.resolve("accepted"));
        // HttpServer serves plain HTTP without TLS, unlike the https addresses the collector posts
        // to, so a route must map those addresses here.
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext("/collectorRecovery", exchange -> service.answer(exchange, service::recovery));
        service.server.createContext("/collectorDiagnostics", exchange -> service.answer(exchange, service::diagnostics));
        service.server.start();
        return service;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    interface Handler { Map<String, Object> handle(Map<String, Object> request) throws Exception; }

    synchronized void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        Map<String, Object> response;
        try (InputStream in = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refused(405, "post_required");
            Object request = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!(request instanceof Map)) throw new Refused(400, "object_required");
            @SuppressWarnings("unchecked") Map<String, Object> body = (Map<String, Object>) request;
            log(exchange.getRequestURI().getPath(), body);
            response = handler.handle(body);
        } catch (Refused refused) {
            status = refused.status;
            response = Map.of("accepted", false, "reason", refused.getMessage());
        } catch (Exception invalid) {
            status = 400;
            response = Map.of("accepted", false, "reason", "request_invalid");
        }
        byte[] bytes = Json.stringify(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Every request received, secrets left out, one JSON line each. */
    void log(String path, Map<String, Object> body) throws IOException {
        Map<String, Object> kept = new LinkedHashMap<>(body);
        kept.remove("machineSecret");
        kept.remove("summary");
        kept.put("path", path);
        Files.writeString(data.resolve("received.jsonl"), Json.stringify(kept) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    String registered(Map<String, Object> request) throws Refused {
        Object lpar = request.get("lparId");
        if (!(lpar instanceof String) || !secrets.containsKey(lpar) || !secrets.get(lpar).equals(request.get("machineSecret")))
            throw new Refused(403, "registration_refused");
        return (String) lpar;
    }

    /** The recovery state of one LPAR: its generation and the sequence the next capture must carry. */
    Properties state(String lpar) throws IOException {
        Properties p = new Properties();
        Path file = data.resolve("registration-" + lpar + ".properties");
        if (Files.exists(file)) try (InputStream in = Files.newInputStream(file)) { p.load(in); }
        else {
            p.setProperty("generation", UUID.randomUUID().toString());
            p.setProperty("nextSequence", "1");
            save(lpar, p);
        }
        return p;
    }

    void save(String lpar, Properties p) throws IOException {
        try (OutputStream out = Files.newOutputStream(data.resolve("registration-" + lpar + ".properties"))) { p.store(out, null); }
    }

    Map<String, Object> recovery(Map<String, Object> request) throws Exception {
        String lpar = registered(request);
        Properties state = state(lpar);
        Object protocol = request.get("protocol");
        if ("pmi-recovery-init-v1".equals(protocol)) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("recoveryReady", true);
            out.put("generation", state.getProperty("generation"));
            out.put("nextSequence", Long.parseLong(state.getProperty("nextSequence")));
            return out;
        }
        if (!"pmi-recovery-capture-v1".equals(protocol)) throw new Refused(400, "protocol_unknown");
        String captureId = (String) request.get("captureId"), digest = (String) request.get("digest"), summary = (String) request.get("summary");
        if (!state.getProperty("generation").equals(request.get("generation"))) throw new Refused(409, "generation_unknown");
        if (!sha256(summary).equals(digest)) throw new Refused(422, "digest_mismatch");
        Path accepted = data.resolve("accepted").resolve(captureId.replaceAll("[^a-f0-9-]", "") + ".json");
        long sequence = ((Number) request.get("sequence")).longValue();
        if (!Files.exists(accepted)) {
            if (sequence != Long.parseLong(state.getProperty("nextSequence"))) throw new Refused(409, "sequence_out_of_order");
            Map<String, Object> kept = new LinkedHashMap<>();
            kept.put("lparId", lpar);
            kept.put("generation", state.getProperty("generation"));
            kept.put("sequence", sequence);
            kept.put("captureId", captureId);
            kept.put("digest", digest);
            kept.put("summary", Json.parse(summary));
            Files.writeString(accepted, Json.stringify(kept), StandardCharsets.UTF_8);
            state.setProperty("nextSequence", Long.toString(sequence + 1));
            save(lpar, state);
        } else if (!digest.equals(acceptedDigest(accepted))) {
            throw new Refused(409, "capture_already_accepted_with_another_digest");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("captureId", captureId);
        out.put("digest", digest);
        out.put("recoveryAccepted", true);
        return out;
    }

    Map<String, Object> diagnostics(Map<String, Object> request) throws Exception {
        String lpar = registered(request);
        if (!"pmi-diagnostics-v1".equals(request.get("protocol"))) throw new Refused(400, "protocol_unknown");
        Map<String, Object> out = new LinkedHashMap<>();
        Object action = request.get("action");
        if ("probe".equals(action)) out.put("diagnosticReady", true);
        else if ("upload".equals(action)) {
            String id = (String) request.get("bundleId"), digest = (String) request.get("digest"), bundle = (String) request.get("bundle");
            if (!sha256(bundle).equals(digest)) throw new Refused(422, "digest_mismatch");
            Path kept = Files.createDirectories(data.resolve("diagnostics")).resolve(id.replaceAll("[^a-f0-9-]", "") + ".json");
            Files.writeString(kept, Json.stringify(Map.of("lparId", lpar, "bundleId", id, "digest", digest, "bundle", Json.parse(bundle))), StandardCharsets.UTF_8);
            out.put("diagnosticAccepted", true);
            out.put("bundleId", id);
            out.put("digest", digest);
        } else if ("poll".equals(action)) {
            out.put("diagnosticReady", true);
            Path queue = data.resolve("requests").resolve(lpar);
            if (Files.isDirectory(queue)) try (java.util.stream.Stream<Path> files = Files.list(queue)) {
                Path next = files.filter(f -> f.toString().endsWith(".json")).sorted().findFirst().orElse(null);
                if (next != null) {
                    out.put("request", Json.parse(Files.readString(next)));
                    Files.move(next, next.resolveSibling(next.getFileName() + ".handed"));
                }
            }
        } else throw new Refused(400, "action_unknown");
        return out;
    }

    static Object acceptedDigest(Path accepted) throws IOException {
        return ((Map<?, ?>) Json.parse(Files.readString(accepted))).get("digest");
    }

    static String sha256(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path data = Paths.get("target/recovery-service");
        Map<String, String> registrations = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = Paths.get(args[i + 1]);
            else if (args[i].equals("--registration")) registrations.put(args[i + 1].split(":", 2)[0], args[i + 1].split(":", 2)[1]);
        }
        RecoveryService service = start(port, data.toAbsolutePath(), registrations);
        System.out.println("STANDIN_RECOVERY_SERVICE:http://127.0.0.1:" + service.port() + ":data=" + data.toAbsolutePath());
    }
}
