/*
 * Represents one DTMF key as a pair of row and column frequencies and synthesizes its tone as PCM
 * values. A tone is taken from the shared constants or built from a symbol by the PhoneCore
 * constructor. It is then rendered either all at once by generate, which returns a silent gap, the
 * tone and another gap, or one value per call through nextSample. The nextSample counter starts at
 * the same offset generate uses, so both produce the same waveform.
 */
package quarivia;

public class DtmfTone {

    /**
     * Row frequencies in Hz, indexed 0 to 3; each key pairs one entry from this array with one
     * from highFreqs.
     */
    private static final double[] lowFreqs = {697.0, 770.0, 852.0, 941.0};
    private static final double[] highFreqs = {1209.0, 1336.0, 1477.0, 1633.0};

    public static final DtmfTone ZERO = new DtmfTone("0", lowFreqs[3], highFreqs[1]);
    public static final DtmfTone ONE = new DtmfTone("1", lowFreqs[0], highFreqs[0]);
    public static final DtmfTone TWO = new DtmfTone("2", lowFreqs[0], highFreqs[1]);
    public static final DtmfTone THREE = new DtmfTone("3", lowFreqs[0], highFreqs[2]);
    public static final DtmfTone FOUR = new DtmfTone("4", lowFreqs[1], highFreqs[0]);
    public static final DtmfTone FIVE = new DtmfTone("5", lowFreqs[1], highFreqs[1]);
    public static final DtmfTone SIX = new DtmfTone("6", lowFreqs[1], highFreqs[2]);
    public static final DtmfTone SEVEN = new DtmfTone("7", lowFreqs[2], highFreqs[0]);
    public static final DtmfTone EIGHT = new DtmfTone("8", lowFreqs[2], highFreqs[1]);
    public static final DtmfTone NINE = new DtmfTone("9", lowFreqs[2], highFreqs[2]);
    public static final DtmfTone STAR = new DtmfTone("*", lowFreqs[3], highFreqs[0]);
    public static final DtmfTone POUND = new DtmfTone("#", lowFreqs[3], highFreqs[2]);
    public static final DtmfTone KEY_A = new DtmfTone("A", lowFreqs[0], highFreqs[3]);
    public static final DtmfTone KEY_B = new DtmfTone("B", lowFreqs[1], highFreqs[3]);
    public static final DtmfTone KEY_C = new DtmfTone("C", lowFreqs[2], highFreqs[3]);
    public static final DtmfTone KEY_D = new DtmfTone("D", lowFreqs[3], highFreqs[3]);

    /**
     * Durations in milliseconds, multiplied by the truncated samples per millisecond; at 8000 Hz
     * the tone is 8*150=1200 samples and each gap 8*45=360.
     */
    private static final int TONE_UNIT = 150;
    private static final int GAP_UNIT = 45;

    private String symbol;
    private double lowFreq;
    private double highFreq;

    PhoneCore phone = null;
    /**
     * Index of the last sample produced by nextSample; -1 means none yet, which makes the next
     * call jump past the leading gap.
     */
    int sampleCounter = -1;
    int lastStringNo = -1;

