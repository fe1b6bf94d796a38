package com.enflx.DriverEKF;

import java.util.Arrays;

import org.ejml.simple.SimpleMatrix;

/**
 * Turns raw samples (t, ax, ay, az, gx, gy, gz, mx, my, mz) into filter input: the gyroscope in
 * rad/s and the magnetometer corrected by the sensor's hard- and soft-iron offsets.
 */
public abstract class AHRSDriver {
    /** Raw gyroscope units per degree per second. */
    private static final double GYRO_LSB_PER_DPS = 16.4;

    private SimpleMatrix hard;
    private SimpleMatrix soft;

    /**
     * Must be called before applyToSingle, which uses both matrices.
     */
    public void setOffsets(double[] hard, double[][] soft){
        this.hard = new SimpleMatrix(3, 1, true, hard);
        this.soft = new SimpleMatrix(soft);
    }

    public double[] applyToSingle(double[] raw){
        double[] sample = raw.clone();
        // Indices 4 to 6 are the gyroscope: raw 164 / 16.4 = 10 deg/s = 0.1745 rad/s.
        for(int i = 4; i < 7; i++)
            sample[i] = Math.toRadians(raw[i] / GYRO_LSB_PER_DPS);
        // Hard iron is subtracted first, then soft is applied: hard 10,20,30 and soft rows 2,1,0 /
        // 0,1,0 / 0,0,0.5 turn raw 110,70,50 into 250,50,10.
        SimpleMatrix mag = soft.mult(new SimpleMatrix(3, 1, true, Arrays.copyOfRange(raw, 7, 10)).minus(hard));
        for(int i = 0; i < 3; i++)
            sample[7 + i] = mag.get(i);
        return sample;
    }

    public double[][] applyToBatch(double[][] batch){
        return Arrays.stream(batch).map(this::applyToSingle).toArray(double[][]::new);
    }
}
