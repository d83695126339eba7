/*
 * Contract for connector agents: run one named command with string parameters.
 */
package ai.h2o.dai.connectors;

import java.io.IOException;
import java.util.HashMap;

interface Agent {

    void execute(String command, HashMap<String, String> params) throws IOException;
}
