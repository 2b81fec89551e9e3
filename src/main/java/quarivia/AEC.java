/*
 * Echo cancellation and noise processing for one audio stream. Far-end playback bytes arrive
 * through storeReceivedAudio and are queued in playbackBuffer. Each microphone frame passed to
 * processRecordedAudio is held back in recBuffer and then paired with the oldest queued playback
 * bytes. That pair goes to one of three engines chosen by initEngine: a Mediaench object, the
 * MizuSpeex native methods, or the pure Java adaptive filter built from processShorts,
 * computeStepGain, updateHangover and cancelEcho. Callers store levels with configure and then
 * start the thread, whose run method initializes the engine and later calls stopEngine. Every
 * change to the playback queue and every engine process or destroy call happens inside a block
 * synchronized on playbackBuffer.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs as its own thread only to initialize the engine and to wait for shutdown. The audio work
 * itself happens in storeReceivedAudio and processRecordedAudio, on whatever threads call them.
 */
public class AEC extends Thread
{
    /**
     * Source of settings, logging, timing and the pause and disable flags that almost every method
     * reads. Most paths dereference it without a null check, so it must be set before configure,
     * initEngine or the audio methods run.
     */
    PhoneCore phone = null;
    /**
     * Optional call context. It may be null; the code checks for null before reading endpoint
     * fields or updating aecStatus.
     */
    CallHandler2 session = null;

    /**
     * The five level values are passed unchanged to the native engines. Besides that, echoLevel
     * below 1 makes processRecordedAudio take the bypass path, and silenceLevel seeds silenceHold.
     */
    public int echoLevel = 0;
    public int denoiseLevel = 0;
    public int agcLevel = 0;
    public int silenceLevel = 0;
    public int playbackLevel = 0;
    float volumeIn = 1;
    /**
     * Frame size handed to the native init calls. configure replaces it only with a positive
     * value.
     */
    int frameSize = 320;

    /**
     * Non-null only while a Mediaench instance initialized successfully. stopEngine sets it back
     * to null after destroying it.
     */
    Mediaench nativeEngine = null;

    /**
     * Used both as the rate given to native init and for choosing buffer limits and chunk sizes in
     * storeReceivedAudio.
     */
    public double sampleRate = 8000;

    /**
     * Copied from silenceLevel in initEngine. When positive, a zero result from an engine means
     * silence and is returned to the caller as 0 bytes, instead of being counted as an error.
     */
    int silenceHold = -1;

    /**
     * True when the Java filter path (cancelEchoLength) replaces the native engines. stopEngine
     * also sets it to keep the native destroy from being called twice.
     */
    boolean useJavaEngine = false;
    String label = " ";
    /**
     * Smallest recorded frame in bytes that processRecordedAudio accepts. It is also the lower
     * clamp for chunkSize and the spare length at the front of the history arrays.
     */
    static final int MIN_FRAME = 80;
    static final int PEAK_DIVISOR = 16;

    /**
     * Takes phone from core when given, otherwise from the call session. Buffer sizes are then
     * taken from the phone's settings.
     */
    public AEC(CallHandler2 call, PhoneCore core)
    {

        setName("AEC");
        session = call;
        if (core != null)
        {
            phone = core;
        }
        else if (session != null)
        {
            phone = session.phone;
        }
        // With no phone, the field defaults stay: blockSize 1920 and multiplier 3. sizeBuffers is
        // needed because the field initializers already sized the arrays from those defaults
        // before this body ran.
        if (phone != null)
        {
            blockSize = phone.aecBlockSize;
            bufferMultiplier = phone.aecBufferMultiplier;
            sizeBuffers();
        }
    }

    /**
     * Same as the other constructor, but the name goes into the thread name and into label. label
     * appears in log lines and is compared with "play" in run.
     */
    public AEC(CallHandler2 call, PhoneCore core, String name)
    {

        setName("AEC " + name);
        session = call;
        label = name;
        if (core != null)
        {
            phone = core;
        }
        else if (session != null)
        {
            phone = session.phone;
        }
        if (phone != null)
        {
            blockSize = phone.aecBlockSize;
            bufferMultiplier = phone.aecBufferMultiplier;
            sizeBuffers();
        }
    }

    /**
     * Native counterparts of the Java engine, indexed by instanceId. They are used when neither
     * nativeEngine nor useJavaEngine is chosen. Destroy is called from stopEngine.
     */
    public native int MizuSpeexDestroy(int index);

    /**
     * Processes len bytes of recorded audio in place against len2 bytes of playback. The return
     * value is treated as the number of output bytes; 0 means silence when suppression is on, and
     * a negative value means an error.
     */
    public native int MizuSpeexProcess(int index, byte[] dataRecorded, int len,
                                       byte[] dataPlayback, int len2);

    /**
     * Creates the native state for an index with the configured levels, the rate and the frame
     * size. A positive result counts as success in initEngine.
     */
    public native int MizuSpeexInit(int index, int playbackLevel,
                                    int denoiseLevel, int agcLevel,
                                    int echoLevel, int silenceLevel,
                                    float volumeIn, int rate,
                                    int frame);



    /**
     * Returns 1 when the engine was never started, otherwise the destroy result, or 0 if destroy
     * threw. Any exception is swallowed, so it can be called more than once, and from run's
     * cleanup as well as from other threads.
     */
    int stopEngine()
    {
        int ret = 0;
        try
        {
            if (started)
            {
                // Cleared before any teardown, so storeReceivedAudio and processRecordedAudio see
                // started false. When they re-check it inside their synchronized blocks, they stop
                // before using an engine that is being destroyed.
                started = false;
                if (phone != null && phone.logLevel >= 5)
                {
                    phone.log(5,
                                           "EVENT,aec destory");
                }

                // Prints the average time of the timed calls made since the last stop, then resets
                // the totals. Checking for a count above zero keeps the average from dividing by
                // zero.
                if (phone != null && phone.logLevel >= 5 && recvCount > 0)
                {
                    phone.log(5,
                                             "EVENT,aec SoreReceivedAudio avgtime: " + PhoneCore.longToStr(recvTotalTime / recvCount)); // msec avg
                    recvCount = 0;
                    recvTotalTime = 0;
                }
                if (phone != null && phone.logLevel >= 5 && processCount > 0)
                {
                    phone.log(5,
                                             "EVENT,aec ProcessRecordedLocal avgtime: " + PhoneCore.longToStr(processTotalTime / processCount)); // msec avg
                    processCount = 0;
                    processTotalTime = 0;
                }
                try
                {
                    // The same lock guards the process calls, so destroy cannot run while a frame
                    // is inside the engine.
                    synchronized (playbackBuffer)
                    {
                        if (nativeEngine != null)
                        {
                            // Setting useJavaEngine here means a second pass cannot reach
                            // MizuSpeexDestroy for the same instance.
                            useJavaEngine = true;
                            ret = nativeEngine.destroy(instanceId);
                            nativeEngine = null;
                        }
                        else if (!useJavaEngine)
                        {
                            useJavaEngine = true;
                            ret = MizuSpeexDestroy(instanceId);
                        }
                    }
                }
                catch (Throwable e2)
                {
                }
            }
            else
            {
                // Not started: nothing to destroy, and 1 is returned as a success code.
                ret = 1;
            }
            // Signals run's wait loop to end. It is set even when started was already false.
            finished = true;

        }
        catch (Throwable e1)
        {
        }
        return ret;
    }



