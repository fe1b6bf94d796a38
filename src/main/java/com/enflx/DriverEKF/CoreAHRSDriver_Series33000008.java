package com.enflx.DriverEKF;

/**
 * Driver for the core and waist sensors.
 */
public class CoreAHRSDriver_Series33000008 extends AHRSDriver {
}
