// Stand-in for the translation server: translates word by word through its own small word lists.
// Start: java stubs/translate-server/TranslateServer.java PORT  (answers POST localhost:PORT/translate)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TranslateServer {
    static final String[] LANGUAGES = {"en", "de", "fr", "es"};
    // One word a row, in the order of LANGUAGES.
    static final String[][] WORDS = {
        {"hello", "hallo", "bonjour", "hola"}, {"world", "welt", "monde", "mundo"},
        {"the", "der", "le", "el"}, {"a", "ein", "un", "un"}, {"is", "ist", "est", "es"},
        {"and", "und", "et", "y"}, {"good", "gut", "bon", "bueno"}, {"red", "rot", "rouge", "rojo"},
        {"cat", "katze", "chat", "gato"}, {"dog", "hund", "chien", "perro"},
        {"house", "haus", "maison", "casa"}, {"small", "klein", "petit", "chico"},
        {"old", "alt", "vieux", "viejo"}, {"book", "buch", "livre", "libro"},
        {"water", "wasser", "eau", "agua"}, {"i", "ich", "je", "yo"},
    };

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/translate", exchange -> {
            Map<String, String> request = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                request.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            String[] words = request.getOrDefault("text", "").trim().split("\\s+");
            int from = Arrays.asList(LANGUAGES).indexOf(request.get("from"));
            int to = Arrays.asList(LANGUAGES).indexOf(request.get("to"));
            if ("auto".equals(request.get("from"))) {
                // The language whose word list knows most of the words.
                int known = 0;
                for (int language = 0; language < LANGUAGES.length; language++) {
                    int count = 0;
                    for (String word : words) count += row(language, word) < 0 ? 0 : 1;
                    if (count > known || from < 0) {
                        from = language;
                        known = count;
                    }
                }
            }
            int status = 200;
            String body;
            if (request.getOrDefault("key", "").isEmpty() || request.getOrDefault("secret", "").isEmpty()) {
                status = 401;
                body = "missing key or secret";
            } else if (from < 0 || to < 0) {
                status = 400;
                body = "unsupported language";
            } else {
                for (int i = 0; i < words.length; i++) {
                    int row = row(from, words[i]);
                    if (row >= 0) words[i] = WORDS[row][to];
                }
                body = "{\"from\":\"" + LANGUAGES[from] + "\",\"text\":\""
                        + String.join(" ", words).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Translation server stand-in listening on port " + args[0]);
    }

    /** The row of the word in the language's list, or -1. */
    static int row(int language, String word) {
        for (int row = 0; row < WORDS.length; row++) {
            if (WORDS[row][language].equalsIgnoreCase(word)) return row;
        }
        return -1;
    }
}