    /**
     * Copies a library bundled with the classes to a file in a cache folder and loads it from
     * there. Returns true only after System.load succeeds; any exception is logged with the last
     * checkpoint and yields false.
     */
    private boolean loadLibFromFile(String resourceName, String fileName)
    {
        int checkpoint = 0;
        String cacheFolder = "";
        try
        {

            checkpoint = 1;
            // Appends the platform extension only when the name does not already contain it. For
            // example, "mediaench" becomes "mediaench." plus the extension.
            if (resourceName.indexOf("." + phone.getLibExtension())
                    < 0)
            {
                resourceName += "." +
                              phone.getLibExtension();
            }

            if (fileName.indexOf("." + phone.getLibExtension())
                    < 0)
            {
                fileName += "." +
                              phone.getLibExtension();
            }
            // Prefers the configured library folder and falls back to the phone's private
            // temporary folder. The path is built by plain concatenation, so the folder is
            // expected to end with a separator.
            cacheFolder = phone.libFolder;
            if (cacheFolder.length() < 1)
            {
                cacheFolder = PhoneCore.privateTmpFolder();
            }

            checkpoint = 1112;
            // When no folder could be found and the name is relative, the file separator alone is
            // used as the folder, so the path starts at the root.
            if (cacheFolder.length() < 1 &&
                fileName.length() > 0 &&
                fileName.charAt(0) !=
                phone.fileSeparator.charAt(0))
            {
                cacheFolder = phone.fileSeparator;
            }
            checkpoint = 2;
            // Looks first under the package directory with an absolute resource name, then with
            // the name relative to this class. If both lookups return null, the read below throws
            // and the catch returns false.
            InputStream in = AEC.class.
                             getResourceAsStream(
                    "/quarivia/" + resourceName);
            if (in == null)
            {
                checkpoint = 222;
                in = AEC.class.getResourceAsStream(resourceName);
            }

            checkpoint = 3;
            File outputFile = new File(cacheFolder + fileName);

            checkpoint = 4;
            OutputStream out = new FileOutputStream(outputFile);
            checkpoint = 5;
            byte buf[] = new byte[1024];
            int len;
            // Copies in 1024-byte blocks until read returns 0 or -1.
            while ( (len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            checkpoint = 6;
            in.close();
            checkpoint = 66;
            out.close();

            checkpoint = 7;
            // Loads by absolute path only after both streams are closed, so the file is complete
            // on disk.
            System.load(cacheFolder + fileName);
            checkpoint = 77;
            return true;
        }
        catch (Throwable e2)
        {
            // Failures are logged only at log level 4 or higher, although they are written at
            // level 3.
            if (phone.logLevel >= 4)
            {
                phone.logException(3,
                                         "loadlib9 from " + cacheFolder + " (" +
                                         PhoneCore.intToStr(checkpoint) + ")",
                                         e2);
            }

        }

        return false;
    }

    final public static double UNITY_GAIN = 1.0;
    final public static double HALF_ROOT_TWO_GAIN = 0.71;
    final public static double HALF_GAIN = 0.5;
    final public static double LOW_GAIN = 0.35;
    final public static double QUARTER_GAIN = 0.25;
    final public static double EIGHTH_GAIN = 0.125;
    final public static double SMALL_GAIN = 0.063;
    final public static double LEVEL_10362 = 10362;
    final public static double LEVEL_3277 = 3277;
    final public static double LEVEL_1843 = 1843;
    final public static double LEVEL_1026 = 1026;
    final public static double LEVEL_583 = 583;
    final public static double LEVEL_328 = 328;
    final public static double LEVEL_184 = 184;
    final public static double LEVEL_104 = 104;
    final public static double LEVEL_58 = 58;
    final public static double LEVEL_33 = 33;
    final public static double LEVEL_18 = 18;
    final public static double LEVEL_10 = 10;
    final public static double LEVEL_6 = 6;
    final public static double LEVEL_3 = 3;
    final public static double LEVEL_2 = 2;
    final public static double LEVEL_1 = 1;

    /**
     * Largest 16-bit sample magnitude. Every processing path clamps to plus or minus this value.
     */
    final public static double SAMPLE_MAX = 32767.0;
    final public static int SAMPLE_MAX_INT = 32767;
    /**
     * Length of the adaptive filter in samples. The pairwise loops in cancelEcho and dotProduct
     * read index i+1 for each even i, so the value must be even. At 8 kHz, the default 1920 taps
     * cover 240 ms.
     */
    public int blockSize = 1920;
    /**
     * Number of recorded frames that must sit in recBuffer before processing starts. It sets both
     * the recording delay and the recBuffer size.
     */
    int bufferMultiplier = 3;

    final public static double DEFAULT_GAIN_LIMIT = LEVEL_58;

    final public static double MIN_GAIN = 1.0;
    final public static int MAX_BLOCK = 480; // hangover length in samples
    final public static double CUTOFF_FREQ = 2000.0;

    final public static double PREF_GAIN = 1.0 / 1.0;
    final public static double ADAPT_GAIN = 1.0 / 1.0;

    /**
     * Limits for the near/far activity ratio in computeStepGain. Below MIN_RATIO + 1 the filter
     * adapts at full step; above MAX_RATIO it stops adapting.
     */
    final public static double MAX_RATIO = 2.5;
    final public static double MIN_RATIO = 0;
    /**
     * Smoothing weights for the short-term (RATE_FAST) and long-term (ADAPT_RATE_SLOW) magnitude
     * averages in computeStepGain.
     */
    final public static double RATE_FAST = 0.01;
    final public static double ADAPT_RATE_SLOW = 0.00005;
    final public static double DECAY_FACTOR = 0.9999;
    final public static double HALF_THRESHOLD = 0.5;
    final public static double THRESHOLD_104 = 104.0;
    final public static double QUARTER_THRESHOLD = 0.25;

    /**
     * Multiplier applied to the near signal after the FIR stage. processInts skips the
     * multiplication when the value equals UNITY_GAIN; the other two variants always apply it.
     */
    double gainScale = UNITY_GAIN;
    void setGainScale(double gain) {
        gainScale = gain;
    }


    /**
     * Running average magnitudes of the near and far signals. The fast pair follows about the last
     * 100 samples and the slow pair about the last 20000. The nonzero starting values keep the
     * ratio in computeStepGain from dividing by zero.
     */
    double nearEnergy = LEVEL_6;
    double farEnergy = LEVEL_6;
    double nearEnergySlow = LEVEL_3;
    double farEnergySlow = LEVEL_3;

    /**
     * State for isNearSilence. Each peakHistory slot keeps the largest far magnitude seen over 16
     * samples, and peakLevel is the maximum across all slots. holdCounter is shared with
     * updateHangover and cancelEcho.
     */
    double peakLevel = 0;
    int holdCounter = 0;
    double[] peakHistory = new double[blockSize / 16];
    int peakCount = 0;
    int peakIndex = 0;

    /**
     * Keeps the filter active for MAX_BLOCK samples after far-end energy was last at or above
     * LEVEL_10. When the count runs out, the filter weights are discarded, so the next far-end
     * talk spurt adapts from zero.
     */
    void updateHangover()
    {
        if (farEnergy >= LEVEL_10)
        {
            holdCounter = MAX_BLOCK;
        }
        else if (holdCounter > 1)
        {
            holdCounter--;
        }
        else if (1 == holdCounter)
        {
            holdCounter--;
            // Runs only on the step from 1 to 0, so the weights are replaced once per hangover
            // expiry and not on every quiet sample.
            filterWeights = new double[blockSize];
        }
    }

    /**
     * Double-talk style detector over the far-end peak. It updates the peak window and returns
     * true if the far end has been quiet (peak below THRESHOLD_104) or if a loud near sample was
     * seen within the last MAX_BLOCK samples. It writes holdCounter, which cancelEcho also reads.
     */
    public boolean isNearSilence(double thisNear, double thisFar)
    {
        double absWeight = Math.abs(thisFar);
        if (absWeight > peakHistory[peakIndex])
        {
            peakHistory[peakIndex] = absWeight;
            if (absWeight > peakLevel)
            {
                peakLevel = absWeight;
            }
        }
        // Every 16 calls the overall peak is recomputed from the slots and the window moves to the
        // next slot, which is cleared. With blockSize 1920 there are 120 slots, so the window
        // spans 1920 samples.
        if (++peakCount >= 16)
        {
            peakCount = 0;
            peakLevel = 0;
            for (int x = 0; x < blockSize / 16; x++)
            {
                if (peakHistory[x] > peakLevel)
                {
                    peakLevel = peakHistory[x];
                }
            }
            if (++peakIndex >= blockSize / 16)
            {
                peakIndex = 0;
            }
            peakHistory[peakIndex] = 0;
        }

        // A near sample at least half the far peak re-arms the hold. For example, with a peak of
        // 1000, a near sample of 500 or more sets holdCounter back to 480.
        if (Math.abs(thisNear) >= HALF_THRESHOLD * peakLevel)
        {
            holdCounter = MAX_BLOCK;
        }
        if (holdCounter > 0)
        {
            holdCounter--;
        }

        // A quiet far end counts as near-silence regardless of the hold.
        if (peakLevel < THRESHOLD_104)
        {
            return true;
        }

        return (holdCounter > 0);
    }

    /**
     * Updates the four averages with the new sample and returns how strongly the filter may adapt
     * for it, from 0 (no adaptation) to 1 (full step). Must run once per sample, before
     * cancelEcho, because the averages carry state between samples.
     */
    double computeStepGain(double thisNear, double thisFar)
    {
        double stepGain;

        // Exponential averages: each new magnitude moves the estimate by the given fraction of the
        // gap. For example, with nearEnergy 6 and |near| 106, the fast average becomes 6 + 0.01 ×
        // 100 = 7.
        nearEnergy += RATE_FAST * (Math.abs(thisNear) - nearEnergy);
        farEnergy += RATE_FAST * (Math.abs(thisFar) - farEnergy);
        nearEnergySlow += ADAPT_RATE_SLOW * (Math.abs(thisNear) - nearEnergySlow);
        farEnergySlow += ADAPT_RATE_SLOW * (Math.abs(thisFar) - farEnergySlow);

        // No adaptation while either side is quiet on the fast average, so noise alone does not
        // move the weights.
        if (farEnergy < LEVEL_10)
        {
            return 0;
        }
        else if (nearEnergy < LEVEL_10)
        {
            return 0;
        }
        else
        {
            // Compares how far the near side rose above its long-term level with how far the far
            // side did. A near side that rose relatively more suggests local speech, so the ratio
            // grows and the step shrinks.
            double ratio = nearEnergy * farEnergySlow /
                           (nearEnergySlow * farEnergy);

            // Linear ramp between ratio 1 and 2.5. For ratio 1.75 the step is 1 − (1/1.5) × 0.75 =
            // 0.5; ratio 0.8 gives 1 and ratio 3 gives 0.
            if (ratio < MIN_RATIO + 1)
            {
                stepGain = 1;
            }
            else if (ratio > MAX_RATIO)
            {
                stepGain = 0;
            }
            else
            {
                stepGain = 1 -
                           (1 / (MAX_RATIO - MIN_RATIO - 1)) *
                           (ratio - (MIN_RATIO + 1));

            }
        }
        return stepGain;
    }

    /**
     * Adaptive FIR weights, one per tap. They are replaced with zeros in updateHangover and
     * sizeBuffers.
     */
    double[] filterWeights = new double[blockSize];
    /**
     * Index of the newest sample in the history arrays. It counts down, so older samples sit at
     * higher indices, and it restarts at MIN_FRAME once it passes 0.
     */
    int historyPos = MIN_FRAME;

    /** Sizes the arrays that depend on blockSize and bufferMultiplier after the settings changed them. */
    void sizeBuffers()
    {
        // For example, with multiplier 3: recBufferMax = 3840 × 4 + 320 = 15680 bytes and
        // recBuffer holds 16000. Replacing the arrays also drops any history and weights built up
        // so far.
        peakHistory = new double[blockSize / 16];
        filterWeights = new double[blockSize];
        echoHistory = new double[blockSize + MIN_FRAME];
        refHistory = new double[blockSize + MIN_FRAME];
        recBufferMax = 3840 * (bufferMultiplier + 1) + 320;
        recBuffer = new byte[recBufferMax + 320];
    }
    /**
     * Raw far-end samples read by the echo estimate, with MIN_FRAME spare slots in front. The
     * spare slots let historyPos move down 80 times before the contents must be shifted.
     */
    double[] echoHistory = new double[blockSize + MIN_FRAME];
    /**
     * Far-end samples after prefilterA, used for the weight update and the energy sum.
     */
    double[] refHistory = new double[blockSize + MIN_FRAME];
    /**
     * Running sum of squares over the last blockSize filtered reference samples. It is the
     * normalizing denominator of the weight step.
     */
    double refEnergy = 0;
    double refPowerSmoothed = 0;



    /**
     * Replaces the previous contribution with (blockSize − 1) times the square of ref, keeping
     * refEnergy as the sum of fixed parts plus that single stored term.
     */
    void updateRefEnergy(double ref)
    {
        refEnergy -= refPowerSmoothed;
        refPowerSmoothed = (blockSize - 1) * ref * ref;
        refEnergy += refPowerSmoothed;
    }

    /**
     * One step of a normalized LMS canceller. It records the far sample, subtracts the echo
     * estimated from the last blockSize far samples (only while the hangover is active), adapts
     * the weights using the high-passed error, and returns the clamped near-minus-estimate value.
     */
    public double cancelEcho(double thisNear, // near end sample from input
                             double thisFar, // far end sample from playback
                             double stepGain // scaling factor for adaptation
        )
    {
        echoHistory[historyPos] = thisFar;
        // The weight update uses the high-passed reference so low-frequency content affects
        // adaptation less. The raw reference in echoHistory is still used for the estimate.
        refHistory[historyPos] = prefilterA.filter(thisFar);

        double filtered = thisNear;

        // Once the hangover has expired, the input passes through unchanged and only the
        // adaptation below can still run.
        if (holdCounter > 0)
        {
            double est = dotProduct(filterWeights, 0, echoHistory, historyPos,
                                    blockSize);

            filtered -= est;
        }
        // the filter adapts on the high-passed error, the unfiltered error is returned
        double errorFiltered = prefilterB.filter(filtered);

        // update running reference energy estimate
        refEnergy += refHistory[historyPos] * refHistory[historyPos] -
                     refHistory[historyPos + blockSize - 1] *
                     refHistory[historyPos + blockSize - 1];

        // Step size is stepGain × error / refEnergy. For example, an error of 200 with refEnergy
        // 4,000,000 at full gain moves each weight by 0.00005 times its reference sample.
        if (stepGain > 0)
        {
            // Compute normalized step and apply
            double step = stepGain * errorFiltered / refEnergy;

            // Unrolled by two over the taps, which is why blockSize must be even.
            for (int i = 0; i < blockSize; i += 2)
            {
                filterWeights[i] += step * refHistory[i + historyPos];
                filterWeights[i + 1] += step * refHistory[i + historyPos + 1];
            }
        }

        // Once the index passes 0, the newest blockSize − 1 samples are moved to positions 81
        // onward and the index restarts at 80. One copy per 81 samples keeps the window contiguous
        // for dotProduct.
        if (--historyPos < 0)
        {
            historyPos = MIN_FRAME;
            System.arraycopy(echoHistory, 0, echoHistory, historyPos + 1,
                             blockSize - 1);
            System.arraycopy(refHistory, 0, refHistory, historyPos + 1,
                             blockSize - 1);
        }
        // Clamping keeps the result in 16-bit range before callers cast it.
        if (filtered > SAMPLE_MAX)
        {
            return SAMPLE_MAX;
        }
        else if (filtered < -SAMPLE_MAX)
        {
            return -SAMPLE_MAX;
        }
        return filtered;
    }

    /**
     * Sum of count products starting at the given offsets, accumulated in two interleaved partial
     * sums. It reads index count−1 of each range, so count must be even and both arrays must hold
     * offset + count elements.
     */
    public static double dotProduct(double[] a, int aOff, double[] b,
                                    int bOff, int count)
    {
        double result1 = 0;
        double result2 = 0;

        for (int i = 0; i < count; i += 2)
        {
            result1 += a[i + aOff] * b[i + bOff];
            result2 += a[i + aOff + 1] * b[i + bOff + 1];
        }
        return result1 + result2;
    }

    /**
     * DC remover: state follows a slow average of the input, and the input minus that average is
     * returned. For a constant input of 100, the first output is 99, and later outputs decay
     * toward 0 as state approaches 100.
     */
    public class LeakyIntegrator
    {
        double state = 0.0;
        final static double ALPHA = 0.01;

        LeakyIntegrator()
        {

        }

        double update(double input)
        {
            state += ALPHA * (input - state);
            return input - state;
        }
    }



    /**
     * One integrator per direction, so the near and far streams keep separate averages.
     */
    LeakyIntegrator prefilter = new LeakyIntegrator();
    LeakyIntegrator postfilter = new LeakyIntegrator();

    /**
     * First-order high-pass y[n] = b0 × (x[n] − x[n−1]) + k × y[n−1]. Its gain is 0 at DC and 1 at
     * half the sample rate.
     */
    class OnePoleFilter
    {
        double b0, b1, a1;
        double x1, y1;

        OnePoleFilter(double cutoff)
        {
            // The pole k depends on sampleRate at construction time. For 2000 Hz at 8000 Hz, k =
            // exp(−π/2) ≈ 0.208, so b0 ≈ 0.604 and b1 ≈ −0.604.
            double k = Math.exp(-2 * Math.PI * cutoff / sampleRate);
            b0 = (1 + k) / 2;
            b1 = -(1 + k) / 2;
            a1 = k;
            x1 = y1 = 0;
        }

        double filter(double input)
        {
            double output = b0 * input + b1 * x1 + a1 * y1;
            x1 = input;
            y1 = output;
            return output;
        }
    }

    /**
     * Built during field initialization, while sampleRate still holds its 8000 default, so their
     * coefficients are computed for that rate. A rate passed later to configure does not rebuild
     * them.
     */
    OnePoleFilter prefilterA = new OnePoleFilter(2000);
    OnePoleFilter prefilterB = new OnePoleFilter(2000);

    // Normalized Butterworth high-pass biquad
    // Cutoff at a quarter of the sample rate
    // Filter order: 2
    class BiquadFilter
    {
        /**
         * Feed-forward taps for the current input and the two previous inputs. They sum to zero,
         * so a constant input produces no output.
         */
        final double[] a = new double[]
                           {
                           0.29289323, -0.58578646, 0.29289323};
        /**
         * Feedback taps subtracted from the two previous outputs. At half the sample rate the gain
         * is (0.2929 + 0.5858 + 0.2929) / (1 + 0.1716) = 1.
         */
        final double[] b = new double[]
                           {1.3007072e-16, 0.17157288};
        double x[] = new double[2];
        double y[] = new double[2];
        double filter(double sample)
        {
            // Direct form I: the inputs and outputs are kept separately in x and y, and shifted
            // after each sample.
            double result = a[0] * sample + a[1] * x[0] +
                            a[2] * x[1] - b[0] * y[0] - b[1] * y[1];
            // shift the delay elements
            x[1] = x[0];
            x[0] = sample;
            y[1] = y[0];
            y[0] = result;
            return result;
        }
    }

    // Cascade of one-pole stages: high-pass and low-pass outputs
    class CascadeFilter
    {
        /**
         * Twelve one-pole stages link the thirteen state slots, which index 0 through 12.
         */
        static final int ORDER = 6;
        static final double HIGH_PASS_RATE = 0.075;
        static final double LOW_PASS_RATE = 0.15;
        static final double HIGH_PASS_GAIN = 1.45;
        /**
         * highPass and lowPass both write lowState, so interleaving the two calls on one instance
         * lets each disturb the other's state.
         */
        double[] lowState = new double[13];
        double[] highState = new double[13];

        CascadeFilter()
        {
            for (int i = 0; i < 13; i++)
            {
                lowState[i] = 0.0;
                highState[i] = 0.0;
            }
        }

        /**
         * Each stage subtracts a slowly tracking copy (rate 0.075) from its input, removing more
         * low-frequency content at every stage. The last stage is scaled by HIGH_PASS_GAIN.
         */
        public double highPass(double sample)
        {
            highState[0] = sample;
            for (int i = 0; i < 12; i++)
            {
                lowState[i + 1] += HIGH_PASS_RATE * (highState[i] - lowState[i + 1]);
                highState[i + 1] = highState[i] - lowState[i + 1];
            }
            return HIGH_PASS_GAIN * highState[12];
        }

        /**
         * Twelve chained smoothers at rate 0.15. Each stage moves 15% of the way toward the
         * previous stage's value per sample, and the last stage is returned.
         */
        public double lowPass(double sample)
        {
            lowState[0] = sample;
            for (int i = 0; i < 12; i++)
            {
                lowState[i + 1] += LOW_PASS_RATE * (lowState[i] - lowState[i + 1]);
            }
            return lowState[12];
        }
    }

    // High-pass FIR filter, 17 taps
    class FirFilter
    {
        /**
         * Seventeen symmetric taps followed by a zero, making the count even for the pairwise
         * loop. The taps sum to about 0.8214 − 0.7708 = 0.0506, so a constant input keeps only
         * about 5% of its level.
         */
        final double[] coeff = new double[]
                               {
                               -0.034870606, -0.039650206, -0.044063766,
                               -0.04800318, -0.051370874, -0.054082647,
                               -0.056070227, -0.057283327, 0.8214126,
                               -0.057283327, -0.056070227, -0.054082647,
                               -0.051370874, -0.04800318, -0.044063766,
                               -0.039650206, -0.034870606,
                               0.0};

        /**
         * Delay line with one slot per coefficient. data[0] holds the newest sample.
         */
        double data[] = new double[ (coeff.length)];

        double filter(double sample)
        {
            // Shifts every sample one slot older before inserting the new one, so each call costs
            // one array copy of 17 elements.
            System.arraycopy(data, 0, data, 1, data.length - 1);
            data[0] = sample;

            double rA = 0;
            double rB = 0;
            // Even and odd taps are summed separately and added at the end.
            for (int i = 0; i < coeff.length; i+=2)
            {
                rA += coeff[i] * data[i];
                rB += coeff[i+1] * data[i+1];
            }

            double result = rA + rB;

            return result;
        }
    }

    /**
     * Shared by all three process variants, so they must not be mixed on one instance while a
     * stream is running.
     */
    FirFilter firFilter = new FirFilter();


    /**
     * Processes one sample pair. The first argument is the near signal to clean and the second the
     * far-end reference. The near signal passes through DC removal, the FIR filter and gain before
     * cancellation; the reference only has its DC removed. The result is clamped to the 16-bit
     * range.
     */
    public int processInts(int reference, int input)
    {
        double output = reference;
        double ref = input;

        // Stage 1: DC removal
        output = prefilter.update(output);
        // The reference gets no FIR stage, so the adaptive weights model the path from the raw far
        // signal to the FIR-filtered near signal.
        ref = postfilter.update(ref);


        // Stage 2: FIR filter
        output = firFilter.filter(output);


        // Stage 3: Gain normalization
        if (gainScale != UNITY_GAIN)
        {
            output *= gainScale;
        }

        // Stage 4: Echo cancellation
        double stepGain = computeStepGain(output, ref);
        // Must follow computeStepGain, which has just updated farEnergy, and precede cancelEcho,
        // which reads holdCounter.
        updateHangover();
        double outputFiltered = cancelEcho(output, ref, stepGain);

        if (outputFiltered > SAMPLE_MAX)
        {
            return SAMPLE_MAX_INT;
        }
        else if (outputFiltered < -SAMPLE_MAX)
        {
            return -SAMPLE_MAX_INT;
        }

        // Casting truncates toward zero: 12.9 becomes 12 and −12.9 becomes −12.
        return (int) outputFiltered;
    }


    // Prefilter → FIR → Echo
    public short processShorts(short reference, short input)
    {
        // Same pipeline as processInts, but the gain is applied unconditionally and the result is
        // narrowed to a short. The clamp values ±32767 fit a short, so the cast does not wrap.
        double output = reference;
        double ref = input;

        output = prefilter.update(output);
        ref = postfilter.update(ref);

        output = firFilter.filter(output);

        // Multiplying by the default UNITY_GAIN leaves the sample unchanged.
        output *= gainScale;

        double stepGain = computeStepGain(output, ref);

        updateHangover();


        double outputFiltered = cancelEcho(output, ref, stepGain);

        if (outputFiltered > SAMPLE_MAX)
        {
            return SAMPLE_MAX_INT;
        }
        else if (outputFiltered < -SAMPLE_MAX)
        {
            return -SAMPLE_MAX_INT;
        }

        // The cast truncates the fraction, like processInts.
        return (short) outputFiltered;
    }



    /**
     * Clamps both inputs to ±32767 before filtering, so a value such as 40000 enters the filters
     * as 32767. Unlike the other variants, it rounds the result to the nearest integer.
     */
    public short processIntsClipped(int reference, int input)
    {
        if (reference > SAMPLE_MAX_INT)
        {
            reference = SAMPLE_MAX_INT;
        }
        else if (reference < -SAMPLE_MAX_INT)
        {
            reference = -SAMPLE_MAX_INT;
        }

        if (input > SAMPLE_MAX_INT)
        {
            input = SAMPLE_MAX_INT;
        }
        else if (input < -SAMPLE_MAX_INT)
        {
            input = -SAMPLE_MAX_INT;
        }

        double output = reference;
        double ref = input;

        output = prefilter.update(output);
        ref = postfilter.update(ref);

        output = firFilter.filter(output);

        output *= gainScale;

        double stepGain = computeStepGain(output, ref);
        updateHangover();

        double outputFiltered = cancelEcho(output, ref, stepGain);

        if (outputFiltered > SAMPLE_MAX)
        {
            return SAMPLE_MAX_INT;
        }
        else if (outputFiltered < -SAMPLE_MAX)
        {
            return -SAMPLE_MAX_INT;
        }

        // Math.round returns a long, and the clamp above keeps it within short range, so the cast
        // does not wrap.
        return (short) Math.round(outputFiltered);
    }

    /**
     * Returns an empty output buffer sized like the playback data
     */
    public byte[] allocateOutput(byte[] recordedData, byte[] playbackData)
    {
        // The length follows playbackData only; recordedData is not read.
        return new byte[playbackData.length];
    }

    /**
     * IN-PLACE processing: Modifies recordedData directly
     */
    public void cancelEchoInPlace(byte[] recordedData, byte[] playbackData,
                                 int length)
    {
        // Processes length / 2 samples, so an odd trailing byte is left as it was. Samples are
        // read and written with the same false flag for recorded and playback data.
        for (int i = 0; i < length / 2; i++)
        {
            short recorded = AudioPlayQueue.readShort(recordedData,
                    i * 2, false);
            short playback = AudioPlayQueue.readShort(playbackData,
                    i * 2, false);

            short result = processShorts(recorded, playback);
            AudioPlayQueue.writeShort(result, recordedData, i * 2, false);
        }
    }
    /**
     * Like cancelEchoInPlace, but writes into a new array and leaves recordedData unchanged.
     */
    public byte[] cancelEchoCopy(byte[] recordedData, byte[] playbackData,
                                int length)
    {
        // The four extra bytes, and an odd last byte, stay zero.
        byte[] output = new byte[length + 4];

        for (int i = 0; i < length / 2; i++)
        {
            short recorded = AudioPlayQueue.readShort(recordedData,
                    i * 2, false);
            short playback = AudioPlayQueue.readShort(playbackData,
                    i * 2, false);

            short result = processShorts(recorded, playback);

            AudioPlayQueue.writeShort(result, output, i * 2, false);
        }

        return output;
    }

    /**
     * Modifies recordedData in place and returns the length
     *
     * @return number of bytes put in recordedData (same as input length)
     */
    public int cancelEchoLength(byte[] recordedData, int length,
                               byte[] playbackData)
    {
        // Used by processRecordedAudio as the Java engine. Both arrays must hold at least length
        // bytes, because playback is read at the same offsets.
        for (int i = 0; i < length / 2; i++)
        {
            short recorded = AudioPlayQueue.readShort(recordedData, i * 2,
                    false);

            short playback = AudioPlayQueue.readShort(playbackData, i * 2,
                    false);

            short result = processShorts(recorded, playback);
            AudioPlayQueue.writeShort(result, recordedData, i * 2, false);
        }

        return length; // Processed samples written into recordedData
    }

    /**
     * underrunCount counts consecutive recorded frames that found too little playback.
     * overflowCount counts overflows that follow an underrun within 500 ms. Together they decide
     * when storeReceivedAudio raises its limit by 30%.
     */
    int underrunCount = 0;
    int overflowCount = 0;
    public boolean started = false;
    /**
     * Index shared with the native engines for this instance, taken from a counter that cycles
     * from 1 to 7.
     */
    int instanceId = 0;

    /**
     * Timing totals for log averages. The start time is set by each audio method, and the logging
     * helpers add the elapsed time.
     */
    long recvCount = 0;
    long recvTotalTime = 0;
    long recvStartTime = 0;
    long recvElapsed = 0;

    long processCount = 0;
    long processTotalTime = 0;
    long processStartTime = 0;
    long processElapsed = 0;


    /**
     * Measures from recvStartTime, which storeReceivedAudio sets. Counting and the slow-call
     * warning happen only at log level 5 and above, so the averages in stopEngine exist only at
     * that level.
     */
    void logRecvTime()
    {
        if (phone.logLevel >= 5)
        {
            recvElapsed = PhoneCore.now() -
                          recvStartTime;
            if (recvElapsed > 400) // msec limit for warning
            {
                phone.log(3,
                                         "WARNING, aec SoreReceivedAudio took " + PhoneCore.longToStr(recvElapsed) + " msec");
            }

            recvCount++;
            recvTotalTime += recvElapsed;
        }
    }

    /**
     * Same as logRecvTime, measured from processStartTime, which processRecordedAudio sets after
     * its early checks.
     */
    void logProcessTime()
    {
        if (phone.logLevel >= 5)
        {
            processElapsed = PhoneCore.now() -
                             processStartTime;
            if (processElapsed > 400) // msec limit for warning
            {
                phone.log(3,
                                         "WARNING, aec ProcessRecordedLocal took " + PhoneCore.longToStr(processElapsed) + " msec");
            }
            processCount++;
            processTotalTime += processElapsed;
        }
    }





    /**
     * Stores the levels for initEngine to pass on; no engine is created here. Rate and frame size
     * change only when positive. Returns 0 when echo cancellation is disabled for the phone and 1
     * otherwise, and logs the settings at level 5.
     */
    int configure(int playbackLevel, int denoiseLevel, int agcLevel,
                  int echoLevel, int silenceLevel, float volumeIn, int rate,
                  int frameSize)
    {
        this.echoLevel = echoLevel;
        this.denoiseLevel = denoiseLevel;
        this.agcLevel = agcLevel;
        this.silenceLevel = silenceLevel;
        this.playbackLevel = playbackLevel;
        if (rate > 0)
        {
            sampleRate = rate;
        }
        this.volumeIn = volumeIn;
        if (frameSize > 0)
        {
            this.frameSize = frameSize;
        }

        // The levels above are stored even when disabled, so a later enable sees them.
        if (phone.aecDisabled)
        {
            return 0; // disabled
        }
        if (phone.logLevel >= 5)
        {
            if (session!=null)
            {
                phone.log(5,
                                         "EVENT,new aec " + label + " for playback: " +
                                         PhoneCore.intToStr(playbackLevel) +
                                         ", denoise: " +
                                         PhoneCore.intToStr(denoiseLevel) +
                                         ", agc: " +
                                         PhoneCore.intToStr(agcLevel) + ", echo: " +
                                         PhoneCore.intToStr(echoLevel) +
                                         ", silence: " +
                                         PhoneCore.intToStr(silenceLevel) +
                                         ", denoise: " +
                                         PhoneCore.intToStr(denoiseLevel) +
                                         ", volumein: " +
                                         PhoneCore.floatToString(volumeIn) + ", rate: " +
                                         PhoneCore.intToStr(rate) +
                                         ", framesize: " +
                                         PhoneCore.intToStr(frameSize)+
                                         ", ep: "+PhoneCore.intToStr(session.endpointIndex)+" "+session.endpointName);
            }
            else
            {
                phone.log(5,
                                         "EVENT,new aec " + label + " for playback: " +
                                         PhoneCore.intToStr(playbackLevel) +
                                         ", denoise: " +
                                         PhoneCore.intToStr(denoiseLevel) +
                                         ", agc: " +
                                         PhoneCore.intToStr(agcLevel) + ", echo: " +
                                         PhoneCore.intToStr(echoLevel) +
                                         ", silence: " +
                                         PhoneCore.intToStr(silenceLevel) +
                                         ", denoise: " +
                                         PhoneCore.intToStr(denoiseLevel) +
                                         ", volumein: " +
                                         PhoneCore.floatToString(volumeIn) + ", rate: " +
                                         PhoneCore.intToStr(rate) +
                                         ", framesize: " +
                                         PhoneCore.intToStr(frameSize)+
                                         ", ep: null");
            }
        }
        return 1;
    }

    /**
     * Picks and starts an engine, returning a positive value on success and 0 on failure. On
     * Windows audio with a usable Mediaench, the native object is tried and the Java filter is the
     * fallback. Otherwise the mediaench library is loaded (from web, system or local copy) and
     * initialized through Mediaench, MizuSpeexInit or the Java path. Any failure caught by the
     * outer handler disables echo cancellation for the phone.
     */
    int initEngine()
    {
        int ret = 0;
        int checkpoint = 0;
        try
        {
            // Already running: reports success without creating a second instance.
            if (started)
            {
                return 1;
            }
            if (phone.logLevel >= 5)
            {
                phone.log(5,
                                         "EVENT,mediaench and aec instance initx");
            }
            if (phone.aecDisabled)
            {
                return 0; // disabled
            }
            // At osLevel below 3 the phone's OS support check decides; at 3 and above the check is
            // skipped.
            if (phone.osLevel < 3)
            {
                if (!phone.isAecSupportedOs())
                {
                    if (phone.logLevel >= 5)
                    {
                        phone.log(5,
                                                 "WARNING,skip aec init on non supported OS");
                    }
                    return 0;
                }
            }
            checkpoint = 1;

            // Cycles the shared counter through 1 to 7: a counter of 7 becomes 8, which wraps to
            // 1. Each instance then gets an index distinct from the six before it.
            phone.aecInstanceCounter++;
            if (phone.aecInstanceCounter >= 8)
            {
                phone.aecInstanceCounter = 1;
            }
            instanceId = phone.aecInstanceCounter;
            // Clears any pause, so the new instance starts processing at once.
            phone.aecPauseUntil = 0;

            silenceHold = silenceLevel;
            useJavaEngine = false;

            try
            {
                // The inner check repeats the outer condition, so its else branch is not reached
                // here.
                if (PhoneCore.isWinAudioPlatform() &&
                    Mediaench.isUsable())
                {
                    if (Mediaench.isUsable())
                    {
                        try
                        {
                            if (phone.logLevel >= 5)
                            {
                                phone.log( 5,
                                                         "EVENT,loading new mediaench for aec");
                            }
                            nativeEngine = new Mediaench(phone, instanceId,
                                    false);
                            // init runs only when the native library reports it is loaded. Both
                            // failure paths drop the object and fall back to Java below.
                            if (nativeEngine.checkLoaded() > 0)
                            {
                                ret = nativeEngine.init(instanceId, playbackLevel,
                                        denoiseLevel, agcLevel, echoLevel,
                                        silenceLevel, volumeIn, (int) sampleRate,
                                        frameSize);
                                checkpoint = 4;
                                checkpoint = 5;
                                if (phone.logLevel >= 5)
                                {
                                    phone.log( 5,
                                                             "EVENT,mediaench and aec instance " +
                                                             PhoneCore.intToStr(instanceId) +
                                                             " type " + ("winaudio") + " " +
                                                             (ret > 0 ? "loaded successfully" :
                                                              "failed to load") + " (code " +
                                                             PhoneCore.intToStr(ret) + ")");
                                }
                                // Success returns at once and skips the library loading further
                                // down.
                                if (ret > 0)
                                {
                                    phone.aecState = 2;
                                    started = true;
                                    return ret;
                                }
                                else
                                {
                                    if (phone.logLevel >= 5)
                                    {
                                        phone.log( 5,
                                                                 "EVENT,mench init failed");
                                    }
                                    nativeEngine = null;
                                }
                            }
                            else
                            {
                                if (phone.logLevel >= 5)
                                {
                                    phone.log( 5,
                                                             "EVENT,lib not loaded");
                                }
                                nativeEngine = null;
                            }
                        }
                        catch (Throwable e)
                        {
                            nativeEngine = null;
                            phone.logException( 3,
                                                     "aec.winaudiosetup (" + PhoneCore.intToStr(checkpoint) +
                                                     ")",
                                                     e);
                        }
                    }
                    else
                    {
                        if (phone.logLevel >= 5)
                        {
                            phone.log( 5,
                                                     "EVENT,mediaench not usable for aec");
                        }
                    }
                    // Every failure on the Windows audio path ends here with the Java filter
                    // started and 1 returned, so that path never reports failure.
                    nativeEngine = null;
                    useJavaEngine = true;
                    phone.aecState = 2;
                    started = true;
                    if (phone.logLevel >= 5)
                    {
                        phone.log( 5,
                                                 "EVENT,failback to java aec a");
                    }
                    return 1;

                }
                else
                {
                    // On Android, useJavaEngine stays false, so the later init goes through
                    // MizuSpeexInit. Other platforms mark the Java engine now, although they still
                    // try to load the library.
                    if (PhoneCore.isAndroid())
                    {
                        if (phone.logLevel >= 5)
                        {
                            phone.log( 5,
                                                     "EVENT,use android mediaench for aec " +
                                                     PhoneCore.intToStr(Mediaench.loadState));
                        }
                    }
                    else
                    {
                        useJavaEngine = true;
                        if (phone.logLevel >= 5)
                        {
                            phone.log( 5,
                                                     "EVENT,use crossplatform mediaench for aec " +
                                                     PhoneCore.intToStr(Mediaench.loadState));
                        }
                    }
                }
                checkpoint = 2;

                long loadStart = PhoneCore.now();

                if (PhoneCore.getSystemProperty("sun.arch.data.model").length() < 1)
                {
                    PhoneCore.getSystemProperty("os.arch");
                }

                // The 64-bit JVM loads the x64 library name. The two names also change the file
                // names built in loadLibFromWeb.
                String libName = "mediaench";
                if (!PhoneCore.is32BitJvm())
                {
                    libName = "mediaenchx64";
                }

                // Web-first order: web, then system. Without web loading the order is system,
                // local, web. Failing all of them disables echo cancellation only when the Java
                // engine is not already selected.
                if (phone.parseBoolean(phone.aecLoadFromWeb))
                {
                    if (phone.logLevel >= 5)
                    {
                        phone.log( 5,
                                                 "EVENT,mediaench and aec load from web " +
                                                 phone.aecLoadFromWeb);
                    }
                    if (!loadLibFromWeb(libName))
                    {
                        if (!phone.loadSystemLib(libName) && !useJavaEngine)
                        {
                            if (phone.logLevel >= 5)
                            {
                                phone.log( 5,
                                                         "EVENT,mediaench and aec load from web failed a");
                            }
                            phone.aecDisabled = true;
                            return 0;
                        }
                    }
                }
                else
                {
                    if (phone.logLevel >= 5)
                    {
                        phone.log( 5,
                                                 "EVENT,mediaench and aec load from system");
                    }
                    if (!phone.loadSystemLib(libName))
                    {
                        if (!phone.loadLocalLibrary(libName))
                        {

                            if (!loadLibFromWeb(libName) && !useJavaEngine)
                            {
                                if (phone.logLevel >= 5)
                                {
                                    phone.log( 5,
                                                             "EVENT,mediaench and aec load from web failed b");
                                }
                                phone.aecDisabled = true;
                                return 0;
                            }
                        }
                    }
                    if (phone.logLevel >= 5)
                    {
                        phone.log( 5,
                                                 "EVENT,mediaench and aec load from system finished");
                    }

                }
                // If loading took more than 10 seconds, echo cancellation is disabled even though
                // a library may have loaded.
                if (PhoneCore.now() - loadStart > 10000)
                {
                    checkpoint = 3456;
                    if (phone.logLevel >= 5)
                    {
                        phone.log( 5,
                                                 "WARNING,aec download took too much time to complete " +
                                                 PhoneCore.longToStr(PhoneCore.now() -
                                loadStart));
                    }
                    phone.aecDisabled = true;
                    return 0;
                }
                checkpoint = 3;
                if (phone.logLevel >= 5)
                {
                    phone.log( 5,
                                             "EVENT,mediaench and aec initex");
                }

                // Exactly one engine is initialized. The Java engine needs no native state, so it
                // always reports 1.
                if (nativeEngine != null)
                {
                    checkpoint = 301;
                    ret = nativeEngine.init(instanceId, playbackLevel,
                                           denoiseLevel, agcLevel, echoLevel,
                                           silenceLevel, volumeIn,
                                           (int) sampleRate, frameSize);
                }
                else if (useJavaEngine)
                {
                    ret = 1;
                }
                else
                {
                    checkpoint = 302;
                    ret = MizuSpeexInit(instanceId, playbackLevel, denoiseLevel,
                                       agcLevel, echoLevel,
                                       silenceLevel, volumeIn,
                                       (int) sampleRate, frameSize);
                }

            }
            catch (Throwable e)
            {
                nativeEngine = null;
                if (phone.logLevel >= 4)
                {
                    phone.logException( 3,
                                             "mediaench and aec InitInner " + PhoneCore.intToStr(checkpoint),
                                             e);
                }
            }
            checkpoint = 4;
            // An init failure or exception switches to the Java filter only after
            // phone.getRunTime() exceeds 2700. Otherwise ret stays at or below 0 and the engine is
            // not started.
            if (ret <= 0 && phone.getRunTime() > 2700)
            { // fallback to java
                ret = 1;
                nativeEngine = null;
                useJavaEngine = true;
                if (phone.logLevel >= 5)
                {
                    phone.log( 5,
                                             "EVENT,failback to java aec b");
                }
            }

            checkpoint = 5;
            if (phone.logLevel >= 5)
            {
                phone.log( 5,
                                         "EVENT,mediaench and aec instance " +
                                         PhoneCore.intToStr(instanceId) +
                                         " type " +
                                         (nativeEngine != null ? "winaudio" :
                                          useJavaEngine ? "java" : "android") +
                                         " " +
                                         (ret > 0 ? "loaded successfully" :
                                          "failed to load") + " (code " +
                                         PhoneCore.intToStr(ret) + ")");
            }
            // started is what later allows storeReceivedAudio and processRecordedAudio to do work.
            if (ret > 0)
            {
                phone.aecState = 2;
                started = true;
            }
            return ret;

        }
        catch (Throwable e1)
        {
            // Any unexpected exception turns echo cancellation off for the phone, so later
            // instances return 0 at the aecDisabled check.
            phone.aecDisabled = true;
            if (phone.logLevel >= 4)
            {
                phone.logException(3,
                                         "mediaench and aec Init " + PhoneCore.intToStr(checkpoint),
                                         e1);
            }
        }
        return 0;
    }

    /**
     * Tries, in order: a versioned cached file, a plain cached file (copied to the versioned name
     * first), then a download to the plain name that is copied and loaded. Returns true as soon as
     * one System.load succeeds, and false after logging otherwise.
     */
    private boolean loadLibFromWeb(String lib)
    {
        String url = "";
        int checkpoint = 0;
        String cacheFolder = "";
        try
        {
            phone.log( 5,
                                     "EVENT,mediaench load from web starting...");

            checkpoint = 1;

            String remoteFile;
            // A custom extension changes only the requested remote name. Local file names always
            // use the platform extension.
            if (phone.customLibExtension.length() > 0)
            {
                remoteFile = lib + "." +
                                  phone.customLibExtension;
            }
            else
            {
                remoteFile = lib + "." +
                                  phone.getLibExtension();
            }
            String plainFile = lib;


            // Names without "64" at index 1 or later get an "x32" suffix. With the platform
            // extension written as ext and libVersion 12: "mediaench" gives plain
            // "mediaenchx32.ext" and versioned "mediaench12x32.ext", while "mediaenchx64" gives
            // "mediaenchx64.ext" and "mediaenchx6412.ext".
            if (remoteFile.indexOf("64") < 1)
            {
                plainFile += "x32";
            }
            plainFile += "." +
                        phone.getLibExtension();
            cacheFolder = phone.libFolder;
            if (cacheFolder.length() < 1)
            {
                cacheFolder = PhoneCore.privateTmpFolder();
            }

            // normalizeDir prepares the folder for the plain concatenations with file names below.
            cacheFolder = phone.normalizeDir(cacheFolder);
            // The shared counter starts at a random value on first use, then counts up and wraps
            // to 1 when it reaches 10.
            if (PhoneCore.libDownloadCounter == 0)
            {
                PhoneCore.libDownloadCounter = phone.
                             randomInt(0, 7);
            }

            PhoneCore.libDownloadCounter++;
            if (PhoneCore.libDownloadCounter >= 10)
            {
                PhoneCore.libDownloadCounter = 1;
            }
            String versionedFile = lib;

            versionedFile += PhoneCore.intToStr(phone.libVersion);
            if (remoteFile.indexOf("64") < 1)
            {
                versionedFile += "x32";
            }
            versionedFile += "." +
                        phone.getLibExtension();

            phone.log( 5,
                                     "EVENT,mediaench load from web checking file cache1 " +
                                     cacheFolder + versionedFile);

            // A cached versioned file is loaded only if it exists and is not blocked. A failing
            // load is logged, and the search moves on to the next source.
            if (phone.fileExists(
                    cacheFolder + versionedFile, 50000) &&
                !phone.isFileBlocked(
                        cacheFolder + versionedFile))
            {
                try
                {
                    // first try the file downloaded originally
                    phone.log( 5,
                                             "EVENT,mediaench load from web load from file cache1 " +
                                             cacheFolder + versionedFile);
                    System.load(cacheFolder + versionedFile);
                    phone.log( 5,
                                             "EVENT,mediaench loaded1 from " +
                                             cacheFolder + versionedFile);
                    return true;
                }
                catch (Throwable e)
                {
                    phone.logException( 3,
                                             "loadlib0 from " + cacheFolder + versionedFile, e);
                }

            }

            phone.log( 5,
                                     "EVENT,mediaench load from web checking file cache2 " +
                                     cacheFolder + plainFile);
            if (phone.fileExists(
                    cacheFolder + plainFile, 50000) &&
                !phone.isFileBlocked(
                        cacheFolder + plainFile))
            {

                phone.log( 5,
                                         "EVENT,mediaench load from web copy file cache2 " +
                                         cacheFolder + plainFile);
                // Copying to the versioned name means later runs find the file in the first cache
                // check. If the copy or its load fails, the plain file itself is loaded.
                if (phone.copyFile(
                        cacheFolder + plainFile, cacheFolder + versionedFile))
                { // preload it
                    try
                    {

                        phone.log( 5,
                                                 "EVENT,mediaench load from web load file cache2 " +
                                                 cacheFolder + plainFile);
                        System.load(cacheFolder + versionedFile);
                        phone.log( 5,
                                                 "EVENT,mediaench loaded2 from " +
                                                 cacheFolder + versionedFile);
                        return true;
                    }
                    catch (Throwable e)
                    {
                        phone.logException( 3,
                                                 "loadlib1 from " + cacheFolder + versionedFile, e);
                    }
                }

                try
                {
                    phone.log( 5,
                                             "EVENT,mediaench load from web load file cache3 " +
                                             cacheFolder + plainFile);
                    System.load(cacheFolder + plainFile);
                    phone.log( 5,
                                             "EVENT,mediaench loaded3 from " +
                                             cacheFolder + plainFile);
                    return true;
                }
                catch (Throwable e)
                {
                    phone.logException( 3,
                                             "loadlib2 from " + cacheFolder + plainFile, e);
                }

            }
            checkpoint = 2;

            phone.log( 5,
                                     "EVENT,mediaench load from web 3");
            checkpoint = 510;
            DataInputStream in;
            InputStream rawIn = null;
            URLConnection connection;
            url = phone.getCodeBase();
            phone.log( 5,
                                     "EVENT,mediaench load from web4  " + url + " (" +
                                     remoteFile + ")");
            // An empty code base or a local file code base is replaced by the configured download
            // URL.
            if (url.length() < 1 || url.startsWith("file"))
            {
                url = phone.downloadUrl +
                              "/";
            }

            // Adds a trailing separator when one is missing: a backslash if the URL has no slash
            // but contains a backslash after its first character, otherwise a slash.
            if (url.length() > 0 &&
                url.charAt(url.length() - 1) != '/')
            {
                if (url.indexOf('/') < 0 &&
                    url.indexOf('\\') > 0)
                {
                    url += "\\";
                }
                else
                {
                    url += "/";
                }
            }
            url += remoteFile;
            checkpoint = 511;

            // HTTPS is set up by the phone before any connection to an https URL, on the main and
            // the fallback address alike.
            if (url.startsWith("https") ||
                url.startsWith("HTTPS"))
            {
                phone.setupHttps();
            }

            connection = phone.toUrl(url).openConnection();
            checkpoint = 512;
            // Limits the wait to 6 seconds for the connection and 14 seconds for each read.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(14000);
            connection.setAllowUserInteraction(false);
            checkpoint = 513;
            phone.log( 5,
                                     "EVENT,mediaench load from web5 " +
                                     url);
            try
            {
                checkpoint = 514;
                rawIn = connection.getInputStream();
            }
            catch (Throwable e1)
            {
                phone.logException(
                        3, "loadlib from a " + url, e1);
            }
            checkpoint = 515;
            // The fallback to the configured download URL is tried only when enabled and the
            // failed URL was not already that address. An exception here goes to the outer catch
            // and returns false.
            if (rawIn == null &&
                phone.downloadFallback > 0 &&
                !url.contains(
                        phone.downloadUrl))
            {
                phone.log( 5,
                                         "EVENT,mediaench load from web611");
                checkpoint = 516;
                URL fallbackUrl = null;

                url = phone.downloadUrl;

                url += "/" + remoteFile;
                fallbackUrl = phone.toUrl(url);
                checkpoint = 517;

                if (url.startsWith("https") ||
                    url.startsWith("HTTPS"))
                {
                    phone.setupHttps();
                }
                connection = fallbackUrl.openConnection();

                connection.setConnectTimeout(6000);
                connection.setReadTimeout(14000);

                checkpoint = 518;
                rawIn = connection.getInputStream();
            }

            checkpoint = 519;
            if (rawIn == null)
            {
                phone.log( 3,
                                         "WARNING,cannot download " + url);
                return false;
            }

            phone.log( 5,
                                     "EVENT,mediaench download from " +
                                     url);

            checkpoint = 520;
            in = new DataInputStream(new BufferedInputStream(rawIn));

            phone.log( 5,
                                     "EVENT,mediaench load from web622");

            checkpoint = 3;
            File outputFile = new File(cacheFolder + plainFile);

            checkpoint = 4;
            OutputStream out = new FileOutputStream(outputFile);
            checkpoint = 5;
            byte buf[] = new byte[1024];
            int len;
            // On a read failure, both streams are closed and the partial file is deleted before
            // the exception goes to the outer catch. A half-written library is therefore never
            // left behind for a cache check to load.
            try
            {
                while ( (len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            catch (Throwable e2)
            {
                out.close();
                in.close();
                outputFile.delete();
                throw e2;
            }
            try
            {
                checkpoint = 6;
                in.close();
                rawIn.close();
                checkpoint = 66;
                out.close();
            }
            catch (Throwable e)
            {
            }
            checkpoint = 7;

            phone.log( 5,
                                     "EVENT,mediaench load from web7 from " +
                                     cacheFolder + plainFile + " to " +
                                     cacheFolder + versionedFile);
            // The fresh download is copied to the versioned name and loaded from there, with the
            // plain file as the second choice.
            if (phone.copyFile(
                    cacheFolder + plainFile, cacheFolder + versionedFile))
            {
                try
                {
                    phone.log( 5,
                                             "EVENT,mediaench load from web8");

                    System.load(cacheFolder + versionedFile);
                    phone.log( 5,
                                             "EVENT,mediaench loaded5 from " +
                                             cacheFolder + versionedFile);
                    return true;
                }
                catch (Throwable e)
                {
                    phone.logException( 3,
                                             "loadlib5 from " + cacheFolder + versionedFile, e);
                }
            }

            try
            {
                phone.log( 5,
                                         "EVENT,mediaench load from web9");
                System.load(cacheFolder + plainFile);
                phone.log( 5,
                                         "EVENT,mediaench loaded6 from " +
                                         cacheFolder + plainFile);
                return true;
            }
            catch (Throwable e)
            {
                phone.logException( 3,
                                         "loadlib6 from " + cacheFolder + plainFile, e);
            }

            phone.log( 5,
                                     "EVENT,mediaench load from web ready");
            checkpoint = 77;

        }
        catch (Throwable e1)
        {
            if (phone.logLevel >= 4)
            {
                phone.logException(3,
                                         "loadlib from b " + cacheFolder + " (" +
                                         PhoneCore.intToStr(checkpoint) + ") " + url,
                                         e1);
            }
        }

        // Reached only when every load attempt failed or an exception ended the attempt.
        return false;
    }


    /**
     * Silence-suppression state. It turns false when an engine reports silence and true again on
     * speech or on any early return from processRecordedAudio.
     */
    boolean talking = true;
    public boolean finished = false;
    public boolean autoTerminate = false;



    /**
     * Appends one far-end playback packet to playbackBuffer so processRecordedAudio can later pair
     * it with recorded frames. Before appending, it keeps the queue within a rate-dependent limit,
     * by trimming oversized packets and dropping old data after overflow or a long stretch above
     * half the limit. Exceptions are logged and swallowed so the playback path keeps running.
     */
    public void storeReceivedAudio(byte[] audio, int len, AudioPlayer player)
    {
        int checkpoint = 0;
        try
        {
            checkpoint = 1;
            if (!started)
            {
                if ( phone.logLevel > 4)
                {
                    phone.log( 5,
                                             "WARNING,aec not initialised on SoreReceivedAudio " +
                                             PhoneCore.intToStr(len));
                }

                return;
            }

            // Pause mode 1 stops the queueing of playback, while processRecordedAudio also skips
            // processing in pause modes 0 and 1.
            if (phone.osLevel ==
                0 ||
                (phone.aecPauseUntil != 0 &&
                 phone.aecPauseUntil > PhoneCore.now() &&
                 phone.aecPauseMode == 1))
            {
                return;
            }
            // --- Performance timing start ---
            recvStartTime = PhoneCore.now();
            // Set max allowed buffer length based on sample rate
            int maxLen = 2000;
            checkpoint = 2;
            // Byte limits by rate. Below 9000 Hz the limit is 2000, or 3000 when the player has a
            // secondary buffer; then 4000, 8000, and 12000 above 33000 Hz.
            if (sampleRate < 9000)
            {
                if(player.secondaryBuffer==null)
                    maxLen = bufSmall;
                else
                    maxLen = bufMedium;
            }
            else if (sampleRate < 17000)
            {
                maxLen = bufLarge;
            }
            else if (sampleRate < 33000)
            {
                maxLen = bufXLarge;
            }
            else
            {
                maxLen = bufMax;
            }
            checkpoint = 3;
            // The limit is recomputed on every call, so the 50% increase made in
            // processRecordedAudio lasts only until the next packet. After that, bufferIncreased
            // doubles the base instead: 2000 becomes 4000.
            if (bufferIncreased)
            {
                maxLen *= 2;
            }
            if (maxBufferLen != maxLen)
            {
                maxBufferLen = maxLen;
            }
            // The 30% increase applies to the freshly reset value, so it does not compound: 2000
            // becomes 2600 on every call while both counters stay above 1.
            if ( (underrunCount > 1 &&
                    overflowCount > 1 ) &&
                                maxBufferLen < bufMax)
            {
                maxBufferLen = (maxBufferLen * 130) / 100;
            }
            checkpoint = 22222;
            int offsetIn = 0;
            // keep only the end of a packet that is too big
            if (len > maxBufferLen &&
                    hasTraffic)
            {
                checkpoint = 3333;

                phone.log( 5,
                                         "EVENT,(" + label + ") aec buffer too big play packet received " +
                                         PhoneCore.intToStr(playbackLength) + " " +
                                         PhoneCore.intToStr(len) + " " +
                                         PhoneCore.intToStr(maxBufferLen));
                // Keeps the newest bytes: a 2500-byte packet with a 2000-byte limit starts copying
                // at offset 500 and stores 2000 bytes. That length equals the limit, so the branch
                // below that clears the queue is taken before the append.
                offsetIn = len - maxBufferLen;
                len = maxBufferLen;

                phone.aecErrorCount++;
            }

            // Logs the first packet size and queue length once per instance.
            if (firstCall)
            {
                firstCall = false;

                if ( phone.logLevel >= 5)
                {
                    phone.log( 5,
                                             "EVENT,aec SoreReceivedAudio call with " +
                                             PhoneCore.intToStr(len) +
                                             ". playback buffer length is " +
                                             PhoneCore.intToStr(playbackLength));
                }

            }
            // Determine the best chunk size to use for buffer management
            int chunkSize = lastPacketSize;

            // Uses the previous packet size for trimming unless it falls outside 160 to 1920
            // bytes, in which case the current length is used.
            if (chunkSize < 160)
            {
                chunkSize = len;
            }
            else if (chunkSize > (1920) )
            {
                chunkSize = len;
            }

            // Rounds the chunk down to a frame size the packet is a multiple of. At 8 kHz, 960
            // becomes 480 (960 % 480 == 0), while 640 becomes 320 because 640 % 480 is not 0.
            if ( (sampleRate > 7000 && sampleRate < 9000) &&
                    chunkSize >= 480 && chunkSize % 480 == 0)
            {
                chunkSize = 480;
            }
            else if ( (sampleRate > 7000 && sampleRate < 9000) &&
                     chunkSize >= 320 && chunkSize % 320 == 0)
            {
                chunkSize = 320;
            }
            else if ( (sampleRate > 7000 && sampleRate < 9000) &&
                     chunkSize >= 160 && chunkSize % 160 == 0)
            {
                chunkSize = 160;
            }
            else if ( (sampleRate > 15000 && sampleRate < 17000) &&
                     chunkSize >= 640 && chunkSize % 640 == 0)
            {
                chunkSize = 640;
            }
            else if ( (sampleRate > 15000 && sampleRate < 17000) &&
                     chunkSize >= 640 && chunkSize % 320 == 0)
            {
                chunkSize = 320;
            }
            else if ( (sampleRate > 31000 && sampleRate < 33000) &&
                     chunkSize >= 1280 && chunkSize % 1280 == 0)
            {
                chunkSize = 1280;
            }
            else if ( (sampleRate > 33000 && sampleRate < 70000) &&
                     chunkSize >= (1920) && chunkSize % (1920) == 0)
            {
                chunkSize = (1920);

            }

            // Final clamp to the range MIN_FRAME to 1920 bytes, whichever branch chose the value.
            if (chunkSize < (MIN_FRAME) )
            {
                chunkSize = (MIN_FRAME);
            }
            else if (chunkSize > (1920) )
            {
                chunkSize = (1920);

            }
            checkpoint = 5;
            synchronized (playbackBuffer)
            {
                // Checked again under the lock because stopEngine may have cleared started since
                // the first check.
                if (!started)
                {
                    return;
                }
                // The packet goes through the fit-and-trim logic when it is below both limits, or
                // when no recorded audio has been processed yet. Otherwise the queue is cleared
                // before appending.
                checkpoint = 6;

                // this should prevent buffer overflow for big buffers
                if ((len < maxBufferLen && len <= bufMax) || !hasTraffic)
                {
                    // If the packet fits, old data is dropped only after the queue has stayed
                    // above half the limit for a long time.
                    if (playbackLength + len < maxBufferLen && playbackLength + len < bufMax)
                    {
                        // A queue no longer than one chunk counts as healthy and resets the score,
                        // unless an overflow happened in the last 3 seconds.
                        if (playbackLength <= chunkSize && (lastOverflowTime == 0 ||
                                PhoneCore.now() - lastOverflowTime > 3000))
                        {
                            checkpoint = 16;
                            underrunScore = 0;
                        }
                        else if (playbackLength + len >= maxBufferLen / 2)
                        {
                            checkpoint = 17;
                            // it's greater than half
                            if (underrunScore < 400)
                            {
                                underrunScore++;
                            }

                            // After more than 300 packets above half the limit, 7 seconds without
                            // an underrun, and 4 seconds without a shrink, player restart or
                            // player drop, the queue is cut to its newest chunk and the score
                            // halves.
                            if (underrunScore > 300 && (PhoneCore.now() - lastUnderrunTime) >
                                    7 * 1000)
                            {
                                if ( (lastShrinkTime == 0 ||
                                        PhoneCore.now() - lastShrinkTime > 4000) &&
                                        (player.lastRestartTime == 0 ||
                                         PhoneCore.now() - player.lastRestartTime > 4000) &&
                                        (player.lastDropTime == 0 ||
                                         PhoneCore.now() - player.lastDropTime > 4000))
                                {
                                    checkpoint = 18;
                                    if (phone.logLevel >
                                        4
                                        && hasTraffic &&
                                        !phone.aecDisabled)
                                    {
                                        phone.log(5,
                                                                 "EVENT,aec buffer shrink " + PhoneCore.intToStr(playbackLength) +
                                                                 " " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(chunkSize) + " " + PhoneCore.intToStr(maxBufferLen)
                                                                 + " " +
                                                                 PhoneCore.intToStr(frameCounter));

                                    }
                                    // Keeps only the newest chunkSize bytes. For example, a queue
                                    // of 1800 with a chunk of 320 keeps bytes 1480 to 1799 at the
                                    // front.
                                    System.arraycopy(playbackBuffer, playbackLength - chunkSize, playbackBuffer, 0, chunkSize);
                                    playbackLength = chunkSize;
                                    lastShrinkTime = PhoneCore.now();
                                    underrunScore /= 2;
                                }

                            }
                        }

                    }
                    else
                    {
                        // buffer overflow
                        checkpoint = 8;
                        // Counts overflows that follow an underrun within 500 ms, stopping at 3,
                        // and resets the count when the overflow is isolated.
                        if (overflowCount < 3)
                        {
                            // multiple overflows in a short period of time
                            if (lastUnderrunTime != 0 &&
                                (PhoneCore.now() - lastUnderrunTime) <=
                                500)
                            {
                                overflowCount++;
                            }
                            else
                            {
                                overflowCount = 0;
                            }
                        }
                        // trying to shrink the buffer
                        if (underrunScore > 200 && (PhoneCore.now() - lastUnderrunTime) >
                                5000 &&
                            (player.lastRestartTime == 0 ||
                             PhoneCore.now() - player.lastRestartTime > 4000) &&
                            (player.lastDropTime == 0 ||
                             PhoneCore.now() - player.lastDropTime > 4000))
                        {
                            // A long-high queue with no recent underrun, restart or drop is
                            // trimmed hard. With a steady packet size below half the limit, it
                            // keeps one chunk; otherwise it empties the queue.
                            checkpoint = 9;
                            if (lastPacketSize < maxBufferLen / 2 && lastPacketSize == len)
                            {

                                checkpoint = 10;
                                if (phone.logLevel >
                                    4
                                    && hasTraffic &&
                                    !phone.aecDisabled)
                                {
                                    phone.log( 5,
                                                             "EVENT,aec buffer overflow on avg high (keep only last) " +
                                                             PhoneCore.intToStr(playbackLength) +
                                                             " " +
                                                             PhoneCore.intToStr(len) + " " +
                                                             PhoneCore.intToStr(chunkSize) +
                                                             " " +
                                                             PhoneCore.intToStr(maxBufferLen) + " " +
                                                             PhoneCore.intToStr(frameCounter));
                                }
                                System.arraycopy(playbackBuffer, playbackLength - chunkSize, playbackBuffer, 0, chunkSize);
                                playbackLength = chunkSize;
                                lastOverflowTime = PhoneCore.now();
                            }
                            else
                            {
                                checkpoint = 11;
                                if (phone.logLevel >
                                    4
                                    && hasTraffic &&
                                    !phone.aecDisabled)
                                {
                                    phone.log( 5,
                                                             "WARNING,aec buffer overflow on avg high (del all) " +
                                                             PhoneCore.intToStr(playbackLength) +
                                                             " " +
                                                             PhoneCore.intToStr(len) + " " +
                                                             PhoneCore.intToStr(chunkSize) +
                                                             " " +
                                                             PhoneCore.intToStr(maxBufferLen) + " " +
                                                             PhoneCore.intToStr(frameCounter) + " " +
                                                             PhoneCore.intToStr(lastPacketSize));
                                }
                                // Emptying the queue counts as an error when real recorded traffic
                                // exists.
                                playbackLength = 0;
                                lastOverflowTime = PhoneCore.now();

                                if (hasTraffic)
                                {
                                    phone.aecErrorCount++;
                                }
                            }
                        }
                        else
                        {
                            // Otherwise only the oldest data is dropped. That is one chunk, or the
                            // whole packet length when it is bigger than the chunk, under 1920,
                            // and fully present in the queue.
                            if (playbackLength >= chunkSize)
                            {
                                int sizeToCopy = chunkSize;

                                if (sizeToCopy < len && len < (1920) &&
                                    playbackLength >= len)
                                {
                                    sizeToCopy = len;
                                }

                                checkpoint = 12;
                                if (phone.logLevel > 4
                                    && hasTraffic &&
                                    !phone.aecDisabled)
                                {
                                    phone.log(5,
                                                             "EVENT,aec buffer overflow. dropp last. " +
                                                             PhoneCore.intToStr(playbackLength) +
                                                             " " +
                                                             PhoneCore.intToStr(len) + " " +
                                                             PhoneCore.intToStr(sizeToCopy) + " " +
                                                             PhoneCore.intToStr(chunkSize) + " " +
                                                             PhoneCore.intToStr(maxBufferLen) + " " +
                                                             PhoneCore.intToStr(frameCounter));
                                }
                                // Shifts the remaining bytes to the front. For example, 1900
                                // queued bytes minus 320 dropped leaves 1580 at index 0.
                                System.arraycopy(playbackBuffer, sizeToCopy, playbackBuffer,
                                                 0,
                                                 playbackLength - sizeToCopy);
                                playbackLength -= sizeToCopy;
                                lastOverflowTime = PhoneCore.now();
                            }
                            else if (lastPacketSize < maxBufferLen / 2 && lastPacketSize == len)
                            {
                                checkpoint = 13;
                                if (phone.logLevel > 4
                                    && hasTraffic &&
                                    !phone.aecDisabled)
                                {
                                    phone.log( 5,
                                                             "EVENT,aec buffer overflow (keep last 2) " +
                                                             PhoneCore.intToStr(playbackLength) +
                                                             " " +
                                                             PhoneCore.intToStr(len) + " " +
                                                             PhoneCore.intToStr(chunkSize) + " " +
                                                             PhoneCore.intToStr(maxBufferLen) + " " +
                                                             PhoneCore.intToStr(frameCounter));
                                }
                                // When the queue is shorter than a chunk but packets are steady,
                                // only the last packet's worth is kept.
                                System.arraycopy(playbackBuffer, playbackLength - lastPacketSize, playbackBuffer, 0,
                                                 lastPacketSize);
                                playbackLength = lastPacketSize;
                                lastOverflowTime = PhoneCore.now();
                            }
                            else
                            {
                                checkpoint = 14;
                                if (phone.logLevel >
                                    4
                                    && hasTraffic &&
                                    !phone.aecDisabled)
                                {
                                    phone.log( 5,
                                                             "WARNING,aec buffer overflow (del all 2) " +
                                                             PhoneCore.intToStr(playbackLength) +
                                                             " " +
                                                             PhoneCore.intToStr(len) + " " +
                                                             PhoneCore.intToStr(chunkSize) + " " +
                                                             PhoneCore.intToStr(maxBufferLen) + " " +
                                                             PhoneCore.intToStr(frameCounter));
                                }
                                playbackLength = 0;
                                lastOverflowTime = PhoneCore.now();
                                if (hasTraffic)
                                {
                                    phone.aecErrorCount++;
                                }
                            }
                        }
                        // Each overflow raises the score by 50, up to 500, making the long-high
                        // trim above more likely.
                        if (underrunScore < 500)
                        {
                            underrunScore += 50;
                        }
                        checkpoint = 15;
                    }
                }
                else
                {
                    // An oversized packet, including one trimmed to exactly the limit above,
                    // replaces the whole queue.
                    checkpoint = 7;
                    phone.log( 5,
                                             "WARNING,aec buffer big play packet received " +
                                             PhoneCore.intToStr(playbackLength) + " " +
                                             PhoneCore.intToStr(len) + " " +
                                             PhoneCore.intToStr(maxBufferLen));
                    playbackLength = 0;
                }
                checkpoint = 19;

                // Last guard before the append. If the packet would still exceed either limit, the
                // queue is cleared so the copy stays inside playbackBuffer.
                if (playbackLength + len > maxBufferLen || playbackLength + len >= bufMax)
                {
                    checkpoint = 7;
                    phone.log( 5,
                                             "EVENT,aec buffer overflow c " +
                                             PhoneCore.intToStr(playbackLength) +
                                             " " +
                                             PhoneCore.intToStr(len) + " " +
                                             PhoneCore.intToStr(maxBufferLen));
                    playbackLength = 0;
                }
                System.arraycopy(audio, offsetIn, playbackBuffer, playbackLength, len);

                playbackLength += len;

                // The stored length (after any trim) becomes the chunk hint for the next packet.
                lastPacketSize = len;
                checkpoint = 21;
            }
            logRecvTime();
        }
        catch (Throwable e1)
        {
            if ( phone.logLevel > 4)
            {
                phone.logException(3,
                                         "aec StoreReceivedAudio (" + PhoneCore.intToStr(checkpoint) + ")",
                                         e1);
            }
        }
    }

    /**
     * Delay line for recorded frames, filled and drained by processRecordedAudio. sizeBuffers
     * recomputes both values when the settings change.
     */
    int recBufferMax = 3840 * (bufferMultiplier + 1) + 320;
    byte[] recBuffer = new byte[recBufferMax + 320];
    int recBufferLen = 0;
    int recUnderrunCount = 0;
    /**
     * Playback queue limits in bytes chosen by sample rate in storeReceivedAudio. bufMax also caps
     * every queue length check.
     */
    int bufSmall = 2000;
    int bufMedium = 3000;
    int bufLarge = 4000;
    int bufXLarge = 8000;
    int bufMax = 12000;

    /**
     * Twice the largest limit plus 1024 bytes, giving room for the queue plus one incoming packet.
     */
    byte[] playbackBuffer = new
                                    byte[bufMax * 2 + 1024];

    int playbackLength = 0;
    int lastPacketSize = 0;
    long lastRecvTime = 0;
    /**
     * Positive values build up while the queue stays long. An underrun sets it to −100, which
     * delays trimming until enough long-queue packets arrive again.
     */
    int underrunScore = 0;
    long lastOverflowTime = 0;
    long lastShrinkTime = 0;
    long lastUnderrunTime = 0;
    long lastNotEnoughTime = 0;
    int stableCount = 0;
    int restartCount = 0;
    boolean firstUnderrun = true;
    int maxBufferLen = bufSmall;
    /**
     * Until the first recorded frame finds more than two frames of playback queued, underruns do
     * not count toward the restart and buffer-growth logic.
     */
    boolean firstShrink = true;
    boolean bufferIncreased = false;
    long lastLogTime = 0;
    boolean firstCall = true;
    /**
     * Zero-filled playback passed to the engines on the bypass path, along with a playback length
     * of 0.
     */
    byte[] silentOut = new byte[32];
    boolean hasTraffic = false;
    /**
     * Working copies of one recorded frame and one playback frame. They grow to the largest frame
     * length seen plus 32 bytes and are reused afterwards.
     */
    byte[] outScratch = null;
    byte[] playScratch = null;
    int scratchLen = 0;

    boolean firstProcess = true;
    /**
     * Counts accepted recorded frames; it appears only in log lines.
     */
    int frameCounter = 0; // For periodic debugging

    int aecMismatchCount = 0;

    /**
     * Reports the silence-suppression state kept by processRecordedAudio.
     */
    boolean isTalking()
    {
            return talking;
    }

    /**
     * Cleans one recorded frame in place and returns how many bytes of currentRecorded are valid.
     * The result is len when the frame passes through, 0 while the delay line fills or when
     * silence is detected, and the engine's length when output was copied. On the main path the
     * output belongs to an older frame, because frames wait in recBuffer for matching playback.
     */
    public int processRecordedAudio(byte[] currentRecorded, int len)
    {
        int checkpoint = 0;
        try
        {
            // Not started: the frame passes through unchanged, and suppression is cleared so
            // callers do not treat the stream as silent.
            if (!started)
            {
                if ( phone.logLevel > 4)
                {
                    phone.log( 5,
                                             "WARNING,aec not initialised on ProcessRecordedLocal " +
                                             PhoneCore.intToStr(len));
                }
               if (!talking) {
                        talking = true;
                    }
                return len;
            }
            checkpoint = 1;
            // Pause modes 0 and 1 both skip processing while the pause time lies in the future.
            if (phone.aecPauseUntil != 0 &&
                phone.aecPauseUntil > PhoneCore.now() &&
                phone.aecPauseMode <= 1)
            {
               if (!talking) {
                        talking = true;
                    }
                if (phone.logLevel >= 9)
                {
                    phone.log( 9,
                                             "EVENT,aec ret a");
                }
                return len;
            }

            processStartTime = PhoneCore.now();
            if (phone.aecErrorCount < 0)
            {
                phone.aecErrorCount = 0;
            }

            // Frames shorter than MIN_FRAME or longer than 3840 bytes pass through unchanged. The
            // error count grows only once traffic has been seen.
            if (currentRecorded == null || len < (MIN_FRAME) || len > 3840)
            {
                if ( phone.logLevel > 4)
                {
                    if (currentRecorded == null)
                    {
                        phone.log( 5,
                                 "WARNING,aec wrong buffer on ProcessRecordedLocal " +
                                                 PhoneCore.intToStr(len));
                    } else if (len < (MIN_FRAME)) {
                        phone.log(5,
                                             "WARNING,aec wrong length on ProcessRecordedLocal " +
                                             PhoneCore.intToStr(len));
                    } else {
                        phone.log(5,
                                             "EVENT,aec wrong length on ProcessRecordedLocal " +
                                             PhoneCore.intToStr(len) + " (maybe because recent prebuffering)");
                    }
                }
                if (hasTraffic)
                {
                    phone.aecErrorCount++;
                }

                if (!talking)
                {
                    talking = true;
                }
                return len;
            }
            // From here on, storeReceivedAudio can no longer clear the queue on an oversized
            // packet unless that packet exceeds the limits.
            hasTraffic = true;
            checkpoint = 2;
            frameCounter++;

            // Bypass the playback buffer when echo cancellation is off or no playback data is available
            if (echoLevel < 1 || !(playbackLength >= len ||
                    (phone.lastAudioStartTime != 0 && PhoneCore.now() -
                    phone.lastAudioStartTime <= 1000)))
            {
                // Bypass path: echo cancellation is off, or too little playback is queued and no
                // audio started within the last second. The engine still runs on this frame alone,
                // for denoise and silence detection, with an empty playback input.
                checkpoint = 3;
                if (phone.logLevel > 7)
                {
                    phone.log( 7,
                                             "EVENT,aec ProcessRecordedLocal ret " +
                                             PhoneCore.intToStr(len));
                }

                // Buffers are reallocated only when a longer frame arrives, so steady frame sizes
                // do not allocate.
                if (this.scratchLen < len) {
                    this.outScratch = null;
                    this.playScratch = null;
                    this.outScratch = new byte[len + 32];
                    this.playScratch = new byte[len + 32];
                    this.scratchLen = len;
                }
                System.arraycopy(currentRecorded, 0, this.outScratch, 0, len);



                int ret = -12;
                 if (len > 3840) {
                        phone.log(5,
                                                 "WARNING,AEC length " + PhoneCore.intToStr(len));
                        return len;
                 } else

                synchronized (playbackBuffer)
                {
                if (nativeEngine != null)
                {
                       // Playback length 0 tells the engine there is no far-end signal for this
                       // frame.
                       ret = nativeEngine.process(instanceId, this.outScratch, len, silentOut, 0);
                } else if (useJavaEngine)
                {
                    // The Java filter needs a playback signal, so on this path it leaves the frame
                    // as it is.
                    ret = len;
                } else
                {
                        ret = MizuSpeexProcess(instanceId, this.outScratch, len, silentOut, 0);
                }
                }



                // With suppression on, a zero result is passed to the caller as 0 bytes, and
                // talking flips to false, logged once per change.
                if (ret == 0 && silenceHold > 0)
                {
                        if (talking)
                        {
                                phone.log(5,
                                         "EVENT,AEC silence supression detect Silence");
                                talking = false;
                        }
                        if (phone.logLevel >= 9)
                        {
                                phone.log(9,
                                                 "EVENT,aec ret b");
                        }
                        logProcessTime();
                        return 0;
                } else if (ret > 0 && silenceHold > 0)
                {
                        if (!talking)
                        {
                                phone.log(5,
                                        "EVENT,AEC silence supression detect Talk");
                                talking = true;
                        }
                }
                // Without suppression, a zero or negative result counts as an engine error. It is
                // logged freely above level 5, and only for the first few errors at level 5.
                if (ret <= 0 && silenceHold <= 0) {
                    phone.aecErrorCount++;
                    if (phone.logLevel > 5 ||
                            (phone.logLevel >= 5 && phone.aecErrorCount < 5)) {
                        phone.log(5,
                                                 "WARNING,AEC ret a " + PhoneCore.intToStr(ret) + " for " +
                                                 PhoneCore.intToStr(len));
                    }
                }
                // aecStatus 1 records that the engine produced output on the bypass path; the main
                // path later raises it to 2.
                if ((session!=null) && session.aecStatus < 1 && ret > 0)
                {
                    session.aecStatus = 1;
                }
                // At log level 6 and above, counts results that differ from the input length. It
                // logs the first 19, then logs once when the lengths match again after more than
                // 10 mismatches.
                if (phone.logLevel >= 6)
                {
                    if (ret != len)
                    {
                        aecMismatchCount++;
                        if (aecMismatchCount < 20)
                        {
                            phone.log( 7,
                                                     "EVENT,aec input was " + PhoneCore.intToStr(len) +
                                                     " output is " +
                                                     PhoneCore.intToStr(ret));
                        }
                    }
                    else
                    {
                        if (aecMismatchCount > 10)
                        {
                            aecMismatchCount = 10;
                            phone.log( 7,
                                                     "EVENT,aec input is back to normal. was " +
                                                     PhoneCore.intToStr(len) +
                                                     " output is " +
                                                     PhoneCore.intToStr(ret));
                        }
                    }
                }

                // Output is copied back when it is positive and either under four times the input
                // length or at most 1280 bytes. Otherwise the original frame is returned unchanged
                // with length len.
                if (ret > 0 &&
                    (ret < len * 4 ||
                     ret <= 1280))
                {
                     System.arraycopy(this.outScratch, 0, currentRecorded, 0, ret);
                        logProcessTime();
                        return ret;
                }
                else
                {
                        if (phone.logLevel >= 9)
                        {
                                phone.log(9,
                                                 "EVENT,aec ret d");
                        }
                        logProcessTime();
                        return len;
                }

            }
            if (firstProcess)
            {
                firstProcess = false;
                if (phone.logLevel > 5)
                {
                    phone.log( 5,
                                             "EVENT,aec ProcessRecordedLocal call with " +
                                             PhoneCore.intToStr(len));
                }
            }
            checkpoint = 4;
            // Clears the delay line if this frame would overflow it, or if more than
            // bufferMultiplier + 1 frames are already waiting. That can happen when the frame size
            // shrinks.
            if (len + recBufferLen > recBufferMax ||
                recBufferLen > (bufferMultiplier+1) * len)
            {
                if (phone.logLevel > 4)
                {
                    phone.log( 5,
                                             "WARNING,(" + label + ")  aec buffer rec overflow " +
                                             PhoneCore.intToStr(len) + " " +
                                             PhoneCore.intToStr(recBufferLen) + " " +
                                             PhoneCore.intToStr(recBufferMax) + " " +
                                             PhoneCore.intToStr(bufferMultiplier));
                }
                phone.aecErrorCount++;
                recBufferLen = 0;
            }
            checkpoint = 5;
            System.arraycopy(currentRecorded, 0, recBuffer, recBufferLen, len);
            recBufferLen += len;
            checkpoint = 6;
            // Priming: with multiplier 3 and 320-byte frames, the first two calls hold 320 and 640
            // bytes and return 0. The third reaches 960 and processes the oldest frame, leaving
            // 640, so output stays two frames behind input.
            if (recBufferLen < bufferMultiplier * len)
            {
                if (phone.logLevel > 4)
                {
                    recUnderrunCount++;
                    if (recUnderrunCount == bufferMultiplier*2)
                    {
                        phone.log( 5,
                                                 "WARNING,(" + label + ") not aec buffer rec underflow");
                        phone.aecErrorCount++;
                    }
                }
                if (phone.logLevel >= 9)
                {
                    phone.log( 9,
                                             "EVENT,aec ret e");
                }
                logProcessTime();
                return 0;
            }

            // Marks "no engine call made", so the error counting below skips underruns.
            int ret = -84;

            checkpoint = 7;

            synchronized (playbackBuffer)
            {

                checkpoint = 8;
                // stopEngine may have run since the checks above, so the frame is passed through.
                if (!started)
                {
                    if (phone.logLevel >= 9)
                    {
                        phone.log( 9,
                                                 "EVENT,aec ret f");
                    }
                    logProcessTime();

                    return len;
                }

                // Underrun: less playback is queued than one frame. The engine is not called, the
                // frame is still removed from the delay line below, and the caller's current frame
                // is returned unchanged.
                if (playbackLength <
                    len)
                {
                    checkpoint = 9;

                    underrunCount++;
                    // Logs and counts the shortage only shortly after audio started, at most every
                    // 2 seconds. underrunCount restarts at 1 if the last shortage was more than 7
                    // seconds ago.
                    if (!firstShrink && (phone.lastAudioStartTime != 0 &&
                        PhoneCore.now() - phone.lastAudioStartTime < 350))
                    {
                        if (lastNotEnoughTime == 0 || (PhoneCore.now() - lastNotEnoughTime > 7000))
                        {
                            underrunCount = 1;
                        }
                        phone.aecErrorCount++;
                        if (lastNotEnoughTime == 0 || (PhoneCore.now() - lastNotEnoughTime > 2000))
                        {
                            lastNotEnoughTime = PhoneCore.now();
                            if (phone.logLevel > 4)
                            {

                                if (underrunCount > 1)
                                {
                                    phone.log( 5,
                                                             "WARNING,not enough aec buffer " +
                                                             PhoneCore.intToStr(playbackLength) +
                                                             " " +
                                                             PhoneCore.intToStr(len) + " " +
                                                             PhoneCore.intToStr(restartCount));
                                }
                                else
                                {
                                    phone.log( 5,
                                                             "EVENT,not enough aec buffer " +
                                                             PhoneCore.intToStr(playbackLength) +
                                                             " " +
                                                             PhoneCore.intToStr(len) + " " +
                                                             PhoneCore.intToStr(restartCount));

                                }
                            }
                        }
                    }
                    if (!firstShrink)
                    {
                        checkpoint = 10;
                        // Any underrun resets the score to −100, so storeReceivedAudio needs many
                        // long-queue packets before it trims again.
                        if (underrunScore > -500)
                        {
                            underrunScore = -100;
                        }
                        lastUnderrunTime = PhoneCore.now();
                        // Counts at most one restart per run of underruns, and only within 400 ms
                        // of audio start. A frame with enough playback re-arms the count.
                        if (firstUnderrun && (phone.lastAudioStartTime != 0 &&
                                    PhoneCore.now() - phone.lastAudioStartTime < 400))
                        {
                            restartCount++;
                            firstUnderrun = false;
                        }
                        stableCount = 0;
                        // After more than 14 such restarts, close to an audio start, the limit
                        // grows once by half: 2000 becomes 3000. The flag then doubles the base
                        // limit in storeReceivedAudio.
                        if (restartCount > 14 && !bufferIncreased && maxBufferLen < bufMax &&
                                            (phone.lastAudioStartTime != 0 && PhoneCore.now() - phone.lastAudioStartTime < 300))
                        {
                            checkpoint = 11;
                            bufferIncreased = true;
                            maxBufferLen += maxBufferLen / 2;
                            if (phone.logLevel > 4)
                            {
                                phone.log( 5,
                                                  "EVENT,(warn) aec maxbufflen was increased to " +
                                                         PhoneCore.intToStr(maxBufferLen));
                            }
                        }
                    }
                }
                else
                {
                        // Enough playback for this frame; the underrun run ends.
                        underrunCount = 0;
                        if (lastNotEnoughTime != 0 && phone.logLevel >= 5)
                        {
                          phone.log(5, "EVENT, aec processing restart after " +
                                             PhoneCore.longToStr(PhoneCore.now() - lastNotEnoughTime) + " msec");
                          lastNotEnoughTime = 0;
                        }
                        checkpoint = 12;

                        firstUnderrun = true;
                        // On the first frame with more than two frames of playback queued, only
                        // the newest two frames are kept. For example, 3200 queued bytes with
                        // 320-byte frames leave 640, which aligns playback with the delayed
                        // recording from the start.
                        if (firstShrink && playbackLength > len * 2 && len > 70 &&
                            len < 1290 )
                        {
                            checkpoint = 13;
                            firstShrink = false;
                            if (phone.logLevel >= 5)
                            {
                                phone.log( 5,
                                                         "EVENT,aec buffer first shrink at first rec to " +
                                                         PhoneCore.intToStr(playbackLength));
                            }

                            System.arraycopy(playbackBuffer, playbackLength - len * 2, playbackBuffer, 0, len * 2);
                            playbackLength = len * 2;
                            lastOverflowTime = PhoneCore.now();
                            phone.aecErrorCount++;
                        }
                        checkpoint = 14;
                        stableCount++;
                        // After more than 450 consecutive frames with enough playback, the restart
                        // count clears, so old restarts no longer count toward buffer growth.
                        if (stableCount > 450)
                        {
                            restartCount = 0;
                        }
                        if (phone.logLevel > 4)
                              {

                              if (PhoneCore.now() - lastLogTime > 3000 || lastLogTime == 0)
                              {
                              lastLogTime = PhoneCore.now();
                              phone.log( 5,
                                             "EVENT, aec processing recordings for " +
                                             PhoneCore.intToStr(len) +
                                             " bytes. playback buffer length is " +
                                             PhoneCore.intToStr(playbackLength));
                              }
                              }
                        checkpoint = 15;

                        if (this.scratchLen < len) {
                            this.outScratch = null;
                            this.playScratch = null;
                            this.outScratch = new byte[len + 32];
                            this.playScratch = new byte[len + 32];
                            this.scratchLen = len;
                        }

                        // Pairs the oldest recorded frame with the oldest len bytes of playback;
                        // neither buffer is shifted until the engine returns.
                        System.arraycopy(recBuffer, 0, this.outScratch, 0, len);
                        System.arraycopy(playbackBuffer, 0, this.playScratch, 0, len);

                        checkpoint = 153;

                         // The 3840-byte check above makes the length condition always false here;
                         // started is checked again after the lock was taken.
                         if (len >= 3841 || !started)
                        {
                            phone.log( 5,
                                                 "WARNING,AEC length b " +
                                                 PhoneCore.intToStr(len));
                            logProcessTime();
                            return len;
                        }
                        else if (nativeEngine != null)
                        {
                            ret = nativeEngine.process(instanceId, this.outScratch, len, this.playScratch, len);
                        }
                        else if (useJavaEngine)
                        {
                            // The Java filter processes the frame in place and always returns len.
                            ret = cancelEchoLength(this.outScratch, len,
                                    this.playScratch);
                        }
                        else
                        {
                            ret = MizuSpeexProcess(instanceId, this.outScratch, len, this.playScratch, len);
                        }


                        checkpoint = 16;

                        // A negative result, or one over four times the input, is logged at level
                        // 6. A positive out-of-range value becomes −5 so later steps treat it as
                        // an error.
                        if (ret < 0 || ret > len * 4
                            )
                        {
                                if (silenceHold > 0 && ret < 0)
                                {
                            if (phone.logLevel > 5)
                            {
                                phone.log( 6,
                                                         "EVENT, aec ret b " + PhoneCore.intToStr(ret) +
                                                         " for " + PhoneCore.intToStr(len));
                            }
                                }
                            else if (phone.logLevel > 5)
                            {
                                phone.log( 6,
                                                         "WARNING, aec ret b " + PhoneCore.intToStr(ret) +
                                                         " for " + PhoneCore.intToStr(len));
                            }

                            // Negative values are kept as they are, so 0 still means silence
                            // below.
                            if (ret > 0)
                            {
                                ret = -5;
                                }
                        }
                        // Consumes exactly one frame of playback, whatever the engine returned,
                        // keeping recorded and playback data aligned frame by frame.
                        if (playbackLength - len > 0)
                        {
                            checkpoint = 17;
                            System.arraycopy(playbackBuffer, len, playbackBuffer, 0, playbackLength - len);
                            playbackLength -= len;
                        }
                        else
                        {
                            checkpoint = 18;
                            playbackLength = 0;
                        }
                }
            }

            checkpoint = 19;

            // Only a positive result that fits in the bytes waiting in recBuffer is copied back.
            // Otherwise currentRecorded keeps the caller's latest raw frame.
            if (recBufferLen >= ret && ret > 0)
            {
                checkpoint = 20;
                 System.arraycopy(this.outScratch, 0, currentRecorded, 0, ret);
            }

            checkpoint = 21;


            // Drops the processed frame from the front of the delay line.
            if (recBufferLen - len > 0)
            {
                 checkpoint = 21;
                 System.arraycopy(recBuffer, len, recBuffer, 0, recBufferLen - len);
                 recBufferLen -= len;
            } else {
                 recBufferLen = 0;
            }

            checkpoint = 22;

            // With suppression on, a zero result is returned as 0 bytes and marks silence, while a
            // positive one marks speech again. Both changes are logged once per flip.
            if (silenceHold > 0)
            {
                if (ret == 0)
                {
                        if (talking)
                        {
                                phone.log(5,
                                "EVENT,AEC silence supression detect Silence");
                                talking = false;
                        }
                        if (phone.logLevel >= 9)
                        {
                            phone.log( 9,
                                                    "EVENT,aec ret g");
                        }
                        logProcessTime();
                        return 0;
                }
                else if (ret > 0)
                {
                    if (!talking)
                    {
                        phone.log(5,
                                                 "EVENT,AEC silence supression detect Talk");
                        talking = true;

                    }
                }
            }

            // aecStatus 2 records that echo cancellation produced output on the main path.
            if (ret > 0)
            {
                if (session!=null && session.aecStatus < 2) {
                    session.aecStatus = 2;
                }
                logProcessTime();
                return ret;
            }
            else if (ret <= 0 && silenceHold <= 0)
            {
                // Underruns (ret −84) are not errors here. Other non-positive results are counted
                // and logged above level 5, or at level 5 while fewer than 4 errors have been
                // counted.
                if (ret != -84 &&
                    (phone.logLevel > 5 ||
                     (phone.logLevel >= 5 && phone.aecErrorCount < 4)))
                {
                    phone.log( 5,
                                             "WARNING,AEC ret c " + PhoneCore.intToStr(ret) + " for " +
                                             PhoneCore.intToStr(len));
                }
                if (ret != -84)
                {
                    phone.aecErrorCount++;
                }

            }

            if (phone.logLevel >= 9)
            {
                phone.log( 9,
                                         "EVENT,aec ret i");
            }
            logProcessTime();
            return len;
        }
        catch (Throwable e1)
        {
            // An unexpected exception disables echo cancellation for the phone and passes the
            // frame through unchanged.
            phone.aecDisabled = true;
            if (phone.logLevel > 4)
            {
                phone.logException(3,
                                         "aec ProcessRecordedLocal (" + PhoneCore.intToStr(checkpoint) + ")", e1);
            }
           if (!talking) {
                        talking = true;
                    }
        }
        return len;
    }

    /**
     * Thread body: initializes the engine under the phone's shared lock, records a settings
     * summary, then sleeps in 500 ms steps until finished is set and stops the engine. With
     * autoTerminate set, the engine is stopped right after init, and the loop ends at once.
     */
    @Override
    public void run()
    {
        try
        {
            int initDone = 0;
            try
            {
                phone.registerThread("aec");
                phone.traceMarker("aec1");

                if (phone.logLevel >= 5)
                {
                    phone.log( 5,
                                             "EVENT,aec thread started " + label);
                }

                if (phone.aecInitStart == 0)
                {
                    phone.aecInitStart = PhoneCore.now();
                }

                // Holding phone.aecLock means instances that start together initialize one at a
                // time, so the shared instance counter and library loading do not overlap.
                synchronized ( phone.aecLock)
                {
                    this.initEngine();
                }

                // The init start time is cleared after init, except when it holds 0 or 1.
                if (phone.aecInitStart != 0 && phone.aecInitStart != 1)
                {
                    phone.aecInitStart = 0;
                }
                // An instance labelled "play" writes the summary only when none exists. Any other
                // label always overwrites it.
                if (phone.aecSummary.length() < 1 ||
                    !label.equals("play"))
                {
                    phone.aecSummary = label + " aec: " + PhoneCore.intToStr(this.echoLevel) + ", denoise: " +PhoneCore.intToStr(this.denoiseLevel) +", agc: " +PhoneCore.intToStr(this.agcLevel)     +         ", silencesupress: " + PhoneCore.intToStr(this.silenceLevel);
                }
                if (phone.logLevel >= 5)
                {
                    phone.log( 5,
                                             "EVENT,aec thread initialised " + phone.aecSummary);
                }
                initDone = 1;

                if (autoTerminate)
                {
                    if (phone.logLevel >= 5)
                    {
                        phone.log( 5,
                                                 "EVENT,aec thread autoterminated " + this.label);
                    }
                    this.stopEngine();
                    this.finished = true;
                }
                else
                {
                    phone.traceMarker("aec2");
                }

                // Polls twice a second. stopEngine sets finished, so a stop from another thread
                // also ends the loop.
                while (!finished)
                {
                    sleep(500);
                }
            }
            catch (Throwable e1)
            {
                if (initDone == 0 && phone != null)
                {
                    phone.logException(3, "aec.run", e1);
                }
            }

            try
            {
                if (phone.logLevel >= 5)
                {
                    phone.log( 5,
                                             "EVENT,aec thread terminated");
                }
                // Runs after a normal exit and after an exception. If the engine was already
                // stopped, stopEngine just returns 1.
                this.stopEngine();
                finished = true;
            }
            catch (Throwable e1)
            {
            }

        }
        catch (Throwable err)
        {
            // Last-resort handler for anything the inner blocks did not catch, such as an
            // exception thrown while logging; a fixed marker is logged.
            PhoneCore.logFatal(
                    "FATALCATCH: j6g5yft34rc");
        }

    }
}
