/*
 * Expects node 3 from 0x35's high nibble, time 0x1205 = 4613, and 0xfffe as -2.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StreamParseTest {
    @Test
    public void nodeKeyAndTimeAreSplitFromByteOne() {
        assertArrayEquals(new String[]{"ab-3", "4613,-2"}, StreamParse.parseEnflxRawStream("ab1235fffe"));
    }
}
