/*
 * Runs the "query" command by connecting with the given host, port and credentials and sending
 * kdbcmdsql. The result is written to the local file csvfile as CSV: a header line, then one line
 * per row. A success reply is sent after the file is written; a c.KException becomes an error
 * reply, and any other failure propagates to the caller.
 */
package ai.h2o.dai.connectors;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KdbAgent implements Agent {

    static final Logger logger = LoggerFactory.getLogger(KdbAgent.class);

    private static final Pattern CSV_SPECIAL = Pattern.compile("[,\"\r\n]");

    private final CommLink commLink;

    KdbAgent(CommLink commLink) {
        this.commLink = commLink;
    }

    @Override
    public void execute(String command, HashMap<String, String> params) throws IOException {
        // Kdb: username, password, hostname, port, csvfile, kdbcmdsql
        String username = params.get("username");
        // Every parameter is read and converted before the command is checked. A missing or
        // non-numeric port, or a password that fails to decrypt, therefore throws here, before any
        // command is handled.
        String password = new DecryptPasswords(logger).decrypt(params.get("password"));
        String hostname = params.get("hostname");
        int port = Integer.parseInt(params.get("port"));
        String csvfile = params.get("csvfile");
        String kdbcmdsql = params.get("kdbcmdsql");

        switch (command) {
            case "query":
                logger.debug(String.format("Executing Query: hostname=%s, destination=%s, query=%s",
                                    hostname, csvfile, kdbcmdsql));
                try {
                    queryKdbToLocal(username, password, hostname, port, csvfile, kdbcmdsql);
                    commLink.printResponse(commLink.getPayload(true, null, null));
                } catch (c.KException e) {
                    commLink.printError(e.getMessage(), e);
                }
                break;
            default:
                throw new IllegalArgumentException("Command `" + command + "` not supported!");
        }
    }

    private void queryKdbToLocal(String username, String password, String hostname, int port,
            String csvfile, String kdbcmdsql) throws IOException, c.KException {
        // The writer is opened first, so the target file is created or truncated even if the
        // connection then fails.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(csvfile))) {
            try (c kdbServer = initKdbClient(hostname, port, username, password)) {
                kdbServer.k("");
                c.Flip table = c.td(kdbServer.k(kdbcmdsql));

                // write column names
                for (int col = 0; col < table.x.length; col++) {
                    bw.write((col > 0 ? "," : "") + csvField(table.x[col]));
                }
                bw.newLine();

                // write rows
                for (int row = 0; row < c.n(table.y[0]); row++) {
                    for (int col = 0; col < table.x.length; col++) {
                        bw.write((col > 0 ? "," : "") + csvField(c.at(table.y[col], row)));
                    }
                    bw.newLine();
                }
            }
        }
    }

    // a string column holds char arrays; a field with a comma, quote or line break is quoted
    private static String csvField(Object value) {
        String text = value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
        if (CSV_SPECIAL.matcher(text).find()) {
            // For example, the text a"b,c becomes "a""b,c".
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private c initKdbClient(String hostname, int port, String username, String password) throws IOException, c.KException {
        // Both values empty means connecting without a credential string; otherwise they are
        // joined as "user:pass", for example "u" and "p" give "u:p".
        if (username.equals("") && password.equals("")) {
            return new c(hostname, port);
        }
        return new c(hostname, port, username + ":" + password);
    }
}