    /**
     * phone is used only to log an unknown symbol, so it must be set for any input outside the
     * sixteen keys.
     */
    public DtmfTone( PhoneCore phone, String number ) {
        this.phone = phone;
        if( number.equals("0") ) {
            init(number, lowFreqs[3], highFreqs[1]);
        } else if( number.equals("1") ) {
            init(number, lowFreqs[0], highFreqs[0]);
        } else if( number.equals("2") ) {
            init(number, lowFreqs[0], highFreqs[1]);
        } else if( number.equals("3") ) {
            init(number, lowFreqs[0], highFreqs[2]);
        } else if( number.equals("4") ) {
            init(number, lowFreqs[1], highFreqs[0]);
        } else if( number.equals("5") ) {
            init(number, lowFreqs[1], highFreqs[1]);
        } else if( number.equals("6") ) {
            init(number, lowFreqs[1], highFreqs[2]);
        } else if( number.equals("7") ) {
            init(number, lowFreqs[2], highFreqs[0]    );
        } else if( number.equals("8") ) {
            init(number, lowFreqs[2], highFreqs[1]    );
        } else if( number.equals("9") ) {
            init(number, lowFreqs[2], highFreqs[2]    );
        } else if( number.equals("*") ) {
            init(number, lowFreqs[3], highFreqs[0]    );
        } else if( number.equals("#") ) {
            init(number, lowFreqs[3], highFreqs[2]    );
        } else if( number.equals("A") ) {
            init(number, lowFreqs[0], highFreqs[3]    );
        } else if( number.equals("B") ) {
            init(number, lowFreqs[1], highFreqs[3]    );
        } else if( number.equals("C") ) {
            init(number, lowFreqs[2], highFreqs[3]    );
        } else if( number.equals("D") ) {
            init(number, lowFreqs[3], highFreqs[3]    );
        } else {
            // Unknown symbols fall back to the pound tone frequencies
            init(number, lowFreqs[3], highFreqs[2]    );
            // The symbol is stored as given even though the pound frequencies are used, so
            // getSymbol returns the unrecognised text.
            phone.log( 3, "WARNING,invalid dtmf: "+number );
        }
    }

    public DtmfTone( String symbol, double lowFreq, double highFreq ) {
        init(symbol, lowFreq, highFreq);
    }

    private void init( String symbol, double lowFreq, double highFreq ) {
        this.symbol = symbol;
        this.lowFreq = lowFreq;
        this.highFreq = highFreq;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getLowFreq() {
        return lowFreq;
    }

    public double getHighFreq() {
        return highFreq;
    }

    public double sample( double sampleRate, int sampleNum ) {
        // Angular step per sample in radians; 697 Hz at 8000 Hz gives 2π·697/8000 ≈ 0.547.
        double lowRadians = 2 * Math.PI * lowFreq / sampleRate;
        double highRadians = 2 * Math.PI * highFreq / sampleRate;
        // Each sine is halved so the sum stays within -1..1, which keeps the scaled value within
        // the sample width.
        return Math.sin(lowRadians * sampleNum) * 0.5
            + Math.sin(highRadians * sampleNum) * 0.5;
    }

    // Continues the sample counter across calls, starting after the leading gap
    public int nextSample( double sampleRate, int bitsPerSample ) {
        // The first call jumps to the first tone sample, 8*45=360 at 8000 Hz, where generate also
        // starts. Later calls advance by one with no end, so the caller decides when the tone
        // stops.
        if( sampleCounter < 0 )
            sampleCounter = ((int)(sampleRate/1000)) * GAP_UNIT;
        else
            sampleCounter++;
        // Scales by 2^(bits-1)-1, which is 32767 for 16 bits, so a value of 1.0 maps to the
        // largest positive sample.
        return (int)(sample( sampleRate, sampleCounter ) * ((1L << (bitsPerSample-1)) - 1)) ;
    }

    public int scaledSample( double sampleRate, int sampleNum, int bitsPerSample ) {
        return (int)(sample( sampleRate, sampleNum ) * ((1L << (bitsPerSample-1)) - 1)) ;
    }

    public short[] generate( double sampleRate, int bitsPerSample ) {
        // Truncated, so 44100 Hz gives 44 samples per millisecond and slightly shorter durations.
        int samplesPerMs = (int)(sampleRate/1000);
        int toneSamples    = samplesPerMs * TONE_UNIT;
        int gapSamples     = samplesPerMs * GAP_UNIT;
        int totalSamples   = gapSamples + toneSamples + gapSamples;
        // New arrays are zero-filled, so both gaps are silence without further writes.
        short[] mediaData  = new short[totalSamples];
        int count   = gapSamples;
        int maxSamples = gapSamples + toneSamples;

        // The sine uses the absolute index i, not i minus the gap, so the tone phase starts at
        // gapSamples, matching nextSample.
        for( int i = count; i < maxSamples; i++ )
            mediaData[i] = (short)scaledSample(sampleRate, i, bitsPerSample);
        return mediaData;
    }
}
