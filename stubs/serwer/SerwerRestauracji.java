/*
 * Stand-in for the restaurant server, which can't be had here. It serves, on 127.0.0.1 only and from
 * numerki held in memory, the three calls that the app makes, plus the kitchen's part and a read-out of
 * what the app reported:
 *
 *   GET    /api/numerki/sledz/{token}                 -> {"numer":12,"lokal":"Bistro","gotoweAt":ms|null}, 404
 *   POST   /api/numerki/sledz/{token}/doreczone       {"droga":..,"gotoweAt":ms} -> {"nieaktualny":bool}, 404
 *   POST   /api/numerki/sledz/{token}/sprawdzenie     {"fcmToken":..} -> 200, 404
 *   POST   /kuchnia/numerki?token=..&numer=..&lokal=..  create a numerek
 *   POST   /kuchnia/numerki/{token}/gotowy            mark it ready (gotoweAt = now)
 *   POST   /kuchnia/numerki/{token}/cofnij            take readiness back
 *   DELETE /kuchnia/numerki/{token}                   remove it
 *   GET    /kuchnia/zgloszenia                        delivery reports and push tokens received
 *
 * Run: java stubs/serwer/SerwerRestauracji.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerwerRestauracji {

    record Numerek(int numer, String lokal, Long gotoweAt) {}

    private static final Map<String, Numerek> numerki = new LinkedHashMap<>();
    private static final List<String> zgloszenia = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer serwer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serwer.createContext("/api/numerki/sledz/", SerwerRestauracji::sledzenie);
        serwer.createContext("/kuchnia/", SerwerRestauracji::kuchnia);
        serwer.start();
        System.out.println("serwer restauracji (zastepczy) na http://127.0.0.1:" + port);
    }

    /** The app's calls. */
    private static synchronized void sledzenie(HttpExchange w) throws IOException {
        String[] czesci = w.getRequestURI().getPath().substring("/api/numerki/sledz/".length()).split("/");
        String token = czesci[0];
        String cialo = new String(w.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Numerek n = numerki.get(token);
        String metoda = w.getRequestMethod();
        System.out.println(metoda + " " + w.getRequestURI() + (cialo.isEmpty() ? "" : " " + cialo));
        if (n == null) {
            odpowiedz(w, 404, "{\"blad\":\"nieznany numerek\"}");
        } else if (metoda.equals("GET") && czesci.length == 1) {
            odpowiedz(w, 200, "{\"numer\":" + n.numer() + ",\"lokal\":" + tekst(n.lokal())
                + ",\"gotoweAt\":" + n.gotoweAt() + "}");
        } else if (metoda.equals("POST") && czesci.length == 2 && czesci[1].equals("doreczone")) {
            Map<String, String> dane = pola(cialo);
            String gotoweAt = dane.get("gotoweAt");
            boolean nieaktualny = n.gotoweAt() == null || !String.valueOf(n.gotoweAt()).equals(gotoweAt);
            zgloszenia.add("{\"token\":" + tekst(token) + ",\"doreczone\":{\"droga\":" + tekst(dane.get("droga"))
                + ",\"gotoweAt\":" + gotoweAt + ",\"nieaktualny\":" + nieaktualny + "}}");
            odpowiedz(w, 200, "{\"nieaktualny\":" + nieaktualny + "}");
        } else if (metoda.equals("POST") && czesci.length == 2 && czesci[1].equals("sprawdzenie")) {
            zgloszenia.add("{\"token\":" + tekst(token) + ",\"fcmToken\":" + tekst(pola(cialo).get("fcmToken")) + "}");
            odpowiedz(w, 200, "{}");
        } else {
            odpowiedz(w, 400, "{\"blad\":\"nieznane wywolanie\"}");
        }
    }

    /** The kitchen's part and the read-out. */
    private static synchronized void kuchnia(HttpExchange w) throws IOException {
        String sciezka = w.getRequestURI().getPath();
        String metoda = w.getRequestMethod();
        if (metoda.equals("GET") && sciezka.equals("/kuchnia/zgloszenia")) {
            odpowiedz(w, 200, "[" + String.join(",\n", zgloszenia) + "]\n");
            return;
        }
        if (metoda.equals("POST") && sciezka.equals("/kuchnia/numerki")) {
            Map<String, String> p = zapytanie(w.getRequestURI().getRawQuery());
            numerki.put(p.get("token"), new Numerek(Integer.parseInt(p.get("numer")), p.get("lokal"), null));
            odpowiedz(w, 201, "{\"token\":" + tekst(p.get("token")) + "}\n");
            return;
        }
        String[] czesci = sciezka.substring("/kuchnia/numerki/".length()).split("/");
        Numerek n = numerki.get(czesci[0]);
        if (n == null) {
            odpowiedz(w, 404, "{\"blad\":\"nieznany numerek\"}\n");
        } else if (metoda.equals("DELETE") && czesci.length == 1) {
            numerki.remove(czesci[0]);
            odpowiedz(w, 200, "{}\n");
        } else if (metoda.equals("POST") && czesci.length == 2 && czesci[1].equals("gotowy")) {
            numerki.put(czesci[0], new Numerek(n.numer(), n.lokal(), System.currentTimeMillis()));
            odpowiedz(w, 200, "{\"gotoweAt\":" + numerki.get(czesci[0]).gotoweAt() + "}\n");
        } else if (metoda.equals("POST") && czesci.length == 2 && czesci[1].equals("cofnij")) {
            numerki.put(czesci[0], new Numerek(n.numer(), n.lokal(), null));
            odpowiedz(w, 200, "{\"gotoweAt\":null}\n");
        } else {
            odpowiedz(w, 400, "{\"blad\":\"nieznane wywolanie\"}\n");
        }
    }

    private static void odpowiedz(HttpExchange w, int kod, String json) throws IOException {
        byte[] bajty = json.getBytes(StandardCharsets.UTF_8);
        w.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        w.sendResponseHeaders(kod, bajty.length);
        w.getResponseBody().write(bajty);
        w.close();
    }

    /** Values of a flat JSON object: strings, numbers, booleans and null. */
    private static Map<String, String> pola(String json) {
        Map<String, String> pola = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").matcher(json);
        while (m.find()) {
            pola.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        return pola;
    }

    private static Map<String, String> zapytanie(String zapytanie) {
        Map<String, String> p = new HashMap<>();
        for (String para : zapytanie == null ? new String[0] : zapytanie.split("&")) {
            String[] kv = para.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    private static String tekst(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
