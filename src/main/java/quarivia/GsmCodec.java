package quarivia;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;

/**
 * Encoder and decoder are created on first use and reused for every later call on this instance.
 */
public class GsmCodec {
    private Encoder encoder = null;
    private GSMDecoder decoder = null;
    private short[] inbuf = null;
    private byte[] outbuf = null;
    PhoneCore host = null;

    public GsmCodec( PhoneCore p ) {
        host = p;
    }

    //	160*2 bytes of 16 bit pcm -> one 33 byte gsm frame
    public int encode( byte[] data, int i_len, byte[] data_out ) {
        try {
            if (i_len < 160 * 2) {
                if ( host.logLevel >= 3)
                    host.log( 3, "ERROR,invalid pcm to gsm packet length "+PhoneCore.formatNumber( i_len ) );
                return 0;
            }
            if (i_len % (160 * 2) != 0) {
                if ( host.logLevel >= 3)
                    host.log( 3, "WARNING,invalid pcm to gsm packet length "+PhoneCore.formatNumber( i_len ) );
                // Trailing bytes that do not fill a 320-byte block are dropped; e.g. 700 bytes
                // become 640, giving two frames and a return of 66.
                i_len = (i_len / (160 * 2)) * (160 * 2);
            }

            if (encoder == null) {
                encoder = new Encoder();
                inbuf = new short[160];
                outbuf = new byte[33];
            }
            int j = 0;
            // data_out must hold 33 bytes for each 320 input bytes.
            for (int i = 0; i < i_len; i += 160 * 2) {
                for (int a = 0; a < 160; a++)
                    inbuf[a] = ByteUtils.readShort( data, i + a * 2, false );
                encoder.encode( inbuf, outbuf );

                System.arraycopy( outbuf, 0, data_out, j, 33 );
                j += 33;
            }
            return j;
        }
        catch( Throwable nn ) { host.logException( 3, "gsmencode", nn ); }
        return 0;
    }

    //	one 33 (or 32) byte gsm frame -> 160*2 bytes of 16 bit pcm
    public int decode( byte[] data, int i_len, byte[] pcm_data ) {
        int j = 0;
        int frameSize_ = 0;
        int ja = 0;
        int jb = 0;
        try {
            ja = 1;
            // 33 is tested first, so a length divisible by both sizes, e.g. 1056, is treated as
            // 33-byte frames.
            if (i_len % 33 == 0)
                frameSize_ = 33;
            else if (i_len % 32 == 0)
                frameSize_ = 32;

            if (i_len < 32) {
                if ( host.logLevel >= 5)
                    host.log( 5, "ERROR,invalid gsm to pcm packet length "+PhoneCore.formatNumber( i_len ) );
                return 0;
            }
            if (frameSize_ < 32) {
                if ( host.logLevel >= 5)
                    host.log( 5, "EVENT, (warn) invalid gsm to pcm packet length "+PhoneCore.formatNumber( i_len ) );
                // Lengths fitting neither size are cut to whole 33-byte frames; e.g. 70 becomes
                // 66, two frames.
                frameSize_ = 33;
                i_len = (i_len / 33) * 33;
            }

            if (decoder == null) {
                ja = 2;
                decoder = new GSMDecoder();
                if (decoder == null) {
                    if ( host.logLevel >= 3)
                        host.log( 3, "ERROR,failed to init gsm codec "+PhoneCore.formatNumber( i_len ) );
                    return 0;
                }
            }
            // ja records the last step reached and is logged on an exception to show where
            // decoding stopped.
            ja = 3;
            for (j = 0; j < i_len; j += frameSize_) {
                ja = 4;
                // pcm_data must hold 320 bytes for each input frame.
                decoder.decode( data, j, pcm_data, jb, false );
                jb += 160 * 2;
            }
        }
        catch( Throwable nn ) {
            host.logException( 3, "gsmdecode "+PhoneCore.formatNumber( i_len ) +" "+PhoneCore.formatNumber( frameSize_ )+" "+PhoneCore.formatNumber( ja )+" "+PhoneCore.formatNumber( j )+" "+PhoneCore.formatNumber( jb ), nn );
            // On failure this returns the PCM bytes already written by earlier frames.
            return jb;
        }
        ja = 5;

        return jb;
    }
}
