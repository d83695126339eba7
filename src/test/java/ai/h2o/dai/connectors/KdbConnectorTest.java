/*
 * Starts two KdbServer instances on loopback ports, serving CSV files from a temporary folder: one
 * accepts any login, the other requires a fixed credential. Each test feeds JSON request lines to
 * KdbConnector.process through swapped standard streams, then checks the JSON answers and the CSV
 * file written. All requests share one output path, so each query overwrites the previous result.
 * Password fields pass through DecryptPasswords, which the last test calls directly.
 */
package ai.h2o.dai.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kdb.KdbServer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KdbConnectorTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Queries must write this back byte for byte, so the integer and decimal columns have to
     * round-trip unchanged.
     */
    static final String TABLE = "sym,size,price\nAAPL,100,191.5\nIBM,200,140.25\nMSFT,300,410.75\n";
    // the README's openssl line: the IV "0123456789abcdef" alone, and followed by "secret"
    static final String IV_ONLY = "MDEyMzQ1Njc4OWFiY2RlZg==";
    /**
     * Per decryptTakesIvAndCiphertext, this decrypts to the guarded server's password, and IV_ONLY
     * decrypts to an empty password.
     */
    static final String SECRET = "MDTdBwD5Bda8HDSeB8GvViAmrALdSmBxdFgkqga3AGM=";

    static Path csv;
    static int open;
    static int guarded;

    @BeforeClass
    public static void startServers() throws IOException {
        Path trade = tmp.newFile("trade.csv").toPath();
        Files.write(trade, TABLE.getBytes(StandardCharsets.UTF_8));
        // Only resolved, not created; a successful query creates it.
        csv = tmp.getRoot().toPath().resolve("out.csv");
        Path note = tmp.newFile("note.csv").toPath();
        // A cell containing quotes checks that the written CSV quotes the field and doubles its
        // inner quotes.
        Files.write(note, "text\nsay \"hi\"\n".getBytes(StandardCharsets.UTF_8));
        open = serve("trade=" + trade, "note=" + note);
        // "alice:secret" has no '=', so serve takes it as the only credential string it accepts;
        // the open server has none and accepts anyone.
        guarded = serve("trade=" + trade, "alice:secret");
    }

    static int serve(String... args) throws IOException {
        // Port 0 lets the system pick a free port. The socket is bound before the thread starts,
        // so connections queue in the backlog until accepted.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try {
                KdbServer.serve(socket, args);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so serve's endless accept loop does not keep the JVM alive.
        server.setDaemon(true);
        server.start();
        return socket.getLocalPort();
    }

    static String line(String command, int port, String username, String password, String sql) {
        // Plain formatting without escaping: values must not contain quotes or backslashes, and
        // the port is sent as a JSON string.
        return String.format("{\"command\":\"%s\",\"username\":\"%s\",\"password\":\"%s\",\"hostname\":\"%s\","
                + "\"port\":\"%d\",\"csvfile\":\"%s\",\"kdbcmdsql\":\"%s\"}", command, username, password,
                InetAddress.getLoopbackAddress().getHostAddress(), port, csv, sql);
    }

    /** Runs the connector as its main does, on the given input lines; returns what it answered. */
    static String run(String... lines) throws IOException {
        // Restored in finally so a throwing process leaves later tests with the real streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(answer, true));
        try {
            new KdbConnector().process();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Trim drops the trailing newline; answers to several lines are separated by a blank line.
        return answer.toString("UTF-8").trim();
    }

    static void assertFailure(String answer, String type, String message) {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        assertFalse(json.get("success").getAsBoolean());
        assertEquals(type, json.getAsJsonObject("error").get(CommLink.ERROR_TYPE).getAsString());
        if (message != null) {
            assertEquals(message, json.getAsJsonObject("error").get(CommLink.ERROR_MESSAGE).getAsString());
        }
    }

    @Test
    public void queryWritesTheTableAnonymouslyAndLoggedIn() throws IOException {
        assertEquals("{\"success\":true}", run(line("query", open, "", IV_ONLY, "trade")));
        assertEquals(TABLE, new String(Files.readAllBytes(csv), StandardCharsets.UTF_8));
        Files.delete(csv);
        assertEquals("{\"success\":true}", run(line("query", guarded, "alice", SECRET, "select from trade")));
        assertEquals(TABLE, new String(Files.readAllBytes(csv), StandardCharsets.UTF_8));
        assertEquals("{\"success\":true}", run(line("query", open, "", IV_ONLY, "note")));
        assertEquals("text\n\"say \"\"hi\"\"\"\n", new String(Files.readAllBytes(csv), StandardCharsets.UTF_8));
    }

    @Test
    public void errorsAnswerFailure() throws IOException {
        // A wrong password makes the guarded server refuse the login, reported as KException
        // "access".
        assertFailure(run(line("query", guarded, "alice", IV_ONLY, "trade")), "KException", "access");
        // The server answers an unknown table with its name as the error.
        assertFailure(run(line("query", open, "", IV_ONLY, "quote")), "KException", "quote");
        assertFailure(run(line("drop", open, "", IV_ONLY, "trade")), "IllegalArgumentException",
                "Command `drop` not supported!");
        assertFailure(run("not json"), "JsonSyntaxException", null);
        // The whole answer parses as one object, so the query after the blank line is not
        // answered.
        assertFailure(run("", line("query", open, "", IV_ONLY, "trade")), "NullPointerException", null);
    }

    /**
     * Timeout fails the test if ls blocks reading input.
     */
    @Test(timeout = 60000)
    public void lsKeepsReadingTheNextLine() throws IOException {
        // Unlike the blank line, a failed ls still lets the next line be read and answered.
        String[] answers = run("{\"command\":\"ls\"}", line("query", open, "", IV_ONLY, "trade")).split("\n\n");
        assertEquals(2, answers.length);
        assertFailure(answers[0], "IOException", null);
        assertEquals("{\"success\":true}", answers[1]);
        assertFailure(run("{\"command\":\"ls\"}"), "IOException", null);
    }

    @Test
    public void decryptTakesIvAndCiphertext() throws IOException {
        DecryptPasswords passwords = new DecryptPasswords(KdbAgent.logger);
        assertEquals("secret", passwords.decrypt(SECRET));
        assertEquals("", passwords.decrypt(IV_ONLY));
        // Input that is not Base64 surfaces as IOException.
        assertThrows(IOException.class, () -> passwords.decrypt("not base64"));
    }
}
