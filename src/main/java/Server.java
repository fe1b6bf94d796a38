import java.net.ServerSocket;
import java.util.Arrays;

/**
 * The program's start: loads the calibrated sensors, takes one bridge connection and, standing in
 * for the animation client, prints each frame that the animation mode takes.
 */
public class Server {
    private static final int DEFAULT_PORT = 5555;
    /** Milliseconds between two frame takes: the filter's sample period. */
    private static final long SAMPLE_PERIOD_MS = 10;

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RealTime realTime = new RealTime();
        ClientServiceThread client;
        try(ServerSocket serverSocket = new ServerSocket(port)) {
            System.out.println("Listening on port " + port);
            // The listening socket closes after this one accept, so only one bridge is ever
            // served.
            client = new ClientServiceThread(serverSocket.accept(), realTime);
        }
        client.start();
        boolean connected;
        do {
            // Read before the takes, so the pass that sees the thread ended still takes frames
            // once more before the loop stops.
            connected = client.isAlive();
            String mode = AnimationMode.getMode();
            // An empty queue throws and the frame is skipped.
            if(!mode.equals("lower")) {
                try {
                    System.out.println("upper " + Arrays.toString(OrientationData.getUpperAngles()));
                } catch (Exception e) {
                }
            }
            if(!mode.equals("upper")) {
                try {
                    System.out.println("lower " + Arrays.toString(OrientationData.getLowerAngles()));
                } catch (Exception e) {
                }
            }
            Thread.sleep(SAMPLE_PERIOD_MS);
        } while(connected);
        // Runs only after the client thread has ended and the last pass is done.
        OrientationData.flushAngles();
    }
}
