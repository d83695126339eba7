/*
 * Runs a connector as a child process driven over standard input, where each input line is a JSON
 * object of parameters passed to a new agent that acts on its "command" entry. The real stdout is
 * kept for replies sent through CommLink, and System.out is pointed at an in-memory buffer. Only
 * an "ls" command keeps the loop reading; any other command, or a line that fails to parse, ends
 * the loop after its one reply.
 */
package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnector {

    static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);

    /**
     * Factory method to be implemented by the subclass.
     *
     * @param commLink Communication link between the host process and a connector.
     * @return Connector agent.
     */
    abstract Agent createAgent(CommLink commLink);

    /**
     * A subclass supplies only createAgent; each input line gets a fresh agent, and all agents
     * share one CommLink, so replies always go to the real stdout.
     */
    public final void process() {
        Scanner scanner = new Scanner(System.in);
        // This must run before the CommLink is built, because the stream it returns is the real
        // stdout that replies are written to.
        PrintStream console = captureStdout();
        CommLink commLink = new CommLink(console);

        while (true) {
            // The map is reset for each line, so a line that fails to parse leaves it empty, and
            // the missing command ends the loop in the finally block.
            HashMap<String, String> params = new HashMap<>();
            if (scanner.hasNext()) {
                String line = scanner.nextLine();
                try {
                    Agent agent = createAgent(commLink);
                    String argsJson = line.trim();
                    logger.debug(String.format("Received input %s", argsJson));
                    // An empty line parses to null, so the next line fails with a
                    // NullPointerException; that error is printed, and the finally block sees null
                    // params and stops.
                    params = new Gson().fromJson(argsJson, new TypeToken<HashMap<String, Object>>(){}.getType());
                    agent.execute(params.get("command"), params);
                } catch (Exception e) {
                    logger.error("Exception occurred during command execution", e);
                    commLink.printError(e);
                } finally {
                    logger.info("Verifying if JVM should be stopped.");
                    String command = params == null ? null : params.get("command");
                    // For example, {"command":"LS"} continues to the next line, while "query",
                    // another command or no command breaks out.
                    if (!"ls".equalsIgnoreCase(command)) {
                        logger.info(String.format("Received command: %s, stopping JVM to avoid extra resource consumption",
                                command));
                        break;
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Anything written to System.out after this call lands in the buffer, not on the real stdout,
     * so it cannot mix with the reply lines.
     */
    static PrintStream captureStdout() {
        PrintStream console = System.out;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        final PrintStream o = new PrintStream(os);
        System.setOut(o);
        return console;
    }
}
