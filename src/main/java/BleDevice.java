/*
 * Buffers raw comma-separated sample strings as they arrive and parses them into doubles only when
 * they are read. setCalibration stores the limb names, the hard-iron vector and the nine soft-iron
 * values in one step. The soft values are handed back as a 3×3 matrix.
 */
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One BLE sensor: buffers the raw samples it receives ("t,ax,ay,az,gx,gy,gz,mx,my,mz") and holds
 * its stored calibration.
 */
public class BleDevice {
    private ArrayList<String> data = new ArrayList<>();
    private String limbName;
    private String limbSection;
    private String limbKey;
    private double[] hard;
    /** Soft-iron matrix, row by row. */
    private double[] soft;

    /**
     * Splits on commas and parses each field, so "1,2.5,-3" becomes {1.0, 2.5, -3.0}. A
     * non-numeric field throws NumberFormatException.
     */
    static double[] toDoubles(String values){
        return Arrays.stream(values.split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    public void setCalibration(String limbName, String limbSection, String limbKey, double[] hard, double[] soft){
        this.limbName = limbName;
        this.limbSection = limbSection;
        this.limbKey = limbKey;
        this.hard = hard;
        this.soft = soft;
    }

    public void addData(String newData){
        data.add(newData);
    }

    public int getDataLength(){
        return data.size();
    }

    /** The newest sample. */
    public double[] getDataAsDoubleArray(){
        // Parses only the last buffered string. With an empty buffer, get(-1) throws
        // IndexOutOfBoundsException.
        return toDoubles(data.get(data.size() - 1));
    }

    /** Every buffered sample, oldest first. */
    public double[][] getDataAsDouble2DArray(){
        return data.stream().map(BleDevice::toDoubles).toArray(double[][]::new);
    }

    public void clearData(){
        data.clear();
    }

    public String getLimbName(){
        return limbName;
    }

    public String getLimbSection(){
        return limbSection;
    }

    public String getLimbKey(){
        return limbKey;
    }

    /**
     * Returns the stored array itself, so a caller's changes reach this device.
     */
    public double[] getHardAsDoubleArray(){
        return hard;
    }

    public double[][] getSoftAsDouble2DArray(){
        // Needs at least nine soft values: rows are elements 0–2, 3–5 and 6–8. copyOfRange gives
        // fresh rows, so the returned matrix shares nothing with the field.
        return new double[][]{Arrays.copyOfRange(soft, 0, 3), Arrays.copyOfRange(soft, 3, 6), Arrays.copyOfRange(soft, 6, 9)};
    }
}
