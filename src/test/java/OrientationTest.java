/*
 * Builds synthetic raw samples from a known pose, feeds them through BleRTDevice and checks the
 * printed set-up line and a frame from OrientationData. A second test checks AHRSDriver's offset
 * step alone. Samples are made by running the calibration backwards, so a correct chain should
 * recover roll 30, pitch 10 and the chosen yaw.
 */
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.ejml.simple.SimpleMatrix;
import org.junit.Test;

import com.enflx.DriverEKF.AHRSDriver;
import com.enflx.DriverEKF.CoreAHRSDriver_Series33000008;

public class OrientationTest {
    private static final double[] HARD = {40, -25, 60};
    private static final double[] SOFT = {1.1, 0.05, 0, 0.05, 0.9, 0.02, 0, 0.02, 1.05};
    private static final double ROLL = toRadians(30);
    private static final double PITCH = toRadians(10);

    @Test
    public void filterSetsUpAtPoseAndFollowsTurn() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured because the test reads the line printed at set-up; autoflush makes it
        // visible at once.
        System.setOut(new PrintStream(out, true));
        BleRTDevice device = new BleRTDevice();
        device.setCalibration("core", "core", "0", HARD, SOFT);
        for(int t = 0; t < 20; t++)
            device.addData(sample(t, 160, 0));
        // Expects the limb name, then t, roll, pitch and yaw: after samples t 0–19 that is 19, 30,
        // 10, 160, within 0.5 degrees.
        String[] printed = out.toString().trim().split(",");
        assertEquals("core", printed[0]);
        assertArrayEquals(new double[]{19, 30, 10, 160}, Arrays.stream(printed).skip(1).mapToDouble(Double::parseDouble).toArray(), 0.5);

        // Turning about the vertical at 45 degrees per second, through yaw 180.
        for(int t = 20; t < 70; t++)
            device.addData(sample(t, 160 + 0.45 * (t - 19), 45));
        // Yaw at t 69 is 160 + 0.45·50 = 182.5. It is compared with IEEEremainder modulo 360, so a
        // reported -177.5 also passes.
        double[] frame = OrientationData.getUpperAngles();
        assertArrayEquals(new double[]{1, 30, 10}, Arrays.copyOf(frame, 3), 0.5);
        assertEquals(0, Math.IEEEremainder(frame[3] - 182.5, 360), 0.5);
        // A single printed line shows set-up happened once across all 70 samples.
        assertEquals("set up once", 1, out.toString().lines().count());
    }

    /** The raw sample of a sensor at roll 30, pitch 10 and the given yaw, turning about the vertical. */
    private static String sample(int t, double yawDegrees, double yawRate) {
        double yaw = toRadians(yawDegrees);
        // Gravity at 2048 per g seen at roll 30 and pitch 10; for example x = -sin(10°)·2048 ≈
        // -355.6.
        double[] accel = {-sin(PITCH) * 2048, cos(PITCH) * sin(ROLL) * 2048, cos(PITCH) * cos(ROLL) * 2048};
        double horizontal = 250, vertical = 433;
        double m1 = cos(PITCH) * horizontal * cos(yaw) - sin(PITCH) * vertical;
        double m2 = -horizontal * sin(yaw);
        double m3 = sin(PITCH) * horizontal * cos(yaw) + cos(PITCH) * vertical;
        // Applying the inverse soft matrix and then adding hard undoes applyToSingle's soft·(raw −
        // hard), so the driver recovers the ideal field.
        SimpleMatrix mag = new SimpleMatrix(3, 3, true, SOFT).invert()
                .mult(new SimpleMatrix(3, 1, true, m1, cos(ROLL) * m2 + sin(ROLL) * m3, -sin(ROLL) * m2 + cos(ROLL) * m3))
                .plus(new SimpleMatrix(3, 1, true, HARD));
        // 16.4 raw units per degree per second matches the driver. With these body rates the
        // filter's Euler-rate step gives zero roll and pitch rate and a yaw rate of yawRate.
        double gyro = yawRate * 16.4;
        return t + "," + accel[0] + "," + accel[1] + "," + accel[2] + "," + -sin(PITCH) * gyro + "," + sin(ROLL) * cos(PITCH) * gyro
                + "," + cos(ROLL) * cos(PITCH) * gyro + "," + mag.get(0) + "," + mag.get(1) + "," + mag.get(2);
    }

    @Test
    public void driverAppliesOffsets() {
        AHRSDriver driver = new CoreAHRSDriver_Series33000008();
        driver.setOffsets(new double[]{10, 20, 30}, new double[][]{{2, 1, 0}, {0, 1, 0}, {0, 0, 0.5}});
        // Gyro 164/16.4 = 10 deg/s, in radians. The magnetometer gives (110,70,50) − (10,20,30) =
        // (100,50,20), and the soft rows turn that into 2·100+50 = 250, 50 and 0.5·20 = 10. Time
        // and accel pass unchanged.
        double[][] batch = driver.applyToBatch(new double[][]{{7, 1, 2, 3, 164, 0, -164, 110, 70, 50}});
        assertArrayEquals(new double[]{7, 1, 2, 3, toRadians(10), 0, toRadians(-10), 250, 50, 10}, batch[0], 1e-9);
    }
}
