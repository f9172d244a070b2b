/*
 * Stand-in for every server the library talks to: the three ad networks' bid and notification
 * servers and the app's own bidding server of a remote auction. Each answer is computed from its
 * request; every request is printed on one line (method, path and query, body) and kept.
 *
 *   POST /bid/<network>?price=<CPM in dollars>  an OpenRTB bid response; no price: 204, no bid.
 *                                                Its nurl and lurl lead to /win/<network> and
 *                                                /loss/<network>, with the price, loss and auction
 *                                                ID macros in their queries
 *   POST <base>/auction?<BIDDER_NAME>=<CPM cents>&...  a bid for each bidder named in the
 *                                                request whose name has a price in the query
 *   any other request (the notifications)        200 "ok"
 *   delay=<ms> in any query holds the answer back that long.
 *
 * Run: java stubs/server/bidserver/BidServer.java 8765
 */
package bidserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BidServer {
    private static final String HOST = "127.0.0.1";
    private static final Pattern REQUEST_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern IMP_ID = Pattern.compile("\"imp\"\\s*:\\s*\\[\\s*\\{\\s*\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PLACEMENT = Pattern.compile(
            "\"(?:tagid|placement_name)\"\\s*:\\s*\"([^\"]*)\"|\"publisher\"\\s*:\\s*\\{\\s*\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern BIDDER = Pattern.compile("\"bidder\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());

    public BidServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in bid server at " + new BidServer(Integer.parseInt(args[0])).getUrl());
    }

    public String getUrl() {
        return "http://" + HOST + ":" + mServer.getAddress().getPort();
    }

    /** The requests received so far, one line each. */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        String line = exchange.getRequestMethod() + " " + uri + " " + body;
        System.out.println(line);
        mRequests.add(line);

        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        String answer;
        if (path.startsWith("/bid/")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer = bid(path.substring("/bid/".length()), body, query.get("price"), base);
        } else if (path.endsWith("/auction")) {
            answer = remoteAuction(body, query);
        } else {
            answer = "ok";
        }
        if (query.containsKey("delay")) {
            try {
                Thread.sleep(Long.parseLong(query.get("delay")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(bytes.length == 0 ? 204 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The OpenRTB bid response to a bid request, or "" (no bid) without a price. */
    private static String bid(String network, String request, String price, String base) {
        if (price == null) {
            return "";
        }
        Matcher placement = PLACEMENT.matcher(request);
        String adFor = placement.find()
                ? (placement.group(1) != null ? placement.group(1) : placement.group(2)) : "";
        // AppLovin's notifier has no auction ID to fill, so its URLs ask for none.
        String macros = "?price=${AUCTION_PRICE}" + (network.equals("applovin") ? "" : "&auction=${AUCTION_ID}");
        return String.format("{\"id\":\"%s\",\"cur\":\"USD\",\"seatbid\":[{\"bid\":[{\"impid\":\"%s\","
                        + "\"price\":%s,\"adm\":\"%s ad for %s\",\"nurl\":\"%s\",\"lurl\":\"%s\"}]}]}",
                first(REQUEST_ID, request), first(IMP_ID, request), Double.parseDouble(price), network,
                adFor, base + "/win/" + network + macros,
                base + "/loss/" + network + macros + "&loss=${AUCTION_LOSS}");
    }

    /** A bid for each bidder named in the request that has a price (CPM cents) in the query. */
    private static String remoteAuction(String request, Map<String, String> query) {
        StringJoiner bids = new StringJoiner(",");
        Matcher bidder = BIDDER.matcher(request);
        while (bidder.find()) {
            String name = bidder.group(1);
            if (query.containsKey(name)) {
                bids.add(String.format("{\"bidder\":\"%s\",\"cpm_cents\":%s,\"currency\":\"USD\","
                        + "\"payload\":\"remote ad of %s\"}", name, Double.parseDouble(query.get(name)), name));
            }
        }
        return "{\"bids\":[" + bids + "]}";
    }

    private static String first(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
