/*
 * Turns a stream of raw sensor samples for one limb into orientation angles. addData buffers
 * samples until twenty are held. setAhrsDriver then picks an AHRS driver by limb name and loads
 * the calibration offsets, and prepareEKF corrects the whole batch and seeds the EKF. After that
 * the state is READY, and each new sample is corrected on its own and passed through the EKF.
 * Every result goes to OrientationData, to the upper or the lower set depending on the limb
 * section.
 */
import com.enflx.DriverEKF.AHRSDriver;
import com.enflx.DriverEKF.CoreAHRSDriver_Series33000008;
import com.enflx.DriverEKF.DriverEKF;
import com.enflx.DriverEKF.LowerAHRSDriver_Series33000004;
import com.enflx.DriverEKF.UpperAHRSDriver_Series33000004;

public class BleRTDevice extends BleDevice{

    private double[][] initBuff;
    private AHRSDriver ahrsDriver;
    private DriverEKF driverEKF = new DriverEKF();
    enum EKF{
        NOT_READY,
        READY
    }
    /**
     * Gates the two paths in addData: NOT_READY buffers samples for initialisation, and READY
     * processes one sample at a time.
     */
    EKF state = EKF.NOT_READY;

    @Override
    public void addData(String newData){
        // Once the EKF is initialised only the newest sample is kept.
        if(state == EKF.READY)
            super.clearData();
        super.addData(newData);
        // Once 20 samples have been buffered, the AHRS driver is built and the EKF initialised
        // from the whole batch, once.
        if(super.getDataLength() >= 20) {
            // The driver must be chosen before prepareEKF, which uses it to correct the batch.
            setAhrsDriver();
            prepareEKF();
        }
        // The sample that triggered initialisation was cleared, so it is never also run through the
        // single-sample path.
        if(state == EKF.READY && getDataLength() > 0){
            double[] rawdata = getDataAsDoubleArray();
            double[] ahrsdata = ahrsDriver.applyToSingle(rawdata);
            double[] result = driverEKF.mainEKF(ahrsdata);

            setOrientationAngles(result);
        }
    }

    private void setOrientationAngles(double[] angles){
        // Only "core" and "waist" sections are accepted; a core limb feeds the upper set and a
        // waist limb feeds the lower set.
        if(getLimbSection().equals("core")){
            OrientationData.setUpperAngles(getLimbKey(), angles);
        }else if(getLimbSection().equals("waist")){
            OrientationData.setLowerAngles(getLimbKey(), angles);
        }else{
            throw new IllegalArgumentException("Error, unable to determine section");
        }
    }

    private void prepareEKF(){
        initBuff = super.getDataAsDouble2DArray();
        initBuff = ahrsDriver.applyToBatch(initBuff);
        double[] result = driverEKF.initializeEKF(initBuff);

        setOrientationAngles(result);

        System.out.println(getLimbName() + "," + result[0] + "," + result[1] + "," + result[2] + "," + result[3]);
        super.clearData();
        state = EKF.READY;
    }

    private void setAhrsDriver(){
        String limb = this.getLimbName();
        if(limb.contains("Upper") || limb.contains("Fore")) {
            ahrsDriver = new UpperAHRSDriver_Series33000004();
        }else if(limb.contains("Thigh") || limb.contains("Shin")){
            ahrsDriver = new LowerAHRSDriver_Series33000004();
        }else if(limb.contains("core") || limb.contains("waist")){
            ahrsDriver = new CoreAHRSDriver_Series33000008();
        }else{
            throw new IllegalArgumentException("Error, error recognizing limb");
        }
       ahrsDriver.setOffsets(this.getHardAsDoubleArray(), this.getSoftAsDouble2DArray());
    }

}
