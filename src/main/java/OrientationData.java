/*
 * Collects the latest angles from each limb into two shared 20-value frames, one upper and one
 * lower, and queues the frames for readers. setUpperAngles and setLowerAngles write one limb's
 * angles into its slot and enqueue the frame. getUpperAngles and getLowerAngles dequeue the oldest
 * frame, and only upper frames are also appended as a line to rpyvals.csv. flushAngles empties
 * both queues, starts fresh frames and closes the CSV writer. All queue access holds the class
 * lock.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OrientationData {
    private static OrientationData singleton = new OrientationData();
    private static ConcurrentLinkedQueue<double[]> upperAngles = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<double[]> lowerAngles = new ConcurrentLinkedQueue<>();
    /**
     * Each frame holds five four-value slots: a marker number identifying the limb key, followed
     * by three angles.
     */
    private static double[] upper = new double[20];
    private static double[] lower = new double[20];

    private static File file = null;
    private static BufferedOutputStream writer = null;

    private OrientationData(){
    }

    public static OrientationData getSingleton(){
        return singleton;
    }

    private static void saveAngles(double[] angles){
        if(file == null) {
            file = new File("rpyvals.csv");
            try {
                file.createNewFile();
                // Appends when a writer has been opened before, so reopening after flushAngles
                // keeps earlier rows; the very first open truncates the file.
                writer = new BufferedOutputStream(new FileOutputStream(file, writer != null));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Writes all twenty frame values with three decimals, comma separated and with a trailing
        // comma; the US locale keeps the decimal separator a dot so the CSV columns stay intact.
        String rpy = String.format(Locale.US, "%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,\n", angles[0], angles[1], angles[2], angles[3], angles[4], angles[5], angles[6], angles[7], angles[8], angles[9], angles[10], angles[11], angles[12], angles[13], angles[14], angles[15], angles[16], angles[17], angles[18], angles[19]);

        try {
            writer.write(rpy.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void setUpperAngles(String limbkey, double[] angles){
        // Only angles[1] to angles[3] are copied and angles[0] is dropped; for example key "1"
        // sets upper[4] to 2 and copies them into upper[5..7]. Keys "2" and "3" map to slots at 12
        // and 8, and an unknown key leaves the frame unchanged but still enqueues it.
        switch(limbkey){
            case "0":
                upper[0] = 1;
                System.arraycopy(angles, 1, upper, 1, 3);
                break;
            case "1":
                upper[4] = 2;
                System.arraycopy(angles, 1, upper, 5, 3);
                break;
            case "2":
                upper[12] = 3;
                System.arraycopy(angles, 1, upper, 13, 3);
                break;
            case "3":
                upper[8] = 4;
                System.arraycopy(angles, 1, upper, 9, 3);
                break;
            case "4":
                upper[16] = 5;
                System.arraycopy(angles, 1, upper, 17, 3);
                break;
        }
        synchronized(OrientationData.class) {
            // Polling before adding caps the queue at six frames: with six queued, the next call
            // polls down to five and adds back to six.
            if (upperAngles.size() > 5)
                upperAngles.poll();
            upperAngles.add(upper);
        }
    }

    public static synchronized void setLowerAngles(String limbkey, double[] angles){
        // Same layout as the upper frame, with markers 7 to 11 in place of 1 to 5.
        switch(limbkey){
            case "0":
                lower[0] = 7;
                System.arraycopy(angles, 1, lower, 1, 3);
                break;
            case "1":
                lower[4] = 8;
                System.arraycopy(angles, 1, lower, 5, 3);
                break;
            case "2":
                lower[12] = 9;
                System.arraycopy(angles, 1, lower, 13, 3);
                break;
            case "3":
                lower[8] = 10;
                System.arraycopy(angles, 1, lower, 9, 3);
                break;
            case "4":
                lower[16] = 11;
                System.arraycopy(angles, 1, lower, 17, 3);
                break;
        }
        synchronized(OrientationData.class) {
            if(lowerAngles.size() > 5)
                lowerAngles.poll();
            lowerAngles.add(lower);
        }
    }

    public static void flushAngles(){
        synchronized(OrientationData.class) {
            if(!upperAngles.isEmpty()) {
                upperAngles.clear();
                upper = new double[20];
            }
            try {
                // Closes the CSV writer, which exists once an upper frame was read. The next upper
                // frame read reopens the file and appends to it.
                if(writer != null) {
                    writer.flush();
                    writer.close();
                    file = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        synchronized(OrientationData.class) {
            if(!lowerAngles.isEmpty()) {
                lowerAngles.clear();
                lower = new double[20];
            }
        }
    }

    public static double[] getUpperAngles() throws Exception{
        synchronized(OrientationData.class) {
            if (upperAngles.isEmpty())
                throw new Exception("Error, no upper arm data found");
            double[] angles = upperAngles.poll();
            saveAngles(angles);
            return angles;
        }
    }

    public static double[] getLowerAngles() throws Exception{
        synchronized (OrientationData.class) {
            if(lowerAngles.isEmpty())
                throw new Exception("Error, no lower arm data found");
            return lowerAngles.poll();
        }
    }
}
