/*
 * Rebuilds the sensor map from offsets.txt on each call. It also refills the static
 * handle-to-section map as a side effect. A missing file gives an empty map. Because readAllLines
 * reads the whole file before the loop, an I/O error is printed and the map comes back empty.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * Loads the calibrated sensors from offsets.txt, one line each:
 * key;limbName;section;limbKey;hx,hy,hz;s11,s12,s13,s21,s22,s23,s31,s32,s33
 */
public class PersistOffsets implements RealTime.IRetrieveOffsets {
    private static final Path OFFSETS = Path.of("offsets.txt");

    @Override
    public HashMap<String, BleRTDevice> retrieveOffsets() {
        HashMap<String, BleRTDevice> devices = new HashMap<>();
        // Clearing first drops sections left from an earlier load, even when the file is missing.
        HandleToLocation.clear();
        if(!Files.exists(OFFSETS))
            return devices;
        try {
            for(String line : Files.readAllLines(OFFSETS)){
                // A line with fewer than six fields throws ArrayIndexOutOfBoundsException, which
                // is not caught here.
                String[] fields = line.split(";");
                BleRTDevice device = new BleRTDevice();
                device.setCalibration(fields[1], fields[2], fields[3], BleDevice.toDoubles(fields[4]), BleDevice.toDoubles(fields[5]));
                // A duplicate key replaces the earlier device.
                devices.put(fields[0], device);
                // The key is "handle-nodeKey"; the hub's handle is mapped to the sensor's section.
                HandleToLocation.put(fields[0].split("-")[0], fields[2]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices;
    }
}
