/*
 * Checks BackendServer's HTTP replies by posting URL-encoded forms to endpoints under /i4k/ and
 * reading the JSON text that comes back. setUp starts a new server with its day pinned before each
 * test, and tearDown stops it, so user ids start over and each test sees only its own users.
 * Replies are checked either as whole strings or through all(), a regex scan that pulls out every
 * value of one key.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules of the backend stand-in (stubs/server), over HTTP on 127.0.0.1. */
public class BackendServerTest {
    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        // The port is passed as 0 and every URL is built from baseUrl(), so the tests fix no port.
        // Pinning today keeps the daily board repeatable; addscoreCountsOnceInTotalAndToday later
        // moves it one day on.
        server = BackendServer.start(0).setToday(LocalDate.of(2024, 5, 1));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** POSTs a form body (name, value, name, value, ...) the way Volley does. */
    private String post(String path, String... nameValues) throws IOException {
        // Arguments are read in pairs, with the name at i and the value at i+1, and joined with
        // '&': ("a", "1", "b", "2") gives a=1&b=2. No arguments give an empty body, which is how
        // getinfo.php is sent.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (i > 0) body.append('&');
            body.append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/i4k/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> all(String json, String key) {
        List<String> out = new ArrayList<>();
        // The value runs from after the colon and an optional opening quote up to the next quote,
        // comma or brace, so "score":15 gives 15 and "name":"Anna" gives Anna. The quote before
        // the key keeps "score" from matching inside "addscore", but it also means escaped keys
        // (\"pos\") never match.
        Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    private static String one(String json, String key) {
        // Takes the first match only; a key absent from the reply throws
        // IndexOutOfBoundsException.
        return all(json, key).get(0);
    }

    /**
     * Registers with every course field at 0 and returns the new id as text.
     */
    private String register(String name, int score) throws IOException {
        return one(post("new_user_v4.php", "name", name, "score", "" + score, "avatar", "avatar 1",
                "abccourse", "0", "vocabcourse", "0", "preschool", "0"), "userid");
    }

    @Test
    public void ranksAndPagesByScore() throws IOException {
        for (int i = 1; i <= 150; i++) register("user" + i, i); // user i has score i
        String last = "1"; // user1, lowest score

        // With 100 rows per page, page 1 holds ranks 101 to 150. That is 50 rows, with scores 50
        // down to 1, and the first array gives user1's rank, 150.
        String page1 = post("getscores_v5.php", "userid", last, "addscore", "0", "page", "1");
        assertTrue(page1, page1.startsWith("[[{\"rank\":150}],["));
        List<String> scores = all(page1, "score");
        assertEquals(50, scores.size());
        assertEquals("50", scores.get(0)); // rank 101
        assertEquals("1", scores.get(49)); // rank 150

        // userid 0 has no rank, and its addscore of 7 moves nobody: user150 still leads.
        String page0 = post("getscores_v5.php", "userid", "0", "addscore", "7", "page", "0");
        assertTrue(page0, page0.startsWith("[[],[{\"userid\":150,\"name\":\"user150\",\"score\":150,\"avatar\":\"avatar 1\"}"));
        assertEquals(100, all(page0, "score").size());
        // Page 2 would start at rank 201, past all 150 users, so it is empty.
        assertEquals("[[],[]]", post("getscores_v5.php", "userid", "999", "page", "2"));
    }

    @Test
    public void addscoreCountsOnceInTotalAndToday() throws IOException {
        String me = register("Ana", 10);
        String other = register("Bob", 12);

        // Registered with 10, Ana sends score 15 with addscore 5, and her total reads 15, not 20.
        String r = post("getscores_v5.php", "userid", me, "score", "15", "addscore", "5", "name", "Anna",
                "avatar", "avatar 3", "page", "0");
        assertTrue(r, r.startsWith("[[{\"rank\":1}],[{\"userid\":" + me + ",\"name\":\"Anna\",\"score\":15,\"avatar\":\"avatar 3\"}"));
        // The app clears its pending score once answered: the next visit sends 0 and adds nothing.
        r = post("getscores_v5.php", "userid", me, "addscore", "0", "page", "0");
        assertEquals(List.of("15", "12"), all(r, "score"));

        // The daily board lists only today's points; its request may omit "page".
        r = post("get_daily_scores.php", "userid", other, "addscore", "0", "name", "Bob", "avatar", "avatar 2");
        // Bob's addscore of 0 gives him no rank today. Anna's 5 points, sent through
        // getscores_v5.php, show here, not her total of 15.
        assertEquals("[[],[{\"userid\":" + me + ",\"name\":\"Anna\",\"score\":5,\"avatar\":\"avatar 3\"}]]", r);
        r = post("get_daily_scores.php", "userid", other, "addscore", "8", "name", "Bob", "avatar", "avatar 2");
        assertTrue(r, r.startsWith("[[{\"rank\":1}],"));
        assertEquals(List.of("8", "5"), all(r, "score"));
        // Points sent through the daily board count in the total too.
        assertEquals(List.of("20", "15"), all(post("getscores_v5.php", "userid", "0", "page", "0"), "score"));

        server.setToday(LocalDate.of(2024, 5, 2));
        assertEquals("[[],[]]", post("get_daily_scores.php", "userid", me, "addscore", "0", "page", "0"));
    }

    @Test
    public void passcodeSyncsUserAndAccountEdits() throws IOException {
        String reply = post("new_user_v4.php", "name", " Ana ", "score", "40", "avatar", "avatar 2",
                "abccourse", "3", "vocabcourse", "4", "preschool", "5");
        String id = one(reply, "userid");
        String passcode = one(reply, "passcode");
        assertEquals("[{\"passcode\":\"" + passcode + "\"}]", post("get_passcode.php", "userid", id));

        // edituser.php answers with the id and the passcode; editavatar.php answers with the id
        // only.
        assertEquals("[{\"userid\":" + id + ",\"passcode\":\"" + passcode + "\"}]",
                post("edituser.php", "userid", id, "name", "Anna"));
        assertEquals("[{\"userid\":" + id + "}]", post("editavatar.php", "userid", id, "avatar", "avatar 7"));

        // The app shows passcode + userid; that is what the other install types back.
        assertEquals("[{\"userid\":" + id + ",\"name\":\"Anna\",\"score\":40,\"avatar\":\"avatar 7\","
                        + "\"abccourse\":3,\"preschool\":5,\"vcourse\":4}]",
                post("sync_user.php", "passcode", " " + passcode.toUpperCase() + id + " "));
        // The sync just above matched a passcode that was upper-cased, followed by the id and
        // wrapped in spaces. A wrong six-character part, or the passcode alone, finds nobody.
        assertEquals("[]", post("sync_user.php", "passcode", "zzzzzz" + id));
        assertEquals("[]", post("sync_user.php", "passcode", passcode));
        assertEquals("[]", post("edituser.php", "userid", "42", "name", "Nobody"));
    }

    @Test
    public void versionAndWordMeanings() throws IOException {
        assertEquals("[{\"ver\":\"1.0\"}]", post("getinfo.php"));
        server.setVersion("2.5");
        assertEquals("[{\"ver\":\"2.5\"}]", post("getinfo.php"));

        String dog = post("getenword_v2.php", "w", "dog");
        // Each meaning's row arrives as an escaped JSON string, so unescaping it lets all() find
        // pos once per meaning of dog.
        assertEquals(2, all(dog.replace("\\\"", "\""), "pos").size());
        assertTrue(dog, dog.startsWith("{\"meanings\":[{\"row\":\"{\\\"synsetid\\\":\\\""));
        assertTrue(dog, dog.contains("\\\"sensekey\\\":\\\"domestic_dog%1:00:00::\\\""));
        assertTrue(dog, dog.contains("\\\"sample\\\":\\\"the dog wagged its tail\\\""));
        assertEquals("{\"meanings\":[],\"samples\":[],\"synonyms\":[]}", post("getenword_v2.php", "w", "qwerty"));
    }
}
