/*
 * A stand-in for a kdb+ server, for trying and testing the connector; it is not kdb+.
 * It speaks kdb+'s protocol through the client's own server side (com.kx.c) and knows no q:
 * it serves tables read from CSV files, by name or as `select from NAME`.
 * Usage: java -cp target/kdb-connector.jar stubs/kdb/KdbServer.java PORT NAME=FILE.csv... [USER:PASSWORD]
 */
package kdb;

import com.kx.c;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KdbServer {

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(Integer.parseInt(args[0])), Arrays.copyOfRange(args, 1, args.length));
    }

    /** Serves one connection after another on the socket; args as main's, less the port. */
    public static void serve(ServerSocket serverSocket, String[] args) throws IOException {
        Map<String, c.Flip> tables = new HashMap<>();
        String login = null;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) {
                login = arg;
            } else {
                tables.put(arg.substring(0, eq), load(Files.readAllLines(Paths.get(arg.substring(eq + 1)))));
            }
        }
        final String expected = login;
        while (!serverSocket.isClosed()) {
            c conn;
            try {
                conn = new c(serverSocket, credentials -> expected == null || expected.equals(credentials));
            } catch (IOException e) {
                System.err.println("login refused: " + e.getMessage());
                continue;
            }
            try {
                while (true) {
                    Object[] msg = conn.readMsg();
                    String query = new String((char[]) msg[1]).trim();
                    String name = query.startsWith("select from ") ? query.substring(12).trim() : query;
                    if (query.isEmpty()) {
                        conn.kr(new Object[0]);
                    } else if (tables.containsKey(name)) {
                        conn.kr(tables.get(name));
                    } else {
                        conn.ke(name);
                    }
                }
            } catch (Exception e) {
                conn.close();
            }
        }
    }

    /** A table from CSV lines, the first holding the column names. */
    static c.Flip load(List<String> lines) {
        String[][] cells = lines.stream().map(line -> line.split(",", -1)).toArray(String[][]::new);
        String[] names = cells[0];
        Object[] columns = new Object[names.length];
        for (int col = 0; col < names.length; col++) {
            String[] values = new String[lines.size() - 1];
            for (int row = 0; row < values.length; row++) {
                values[row] = cells[row + 1][col];
            }
            try {
                columns[col] = Arrays.stream(values).mapToLong(Long::parseLong).toArray();
            } catch (NumberFormatException notLong) {
                try {
                    columns[col] = Arrays.stream(values).mapToDouble(Double::parseDouble).toArray();
                } catch (NumberFormatException notDouble) {
                    columns[col] = values;
                }
            }
        }
        return new c.Flip(names, columns);
    }
}
