// Stand-in for the measurement server (not rebuilt): on this machine's loopback address it
// answers a conversion with a new app viewer id and any other request with success, and records
// what it got.
package standin;

import java.io.IOException;
import java.util.UUID;

public final class MeasurementServer extends LoopbackServer {
    public MeasurementServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected String answer(Request request) {
        if (request.path.endsWith("/v1/Conversion")) {
            return "{\"app_viewer_id\":\"" + UUID.randomUUID() + "\"}";
        }
        return "{\"result\":\"ok\"}";
    }
}
