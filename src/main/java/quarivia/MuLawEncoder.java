package quarivia;

public class MuLawEncoder
{
    private int sampleBits = 16;
    private boolean swapBytes = false;
    private static final byte lowNibbleMask = (byte) 0xF;
    private static final byte segmentShift = 4;
    private static final short[] segmentEnds = {255, 511, 1023, 2047, 4095, 8191, 16383, 32767};

    private int halveIfSixteen (int Bytes){
        if (sampleBits == 16)
        {
            Bytes /= 2;
        }
        return Bytes;
    }


    private static byte encodeSample (short valIn )
        {
            byte segment = 8, high, low;
            short valPositive=valIn;
            // The result is XORed with 0x55, and for non-negative input also with the sign bit
            // 0x80.
            int CVSD = 0x55;
            int SIGN_BIT = 0x80;
            int mask;
            if (valIn >= 0){
                mask = SIGN_BIT | CVSD;
            } else {
                mask = CVSD;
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
     * MuLawLength counts output bytes; PCMin must hold twice that many bytes from offsetIn.
     */
    public static void encodeBlock(byte[] PCMin, int offsetIn, byte[] MuLawOut,
                                      int offsetOut,int MuLawLength, boolean LSBFirstOut) {
        int pcmOffset = offsetIn;
        int ulawOffset = offsetOut;
        if (LSBFirstOut == false) {
            while (MuLawLength > 0) {
                // Arguments are evaluated left to right, so the first byte of each pair becomes
                // the high byte (big-endian input).
                MuLawOut[ulawOffset++] = encodeSample(combineBytes(PCMin[pcmOffset++], 
                                                                   PCMin[pcmOffset++]));
                --MuLawLength;
            }
        } else {
            while (MuLawLength > 0) {
                // Here the second byte of each pair is taken as the high byte (little-endian input).
                MuLawOut[ulawOffset++] = encodeSample(combineBytes(PCMin[pcmOffset + 1], 
                                                                   PCMin[pcmOffset]));
                pcmOffset += 2;
                --MuLawLength;
            }
        }
    }

    public static short combineBytes(byte b1, byte b2) {
        // b2 is masked so its sign bits do not overwrite the high byte.
        return (short) (b1 << 8 | b2 & 255);
    }
}
