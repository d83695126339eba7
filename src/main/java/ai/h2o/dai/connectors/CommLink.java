/*
 * Formats replies as JSON objects with "success", "error" and "payload" members and writes them to
 * the real stdout held in console. An error reply carries a map with the exception's type, its
 * message and, when an exception is given, its stack trace.
 */
package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CommLink {
    static final String ERROR_TYPE = "error_type";
    static final String ERROR_MESSAGE = "error_message";
    static final String STACK_TRACE = "stack_trace";

    final PrintStream console;

    public CommLink(PrintStream console) {
        this.console = console;
    }

    public final void printError(Exception e) {
        printError(e.getMessage(), e);
    }

    public final void printError(String msg, Exception e) {
        printResponse(getPayload(false, createErrorMsg(msg, e), null));
    }

    /**
     * System.out is pointed back at the real console only for the length of the write, under a
     * lock, and then restored. The empty line that follows marks the end of each reply.
     */
    public void printResponse(String response) {
        synchronized (System.out) {
            PrintStream o = System.out;
            System.setOut(console);
            System.out.println(response);
            System.out.println();
            System.setOut(o);
        }
    }

    /**
     * When kv or errorMessage is null, that member is stored as a JSON null in the tree. For
     * example, getPayload(true, null, null) carries only a true success flag.
     */
    public String getPayload(Boolean successFlag, Map<String, String> errorMessage, Map<String,Object> kv){
        JsonObject jsonObject = new JsonObject();
        JsonElement jsonPayloadElement = null;
        Gson gson = new Gson();
        if (kv != null) {
            jsonPayloadElement = gson.toJsonTree(kv);
        }
        jsonObject.addProperty("success",successFlag);
        jsonObject.add("error", gson.toJsonTree(errorMessage));
        jsonObject.add("payload", jsonPayloadElement);
        return gson.toJson(jsonObject);
    }

    static Map<String, String> createErrorMsg(String msg, Exception e) {
        // The type is the exception's simple class name, such as "IOException"; the message may be
        // null when the exception has none.
        return createErrorMsg(e.getClass().getSimpleName(), msg, e);
    }

    static Map<String, String> createErrorMsg(String type, String msg, Exception e) {
        Map<String, String> errKv = new HashMap<>();
        errKv.put(ERROR_TYPE, type);
        errKv.put(ERROR_MESSAGE, msg);
        // With no exception the map holds only the type and message keys.
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errKv.put(STACK_TRACE, sw.toString());
        }
        return errKv;
    }
}
