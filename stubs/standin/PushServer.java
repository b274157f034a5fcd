// Stand-in for the push server (not rebuilt): takes the devices' registrations (POST /devices)
// on this machine's loopback address and records them.
package standin;

import java.io.IOException;

public final class PushServer extends LoopbackServer {
    public PushServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected String answer(Request request) {
        return "{\"status\":\"registered\"}";
    }
}
