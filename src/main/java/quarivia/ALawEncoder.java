package quarivia;

public class ALawEncoder
{
    private int sampleBits = 16;
    private boolean swapBytes = false;
    private static final byte lowNibbleMask = (byte) 0xF;
    private static final byte segmentShift = 4;
    private static final short[] segmentEnds = {255, 511, 1023, 2047, 4095, 8191, 16383, 32767};

    private int halveIfSixteen (int bytes){
        if (sampleBits == 16)
        {
            bytes /= 2;
        }
        return bytes;
    }


    private static byte encodeSample (short valIn )
        {
            byte segment = 8, high, low;
            short valPositive=valIn;
            // The result is XORed with 0x55, and for non-negative input also with the sign bit
            // 0x80.
            int EVEN_BITS = 0x55;
            int SIGN_BIT = 0x80;
            int mask;
            if (valIn >= 0){
                mask = SIGN_BIT | EVEN_BITS;
            } else {
                mask = EVEN_BITS;
                // Negative input is offset by 8 before taking its magnitude; e.g. -1000 becomes
                // 992.
                valPositive = (short) (-valIn - 8);
            }
            // find the segment
            for (byte index = 0; index < 8; index++) {
                if (valPositive<= segmentEnds[index]) {
                    segment = index;
                    break;
                }
            }
            if (segment>=8)
                return (byte)((0x7F^mask) & 0xFF);

            // segment number goes to the high nibble
            high = (byte)(segment << 4);
            // 4 bits of the value below the segment's leading bit
            if (segment < 2) {
                low = (byte)((valPositive>> 4) & 0xF);
            } else {
                // Example: 1000 falls in segment 2, low = (1000 >> 5) & 0xF = 15, and 0x2F XOR
                // 0xD5 gives 0xFA.
                low = (byte)((valPositive>>(segment + 3)) & 0xF);
            }

            return (byte)(((high | low) ^ mask) & 0xFF);
        }


    /**
     * aLawLength counts output bytes; pcmIn must hold twice that many bytes from offsetIn.
     */
    public static void encodeBlock(byte[] pcmIn, int offsetIn, byte[] aLawOut,
                                      int offsetOut,int aLawLength, boolean littleEndianIn) {
        int pcmOffset = offsetIn;
        int alawOffset = offsetOut;
        if (littleEndianIn == false) {
            while (aLawLength > 0) {
                // Arguments are evaluated left to right, so the first byte of each pair becomes
                // the high byte (big-endian input).
                aLawOut[alawOffset++] = encodeSample(combineBytes(pcmIn[pcmOffset++], 
                                                                   pcmIn[pcmOffset++]));
                --aLawLength;
            }
        } else {
            while (aLawLength > 0) {
                // Here the second byte of each pair is taken as the high byte (little-endian input).
                aLawOut[alawOffset++] = encodeSample(combineBytes(pcmIn[pcmOffset + 1], 
                                                                   pcmIn[pcmOffset]));
                pcmOffset += 2;
                --aLawLength;
            }
        }
    }

    public static short combineBytes(byte b1, byte b2) {
        // b2 is masked so its sign bits do not overwrite the high byte.
        return (short) (b1 << 8 | b2 & 255);
    }
}
