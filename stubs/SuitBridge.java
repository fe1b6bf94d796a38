/*
 * Stand-in for the motion-capture suit and its BLE bridge (a device, not rebuilt here). It connects
 * to the server on localhost and, for every key in offsets.txt, sends raw packets of a still pose,
 * one sample of each sensor every 0.01 s, then closes. It sends ideal readings, as seen through
 * the shipped offsets (hard 0, soft identity).
 * Run from the project root: java stubs/SuitBridge.java [port] [samples] [roll pitch yaw in degrees]
 */
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class SuitBridge {
    /** Raw accelerometer reading of 1 g. */
    private static final double GRAVITY = 2048;
    /** Raw magnetometer reading of the earth's field, and the field's inclination. */
    private static final double FIELD = 500;
    private static final double INCLINATION = Math.toRadians(60);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        int samples = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        double[] pose = new double[3];
        for(int i = 0; i < 3 && i + 2 < args.length; i++)
            pose[i] = Math.toRadians(Double.parseDouble(args[i + 2]));
        double[] accel = toSensor(pose, 0, 0, GRAVITY);
        double[] mag = toSensor(pose, FIELD * Math.cos(INCLINATION), 0, FIELD * Math.sin(INCLINATION));
        double[] reading = {accel[0], accel[1], accel[2], 0, 0, 0, mag[0], mag[1], mag[2]};
        List<String> keys = Files.readAllLines(Path.of("offsets.txt")).stream().map(line -> line.split(";")[0]).toList();
        try(Socket socket = new Socket("localhost", port); PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            for(int counter = 0; counter < samples; counter++) {
                for(String key : keys) {
                    String[] handleAndNode = key.split("-");
                    int node = Integer.parseInt(handleAndNode[1]);
                    StringBuilder packet = new StringBuilder(handleAndNode[0]);
                    packet.append(String.format("%02x%02x", counter & 0xFF, node << 4 | (counter >> 8) & 0x0F));
                    for(double value : reading)
                        packet.append(String.format("%04x", Math.round(value) & 0xFFFF));
                    out.println(packet);
                }
                Thread.sleep(10);
            }
        }
    }

    /** The world vector (x, y, z) in the frame of a sensor at pose (roll, pitch, yaw): Rx Ry Rz v. */
    private static double[] toSensor(double[] pose, double x, double y, double z){
        double cr = Math.cos(pose[0]), sr = Math.sin(pose[0]);
        double cp = Math.cos(pose[1]), sp = Math.sin(pose[1]);
        double cy = Math.cos(pose[2]), sy = Math.sin(pose[2]);
        double x1 = cy * x + sy * y, y1 = -sy * x + cy * y;
        double x2 = cp * x1 - sp * z, z2 = sp * x1 + cp * z;
        return new double[]{x2, cr * y1 + sr * z2, -sr * y1 + cr * z2};
    }
}
