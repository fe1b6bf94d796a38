package com.enflx.DriverEKF;

/**
 * Driver for the thigh and shin sensors.
 */
public class LowerAHRSDriver_Series33000004 extends AHRSDriver {
}
