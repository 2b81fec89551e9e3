/*
 * Converts between 16-bit PCM and GSM full-rate frames using the Tritonus encoder and decoder,
 * each created on first use and reused by later calls on the same instance. Both directions handle
 * whole frames only and trim or reject lengths that do not fit. Problems are logged through
 * PhoneCore, and each method returns the number of output bytes written.
 */
package quarivia;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;

public class GsmCodec {
    private Encoder encoder = null;
    private GSMDecoder decoder = null;
    private short[] inbuf = null;
    private byte[] outbuf = null;
    PhoneCore phone = null;

    public GsmCodec( PhoneCore phone ) {
        this.phone = phone;
    }

    //	160*2 bytes of 16 bit pcm -> one 33 byte gsm frame
    public int encode( byte[] data, int length, byte[] dataOut ) {
        try {
            // Less than one 320-byte block gives no frame, so nothing is written.
            if (length < 160 * 2) {
                if ( phone.logLevel >= 3)
                    phone.log( 3, "ERROR,invalid pcm to gsm packet length "+PhoneCore.intToStr( length ) );
                return 0;
            }
            if (length % (160 * 2) != 0) {
                if ( phone.logLevel >= 3)
                    phone.log( 3, "WARNING,invalid pcm to gsm packet length "+PhoneCore.intToStr( length ) );
                // Drops the trailing partial block; 500 bytes becomes 320 and yields one frame.
                length = (length / (160 * 2)) * (160 * 2);
            }

            // The encoder and both buffers are created together once, and inbuf and outbuf are
            // reused for every later frame.
            if (encoder == null) {
                encoder = new Encoder();
                inbuf = new short[160];
                outbuf = new byte[33];
            }
            int j = 0;
            // dataOut must hold 33 bytes for each 320 input bytes.
            for (int i = 0; i < length; i += 160 * 2) {
                for (int a = 0; a < 160; a++)
                    inbuf[a] = ByteUtils.readShort( data, i + a * 2, false );
                encoder.encode( inbuf, outbuf );

                System.arraycopy( outbuf, 0, dataOut, j, 33 );
                j += 33;
            }
            // Equals 33 times the number of 320-byte blocks, so 640 input bytes give 66.
            return j;
        }
        catch( Throwable e ) { phone.logException( 3, "gsmencode", e ); }
        return 0;
    }

    //	one 33 (or 32) byte gsm frame -> 160*2 bytes of 16 bit pcm
    public int decode( byte[] data, int length, byte[] pcmData ) {
        int j = 0;
        int frameSize = 0;
        int step = 0;
        int jb = 0;
        try {
            step = 1;
            // 33 is tested first, so a length divisible by both, such as 1056, is read as 33-byte
            // frames.
            if (length % 33 == 0)
                frameSize = 33;
            else if (length % 32 == 0)
                frameSize = 32;

            if (length < 32) {
                if ( phone.logLevel >= 5)
                    phone.log( 5, "ERROR,invalid gsm to pcm packet length "+PhoneCore.intToStr( length ) );
                return 0;
            }
            // Neither size divides the length, as with 70: 33-byte frames are assumed and the
            // length is cut to 66.
            if (frameSize < 32) {
                if ( phone.logLevel >= 5)
                    phone.log( 5, "EVENT, (warn) invalid gsm to pcm packet length "+PhoneCore.intToStr( length ) );
                frameSize = 33;
                length = (length / 33) * 33;
            }

            if (decoder == null) {
                step = 2;
                decoder = new GSMDecoder();
                if (decoder == null) {
                    if ( phone.logLevel >= 3)
                        phone.log( 3, "ERROR,failed to init gsm codec "+PhoneCore.intToStr( length ) );
                    return 0;
                }
            }
            // step records the last step reached and is logged on an exception to show where
            // decoding stopped.
            step = 3;
            for (j = 0; j < length; j += frameSize) {
                step = 4;
                // pcmData must hold 320 bytes for each input frame.
                decoder.decode( data, j, pcmData, jb, false );
                // jb advances only after a frame decodes, so the count returned after an exception
                // covers only complete frames.
                jb += 160 * 2;
            }
        }
        catch( Throwable e ) {
            phone.logException( 3, "gsmdecode "+PhoneCore.intToStr( length ) +" "+PhoneCore.intToStr( frameSize )+" "+PhoneCore.intToStr( step )+" "+PhoneCore.intToStr( j )+" "+PhoneCore.intToStr( jb ), e );
            return jb;
        }
        step = 5;

        return jb;
    }
}
