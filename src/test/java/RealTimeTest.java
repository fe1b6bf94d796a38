/*
 * Drives RealTime against offsets.txt in the working directory, which these tests overwrite and,
 * in the first test, delete. It checks the animation mode chosen from the calibrated sections. It
 * checks that a packet from an unknown hub is reported while known ones reach rawvals.csv. It also
 * checks that flushAngles copes with no saved frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;

public class RealTimeTest {
    private static final Path OFFSETS = Path.of("offsets.txt");
    private static final String CORE = "1a-0;core;core;0;0,0,0;1,0,0,0,1,0,0,0,1";

    @Test
    public void animationModeFollowsMappedRootSensors() throws Exception {
        // Copies the project's offsets file from the parent directory; ten sensors are expected
        // and mode "full".
        Files.copy(Path.of("../offsets.txt"), OFFSETS, StandardCopyOption.REPLACE_EXISTING);
        assertEquals(10, new PersistOffsets().retrieveOffsets().size());
        assertMode("full");
        // A lone core-section sensor is expected to give "upper".
        Files.write(OFFSETS, List.of(CORE));
        assertMode("upper");
        // A lone waist-section sensor is expected to give "lower".
        Files.write(OFFSETS, List.of("2b-3;rightThigh;waist;3;0,0,0;1,0,0,0,1,0,0,0,1"));
        assertMode("lower");
        // A file with only an arm section is expected to make the constructor throw with this
        // message.
        Files.write(OFFSETS, List.of("3c-0;leftUpper;arm;0;0,0,0;1,0,0,0,1,0,0,0,1"));
        assertEquals("Error, unable to set animating mode", assertThrows(Exception.class, RealTime::new).getMessage());
        // With no file at all, construction is also expected to throw.
        Files.delete(OFFSETS);
        assertThrows(Exception.class, RealTime::new);
    }

    private static void assertMode(String mode) throws Exception {
        new RealTime();
        assertEquals(mode, AnimationMode.getMode());
    }

    @Test
    public void uncalibratedSensorIsReportedAndSkipped() throws Exception {
        Files.write(OFFSETS, List.of(CORE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        for(int session = 0; session < 2; session++) {
            RealTime realTime = new RealTime();
            // Hub 3c is not in the file, so the not-found message is expected.
            realTime.operate("3c0000" + "0001".repeat(9));
            // Bytes 01 and 00 after the handle are expected to give node 0 and time 256, and each
            // "0001" word the value 1.
            realTime.operate("1a0100" + "0001".repeat(9));
            realTime.stopOperating();
        }
        assertTrue(out.toString().contains("Error, device not found. Possibly not calibrated"));
        // One line per session from hub 1a is expected, and none from hub 3c.
        assertEquals(List.of("1a-0,256,1,1,1,1,1,1,1,1,1", "1a-0,256,1,1,1,1,1,1,1,1,1"), Files.readAllLines(Path.of("rawvals.csv")));
    }

    @Test
    public void flushWithoutSavedFramesDoesNotThrowAndLaterFramesAreSaved() throws Exception {
        // Flushing with nothing saved must not throw. Each session then saves, takes and flushes
        // one frame, so rpyvals.csv should end with two lines.
        OrientationData.flushAngles();
        for(int session = 0; session < 2; session++) {
            OrientationData.setUpperAngles("0", new double[4]);
            OrientationData.getUpperAngles();
            OrientationData.flushAngles();
        }
        assertEquals(2, Files.readAllLines(Path.of("rpyvals.csv")).size());
    }
}
