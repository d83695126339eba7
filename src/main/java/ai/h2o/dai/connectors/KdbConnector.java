/*
 * Supplies a KdbAgent to AbstractConnector's processing; main runs that processing on standard
 * streams.
 */
package ai.h2o.dai.connectors;

public class KdbConnector extends AbstractConnector {

    @Override
    Agent createAgent(CommLink commLink) {
        return new KdbAgent(commLink);
    }

    public static void main(String[] args) {
        new KdbConnector().process();
    }
}
