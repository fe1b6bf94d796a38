/*
 * Runs Server.main on a free port in a background task and plays the bridge over a socket: 25
 * still samples each for a core and a waist sensor. It then checks the printed set-up lines, the
 * last printed upper and lower frames, and both CSV logs. The 30-second timeout bounds the wait
 * for the server to end once the socket closes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ServerTest {
    /** A still sensor at roll 0, pitch 0, yaw 90: accel 0,0,2048, gyro 0,0,0, mag 0,-250,433. */
    private static final String READING = "000000000800" + "000000000000" + "0000ff0601b1";

    @Test(timeout = 30000)
    public void bridgeSamplesBecomeFramesAndLogs() throws Exception {
        Files.write(Path.of("offsets.txt"), List.of("1a-0;core;core;0;0,0,0;1,0,0,0,1,0,0,0,1", "2b-0;waist;waist;0;0,0,0;1,0,0,0,1,0,0,0,1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        int port;
        // Port 0 asks the system for a free port. The socket is closed at once so Server can bind
        // that number.
        try(ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FutureTask<Void> server = new FutureTask<>(() -> {
            Server.main(new String[]{String.valueOf(port)});
            return null;
        });
        new Thread(server).start();
        // Waits for "Listening" so the connect is not tried before the server socket exists.
        while(!out.toString().contains("Listening"))
            Thread.sleep(10);
        try(Socket bridge = new Socket("localhost", port); PrintWriter writer = new PrintWriter(bridge.getOutputStream(), true)) {
            // A bare handle line: ClientServiceThread prints any exception from operate and reads
            // the next line, so the stream keeps going.
            writer.println("1a");
            for(int counter = 0; counter < 25; counter++) {
                // With low byte 00 the time is counter·256, so counter 19 gives 4864, the t
                // expected on the set-up lines after 20 samples.
                writer.println(String.format("1a%02x00", counter) + READING);
                writer.println(String.format("2b%02x00", counter) + READING);
            }
        }
        // Returns once main's loop sees the client thread finish and flushAngles has run; an
        // exception from main is rethrown here.
        server.get();

        List<String> printed = out.toString().lines().toList();
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("core,4864.0,")));
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("waist,4864.0,")));
        // The still pose expects roll 0, pitch 0, yaw 90, with limb id 1 for the upper frame and 7
        // for the lower.
        assertFrame(new double[]{1, 0, 0, 90}, printed, "upper");
        assertFrame(new double[]{7, 0, 0, 90}, printed, "lower");
        List<String> raw = Files.readAllLines(Path.of("rawvals.csv"));
        // 25 samples × 2 sensors = 50 lines; the bare "1a" line adds none. In the first line,
        // 0x0800 reads as 2048, 0xff06 as -250 and 0x01b1 as 433.
        assertEquals(50, raw.size());
        assertEquals("1a-0,0,0,0,2048,0,0,0,0,-250,433", raw.get(0));
        assertEquals(printed.stream().filter(line -> line.startsWith("upper")).count(), Files.readAllLines(Path.of("rpyvals.csv")).size());
    }

    /** The last printed frame of a half starts with the expected limb id and angles. */
    private static void assertFrame(double[] expected, List<String> printed, String half) {
        // reduce keeps the last match; orElseThrow fails the test if no frame of that half was
        // printed.
        String line = printed.stream().filter(l -> l.startsWith(half + " [")).reduce((first, last) -> last).orElseThrow();
        // Strips the "upper [" or "lower [" prefix and the closing bracket from Arrays.toString
        // output, then parses the values.
        double[] frame = Arrays.stream(line.substring(half.length() + 2, line.length() - 1).split(", ")).mapToDouble(Double::parseDouble).toArray();
        assertArrayEquals(expected, Arrays.copyOf(frame, 4), 1e-6);
    }
}
