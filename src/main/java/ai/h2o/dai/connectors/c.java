package ai.h2o.dai.connectors;

import java.io.IOException;

/**
 * kdb+ Java client (com.kx.c), made AutoCloseable for try-with-resources.
 */
class c extends com.kx.c implements AutoCloseable {

    c(String host, int port) throws KException, IOException {
        super(host, port);
    }

    c(String host, int port, String usernameAndPassword) throws KException, IOException {
        super(host, port, usernameAndPassword);
    }
}
