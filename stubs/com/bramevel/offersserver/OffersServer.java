// Stand-in for the offers server (the consumer and app-event HTTP endpoints that Koupon signs
// requests for), which cannot be had here: a small HTTP server on localhost that checks each
// request's identifier and HMAC-SHA1 signature, and keeps consumers, their offers (seeded from
// offers.json beside this file), device tokens, fence events and app events in memory.
package com.bramevel.offersserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersServer {
    /** Query fields that sign a request; every other field filters an offer list. */
    private static final String[] SIGNING_FIELDS = {"timestamp", "lat", "lon", "isotime", "identifier", "channel", "digital_property_code"};

    private final String authKey;
    private final String authSecret;
    private final URI domain;
    private final URI appEventDomain;
    private final JSONObject catalogue = new JSONObject();
    private final JSONArray welcome;
    private final Map<String, JSONObject> consumers = new LinkedHashMap<String, JSONObject>();
    private final HttpServer server;

    /** Takes the app's kouponconfiguration.properties, and listens on the port that its domain names. */
    public OffersServer(Properties settings) throws IOException, JSONException {
        authKey = settings.getProperty("authKey");
        authSecret = settings.getProperty("authSecret");
        domain = URI.create(withSlash(settings.getProperty("domain")));
        appEventDomain = URI.create(withSlash(settings.getProperty("appEventDomain")));
        JSONObject seed = new JSONObject(read(OffersServer.class.getResourceAsStream("offers.json")));
        JSONArray offers = seed.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            catalogue.put(offers.getJSONObject(i).getString("offerId"), offers.getJSONObject(i));
        }
        welcome = seed.getJSONArray("welcome");
        server = HttpServer.create(new InetSocketAddress("localhost", domain.getPort()), 0);
        server.createContext(domain.getPath(), this::handle);
        server.createContext(appEventDomain.getPath(), this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server holds for a consumer: data, offers by id, devices, fences and appEvents. */
    public synchronized JSONObject consumer(String consumerId) {
        return consumers.get(consumerId);
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String url = domain.getScheme() + "://" + domain.getRawAuthority() + exchange.getRequestURI();
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            int signed = url.lastIndexOf("&authSignature=");
            if (!authKey.equals(query.get("identifier")) || signed < 0
                    || !hmacSha1(url.substring(0, signed)).equals(query.get("authSignature"))) {
                throw new RequestException(401, "bad identifier or signature");
            }
            String body = read(exchange.getRequestBody());
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String path = exchange.getRequestURI().getPath();
            String base = path.startsWith(appEventDomain.getPath()) ? appEventDomain.getPath() : domain.getPath();
            reply = route(exchange.getRequestMethod(), path.substring(base.length()).split("/"), query, json);
        } catch (RequestException e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error(e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String[] path, Map<String, String> query, JSONObject body)
            throws JSONException, RequestException {
        boolean byConsumer = path[0].equals("consumer");
        String[] shape = path.clone();
        if (byConsumer && shape.length > 1) {
            shape[1] = "{}";
        } else if (!byConsumer) {
            shape[0] = "{id}";
            if (shape.length > 2) {
                shape[2] = "{}";
            }
        }
        String route = method + " " + String.join("/", shape);
        if (route.equals("POST consumer")) {
            return createConsumer(body);
        }
        JSONObject consumer = find(byConsumer ? (path.length > 1 ? path[1] : null) : path[0]);
        switch (route) {
            case "GET consumer/{}":
                return consumer.getJSONObject("data");
            case "PUT consumer/{}":
                return merge(consumer.getJSONObject("data"), body);
            case "GET {id}/offers":
                return offerList(consumer, query);
            case "POST {id}/offers":
                JSONArray offerIds = body.getJSONArray("offerList");
                for (int i = 0; i < offerIds.length(); i++) {
                    addOffer(consumer, offerIds.getString(i));
                }
                return offerList(consumer, new HashMap<String, String>());
            case "POST {id}/offers/{}":
                return addOffer(consumer, path[2]);
            case "GET {id}/offers/{}":
                return heldOffer(consumer, path[2]);
            case "PUT {id}/offers/{}":
                return heldOffer(consumer, path[2]).put("state", body.getString("state"));
            case "GET {id}/passbook/{}":
                JSONObject offer = heldOffer(consumer, path[2]);
                return new JSONObject().put("serialNumber", path[0] + "-" + path[2])
                        .put("consumer_identity", path[0]).put("offer", offer);
            case "POST {id}/push":
                consumer.getJSONArray("devices").put(body);
                return new JSONObject().put("devices", consumer.getJSONArray("devices"));
            case "POST {id}/fence":
                consumer.getJSONArray("fences").put(body);
                return new JSONObject().put("fences", consumer.getJSONArray("fences"));
            case "POST {id}/appevent/{}":
                JSONObject event = new JSONObject().put("eventType", path[2]).put("metaData", body);
                consumer.getJSONArray("appEvents").put(event);
                return event;
            default:
                throw new RequestException(404, "no endpoint " + route);
        }
    }

    private JSONObject createConsumer(JSONObject data) throws JSONException {
        String consumerId = UUID.randomUUID().toString();
        data.put("consumer_identity", consumerId);
        JSONObject consumer = new JSONObject().put("data", data).put("offers", new JSONObject())
                .put("devices", new JSONArray()).put("fences", new JSONArray()).put("appEvents", new JSONArray());
        consumers.put(consumerId, consumer);
        for (int i = 0; i < welcome.length(); i++) {
            consumer.getJSONObject("offers").put(welcome.getString(i), offerFromCatalogue(welcome.getString(i), "available"));
        }
        return data;
    }

    private JSONObject find(String consumerId) throws RequestException {
        JSONObject consumer = consumerId == null ? null : consumers.get(consumerId);
        if (consumer == null) {
            throw new RequestException(404, "unknown consumer " + consumerId);
        }
        return consumer;
    }

    private JSONObject offerFromCatalogue(String offerId, String state) throws JSONException {
        JSONObject offer = catalogue.optJSONObject(offerId);
        return offer == null ? null : new JSONObject(offer.toString()).put("state", state);
    }

    private JSONObject addOffer(JSONObject consumer, String offerId) throws JSONException, RequestException {
        JSONObject offers = consumer.getJSONObject("offers");
        if (!offers.has(offerId)) {
            JSONObject offer = offerFromCatalogue(offerId, "added");
            if (offer == null) {
                throw new RequestException(404, "unknown offer " + offerId);
            }
            offers.put(offerId, offer);
        }
        return offers.getJSONObject(offerId);
    }

    private JSONObject heldOffer(JSONObject consumer, String offerId) throws JSONException, RequestException {
        JSONObject offer = consumer.getJSONObject("offers").optJSONObject(offerId);
        if (offer == null) {
            throw new RequestException(404, "unknown offer " + offerId);
        }
        return offer;
    }

    private JSONObject offerList(JSONObject consumer, Map<String, String> query) throws JSONException {
        Map<String, String> filter = new HashMap<String, String>(query);
        filter.remove("authSignature");
        for (String field : SIGNING_FIELDS) {
            filter.remove(field);
        }
        JSONArray list = new JSONArray();
        JSONObject offers = consumer.getJSONObject("offers");
        for (Iterator<String> ids = offers.keys(); ids.hasNext(); ) {
            JSONObject offer = offers.getJSONObject(ids.next());
            boolean matches = true;
            for (Map.Entry<String, String> field : filter.entrySet()) {
                matches &= field.getValue().equals(offer.optString(field.getKey()));
            }
            if (matches) {
                list.put(offer);
            }
        }
        return new JSONObject().put("offers", list);
    }

    private static JSONObject merge(JSONObject target, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("consumer_identity")) {
                target.put(key, changes.get(key));
            }
        }
        return target;
    }

    private String hmacSha1(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(authSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class RequestException extends Exception {
        final int status;

        RequestException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
