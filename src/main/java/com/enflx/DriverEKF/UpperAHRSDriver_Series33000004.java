package com.enflx.DriverEKF;

/**
 * Driver for the upper arm and forearm sensors.
 */
public class UpperAHRSDriver_Series33000004 extends AHRSDriver {
}
