/*
 * Receives raw sensor packets, routes each to the calibrated device for its handle and node, and
 * logs every accepted packet to rawvals.csv. The constructor loads the devices with their offsets
 * and chooses the animation mode from which sections are mapped, so it must run before operate.
 * stopOperating flushes and closes the log.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class RealTime implements ClientServiceThread.IOperator {
    private HashMap<String, BleRTDevice> devices = new HashMap<>();
    private IRetrieveOffsets offsets = new PersistOffsets();

    private final String waistKey = "waist";
    private final String coreKey = "core";

    private static File file = null;
    private static BufferedOutputStream writer = null;
    StringBuilder raw;

    public RealTime() throws Exception{
        // The map is looked up with the handle-node key that StreamParse produces, so only packets
        // from devices with stored offsets are processed.
        devices = offsets.retrieveOffsets();
        if(devices.isEmpty())
            System.out.println("Error, no offsets found");
        // Having both sections gives full mode; with neither there is nothing to animate, and
        // construction fails.
        if(HandleToLocation.containsValue(waistKey) && HandleToLocation.containsValue(coreKey))
            AnimationMode.setMode("full");
        else if(HandleToLocation.containsValue(waistKey))
            AnimationMode.setMode("lower");
        else if(HandleToLocation.containsValue(coreKey))
            AnimationMode.setMode("upper");
        else
            throw new Exception("Error, unable to set animating mode");

        // The file and writer are static, so a second instance reuses the writer; once
        // stopOperating has closed it, the file is reopened and appended to.
        if(file == null) {
            file = new File("rawvals.csv");
            try {
                file.createNewFile();
                writer = new BufferedOutputStream(new FileOutputStream(file, writer != null));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void addData(String key, String data){
        if(devices.containsKey(key)) {
            devices.get(key).addData(data);
            try {
                raw = new StringBuilder();
                // Each line is the device key followed by the comma-separated raw values, for
                // example "1A-2,12,-5,300".
                raw.append(key).append(",").append(data).append("\n");
                writer.write(raw.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else
            System.out.println("Error, device not found. Possibly not calibrated");
    }


    @Override
    public void operate(String input) {
        String[] parsedInput = StreamParse.parseEnflxRawStream(input);
        addData(parsedInput[0], parsedInput[1]);
    }

    @Override
    public void stopOperating() {
        try {
            writer.flush();
            writer.close();
            // Clearing file makes the next constructor reopen rawvals.csv, appending because the
            // old writer reference remains.
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface IRetrieveOffsets{
        HashMap<String, BleRTDevice> retrieveOffsets();
    }
}
