package com.enflx.DriverEKF;

import org.ejml.simple.SimpleMatrix;

/**
 * Extended Kalman filter on the state [roll, pitch, yaw]: predicts with the gyroscope and corrects
 * with the angles from the accelerometer and magnetometer. Results are [t, roll, pitch, yaw] in
 * degrees.
 */
public class DriverEKF {
    /** Seconds between two samples. */
    private static final double SAMPLE_PERIOD = 0.01;
    /** Variance added to each angle per prediction, in rad^2. */
    private static final double PROCESS_NOISE = 1e-5;
    /** Variance of the accelerometer/magnetometer angles, in rad^2. */
    private static final double MEASUREMENT_NOISE = 1e-2;
    /** Variance of each angle when the filter is set up, in rad^2. */
    private static final double INITIAL_COVARIANCE = 1e-2;

    private SimpleMatrix state;
    private SimpleMatrix covariance;

    /** Sets the state from the first sample, then filters the rest of the batch. */
    public double[] initializeEKF(double[][] batch){
        // The batch needs at least one sample. A one-sample batch only sets the state.
        state = measure(batch[0]);
        covariance = SimpleMatrix.identity(3).scale(INITIAL_COVARIANCE);
        double[] result = toResult(batch[0]);
        for(int i = 1; i < batch.length; i++)
            result = mainEKF(batch[i]);
        return result;
    }

    public double[] mainEKF(double[] sample){
        double roll = state.get(0);
        double pitch = state.get(1);
        double p = sample[4], q = sample[5], r = sample[6];
        // a and b are the q and r rates turned by roll. rates maps body rates p,q,r to roll, pitch
        // and yaw rates.
        double a = q * Math.sin(roll) + r * Math.cos(roll);
        double b = q * Math.cos(roll) - r * Math.sin(roll);
        double tanPitch = Math.tan(pitch);
        double cosPitch = Math.cos(pitch);
        SimpleMatrix rates = new SimpleMatrix(3, 1, true, p + a * tanPitch, b, a / cosPitch);
        // Jacobian of state + rates * SAMPLE_PERIOD. Yaw does not enter rates, so its column is
        // 0,0,1.
        SimpleMatrix jacobian = new SimpleMatrix(3, 3, true,
                1 + b * tanPitch * SAMPLE_PERIOD, a / (cosPitch * cosPitch) * SAMPLE_PERIOD, 0,
                -a * SAMPLE_PERIOD, 1, 0,
                b / cosPitch * SAMPLE_PERIOD, a * tanPitch / cosPitch * SAMPLE_PERIOD, 1);
        // Yaw is not wrapped here, so the state may leave -pi to pi. Only the innovation is
        // wrapped.
        state = state.plus(rates.scale(SAMPLE_PERIOD));
        covariance = jacobian.mult(covariance).mult(jacobian.transpose()).plus(SimpleMatrix.identity(3).scale(PROCESS_NOISE));

        // The measurement is the state itself, so its Jacobian is the identity.
        SimpleMatrix innovation = measure(sample).minus(state);
        // Roll and yaw come from atan2 over -pi to pi, so a measurement crossing ±180 degrees
        // would otherwise give an innovation near 360. Pitch stays within ±90 and needs no wrap.
        innovation.set(0, wrap(innovation.get(0)));
        innovation.set(2, wrap(innovation.get(2)));
        // With the identity Jacobian the gain is P (P + R)^-1. At set-up P is about 0.01 I, so
        // each angle moves about halfway to its measurement.
        SimpleMatrix gain = covariance.mult(covariance.plus(SimpleMatrix.identity(3).scale(MEASUREMENT_NOISE)).invert());
        state = state.plus(gain.mult(innovation));
        covariance = SimpleMatrix.identity(3).minus(gain).mult(covariance);
        return toResult(sample);
    }

    /** Roll, pitch and yaw of a sample's accelerometer and magnetometer readings. */
    private static SimpleMatrix measure(double[] sample){
        double ax = sample[1], ay = sample[2], az = sample[3];
        double mx = sample[7], my = sample[8], mz = sample[9];
        double roll = Math.atan2(ay, az);
        // The denominator equals the length of (ay, az), never negative, so pitch lies in -90 to
        // 90 degrees.
        double pitch = Math.atan2(-ax, ay * Math.sin(roll) + az * Math.cos(roll));
        // Heading from the magnetometer turned back by roll and pitch, so tilt does not change
        // yaw.
        double yaw = Math.atan2(mz * Math.sin(roll) - my * Math.cos(roll),
                mx * Math.cos(pitch) + my * Math.sin(pitch) * Math.sin(roll) + mz * Math.sin(pitch) * Math.cos(roll));
        return new SimpleMatrix(3, 1, true, roll, pitch, yaw);
    }

    /** An angle difference brought into -pi to pi. */
    private static double wrap(double angle){
        // For example, 3pi/2 becomes -pi/2.
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private double[] toResult(double[] sample){
        // The time is passed through from the sample. The angles are the filtered state, not the
        // sample's own.
        return new double[]{sample[0], Math.toDegrees(state.get(0)), Math.toDegrees(state.get(1)), Math.toDegrees(state.get(2))};
    }
}
