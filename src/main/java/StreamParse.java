/*
 * Splits a packet made of two handle characters plus hex text into a device key and a
 * comma-separated list of signed 16-bit values.
 */
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import javax.xml.bind.DatatypeConverter;

public class StreamParse {

    private static byte keyMask = (byte) 0xF0;
    private static byte timeMask = (byte) 0x0F;
    private static byte timeAndkey;
    private static byte keyResult;
    private static byte timeResult;
    private static String nodeKey;

    public static String[] parseEnflxRawStream(String packet){

        String handle = packet.substring(0,2);
        ByteBuffer sensorOutput = ByteBuffer.wrap(DatatypeConverter.parseHexBinary(packet.substring(2)));
        //extract nodeKey
        timeAndkey = sensorOutput.get(1);
        // The node key sits in the high nibble of byte 1: for 0x23 the key is "2".
        keyResult = (byte) (timeAndkey & keyMask);
        keyResult = (byte) (keyResult >> 4);
        nodeKey = String.valueOf(keyResult);
        //extract timestamp overflow from the low 4 bits
        timeResult = (byte) (timeAndkey & timeMask);
        // Writing back only the low nibble removes the key, so the first short carries just the
        // timestamp bits.
        sensorOutput.put(1, timeResult);
        ShortBuffer shortBuffer = sensorOutput.asShortBuffer();

        StringBuilder dataString = new StringBuilder();
        StringBuilder dataKey = new StringBuilder();

        dataKey.append(handle).append("-").append(nodeKey);

        // Shorts are read big-endian, the ByteBuffer default, and an odd trailing byte is not
        // read.
        while(shortBuffer.hasRemaining()) {
            dataString.append(shortBuffer.get());
            if(shortBuffer.hasRemaining())
                dataString.append(",");
        }

        return new String[]{dataKey.toString(), dataString.toString()};
    }
}
