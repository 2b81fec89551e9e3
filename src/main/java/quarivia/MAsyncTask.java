/*
 * Runs one background job per thread for the PhoneCore engine. A constructor stores the job's type
 * and parameters, launch starts the thread, and run dispatches on taskType to engine calls for
 * licensing, DNS, HTTP and API requests, file writes, ringtone and audio control, and the ffmpeg
 * and ffplay video processes. Results reach the rest of the program through engine fields and
 * notifications, and result and lastAnswer keep a copy for some types. Video work is split across
 * cooperating tasks: one launches a process, reader tasks drain its output and start a stop when
 * it exits by itself, and two stop tasks send quit keys, wait and then kill. The stopRequested
 * flag, finish and the wait helpers let other threads stop or await a task, and each run ends in
 * finish.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Each instance is a single-use thread. The launching constructors call start() at once, and a
 * Java thread cannot be started twice, so one task object runs one job.
 */
public class MAsyncTask extends Thread {



    /**
     * Task type codes that run() dispatches on and getTaskName turns into log names. The values 47
     * and 48 have no constant, so getTaskName shows them as MATASK_UNKNOWN_47 and
     * MATASK_UNKNOWN_48.
     */
    public static final int TASK_NONE = 1;

    public static final int TASK_CHECK_LICENSE = 2;

    public static final int TASK_CHECK_GEO = 3;

    public static final int TASK_HTTP_REQ = 4;

    public static final int TASK_API_REQ = 5;

    public static final int TASK_USER_LICENSE_KEY_INPUT = 6;

    public static final int TASK_DNSLOOKUP_SRV = 7;

    public static final int TASK_DNSLOOKUP_A = 8;

    public static final int TASK_COMMON_INIT2 = 9;

    public static final int TASK_API_STOP = 10;

    public static final int TASK_API_FULL_STOP = 11;

    public static final int TASK_API_EXIT = 12;

    public static final int TASK_API_EXIT_EX = 13;

    public static final int TASK_LOCAL_IP_FROM_GOOGLE = 14;

    public static final int TASK_AUDIO_CLOSE_PLAYER = 15;

    public static final int TASK_AUDIO_CLOSE_RECORDER = 16;

    public static final int TASK_START_MEDIA = 17;

    public static final int TASK_PLAY_RINGTONE = 18;

    public static final int TASK_GET_AUDIO_CFG = 19;

    public static final int TASK_REFRESH_MIXERS = 20;

    public static final int TASK_LCC_ERR_DISPLAY = 21;

    public static final int TASK_WPAPI_TCP_SERVER = 22;

    public static final int TASK_WPAPI_TLS_SERVER = 23;

    public static final int TASK_WPAPI_TCP_CLIENT = 24;

    public static final int TASK_WPAPI_TCP_UDP = 25;

    public static final int TASK_WPAPI_SRV_TCP_CLIENT = 26;

    public static final int TASK_TLS_CERT_DOWNLOAD = 27;

    public static final int TASK_ASK_FOR_WHITELIST = 28;

    public static final int TASK_WRITE_TEXT_FILE = 29;

    public static final int TASK_WRITE_BINARY_FILE = 30;

    public static final int TASK_START_FFMPEG = 31;

    public static final int TASK_START_FFPLAY = 32;

    public static final int TASK_STOP_FFMPEG = 33;

    public static final int TASK_STOP_FFMPEG2 = 34;

    public static final int TASK_STOP_FFPLAY = 35;

    public static final int TASK_STOP_FFPLAY2 = 36;

    public static final int TASK_FFMPEG_STDOUT = 37;

    public static final int TASK_FFMPEG_STDERR = 38;

    public static final int TASK_FFPLAY_STDOUT = 39;

    public static final int TASK_FFPLAY_STDERR = 40;

    public static final int TASK_GET_VIDEO_DEVICES = 41;

    public static final int TASK_CHECK_FFMPEG_BIN = 42;

    public static final int TASK_TEST = 43;

    public static final int TASK_MAIN_LOGIC_PREINIT = 44;

    public static final int TASK_DNSLOOKUP_G = 45;

    public static final int TASK_DELAYED_STARTUP_TASKS = 46;

    public static final int TASK_GET_MIXER_INFO = 49;

    /**
     * Engine that every job works on. The API stop and exit tasks set it to null after their call,
     * which skips the closing log in run().
     */
    PhoneCore engine = null;

    /**
     * Set by requestStop and finish and polled by the waiting loops and stream reader loops;
     * volatile so a value written on one thread is seen by loops running on another.
     */
    volatile boolean stopRequested = false;
    /**
     * True from the start of run() until finish() clears it.
     */
    boolean running = false;

    int taskType = TASK_NONE;
    /**
     * Outcome code for the types that set it: audio config, mixer refresh, media start, delayed
     * startup and mixer info. Other types leave it at 0, and the closing log prints it either way.
     */
    int result = 0;
    /**
     * Text outcome of the HTTP, API, DNS and local address tasks. API answers are cut to their
     * first 100 characters before they are stored here.
     */
    String lastAnswer = "";

    /**
     * Flag read by the audio close, ringtone and file write tasks. No constructor takes it, so it
     * can be set ahead of the thread only on an instance made with the one-argument constructor,
     * which does not start the thread.
     */
    boolean playbackFlag = false;
    /**
     * Generic inputs whose meaning depends on taskType. For the video tasks intParam1 is the line
     * and intParam2 the ffplay slot type; the DNS tasks pass intParam1 through to the lookup; the
     * binary write passes it to writeBinaryFile.
     */
    int intParam1 = 0;
    int intParam2 = 0;
    /**
     * stringParam1 carries the domain, URL, request or first write argument. stringParam2 carries
     * a mode word such as forced or outgoingcall, a lookup type, or the key that the text write
     * removes from pendingFileWrites.
     */
    String stringParam1 = "";
    String stringParam2 = "";
    /**
     * Stack used by the stop and exit tasks; only the constructor with a SipStack argument sets
     * it.
     */
    SipStack sipStack = null;
    /**
     * Objects for the audio close and start-media tasks. Each of these tasks does nothing when its
     * object is null.
     */
    AudioPlayer audioPlayer = null;
    AudioRecorder audioRecorder = null;
    CallHandler2 mediaSession = null;
    /**
     * Created lazily by waitFor and notified by finish, so a thread waiting in waitFor wakes as
     * soon as the task finishes instead of at the end of its 100 ms slice.
     */
    Object monitor = null;
    /**
     * Connection that the server-client task hands to handleClient.
     */
    Socket socket = null;
    /**
     * Bytes written by the binary file task.
     */
    byte[] data = null;

    /**
     * Shared by all ringtone tasks. A start request sets it to 1 and a stop request sets it to 0.
     * A start that reads 0 after its play call has returned stops the ringtone again, so a stop
     * that ran while a slow start was still playing is not lost. It is reset to -1 once a start
     * has played.
     */
    static int ringState = -1;


    /**
     * Name for this task's own type; -1 makes the other overload fall back to taskType.
     */
    String getTaskName() {return(getTaskName(-1));}

    /**
     * Any negative type means this task's own type. A value with no case falls to the default and
     * is printed as a number, so getTaskName(48) returns MATASK_UNKNOWN_48.
     */
    String getTaskName(int type) {

        int shownType = taskType;
        if (type >= 0) shownType = type;

        switch (shownType) {
            case TASK_NONE: return("MATASK_NONE");
            case TASK_CHECK_LICENSE: return("MATASK_CHECKLICENSE");
            case TASK_CHECK_GEO: return("MATASK_CHECKGEO");
            case TASK_HTTP_REQ: return("MATASK_HTTPREQ");
            case TASK_API_REQ: return("MATASK_APIREQ");
            case TASK_USER_LICENSE_KEY_INPUT: return("MATASK_USERLICENSEKEYINPUT");
            case TASK_DNSLOOKUP_SRV: return("MATASK_DNSLOOKUP_SRV");
            case TASK_DNSLOOKUP_A: return("MATASK_DNSLOOKUP_A");
            case TASK_COMMON_INIT2: return("MATASK_COMMONINIT2");
            case TASK_API_STOP: return("MATASK_API_Stop");
            case TASK_API_FULL_STOP: return("MATASK_API_FullStop");
            case TASK_API_EXIT: return("MATASK_API_Exit");
            case TASK_API_EXIT_EX: return("MATASK_API_ExitEx");
            case TASK_LOCAL_IP_FROM_GOOGLE: return("MATASK_LOCALIPFROMGOO");
            case TASK_AUDIO_CLOSE_PLAYER: return("MATASK_AUDICLOSE_PLAYER");
            case TASK_AUDIO_CLOSE_RECORDER: return("MATASK_AUDICLOSE_RECORDER");
            case TASK_START_MEDIA: return("MATASK_STARTMEDIA");
            case TASK_PLAY_RINGTONE: return("MATASK_PLAYRINGTONE");
            case TASK_GET_AUDIO_CFG: return("MATASK_GETAUDIOCFG");
            case TASK_REFRESH_MIXERS: return("MATASK_REFRESHMIXERS");
            case TASK_LCC_ERR_DISPLAY: return("MATASK_LCCERRDSPLAY");
            case TASK_WPAPI_TCP_SERVER: return("MATASK_WPAPI_TCPSERVER");
            case TASK_WPAPI_TLS_SERVER: return("MATASK_WPAPI_TLSSERVER");
            case TASK_WPAPI_TCP_CLIENT: return("MATASK_WPAPI_TCPCLIENT");
            case TASK_WPAPI_TCP_UDP: return("MATASK_WPAPI_TCPUDP");
            case TASK_WPAPI_SRV_TCP_CLIENT: return("MATASK_WPAPI_SRVTCPCLIENT");
            case TASK_TLS_CERT_DOWNLOAD: return("MATASK_TLSCERTDOWNLOAD");
            case TASK_ASK_FOR_WHITELIST: return("MATASK_ASKFORWHITELIST");
            case TASK_WRITE_TEXT_FILE: return("MATASK_WRITETEXTFILE");
            case TASK_WRITE_BINARY_FILE: return("MATASK_WRITEBINARYFILE");
            case TASK_START_FFMPEG: return("MATASK_START_FFMPEG");
            case TASK_START_FFPLAY: return("MATASK_START_FFPLAY");
            case TASK_STOP_FFMPEG: return("MATASK_STOP_FFMPEG");
            case TASK_STOP_FFMPEG2: return("MATASK_STOP_FFMPEG2");
            case TASK_STOP_FFPLAY: return("MATASK_STOP_FFPLAY");
            case TASK_STOP_FFPLAY2: return("MATASK_STOP_FFPLAY2");
            case TASK_FFMPEG_STDOUT: return("MATASK_FFMPEG_STDOUT");
            case TASK_FFMPEG_STDERR: return("MATASK_FFMPEG_STDERR");
            case TASK_FFPLAY_STDOUT: return("MATASK_FFPLAY_STDOUT");
            case TASK_FFPLAY_STDERR: return("MATASK_FFPLAY_STDERR");
            case TASK_GET_VIDEO_DEVICES: return("MATASK_GETVIDEODEVICES");
            case TASK_CHECK_FFMPEG_BIN: return("MATASK_CHCECKFFMPEGBIN");
            case TASK_TEST: return("MATASK_TEST");
            case TASK_MAIN_LOGIC_PREINIT: return("MATASK_MAINLOGICPREINIT");
            case TASK_DNSLOOKUP_G: return("MATASK_DNSLOOKUP_G");
            case TASK_DELAYED_STARTUP_TASKS: return("MATASK_DELAYEDSTARTUPTASKS");
            case TASK_GET_MIXER_INFO: return("MATASK_GETMIXERINFO");
            default: return("MATASK_UNKNOWN_" + PhoneCore.intToStr(shownType));
        }
    }


    /**
     * Sets the thread name and the engine without starting the thread. taskType stays TASK_NONE
     * until a caller changes it.
     */
    void init(PhoneCore engine) {

        this.setName("MAsyncTask");
        this.engine = engine;
        this.monitor = null;
    }


    /**
     * Every parameter field must already hold its value when this runs, because start() at the end
     * lets run() read them on the new thread at once. The constructors below assign their
     * arguments before calling launch for that reason.
     */
    void launch(PhoneCore engine, int taskType) {

        this.setName("MAsyncTask");
        this.engine = engine;
        this.taskType = taskType;
        this.monitor = null;


        this.start();
    }


    /**
     * The only constructor that does not start the thread. It leaves room to set fields that no
     * constructor takes, such as socket, data, audioPlayer, audioRecorder, mediaSession or
     * playbackFlag, and taskType, before start() is called.
     */
    public MAsyncTask(PhoneCore engine) {

        this.init(engine);
    }


    public MAsyncTask(PhoneCore engine, int taskType) {

        this.launch(engine, taskType);
    }


    /**
     * The stop and exit tasks read sipStack, so it is stored before launch starts the thread.
     */
    public MAsyncTask(PhoneCore engine, int taskType, SipStack stack) {

        this.sipStack = stack;
        this.launch(engine, taskType);
    }


    public MAsyncTask(PhoneCore engine, int taskType, String stringParam1) {

        this.stringParam1 = stringParam1;
        this.launch(engine, taskType);
    }


    public MAsyncTask(PhoneCore engine, int taskType, String stringParam1, String stringParam2) {

        this.stringParam1 = stringParam1;
        this.stringParam2 = stringParam2;
        this.launch(engine, taskType);
    }


    public MAsyncTask(PhoneCore engine, int taskType, String stringParam1, String stringParam2, int intParam1) {

        this.stringParam1 = stringParam1;
        this.stringParam2 = stringParam2;
        this.intParam1 = intParam1;
        this.launch(engine, taskType);
    }


    /**
     * Widest constructor; each narrower one below sets only the fields it takes and leaves the
     * rest at their defaults: empty strings, zeros and nulls.
     */
    public MAsyncTask(PhoneCore engine, int taskType, String stringParam1, String stringParam2, int intParam1, int intParam2) {

        this.stringParam1 = stringParam1;
        this.stringParam2 = stringParam2;
        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
        this.launch(engine, taskType);
    }


    public MAsyncTask(PhoneCore engine, int taskType, int intParam1) {

        this.intParam1 = intParam1;
        this.launch(engine, taskType);
    }


    public MAsyncTask(PhoneCore engine, int taskType, int intParam1, int intParam2) {

        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
        this.launch(engine, taskType);
    }


    /**
     * Only raises the flag. The task ends when one of its loops next polls stopRequested, so a
     * reader blocked inside readLine keeps waiting until a line arrives or the stream ends.
     */
    public void requestStop() {

        try {

            this.stopRequested = true;

        } catch (Throwable t) {}

    }


    /**
     * Reports true once a stop was requested, the engine has terminated or the thread has ended.
     * It also reports true when any check throws, for example with a null engine, and a thread
     * that was never started counts as done because it is not alive.
     */
    public boolean isDone() {

        try {

            if (this.stopRequested || this.engine.terminated) {return(true);}
            if(!this.isAlive()) {return(true);}

            return(false);

        } catch (Throwable t) {

            return(true);
        }
    }


    /**
     * Called at the end of run() and callable from other threads. It marks the task stopped, wakes
     * any thread in waitFor through the monitor, clears running, and for the video device task
     * clears the engine's reference to it. prevStopRequested records whether this call made the
     * first stop, so the registration step below runs at most once per task.
     */
    public void finish() {

        try {

            boolean prevStopRequested = this.stopRequested;
            this.stopRequested = true;

            // Waiters in waitFor hold this lock only inside wait, so notifyAll here ends their
            // current slice, and on their next pass they see stopRequested and leave the loop.
            if (this.monitor != null) {

                synchronized (this.monitor) {
                    this.monitor.notifyAll();
                }
            }

            this.running = false;

            // This step runs only when some thread has waited through waitFor, this call made the
            // first stop, the engine is still running and the thread is alive.
            if (this.monitor != null && !prevStopRequested && !this.engine.terminated) {

                if (this.isAlive()) {

                    this.engine.registerThread("MAsyncTask_" + this.getTaskName(this.taskType));
                    boolean waitResult = this.waitWhileAlive(5000);
                }
            }

            if (this.taskType == TASK_GET_VIDEO_DEVICES) {
                this.engine.videoDevicesTask = null;
            }

        } catch (Throwable t) {}

    }


    /**
     * Polls in 100 ms slices for up to timeout ms, so 2000 gives 20 slices. It returns true only
     * when the time runs out with the thread alive and no stop or termination. It returns false
     * when a stop, a termination or the end of the thread comes first, or when something throws.
     * Called by a task on its own thread, isAlive stays true, so it works as a pause that ends
     * early only on stopRequested or engine termination. The stop and startup tasks use it that
     * way.
     */
    private boolean waitWhileAlive(long timeout) {

        try {

            int step = 100;
            // The cast applies to timeout before the division. A timeout under 100 gives zero
            // slices, and the result then comes straight from the check after the loop.
            int maxSteps = (int)timeout/step;

            long t0 = PhoneCore.now();
            long i;
            for (i = 0; i < maxSteps; i++) {

                if (this.stopRequested || engine.terminated) {return(false);}
                if(!isAlive()) {return(false);}
                // Both the slice count and the clock can end the wait, so a sleep that overruns
                // cannot stretch the wait far past timeout.
                if (PhoneCore.now()-t0 > timeout) {return(true);}

                Thread.sleep(step);
            }

            // After the loop the answer depends only on the current state: still alive with no
            // stop means the full wait has passed.
            boolean rv = false;
            if (!this.stopRequested && !engine.terminated) {
                if (isAlive()) {
                    rv = true;
                }
            }

            return(rv);

        } catch (Throwable t) {

            if (this.engine != null) {
                this.engine.logException(3, "MAsyncTask Wait", t);
            }

            return (false);
        }
    }


    /**
     * Waits up to 10 seconds for the task to end, using waitFor.
     */
    boolean waitDefault() {

        return(this.waitFor(10000));
    }


    /**
     * Blocks the caller in 100 ms slices until the task ends, a stop is requested, the engine
     * terminates or timeout ms pass. It returns false at once when the task is already stopped,
     * the engine has terminated or the thread is not alive. It returns true once at least one
     * slice was entered, so the result does not tell a timeout apart from a finished task.
     * Exceptions are logged at level 3 and do not reach the caller.
     */
    boolean waitFor(long timeout) {

        boolean rv = false;

        try {

            if (!this.stopRequested && !engine.terminated) {

                if (this.isAlive()) {

                    int step = 100;
                    int maxSteps = (int)timeout/step;

                    long t0 = PhoneCore.now();

                    // Creating the monitor here is what lets finish() wake this waiter and take
                    // its registration step. A task that nobody waited for keeps a null monitor.
                    if (this.monitor == null) {

                        this.monitor = new Object();
                    }

                    long i;
                    for (i = 0; i < maxSteps; i++) {

                        if (this.stopRequested || engine.terminated) {break;}
                        if(!isAlive()) {break;}
                        if (PhoneCore.now()-t0 > timeout) {break;}

                        if (this.monitor == null) break;

                        synchronized (this.monitor) {

                            rv = true;
                            // wait releases the monitor while it sleeps, so finish() can take the
                            // lock and call notifyAll. A notify ends the slice early, and the next
                            // pass sees the stop flag.
                            this.monitor.wait(step);
                        }
                    }

                    if (this.engine != null && this.engine.logLevel >= 3) {

                        // A timeout is logged only at level 3 and above, and only while the task
                        // is still alive and not stopped, so a task that ended during the last
                        // slice is not reported.
                        if (i >= maxSteps || PhoneCore.now()-t0 > timeout) {

                            if (!this.stopRequested && !engine.terminated) {

                                if (this.isAlive()) {

                                    this.engine.log(3, "EVENT,(warn) thread wait timeout " + PhoneCore.longToStr(timeout) + " " + PhoneCore.longToStr(maxSteps) + " for task: " + this.getTaskName(this.taskType));
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {

            if (this.engine != null) {
                this.engine.logException(3, "MAsyncTask abrupt termination " + this.getTaskName(this.taskType), t);
            }
        }

        return(rv);
    }


    /**
     * Dispatches on taskType. It registers the thread name with the engine for the listed types,
     * logs the start from level 5, goes through finish and returns if a stop was requested before
     * work began, runs the job and logs the elapsed time. It then calls finish; any exception is
     * logged at level 2 and does not escape the thread.
     */
    @Override
    public void run() {

        try {

            this.running = true;


            if (this.engine != null) {

                // Each task that has an engine leaves a trace marker, while only the types listed
                // below register their thread name.
                this.engine.traceMarker(this.getTaskName(this.taskType));

                // Start-media and ringtone tasks take the first registration branch; start-media
                // also registers a second name, startmedia, once it has a session.
                boolean logASyncUnique = false;
                if (this.taskType == TASK_START_MEDIA) {logASyncUnique = true;}
                if (this.taskType == TASK_PLAY_RINGTONE) {logASyncUnique = true;}

                if (logASyncUnique) {

                    this.engine.registerThread("MAsyncTask_" + this.getTaskName(this.taskType));

                } else if (
                    this.taskType == TASK_CHECK_LICENSE || this.taskType == TASK_CHECK_GEO || this.taskType == TASK_HTTP_REQ || this.taskType == TASK_API_REQ ||
                    this.taskType == TASK_USER_LICENSE_KEY_INPUT ||
                    this.taskType == TASK_TLS_CERT_DOWNLOAD ||
                    this.taskType == TASK_WRITE_TEXT_FILE || this.taskType == TASK_CHECK_FFMPEG_BIN || this.taskType == TASK_DNSLOOKUP_G ||
                    this.taskType == TASK_DELAYED_STARTUP_TASKS
                ) {

                    this.engine.registerThread("MAsyncTask_" + this.getTaskName(this.taskType));

                } else if (
                    this.taskType == TASK_WPAPI_TCP_SERVER || this.taskType == TASK_WPAPI_TLS_SERVER ||
                    this.taskType == TASK_WPAPI_TCP_CLIENT || this.taskType == TASK_WPAPI_TCP_UDP || this.taskType == TASK_STOP_FFMPEG ||
                    this.taskType == TASK_STOP_FFPLAY || this.taskType == TASK_STOP_FFMPEG2 || this.taskType == TASK_STOP_FFPLAY2 ||
                    this.taskType == TASK_FFMPEG_STDOUT || this.taskType == TASK_FFMPEG_STDERR || this.taskType == TASK_FFPLAY_STDOUT ||
                    this.taskType == TASK_FFPLAY_STDERR
                ) {

                    this.engine.registerThread("MAsyncTask_" + this.getTaskName(this.taskType));
                }

                if (this.engine.logLevel >= 5) {

                    // The start line for a text write leaves out stringParam1, the first argument
                    // of writeTextFile, and prints stringParam2 only.
                    if (this.taskType == TASK_WRITE_TEXT_FILE) {

                        this.engine.log(5, "EVENT,async task start " + this.getTaskName(this.taskType) + " (pb: " + PhoneCore.boolToStr(this.playbackFlag) + " pi1: " + PhoneCore.intToStr(this.intParam1) + " pi2: " + PhoneCore.intToStr(this.intParam2) + " p2: " + this.stringParam2 + ")");

                    } else {

                        this.engine.log(5, "EVENT,async task start " + this.getTaskName(this.taskType) + " (pb: " + PhoneCore.boolToStr(this.playbackFlag) + " pi1: " + PhoneCore.intToStr(this.intParam1) + " pi2: " + PhoneCore.intToStr(this.intParam2) + " p1: " + this.stringParam1 + " p2: " + this.stringParam2 + ")");
                    }
                }
            }


            // Start time for the elapsed milliseconds in the closing log.
            long t0 = PhoneCore.now();


            // A stop requested between construction and this point skips the job. finish is called
            // here because the return bypasses the call at the end of run().
            if (this.stopRequested) {

                this.finish();
                return;
            }


            switch (this.taskType) {

                case TASK_CHECK_LICENSE:

                    String stringParam1_loc = this.stringParam1;
                    this.engine.checkLicense(stringParam1_loc);
                    break;

                case TASK_CHECK_GEO:

                    this.engine.checkGeo(false);
                    break;

                case TASK_HTTP_REQ:
                    // The answer goes out as a notification of the form ANSWER,RESULT:<answer>,
                    // REQUEST:<stringParam1>,EOFANSWER. An empty answer becomes ERROR: no answers
                    // first, so the notification does not carry an empty result.
                    String answer = this.engine.httpRequest(this.stringParam1, this.stringParam2);
                    if (answer.length() < 1) {answer = "ERROR: no answers";}
                    this.lastAnswer = answer;
                    this.engine.sendNotification("ANSWER,RESULT:" + answer + ", REQUEST:" + this.stringParam1 + ",EOFANSWER");
                    this.engine.log(5, "EVENT,http async api req answer is " + answer);

                    break;

                case TASK_API_REQ:
                    // An empty answer becomes noneexists before the notification and the contact
                    // check. No contact can then match, because a match needs the name followed by
                    // a colon, so every contact is filed as missing.
                    String contactsAnswer = this.engine.apiRequest(this.stringParam1);
                    if (contactsAnswer.length() < 1) {contactsAnswer = "noneexists";}
                    this.engine.sendNotification("SERVERCONTACTS:" + contactsAnswer);
                    // The notification above and the contact check take the full answer; the
                    // answer kept and logged is cut to its first 100 characters.
                    this.updateContactList(contactsAnswer);
                    // Example: a 250 character answer is notified and checked in full, but
                    // lastAnswer and the log get only its first 100 characters.
                    if (contactsAnswer.length() > 100) contactsAnswer = contactsAnswer.substring(0, 100);
                    this.lastAnswer = contactsAnswer;
                    this.engine.log(5, "EVENT,api req answer is " + contactsAnswer);
                    break;

                case TASK_GET_AUDIO_CFG:
                    this.result = this.engine.getAudioConfig();
                    break;

                case TASK_REFRESH_MIXERS:
                    String pVersion = "";
                    // result becomes 1 only when refreshMixers returns non-empty text; otherwise
                    // it keeps its value, 0 for a new task.
                    if (this.engine.refreshMixers().length() > 0) {this.result = 1;}
                    break;

                case TASK_LCC_ERR_DISPLAY:
                    this.engine.displayLccError();
                    break;

                case TASK_USER_LICENSE_KEY_INPUT:
                    stringParam1_loc = this.stringParam1;
                    this.engine.handleLicenseKeyInput(stringParam1_loc);
                    break;

                // Tracks the lookup in two engine places: pendingSrvLookups counts running SRV
                // lookups, and dnsLookupList gets a marker s+<thread id>+<domain>; that is removed
                // when the lookup ends. For thread 42 and domain example.org the marker is
                // s+42+example.org;, and the thread id keeps two concurrent lookups of the same
                // domain apart.
                case TASK_DNSLOOKUP_SRV:
                    if (this.stringParam1 != null && this.stringParam1.length() >= 1) {

                        this.engine.pendingSrvLookups++;

                        boolean dnsSRVForced = false;
                        // Only the exact lowercase word forced sets the forced flag passed to
                        // lookupSrv.
                        if (this.stringParam2.equals("forced")) {dnsSRVForced = true;}
                        String lookupMarker = "s+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + this.stringParam1 + ";";

                        // The append here and the removal after the lookup both hold the engine
                        // lock, so lookup tasks on other threads cannot lose each other's edits to
                        // the list. The contains check looks for the marker preceded by a
                        // semicolon.
                        synchronized (this.engine) {
                            if (!this.engine.dnsLookupList.contains(";" + lookupMarker)) {
                                this.engine.dnsLookupList = this.engine.dnsLookupList + lookupMarker;
                            }
                        }

                        String dnsResult = this.engine.lookupSrv(this.stringParam1, dnsSRVForced, this.intParam1);

                        // A null or empty result is stored as -, so lastSrvResult gets non-empty
                        // text.
                        if (dnsResult == null || dnsResult.length() < 1) {dnsResult = "-";}
                        this.lastAnswer = dnsResult;
                        // At level 5 each result is logged except for one fixed domain, whose
                        // results appear only from level 7.
                        if (this.engine.logLevel >= 5 && (this.engine.logLevel >= 7 || !this.stringParam1.equalsIgnoreCase("dns.vendor.example"))) {
                            this.engine.log(5, "EVENT,async task dns srv finished for " + this.stringParam1 + ": " + dnsResult);
                        }

                        // This decrement happens only while the counter is positive, so it never
                        // takes the counter below zero.
                        if (this.engine.pendingSrvLookups > 0) {this.engine.pendingSrvLookups--;}

                        // srvResultReady is set after the domain and result it refers to.
                        this.engine.lastSrvDomain = this.stringParam1;
                        this.engine.lastSrvResult = dnsResult;
                        this.engine.srvResultReady = 1;
                        synchronized (this.engine) {
                            this.engine.dnsLookupList = this.engine.replaceString(this.engine.dnsLookupList, lookupMarker, "");
                        }

                    } else {

                        this.engine.log(5, "EVENT,async task no dns lookup parameter a");
                    }

                    break;

                case TASK_DNSLOOKUP_A:
                    if (this.stringParam1 != null && this.stringParam1.length() >= 1) {

                        // Same bookkeeping as the SRV case, with an a+ marker and pendingALookups.
                        // A dnsResolverMode other than 0 sends the lookup to lookupAAlt instead of
                        // lookupA.
                        this.engine.pendingALookups++;

                        boolean dnsAForced = false;
                        if (this.stringParam2.equals("forced")) {dnsAForced = true;}
                        String lookupMarker = "a+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + this.stringParam1 + ";";

                        synchronized (this.engine) {
                            if (!this.engine.dnsLookupList.contains(";" + lookupMarker)) {
                                this.engine.dnsLookupList = this.engine.dnsLookupList + lookupMarker;
                            }
                        }

                        String dnsResult = "";

                        if (this.engine.dnsResolverMode != 0) {

                            dnsResult = this.engine.lookupAAlt(this.stringParam1, dnsAForced, this.intParam1);

                        } else {

                            dnsResult = this.engine.lookupA(this.stringParam1, dnsAForced, this.intParam1);
                        }

                        if (dnsResult == null || dnsResult.length() < 1) {dnsResult = "-";}
                        this.lastAnswer = dnsResult;
                        if (this.engine.logLevel >= 5 && (this.engine.logLevel >= 7 || !this.stringParam1.equalsIgnoreCase("dns.vendor.example"))) {
                            this.engine.log(5, "EVENT,async task dns a finished for " + this.stringParam1 + ": " + dnsResult);
                        }

                        if (this.engine.pendingALookups > 0) {this.engine.pendingALookups--;}

                        this.engine.lastADomain = this.stringParam1;
                        this.engine.lastAResult = dnsResult;
                        this.engine.aResultReady = 1;
                        synchronized (this.engine) {
                            this.engine.dnsLookupList = this.engine.replaceString(this.engine.dnsLookupList, lookupMarker, "");
                        }

                    } else {

                        this.engine.log(5, "EVENT,async task no dns lookup parameter a");
                    }

                    break;

                // Resolves through resolveAddress with the lookup type taken from stringParam2,
                // and compares the answer with the cached address read before resolving to detect
                // a server address change.
                case TASK_DNSLOOKUP_G:
                    if (this.stringParam1 != null && this.stringParam1.length() >= 1) {

                        String prevURI = this.engine.getCachedAddress(this.stringParam1, false);
                        String newURI = this.engine.resolveAddress(this.stringParam1, this.intParam1, this.engine.toLookupType(this.stringParam2), true);
                        if (newURI != null) {this.lastAnswer = newURI;}

                        // Removes ,domain, from the pending list and puts back one comma so the
                        // neighbours stay delimited: ,a.org,b.org, without b.org gives ,a.org,.
                        this.engine.pendingGLookups = this.engine.replaceString(this.engine.pendingGLookups, "," + this.stringParam1 + ",", ",");

                        // Only an answer longer than one character that passes isValidAddress
                        // counts; the domain is then appended to resolvedGDomains with a trailing
                        // comma.
                        if (newURI != null && newURI.length() > 1 && this.engine.isValidAddress(newURI)) {

                            this.engine.resolvedGDomains = this.engine.resolvedGDomains + this.stringParam1 + ",";

                            // A change is acted on only when an earlier non-empty cached address
                            // differs from the new one, the domain is a server domain, the engine
                            // is neither exiting nor terminated, and a callHandler exists.
                            if (prevURI != null && prevURI.length() > 0 && !prevURI.equals(newURI)) {

                                if (this.engine.isServerDomain(this.stringParam1)) {

                                    if (!this.engine.exiting && !this.engine.terminated) {

                                        if (this.engine.callHandler != null) {

                                            if (this.engine.logLevel >= 2) {
                                                this.engine.log(2, "EVENT,server address changed for " + this.stringParam1 + " from " + prevURI + " to " + newURI);
                                            }

                                            this.engine.updateServerAddress(this.stringParam1, newURI, true);

                                            // Backoff for restarting the stack. n is the number of
                                            // earlier changes and sinceLastChange the ms since the
                                            // previous one, 9999999 when there was none. A restart
                                            // needs n below 1 or sinceLastChange above
                                            // 60000*n*n*n, so n=1 needs over 1 minute, n=2 over 8
                                            // minutes and n=3 over 27 minutes. Both values are
                                            // read before the counter and the time below are
                                            // updated.
                                            long nLastChangeFactor = this.engine.serverChangeCount;
                                            long sinceLastChange = 9999999L;

                                            if (this.engine.lastServerChangeTime != 0L) {sinceLastChange = PhoneCore.now()-this.engine.lastServerChangeTime;}

                                            this.engine.serverChangeCount += 1L;
                                            this.engine.lastServerChangeTime = PhoneCore.now();
                                            this.engine.onServerAddressChange();
                                            PhoneCore.serverAddressChanged = true;
                                            this.engine.reconnectReason = 6;

                                            // While a registration is in progress, this waits up
                                            // to 100 slices of 100 ms, 10 seconds in all, for it
                                            // to end before deciding on a restart; a stop request,
                                            // engine termination or the thread ending cuts the
                                            // wait short.
                                            if (this.engine.registered || this.engine.registering) {

                                                if (this.engine.registering) {

                                                    int i;
                                                    for (i = 0; i < 100; i++) {

                                                        if (!this.engine.registering) {break;}
                                                        if (this.stopRequested) {break;}
                                                        if (this.engine.terminated) {break;}
                                                        if (!this.isAlive()) {break;}

                                                        Thread.sleep(100);
                                                    }
                                                }

                                                // The conditions are checked again after the wait,
                                                // since the engine may have begun exiting or a call
                                                // may have started meanwhile; this path never
                                                // restarts the stack during a call.
                                                if (!this.stopRequested && this.isAlive()) {

                                                    if (!this.engine.exiting && !this.engine.terminated) {

                                                        if (this.engine.callHandler != null) {

                                                            if (!this.engine.isInCall()) {

                                                                if (nLastChangeFactor < 1L || sinceLastChange > 60000L*nLastChangeFactor*nLastChangeFactor*nLastChangeFactor) {

                                                                    if (this.engine.logLevel >= 2) {
                                                                        this.engine.log(2, "EVENT,restart sipstack on server address change");
                                                                    }

                                                                    this.engine.callHandler.restartSipStack(true);

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else {

                        this.engine.log(5, "EVENT,async task no dns lookup parameter g");
                    }

                    break;

                case TASK_COMMON_INIT2:

                    if (this.engine != null) {

                        this.engine.commonInit2();
                    }

                    break;

                case TASK_API_STOP:

                    // Each stop and exit task clears engine after its call, so the closing log is
                    // skipped; finish still runs.
                    this.apiStop();
                    this.engine = null;
                    break;

                case TASK_API_FULL_STOP:

                    this.fullStop();
                    this.engine = null;
                    break;

                case TASK_API_EXIT:

                    this.exit();
                    this.engine = null;
                    break;

                case TASK_API_EXIT_EX:

                    this.exitEx();
                    this.engine = null;
                    break;

                case TASK_LOCAL_IP_FROM_GOOGLE:

                    // pendingLocalAddrLookups is raised for the duration of the lookup. The
                    // answer, - when empty, is stored both in lastAnswer and in the engine's
                    // address field.
                    this.engine.pendingLocalAddrLookups++;

                    String localIP = this.engine.getLocalAddressFromGoogle();

                    if (localIP == null || localIP.length() < 1) {localIP = "-";}
                    this.lastAnswer = localIP;
                    this.engine.log(6, "EVENT,async task local addr from google: " + localIP);
                    this.engine.localAddressFromGoogle = localIP;

                    this.engine.pendingLocalAddrLookups--;
                    break;

                case TASK_AUDIO_CLOSE_PLAYER:

                    // playbackFlag is passed straight to close; nothing happens when no player was
                    // set.
                    if (this.audioPlayer != null) {

                        this.audioPlayer.close(this.playbackFlag);
                    }

                    break;

                case TASK_AUDIO_CLOSE_RECORDER:

                    if (this.audioRecorder != null) {

                        this.audioRecorder.close(this.playbackFlag);
                    }

                    break;

                case TASK_START_MEDIA:

                    // Without a mediaSession this task does nothing and result stays 0. Otherwise
                    // result carries the return of startMedia for intParam1 and stringParam1.
                    if (this.mediaSession != null) {

                        this.engine.registerThread("startmedia");


                        this.result = this.mediaSession.startMedia(this.intParam1, this.stringParam1);

                    }

                    break;

                case TASK_PLAY_RINGTONE:

                    // A muted ringtone turns a start request into a stop request before ringState
                    // is set.
                    if (this.playbackFlag && this.engine.ringtoneMuted) {

                        this.playbackFlag = false;
                    }

                    if (this.playbackFlag) {ringState = 1;} else {ringState = 0;}


                    boolean outgoingCallMode = false;

                    // Only the word outgoingcall, in any case, selects outgoing-call mode; an
                    // empty stringParam2 skips the comparison.
                    if (this.stringParam2.length() > 0) {
                        if (this.stringParam2.equalsIgnoreCase("outgoingcall")) {outgoingCallMode = true;}
                    }

                    // Without the quarivia object nothing plays, and ringState keeps its new
                    // value: 1 for a start, 0 for a stop.
                    if (this.engine.quarivia != null) {

                        this.engine.quarivia.PlayRingToneInner(this.playbackFlag, this.intParam1, outgoingCallMode);

                        if (this.playbackFlag) {

                            if (ringState == 0) {

                                if (this.engine.logLevel >= 5) {
                                    this.engine.log(5, "EVENT,ring stopped while start finished. Stopping again");
                                }

                                this.engine.quarivia.PlayRingToneInner(false, this.intParam1, outgoingCallMode);
                            }

                            ringState = -1;
                        }
                    }

                    break;

                case TASK_WPAPI_TCP_SERVER:

                    // The WPAPI tasks run the wpapi call on this thread; the TCP and TLS server
                    // tasks differ only in the argument, 2 or 4.
                    this.engine.quarivia.wpapi.startServer(2);
                    break;

                case TASK_WPAPI_TLS_SERVER:

                    this.engine.quarivia.wpapi.startServer(4);
                    break;

                case TASK_WPAPI_TCP_CLIENT:

                    this.engine.quarivia.wpapi.startTcpClient();
                    break;

                case TASK_WPAPI_TCP_UDP:

                    this.engine.quarivia.wpapi.startTcpUdp();
                    break;

                case TASK_WPAPI_SRV_TCP_CLIENT:

                    // Passes this task itself, with intParam1 and the socket that must have been
                    // set before start().
                    this.engine.quarivia.wpapi.handleClient(this, this.intParam1, this.socket);

                    break;

                case TASK_TLS_CERT_DOWNLOAD:

                    this.engine.downloadTlsCert(false);
                    break;

                case TASK_WRITE_TEXT_FILE:

                    // fileWriteTask points to this task while the write runs and is cleared
                    // afterwards. The entry ,<stringParam2>, is removed from pendingFileWrites
                    // under the engine lock, since other threads edit that list too.
                    this.engine.fileWriteTask = this;
                    this.engine.writeTextFile(this.stringParam1, this.stringParam2, this.playbackFlag);

                    synchronized(this.engine) {
                        this.engine.pendingFileWrites = this.engine.replaceString(this.engine.pendingFileWrites, "," + this.stringParam2 + ",", "");
                    }

                    this.engine.fileWriteTask = null;
                    break;

                case TASK_WRITE_BINARY_FILE:

                    // Binary writes use stringParam1 both as the third argument of writeBinaryFile
                    // and as the pendingFileWrites key, with data and intParam1 as the first two
                    // arguments.
                    this.engine.fileWriteTask = this;
                    this.engine.writeBinaryFile(this.data, this.intParam1, this.stringParam1);

                    synchronized(this.engine) {
                        this.engine.pendingFileWrites = this.engine.replaceString(this.engine.pendingFileWrites, "," + this.stringParam1 + ",", "");
                    }

                    this.engine.fileWriteTask = null;
                    break;

                case TASK_START_FFMPEG:

                    // Builds an ffmpeg command from a template, sends a VIDEO,START notification
                    // with the chosen settings and, unless videoMode is 3, launches the process.
                    // ffmpegState is 3 while preparing, then 4 when the process is alive or 2 when
                    // the launch fails.
                    if (this.engine.logLevel >= 5) {
                        this.engine.log(5, "EVENT,start ffmpeg on line: " + PhoneCore.intToStr(this.intParam1));
                    }


                    // Earlier readers and any earlier process are cleared first, so the engine
                    // fields hold at most one ffmpeg process. Clearing the reader fields also
                    // makes older reader tasks leave at their next null check.
                    if (this.engine.ffmpegStdout != null) {
                        try {this.engine.ffmpegStdout.close();} catch (Throwable t) {}
                        this.engine.ffmpegStdout = null;
                    }
                    if (this.engine.ffmpegStderr != null) {
                        try {this.engine.ffmpegStderr.close();} catch (Throwable t) {}
                        this.engine.ffmpegStderr = null;
                    }

                    if (this.engine.ffmpegProcess != null) {
                        try {if (this.engine.isProcessAlive(this.engine.ffmpegProcess)) {this.engine.killProcess(this.engine.ffmpegProcess);}} catch (Throwable t) {}
                        this.engine.ffmpegProcess = null;
                    }


                    // State 3 marks the command as being prepared; the launch result below
                    // replaces it.
                    this.engine.ffmpegState = 3;


// codec selection procedure
                    int codec = this.engine.getVideoCodecId(this.engine.videoSendCodecs);
                    // codec is the payload number written into VPAYLOAD and the notification,
                    // while payloadtype is the internal code that picks the encoder below.
                    int payloadtype = this.engine.getVideoCodecType(this.engine.videoSendCodecs);


                    // Falls back through the send port, the port setting, the default port and
                    // finally a random port, treating anything below 6 as unset. An odd random
                    // port is bumped to the next even number, so 15033 becomes 15034.
                    if (this.engine.videoSendPort < 6) {this.engine.videoSendPort = this.engine.videoPortSetting;}
                    if (this.engine.videoSendPort < 6) {this.engine.videoSendPort = this.engine.videoDefaultPort;}
                    if (this.engine.videoSendPort < 6) {

                        this.engine.videoSendPort = this.engine.randomInt(15020, 16000);
                        if (this.engine.videoSendPort%2 != 0) {this.engine.videoSendPort++;}
                    }


                    if (this.engine.videoEndpoint == null && this.engine.logLevel > 3) {
                        this.engine.log(3, "WARNING,video ep is null on recording");
                    }


                    // The placeholders in this template are filled by the replace chain further
                    // down. A non-empty camera or screen command from the engine replaces the
                    // whole template when videoSource is 3 or 4.
                    String ffmpeg_args_tpl = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";

                    if (this.engine.videoSource == 3 && this.engine.ffmpegCameraCmd.length() > 0) {

                        ffmpeg_args_tpl = this.engine.ffmpegCameraCmd;

                    } else if (this.engine.videoSource == 4 && this.engine.ffmpegScreenCmd.length() > 0) {

                        ffmpeg_args_tpl = this.engine.ffmpegScreenCmd;
                    }


                    // These parts are templates themselves: they are pasted in for VGENERAL,
                    // VDEVICEALL, VPROCESSING, VSDP and VRTP and carry further placeholders, such
                    // as VFPS, VDEVICENAME or VTARGETIP, that later replace calls fill.
                    String ffvidcmdbase1 = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    String ffvidcmdbase4 = "-f VDEVICETYPE VDEVICEINPUT";
                    String ffvidcmdbase1prepr = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
                    String ffvidcmdbase1prepr2 = "-f rtp";
                    String ffvidcmdbase2 = "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
                    String ffdevicetype = "dshow";
                    String ffvidcmdbase5 = "-i video=\"VDEVICENAME\"";
                    String deviceName = this.engine.videoDeviceName;
                    String targetIP = this.engine.videoRemoteIp;
                    int targetPort = this.engine.videoSendPort;

                    int fps = 25;
                    int crf = 23;
                    int qscale = 10;
                    int avgKbps = 1000;
                    int maxKbps = avgKbps*2;
                    int maxWidth = 1280;
                    int maxHeight = 720;
                    // A scale height of -2 tells ffmpeg's scale filter to keep the aspect ratio
                    // with an even height. A configured height replaces it further down.
                    String scaleHeight = "-2";

                    String codec_string = "h264";
                    String codec_params = "";

                    String profile = "main";
                    String pixel_fmt = "yuv420p";
                    String level = "4.1";
                    String level_extra = "";
                    String camera2Name = "";


                    // With videoMode 3, endpoint mode 0 and an endpoint, the target IP and port
                    // come from the endpoint's send address, with the configured port passed to
                    // getPortPart as the fallback.
                    if (this.engine.videoMode == 3 && this.engine.videoEndpointMode == 0 && this.engine.videoEndpoint != null) {

                        String sendAddress = this.engine.videoEndpoint.getVideoSendAddress();
                        targetIP = this.engine.getHostPart(sendAddress);
                        targetPort = this.engine.getPortPart(sendAddress, targetPort);
                    }

                    if (this.engine.videoEndpoint != null) {

                        // camera2Name is the endpoint's description of the codec and goes out as
                        // the last notification field.
                        camera2Name = this.engine.videoEndpoint.mediaInfo.getCodecDescription(codec);
                    }


                    boolean sdpRecEnabled = false;
                    // An SDP file is written beside the stream in test mode or above log level 5.
                    if (this.engine.videoTestMode > 0 || this.engine.logLevel > 5) {sdpRecEnabled = true;}

                    if (sdpRecEnabled) {
                        ffvidcmdbase1prepr2 = ffvidcmdbase1prepr2 + " -sdp_file \"" + this.engine.workingDir + this.engine.dirSeparator + "video_rec.sdp\"";
                    }



                    // Test mode replaces the whole device part with a file input, so VDEVICETYPE
                    // and VDEVICEINPUT no longer occur in the command.
                    if (this.engine.videoTestMode > 0) {
                        ffvidcmdbase4 = "-i movie.mkv";
                    }

                    // Internal codes pick the encoder and its option template: -1020 h264, -1029
                    // libx265, -1025 vp8, -1028 vp9, -1022 h263, -1023 h261, -1024 theora, -1021
                    // libxvid, -1027 mpeg2video. Any other code keeps h264 with no codec options.
                    if (payloadtype == -1020) {

                        codec_string = "h264";
                        codec_params = "-x264-params keyint=60 -profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";

                        // For h264, packetization mode 0, parsed with 1 as the default, adds
                        // -rtpflags h264_mode0 in front of the RTP output part.
                        if (PhoneCore.parseInt(this.engine.getPacketizationMode(this.engine.videoEndpoint, codec), 1) == 0) {
                            ffvidcmdbase2 = "-rtpflags h264_mode0 " + ffvidcmdbase2;
                        }

                    } else if (payloadtype == -1029) {

                        codec_string = "libx265";
                        codec_params = "-x265-params keyint=60 -profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";

                    } else if (payloadtype == -1025) {

                        codec_string = "vp8";
                        codec_params = "-crf VCRF -b:v VBANDWIDTHk";

                    } else if (payloadtype == -1028) {

                        codec_string = "vp9";
                        codec_params = "-crf VCRF -b:v VBANDWIDTHk";

                    } else if (payloadtype == -1022) {

                        codec_string = "h263";
                        codec_params = "";

                    } else if (payloadtype == -1023) {

                        codec_string = "h261";
                        codec_params = "";

                    } else if (payloadtype == -1024) {

                        codec_string = "theora";
                        codec_params = "";

                    } else if (payloadtype == -1021) {

                        codec_string = "libxvid";
                        codec_params = "-qscale:v VQSCALE";

                    } else if (payloadtype == -1027) {

                        codec_string = "mpeg2video";
                        codec_params = "-qscale:v VQSCALE";
                    }


                    // Quality tiers: 1-2 give 176x144 at 5 fps, 3-4 give 320x240 at 10 fps, 5-6
                    // give 640x480 at 18 fps, 10 gives 1600x1200, 11-12 give 1920x1080, 13-17 give
                    // 2560x1440, and 18 and up give 3840x2160. Values 7, 8 and 9, zero and
                    // negatives take the 1280x720, 24 fps, 2000 kbps default instead, so the <=10
                    // tier is reached only by 10.
                    int quality = this.engine.getVideoQuality(this.engine.videoEndpoint, codec);


                    if (quality >= 1 && quality != 7 && quality != 8 && quality != 9) {

                        if (quality <= 2) {

                            avgKbps = 192;
                            maxWidth = 176;
                            maxHeight = 144;
                            fps = 5;
                            crf = 40;
                            qscale = 20;
                            profile = "baseline";
                            pixel_fmt = "yuv420p";
                            level = "1.1";

                        } else if (quality <= 4) {

                            avgKbps = 192;
                            maxWidth = 320;
                            maxHeight = 240;
                            fps = 10;
                            crf = 38;
                            qscale = 18;
                            profile = "baseline";
                            pixel_fmt = "yuv420p";
                            level = "1.2";

                        } else if (quality < 9) {

                            avgKbps = 800;
                            maxWidth = 640;
                            maxHeight = 480;
                            fps = 18;
                            crf = 35;
                            qscale = 16;
                            profile = "baseline";
                            pixel_fmt = "yuv420p";
                            level = "2.2";

                        } else if (quality <= 10) {

                            avgKbps = 3000;
                            maxWidth = 1600;
                            maxHeight = 1200;
                            fps = 25;
                            crf = 24;
                            qscale = 10;
                            profile = "high";
                            pixel_fmt = "yuv420p";
                            level = "4.2";

                        } else if (quality <= 12) {

                            avgKbps = 5000;
                            maxWidth = 1920;
                            maxHeight = 1080;
                            fps = 30;
                            crf = 22;
                            qscale = 8;
                            profile = "high";
                            pixel_fmt = "yuv420p";
                            level = "4.2";

                        } else if (quality <= 17) {

                            avgKbps = 8000;
                            maxWidth = 2560;
                            maxHeight = 1440;
                            fps = 30;
                            crf = 20;
                            qscale = 6;
                            profile = "high";
                            pixel_fmt = "yuv420p";
                            level = "5.1";

                        } else {

                            avgKbps = 11000;
                            maxWidth = 3840;
                            maxHeight = 2160;
                            fps = 30;
                            crf = 18;
                            qscale = 4;
                            profile = "high";
                            pixel_fmt = "yuv420p";
                            level = "6.2";
                        }

                    } else {

                        avgKbps = 2000;
                        maxWidth = 1280;
                        maxHeight = 720;
                        fps = 24;
                        crf = 28;
                        qscale = 14;

                        // In the default tier h264ProfileMode 7 selects baseline, 8 main, and any
                        // other value high.
                        if (this.engine.h264ProfileMode == 7) {

                            profile = "baseline";

                        } else if (this.engine.h264ProfileMode == 8) {

                            profile = "main";

                        } else {

                            profile = "high";
                        }

                        pixel_fmt = "yuv420p";
                        level = "4.1";
                    }


                    // For h264, a profile-level-id from the SDP that parses replaces the tier's
                    // profile, pixel format and level, and non-empty engine settings override
                    // those again. The order is tier, then SDP, then settings; level_extra comes
                    // only from the SDP.
                    if (payloadtype == -1020) {

                        String sdp_profile_str = this.engine.getProfileLevelId(this.engine.videoEndpoint, codec, false);

                        if (this.engine.parseProfileLevelId(sdp_profile_str)) {

                            profile = this.engine.parsedProfile;
                            pixel_fmt = this.engine.parsedPixelFormat;
                            level = this.engine.parsedLevel;
                            level_extra = this.engine.parsedLevelExtra;
                        }


                        if (this.engine.h264Profile.length() > 0) {

                            profile = this.engine.h264Profile;
                        }

                        if (this.engine.h264PixelFormat.length() > 0) {

                            pixel_fmt = this.engine.h264PixelFormat;
                        }

                        if (this.engine.h264Level.length() > 0) {

                            level = this.engine.h264Level;
                        }
                    }


                    // Endpoint limits can only lower the tier values: a maxBW of 500 against a
                    // tier of 800 gives 500, while 0 or a higher limit keeps 800. An fps limit
                    // counts only from 3 up.
                    int maxBW = this.engine.getMaxVideoBandwidth(this.engine.videoEndpoint, codec);

                    if (maxBW > 0) {

                        if (maxBW < avgKbps) {

                            avgKbps = maxBW;
                        }
                    }

                    int maxfps = this.engine.getMaxVideoFps(this.engine.videoEndpoint, codec);

                    if (maxfps >= 3) {

                        if (maxfps < fps) {

                            fps = maxfps;
                        }
                    }

                    // Configured width and height override the tier. A set height also switches
                    // the scale height to the expression 'min(VHEIGH,ih)', whose VHEIGH the
                    // replace chain then fills with the number.
                    if (this.engine.videoWidth > 0) {maxWidth = this.engine.videoWidth;}
                    if (this.engine.videoHeight > 0) {

                        maxHeight = this.engine.videoHeight;
                        scaleHeight = "'min(VHEIGH,ih)'";
                    }


                    // Maps the engine log level to ffmpeg's -loglevel: above 10 debug, 9-10
                    // verbose, 6-8 info, 5 info only in test mode, 4-5 warning, 2-3 error, 1 and
                    // below quiet.
                    String loglevelstr = "warning";

                    if (this.engine.logLevel > 10) {
                        loglevelstr = "debug";
                    } else if (this.engine.logLevel > 8) {
                        loglevelstr = "verbose";
                    } else if (this.engine.logLevel > 5) {
                        loglevelstr = "info";
                    } else if (this.engine.logLevel >= 5 && this.engine.videoTestMode > 0) {
                        loglevelstr = "info";
                    } else if (this.engine.logLevel > 3) {
                        loglevelstr = "warning";
                    } else if (this.engine.logLevel > 1) {
                        loglevelstr = "error";
                    } else {
                        loglevelstr = "quiet";
                    }


                    // Capture input format by platform: avfoundation on macOS, v4l2 on Linux,
                    // dshow otherwise.
                    if (this.engine.isMac()) {

                        ffdevicetype = "avfoundation";

                    } else if (PhoneCore.isLinux()) {

                        ffdevicetype = "v4l2";
                    }


                    // Screen capture uses a fixed device per platform; on platforms other than
                    // Windows and macOS it also switches the input format to x11grab.
                    if (this.engine.videoSource == 4) {

                        if (PhoneCore.isWindows()) {
                            deviceName = "screen-capture-recorder";
                        } else if (this.engine.isMac()) {
                            deviceName = "0";
                        } else {
                            ffdevicetype = "x11grab";
                            deviceName = ":0.0+100,200";
                        }

                    } else {

                        // A camera with no name or named default is resolved only outside test
                        // mode. On Windows the first listed device is taken, and if none is listed
                        // the whole device part becomes vfwcap input 0. macOS uses default. Other
                        // platforms replace the input part with /dev/video0, so the name is not in
                        // the command.
                        if ((deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) && this.engine.videoTestMode < 1) {

                            if (PhoneCore.isWindows()) {
                                String deviceList = this.engine.listVideoDevices(1, false);
                                String camera1Name = this.engine.firstToken(deviceList, "\r\n", true).trim();

                                if (this.engine.logLevel >= 5) {
                                    this.engine.log(5, "EVENT,video device found as " + camera1Name + " (" + this.engine.replaceSubstring(deviceList, "\r\n", ",", true) + ")");
                                }

                                if (camera1Name.length() > 0) deviceName = camera1Name;
                                if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) {
                                    ffvidcmdbase4 = "-f vfwcap -i 0";
                                }

                            } else if (this.engine.isMac()) {

                                deviceName = "default";

                            } else {

                                ffvidcmdbase5 = "-i /dev/video0";
                            }
                        }

                    }


                    // Order matters because some placeholders are prefixes of others and inserted
                    // parts contain more placeholders. VCODECPARAMS is replaced before VCODEC and
                    // VHEIGHSTR before VHEIGH, and the device, processing, SDP and RTP parts are
                    // inserted before the values inside them are filled. The joined
                    // H264_LEVELH264_EXTRA ends up as the level followed by the extra, so 4.1 with
                    // an empty extra gives -level:v 4.1.
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("FFMPEGPATH", this.engine.getFfmpegPath(true, false));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VGENERAL", ffvidcmdbase1);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VDEVICEALL", ffvidcmdbase4);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VCODECPARAMS", codec_params);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VPROCESSING", ffvidcmdbase1prepr);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VSDP", ffvidcmdbase1prepr2);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VRTP", ffvidcmdbase2);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VDEVICETYPE", ffdevicetype);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VDEVICEINPUT", ffvidcmdbase5);
                    // Device names sit inside double quotes, so quotedArgText keeps their spaces
                    // but drops quotes, backslashes and control characters. Plain values such as
                    // the IP, profile and level go through argToken, which drops whitespace as
                    // well.
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VDEVICENAME", quotedArgText(deviceName));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VCODECPARAMS", codec_params);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VTARGETIP", argToken(targetIP));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VTARGETPORT", PhoneCore.intToStr(targetPort));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VCODEC", codec_string);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VPAYLOAD", PhoneCore.intToStr(codec));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("H264_PROFILE", argToken(profile));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("H264_PIXELFORMAT", argToken(pixel_fmt));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("H264_LEVEL", argToken(level));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("H264_EXTRA", argToken(level_extra));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VFPS", PhoneCore.intToStr(fps));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VCRF", PhoneCore.intToStr(crf));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VQSCALE", PhoneCore.intToStr(qscale));
                    // Bandwidth is given in kbps, with the k suffix coming from the template, and
                    // the buffer size is twice that, so 800 gives -maxrate 800k -bufsize 1600k.
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VBANDWIDTH", PhoneCore.intToStr(avgKbps));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VBUFFSIZE", PhoneCore.intToStr(avgKbps*2));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VWIDTH", PhoneCore.intToStr(maxWidth));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VHEIGHSTR", scaleHeight);
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("VHEIGH", PhoneCore.intToStr(maxHeight));
                    ffmpeg_args_tpl = ffmpeg_args_tpl.replace("LOGLEVEL", loglevelstr);


                    this.engine.log(5, "EVENT,ffmpeg video cmd: " + ffmpeg_args_tpl);

                    // localPort is the line from intParam1, replaced by the endpoint's line when
                    // intParam1 is below 1.
                    int localPort = this.intParam1;

                    if (this.engine.videoEndpoint != null) {

                        if (this.intParam1 < 1) {localPort = this.engine.videoEndpoint.line;}
                        this.engine.log(5, "EVENT,video endpoint is line: " + PhoneCore.intToStr(localPort) + " call-id: " + this.engine.videoEndpoint.callId);

                    } else {

                        this.engine.log(5, "EVENT,video endpoint is null");
                    }

                    // The notification starts with 4 for screen capture and 3 otherwise, then the
                    // line, peer, target, codec and quality, the chosen and maximum bandwidth and
                    // fps, the size, the h264 details and fmtp. Three peer fields follow, empty
                    // unless the endpoint mode is below 1, then the device names, each field
                    // ending in a comma.
                    int videoSourceType = 3;
                    if (this.engine.videoSource == 4) {videoSourceType = 4;}

                    String callinfo = "VIDEO,START," + PhoneCore.intToStr(videoSourceType) + ",";
                    callinfo += PhoneCore.intToStr(localPort) + ",";
                    callinfo += this.engine.videoPeer + ",";
                    callinfo += targetIP + ",";
                    callinfo += PhoneCore.intToStr(targetPort) + ",";
                    callinfo += this.engine.getCodecName(payloadtype) + ",";

                    callinfo += PhoneCore.intToStr(codec) + ",";
                    callinfo += PhoneCore.intToStr(quality) + ",";
                    callinfo += PhoneCore.intToStr(avgKbps) + ",";
                    callinfo += PhoneCore.intToStr(this.engine.getMaxVideoBandwidth(this.engine.videoEndpoint, codec)) + ",";
                    callinfo += PhoneCore.intToStr(fps) + ",";
                    callinfo += PhoneCore.intToStr(this.engine.getMaxVideoFps(this.engine.videoEndpoint, codec)) + ",";
                    callinfo += PhoneCore.intToStr(maxWidth) + ",";
                    callinfo += PhoneCore.intToStr(maxHeight) + ",";

                    callinfo += this.engine.getProfileLevelId(this.engine.videoEndpoint, codec, false) + ",";
                    callinfo += profile + ",";
                    callinfo += pixel_fmt + ",";
                    callinfo += level + ",";
                    callinfo += this.engine.getPacketizationMode(this.engine.videoEndpoint, codec) + ",";

                    String fmtp = this.engine.getFmtp(this.engine.videoEndpoint, codec);
                    // An fmtp of exactly in-band-parameter-sets=1 is sent as an empty field.
                    if (fmtp.equals("in-band-parameter-sets=1")) {fmtp = "";}
                    callinfo += fmtp + ",";


                    if (this.engine.videoEndpoint != null && this.engine.videoEndpointMode < 1) {

                        callinfo += this.engine.videoEndpoint.peerAddress + ",";
                        callinfo += this.engine.videoEndpoint.peerName + ",";
                        callinfo += this.engine.videoEndpoint.mediaInfo.details + ",";

                    } else {

                        callinfo += ",,,";
                    }

                    callinfo += deviceName + ",";
                    callinfo += camera2Name + ",";

                    this.engine.sendNotification(callinfo);


                    // In videoMode 3 the notification goes out and recording is marked active, but
                    // no process is launched.
                    if (this.engine.videoMode == 3) {

                        this.engine.videoRecordingActive = true;
                        this.engine.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
                        break;
                    }

                    // splitArgs turns the command string into the argument array for exec. With a
                    // live process the state becomes 4, and only from log level 5 do the stdout
                    // and stderr reader tasks start; the stdout reader is what starts a stop when
                    // ffmpeg exits by itself.
                    String[] args = this.engine.splitArgs(ffmpeg_args_tpl);
                    this.engine.ffmpegProcess = Runtime.getRuntime().exec(args);

                    if (this.engine.isProcessAlive(this.engine.ffmpegProcess)) {

                        this.engine.ffmpegState = 4;

                        this.engine.videoRecordingActive = true;

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,ffmpeg video recording started");

                            new MAsyncTask(this.engine, TASK_FFMPEG_STDOUT, this.intParam1);
                            new MAsyncTask(this.engine, TASK_FFMPEG_STDERR, this.intParam1);
                        }

                    } else {

                        // A launch that gave no live process is destroyed and cleared, and state 2
                        // is left in the engine.
                        if (this.engine.ffmpegProcess != null) {
                            try {this.engine.ffmpegProcess.destroy();} catch (Throwable t) {}
                            this.engine.ffmpegProcess = null;
                        }

                        this.engine.ffmpegState = 2;

                        if (this.engine.logLevel >= 2) {
                            this.engine.log(2, "WARNING,ffmpeg failed to start video record");
                        }
                    }

                    break;

                // Stops recording. State 1 is set first, which keeps the stdout reader from
                // starting another stop when its stream closes. A VIDEO,STOP notification with
                // source type, line and peer follows; outside videoMode 3 come the quit keys to a
                // live process, the reader close and the destroy.
                case TASK_STOP_FFMPEG:

// stop ffmpeg
                    this.engine.ffmpegState = 1;

                    this.engine.ffmpegQuitSent = false;
                    this.engine.videoRecordingActive = false;

                    String localAreaVideoStop = "VIDEO,STOP,";

                    int wh = 3;
                    if (this.engine.videoSource == 4) {wh = 4;}


                    localAreaVideoStop += PhoneCore.intToStr(wh) + ",";

                    localAreaVideoStop += PhoneCore.intToStr(this.intParam1) + ",";
                    localAreaVideoStop += this.engine.videoPeer + ",";

                    this.engine.sendNotification(localAreaVideoStop);

                    if (this.engine.videoMode == 3) {

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,video recording stop on line: " + PhoneCore.intToStr(this.intParam1));
                        }

                        break;
                    }

                    if (this.engine.logLevel >= 5 && this.engine.ffmpegProcess != null) {
                        this.engine.log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneCore.intToStr(this.intParam1));
                    }

                    // The process is held in a local before the second stop task starts, because
                    // that task clears the engine field after its pause.
                    Process lp = this.engine.ffmpegProcess;


                    if (this.engine.isProcessAlive(lp)) {

                        try {

                            // The second stop task starts before the keys are written and keeps
                            // its own clock: after 700 ms, plus 1200 ms when a quit was sent, it
                            // kills whatever process is still in the engine field.
                            new MAsyncTask(this.engine, TASK_STOP_FFMPEG2);

                            BufferedWriter ffstopper = new BufferedWriter(new OutputStreamWriter(lp.getOutputStream()));

                            if (ffstopper != null) {

                                // ask the process to quit: 'q', then ESC and Ctrl+C
                                ffstopper.write("q");
                                this.engine.ffmpegQuitSent = true;
                                ffstopper.flush();
                                int cr = 27;

                                ffstopper.write(cr);
                                ffstopper.flush();
                                cr = 3;

                                ffstopper.write(cr);
                                ffstopper.flush();
                                ffstopper.close();
                                ffstopper = null;
                            }

                        } catch (Throwable t) {}
                    }

                    // Readers are detached from the engine before they are closed, which makes the
                    // reader loops leave at their next null check.
                    BufferedReader br = this.engine.ffmpegStdout;
                    this.engine.ffmpegStdout = null;
                    if (br != null) {try {br.close();} catch (Throwable t) {} br = null;}
                    br = this.engine.ffmpegStderr;
                    this.engine.ffmpegStderr = null;
                    if (br != null) {try {br.close();} catch (Throwable t) {} br = null;}

                    this.engine.ffmpegState = 0;
                    if (lp != null) {

                        try {

                            // After a quit was sent, waitWhileAlive on this task's own thread is a
                            // pause of up to 2 seconds before destroy; without a quit the process
                            // is destroyed at once.
                            if (this.engine.ffmpegQuitSent) {
                                boolean waitResult = this.waitWhileAlive(2000);
                            }

                            lp.destroy();

                        } catch (Throwable t) {lp = null;}
                    }

                    this.engine.ffmpegProcess = null;

                    break;

                // Backstop for TASK_STOP_FFMPEG: it pauses, takes the process and readers off the
                // engine, kills the process if it is still alive, closes the readers and finally
                // calls killProcessesByName for ffmpeg.
                case TASK_STOP_FFMPEG2:

                    if (this.engine.logLevel >= 5 && this.engine.ffmpegProcess != null) {
                        this.engine.log(5, "EVENT,ffmpeg video recording stop2");
                    }

                    // A 700 ms pause, plus 1200 ms when a quit was sent, gives the quit keys time
                    // to act before anything is killed.
                    boolean waitResult = this.waitWhileAlive(700);

                    if (this.engine.ffmpegQuitSent) {

                        waitResult = this.waitWhileAlive(1200);
                    }

                    br = this.engine.ffmpegStdout;
                    this.engine.ffmpegStdout = null;

                    BufferedReader br2 = this.engine.ffmpegStderr;
                    this.engine.ffmpegStderr = null;

                    Process p = this.engine.ffmpegProcess;
                    this.engine.ffmpegProcess = null;
                    this.engine.ffmpegState = 0;

                    if (p != null) {

                        if (this.engine.isProcessAlive(p)) {

                            try {

                                if (this.engine.ffmpegQuitSent) {
                                    waitResult = this.waitWhileAlive(1200);
                                }

                                this.engine.killProcess(p);

                            } catch (Throwable t) {p = null;}
                        }

                        p = null;
                    }

                    if (br != null) {try {br.close();} catch (Throwable t) {}}
                    if (br2 != null) {try {br2.close();} catch (Throwable t) {}}

                    this.engine.killProcessesByName("ffmpeg");

                    break;

                // Stdout reader for ffmpeg. It stores its reader in the engine so the stop tasks
                // can detach it, and logs each line from level 5.
                case TASK_FFMPEG_STDOUT:

                    if (this.engine.isProcessAlive(this.engine.ffmpegProcess)) {

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneCore.intToStr(this.intParam1));
                        }

                        this.engine.ffmpegStdout = new BufferedReader(new InputStreamReader(this.engine.ffmpegProcess.getInputStream()));
                        String s = null;
                        try {
                            // The loop ends on a stop request, engine exit, the reader being
                            // cleared by a stop task, the process ending, or end of stream.
                            while (true) {

                                if (this.stopRequested) {break;}
                                if (this.engine.exiting) {break;}
                                if(!isAlive()) {break;}
                                if (this.engine.ffmpegStdout == null) {break;}
                                if (!this.engine.isProcessAlive(this.engine.ffmpegProcess)) {break;}

                                s = this.engine.ffmpegStdout.readLine();
                                if (s == null) {break;}
                                if (this.engine.logLevel >= 5) {
                                    this.engine.log(5, "EVENT,ffmpeg: " + s);
                                }
                            }
                        } catch (Throwable t) {
                            if (this.engine != null) {
                                this.engine.logException(3, "MAsyncTask ffmpeg stdout", t);
                            }
                        }

                        if (this.engine.ffmpegStdout != null) {try {this.engine.ffmpegStdout.close();} catch (Throwable t) {} this.engine.ffmpegStdout = null;}
                        // State still 4 with a process set means no stop task has run, so ffmpeg
                        // ended by itself, and a full stop is started to reset the state and
                        // notify.
                        if (this.engine.ffmpegState == 4 && this.engine.ffmpegProcess != null) {
                            if (this.engine.logLevel >= 5) {this.engine.log(5, "EVENT,stop ffmpeg on stdout close " + PhoneCore.intToStr(this.engine.ffmpegState));}
                            new MAsyncTask(this.engine, TASK_STOP_FFMPEG, this.intParam1, this.intParam2);
                        }

                    } else {
                        // The process was already gone before reading began; the same stop starts
                        // if the state still says running.
                        if (this.engine.ffmpegState == 4 && this.engine.ffmpegProcess != null) {
                            if (this.engine.logLevel >= 5) {this.engine.log(5, "EVENT,stop ffmpeg on stdout " + PhoneCore.intToStr(this.engine.ffmpegState));}
                            new MAsyncTask(this.engine, TASK_STOP_FFMPEG, this.intParam1, this.intParam2);
                        }
                    }

                    break;

                // Same reading on the error stream, but ending here never starts a stop.
                case TASK_FFMPEG_STDERR:

                    if (this.engine.isProcessAlive(this.engine.ffmpegProcess)) {

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneCore.intToStr(this.intParam1));
                        }

                        this.engine.ffmpegStderr = new BufferedReader(new InputStreamReader(this.engine.ffmpegProcess.getErrorStream()));
                        String s = null;
                        try {
                            while (true) {

                                if (this.stopRequested) {break;}
                                if (this.engine.exiting) {break;}
                                if(!isAlive()) {break;}
                                if (this.engine.ffmpegStderr == null) {break;}
                                if (!this.engine.isProcessAlive(this.engine.ffmpegProcess)) {break;}

                                s = this.engine.ffmpegStderr.readLine();
                                if (s == null) {break;}
                                if (this.engine.logLevel >= 5) {
                                    this.engine.log(5, "EVENT,ffmpege: " + s);
                                }
                            }
                        } catch (Throwable t) {
                            if (this.engine != null) {
                                this.engine.logException(3, "MAsyncTask ffmpeg stde", t);
                            }
                        }

                        if (this.engine.ffmpegStderr != null) {try {this.engine.ffmpegStderr.close();} catch (Throwable t) {} this.engine.ffmpegStderr = null;}
                    }

                    break;

                // Starts ffplay for one of three slots chosen by intParam2: 5 uses the preview
                // fields, 6 the audio preview fields, and any other value the remote video fields.
                // A missing line is taken from the endpoint. Each slot's old readers and process
                // are cleared and its state set to 1 first.
                case TASK_START_FFPLAY:

                    if (this.engine.videoEndpoint == null && this.engine.logLevel > 3) {
                        this.engine.log(3, "EVENT,video ep is null on playback");
                    }

                    if (this.intParam1 < 1 && this.engine.videoEndpoint != null) {

                        this.intParam1 = this.engine.videoEndpoint.line;
                    }

                    if (this.engine.logLevel >= 5) {
                        this.engine.log(5, "EVENT,start ffplay on line: " + PhoneCore.intToStr(this.intParam1) + " type: " + this.engine.getFfplayTypeName(this.intParam2));
                    }

                    switch (this.intParam2) {

                        case 5:

                            this.engine.previewState = 1;

                            if (this.engine.previewStdout != null) {try {this.engine.previewStdout.close();} catch (Throwable t) {} this.engine.previewStdout = null;}
                            if (this.engine.previewStderr != null) {try {this.engine.previewStderr.close();} catch (Throwable t) {} this.engine.previewStderr = null;}
                            if (this.engine.previewProcess != null) {try {if (this.engine.isProcessAlive(this.engine.previewProcess)) {this.engine.killProcess(this.engine.previewProcess);}} catch (Throwable t) {} this.engine.previewProcess = null;}

                            break;

                        case 6:

                            this.engine.audioPreviewState = 1;

                            if (this.engine.audioPreviewStdout != null) {try {this.engine.audioPreviewStdout.close();} catch (Throwable t) {} this.engine.audioPreviewStdout = null;}
                            if (this.engine.audioPreviewStderr != null) {try {this.engine.audioPreviewStderr.close();} catch (Throwable t) {} this.engine.audioPreviewStderr = null;}
                            if (this.engine.audioPreviewProcess != null) {try {if (this.engine.isProcessAlive(this.engine.audioPreviewProcess)) {this.engine.killProcess(this.engine.audioPreviewProcess);}} catch (Throwable t) {} this.engine.audioPreviewProcess = null;}

                            break;

                        default:

                            this.engine.remoteVideoState = 1;

                            if (this.engine.remoteVideoStdout != null) {try { this.engine.remoteVideoStdout.close();} catch (Throwable t) {} this.engine.remoteVideoStdout = null;}
                            if (this.engine.remoteVideoStderr != null) {try {this.engine.remoteVideoStderr.close();} catch (Throwable t) {} this.engine.remoteVideoStderr = null;}
                            if (this.engine.remoteVideoProcess != null) {try {if (this.engine.isProcessAlive(this.engine.remoteVideoProcess)) {this.engine.killProcess(this.engine.remoteVideoProcess);}} catch (Throwable t) {} this.engine.remoteVideoProcess = null;}

                            break;
                    }


                    String ffplaycmd = "";
                    String remIP = this.engine.videoRemoteIp;
                    int remPort = this.engine.videoReceivePort;

                    // For the remote video slot under videoMode 3 with endpoint mode 0, the
                    // address comes from the endpoint's receive address, and the endpoint's own
                    // video handler is stopped and dropped.
                    if (this.engine.videoMode == 3 && this.engine.videoEndpointMode == 0 && this.engine.videoEndpoint != null && this.intParam2 < 5) {

                        String raddr = this.engine.videoEndpoint.getVideoReceiveAddress();
                        remIP = this.engine.getHostPart(raddr);
                        remPort = this.engine.getPortPart(raddr, remPort);

                        if (this.engine.videoEndpoint.videoHandler != null) {

                            try {
                                this.engine.videoEndpoint.stopVideo();
                                this.engine.videoEndpoint.videoHandler.stop();
                                this.engine.videoEndpoint.videoHandler = null;
                            } catch (Throwable t) {}
                        }
                    }


                    String deviceName2 = this.engine.videoDeviceName;
                    String loglevelstr2 = "warning";

                    if (this.engine.logLevel > 10) {
                        loglevelstr2 = "debug";
                    } else if (this.engine.logLevel > 8) {
                        loglevelstr2 = "verbose";
                    } else if (this.engine.logLevel > 5) {
                        loglevelstr2 = "info";
                    } else if (this.engine.logLevel >= 5 && this.engine.videoTestMode > 0) {
                        loglevelstr2 = "info";
                    } else if (this.engine.logLevel > 3) {
                        loglevelstr2 = "warning";
                    } else if (this.engine.logLevel > 1) {
                        loglevelstr2 = "error";
                    } else {
                        loglevelstr2 = "quiet";
                    }


                    // The preview captures the local camera with the same device rules as ffmpeg:
                    // the first Windows device with a vfwcap fallback, default on macOS,
                    // /dev/video0 elsewhere.
                    if (this.intParam2 == 5) {

                        String ffplayDeviceAll = "-f VDEVICETYPE VDEVICEINPUT";
                        String ffdevicetype2 = "dshow";
                        String ffplayDeviceInput = "-i video=\"VDEVICENAME\"";

                        if (deviceName2.length() < 1 || deviceName2.equalsIgnoreCase("default")) {

                            if (PhoneCore.isWindows()) {
                                String deviceList = this.engine.listVideoDevices(1, false);
                                String camera1Name = this.engine.firstToken(deviceList, "\r\n", true).trim();

                                if (this.engine.logLevel >= 5) {
                                    this.engine.log(5, "EVENT,video device found as " + camera1Name + " (" + this.engine.replaceSubstring(deviceList, "\r\n", ",", true) + ")");
                                }

                                if (camera1Name.length() > 0) deviceName2 = camera1Name;
                                if (deviceName2.length() < 1 || deviceName2.equalsIgnoreCase("default")) {
                                    ffplayDeviceAll = "-f vfwcap -i 0";
                                }

                            } else if (this.engine.isMac()) {

                                deviceName2 = "default";

                            } else {

                                ffplayDeviceInput = "-i /dev/video0";
                            }
                        }

                        String previewWindowTitle = this.engine.getAppTitle();
                        previewWindowTitle += " -Local video preview";
                        String ffplayTpl = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay " +
                            "-vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast " +
                            "-max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt " +
                            "-avioflags direct -probesize 32 -sync ext -analyzeduration 0 -hide_banner " +
                            "-window_title \"" + previewWindowTitle + "\" " +
                            "-an -preset ultrafast -tune zerolatency";

                        // A non-empty ffplayPreviewCmd replaces the built-in template, and the
                        // same placeholders are then filled in it.
                        if (this.engine.ffplayPreviewCmd.length() > 0) {

                            ffplayTpl = this.engine.ffplayPreviewCmd;
                        }

                        ffplaycmd = ffplayTpl.replace("VDEVICEALL", ffplayDeviceAll);
                        ffplaycmd = ffplaycmd.replace("VDEVICETYPE", ffdevicetype2);
                        ffplaycmd = ffplaycmd.replace("VDEVICEINPUT", ffplayDeviceInput);
                        ffplaycmd = ffplaycmd.replace("VDEVICENAME", quotedArgText(deviceName2));

                    } else if (this.intParam2 != 6) {

                        // Any type other than 5 and 6 plays the RTP stream described by the SDP
                        // file in the working directory, and rtp is reported as the device name.
                        deviceName2 = "rtp";
                        String sdpfilename = this.engine.workingDir + this.engine.dirSeparator + this.engine.sdpFileName;

                        // If the SDP file is missing, the engine is asked to produce it and the
                        // file is checked once more. Without it, ffplay is not started and the start
                        // has failed.
                        if (sdpfilename.length() < 2 || !this.engine.fileExists(sdpfilename)) {

                            this.engine.handleVideoRequest(null, 2, "", "play_selfcamera");

                            sdpfilename = this.engine.workingDir + this.engine.dirSeparator + this.engine.sdpFileName;
                            if (sdpfilename.length() < 2 || !this.engine.fileExists(sdpfilename)) {

                                this.engine.log(5, "WARNING,ffplay failed because no sdp found");
                                this.engine.remoteVideoState = 2;
                                break;
                            }
                        }


                        String remoteWindowTitle = this.engine.getAppTitle();
                        remoteWindowTitle += " -Remote video";

                        // The remote display name goes into the title inside double quotes, so
                        // quotedArgText strips quotes and backslashes from it.
                        if (this.engine.remoteDisplayName.length() > 0) {remoteWindowTitle += " from: " + quotedArgText(this.engine.remoteDisplayName);}

                        String ffplayTpl = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime " +
                            "-fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k " +
                            "-max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct " +
                            "-probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner " +
                            "-window_title \"" + remoteWindowTitle + "\" " +
                            "-an -preset ultrafast -tune zerolatency -reorder_queue_size 0 " +
                            "-protocol_whitelist file,rtp,udp -i SDPFILE";

                        if (this.engine.ffplayRemoteCmd.length() > 0) {

                            ffplayTpl = this.engine.ffplayRemoteCmd;
                        }

                        ffplaycmd = ffplayTpl.replace("SDPFILE", sdpfilename);
                    }


                    // LOGLEVEL and FFPLAYPATH are replaced after the template has been chosen, so
                    // custom commands can use them too.
                    ffplaycmd = ffplaycmd.replace("LOGLEVEL", loglevelstr2);
                    ffplaycmd = ffplaycmd.replace("FFPLAYPATH", this.engine.getFfmpegPath(false, false));

                    if (this.engine.logLevel >= 5) {
                        this.engine.log(5, "EVENT,ffplay video cmd: " + ffplaycmd);
                    }


                    // Codec details for the notification come from the receive codec list. The
                    // h264 profile follows the same SDP-then-settings order as the ffmpeg path,
                    // without the level extra.
                    int codec_play = this.engine.getVideoCodecId(this.engine.videoReceiveCodecs);
                    int payloadtype_play = this.engine.getVideoCodecType(this.engine.videoReceiveCodecs);
                    int quality_play = this.engine.getVideoQuality(this.engine.videoEndpoint, codec_play);

                    String profile_play = "main";
                    String pixel_fmt_play = "yuv420p";
                    String level_play = "4.1";

                    if (payloadtype_play == -1020) {

                        String sdp_profile_str = this.engine.getProfileLevelId(this.engine.videoEndpoint, codec_play, false);

                        if (this.engine.parseProfileLevelId(sdp_profile_str)) {

                            profile_play = this.engine.parsedProfile;
                            pixel_fmt_play = this.engine.parsedPixelFormat;
                            level_play = this.engine.parsedLevel;
                        }


                        if (this.engine.h264Profile.length() > 0) {

                            profile_play = this.engine.h264Profile;
                        }

                        if (this.engine.h264PixelFormat.length() > 0) {

                            pixel_fmt_play = this.engine.h264PixelFormat;
                        }

                        if (this.engine.h264Level.length() > 0) {

                            level_play = this.engine.h264Level;
                        }
                    }


                    String camera2Name_play = "";

                    if (this.engine.videoEndpoint != null) {

                        camera2Name_play = this.engine.videoEndpoint.mediaInfo.getCodecDescription(codec_play);
                    }

                    int localPort_play = -1;

                    if (this.engine.videoEndpoint != null) {localPort_play = this.engine.videoEndpoint.line;}

                    // Types below 5 are reported and kept as 2 from here on, so an intParam2 of 0
                    // becomes 2, and the reader tasks started below get that value. Only those
                    // types send the VIDEO,START notification.
                    int wh_play = 2;

                    if (this.intParam2 >= 5) {wh_play = this.intParam2;}
                    this.intParam2 = wh_play;

                    String fflog = "VIDEO,START,";
                    fflog += PhoneCore.intToStr(wh_play) + ",";
                    fflog += PhoneCore.intToStr(localPort_play) + ",";
                    fflog += this.engine.videoPeer + ",";
                    fflog += remIP + ",";
                    fflog += PhoneCore.intToStr(remPort) + ",";
                    fflog += this.engine.getCodecName(payloadtype_play) + ",";

                    fflog += PhoneCore.intToStr(codec_play) + ",";
                    fflog += PhoneCore.intToStr(quality_play) + ",";
                    fflog += PhoneCore.intToStr(this.engine.getMaxVideoBandwidth(this.engine.videoEndpoint, codec_play)) + ",";
                    // Unlike the ffmpeg notification, the chosen bandwidth and fps fields stay
                    // empty, and width and height are the engine's configured values.
                    fflog += "" + ",";
                    fflog += PhoneCore.intToStr(this.engine.getMaxVideoFps(this.engine.videoEndpoint, codec_play)) + ",";
                    fflog += "" + ",";
                    fflog += PhoneCore.intToStr(this.engine.videoWidth) + ",";
                    fflog += PhoneCore.intToStr(this.engine.videoHeight) + ",";

                    fflog += this.engine.getProfileLevelId(this.engine.videoEndpoint, codec_play, false) + ",";
                    fflog += profile_play + ",";
                    fflog += pixel_fmt_play + ",";
                    fflog += level_play + ",";
                    fflog += this.engine.getPacketizationMode(this.engine.videoEndpoint, codec_play) + ",";

                    String fmtp_play = this.engine.getFmtp(this.engine.videoEndpoint, codec_play);
                    if (fmtp_play.equals("in-band-parameter-sets=1")) {fmtp_play = "";}
                    fflog += fmtp_play + ",";

                    if (this.engine.videoEndpoint != null && this.engine.videoEndpointMode < 1) {

                        fflog += this.engine.videoEndpoint.peerAddress + ",";
                        fflog += this.engine.videoEndpoint.peerName + ",";
                        fflog += this.engine.videoEndpoint.mediaInfo.details + ",";

                    } else {

                        fflog += ",,,";
                    }

                    fflog += deviceName2 + ",";
                    fflog += camera2Name_play + ",";

                    if (this.intParam2 < 5) {

                        this.engine.sendNotification(fflog);
                    }


                    // Under videoMode 3 the slot is marked active without launching ffplay; for
                    // the preview and audio preview slots no notification has gone out either.
                    if (this.engine.videoMode == 3) {

                        switch (this.intParam2) {

                            case 5:

                                this.engine.previewActive = true;
                                break;

                            case 6:

                                this.engine.audioPreviewActive = true;
                                break;

                            default:

                                this.engine.remoteVideoActive = true;
                                break;
                        }

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,suppressing ffplay playback type " + this.engine.getFfplayTypeName(this.intParam2) + ". handled from external module");
                        }

                        break;
                    }


                    Process ffplayProcess = null;

                    if (this.engine.logLevel >= 7) {
                        this.engine.log(7, "EVENT,ffplay process starting...");
                    }

                    String[] playArgs = this.engine.splitArgs(ffplaycmd);
                    // no command (the audio preview has no built-in one) is a failed start
                    if (ffplaycmd.length() > 0) {ffplayProcess = Runtime.getRuntime().exec(playArgs);}

                    if (this.engine.isProcessAlive(ffplayProcess)) {

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,ffplay video playback started. type: " + this.engine.getFfplayTypeName(this.intParam2));
                        }

                        // On success the process is stored in its slot with state 4 and the slot
                        // marked active.
                        switch (this.intParam2) {

                            case 5:

                                this.engine.previewState = 4;
                                this.engine.previewProcess = ffplayProcess;
                                this.engine.previewActive = true;
                                break;

                            case 6:

                                this.engine.audioPreviewState = 4;
                                this.engine.audioPreviewProcess = ffplayProcess;
                                this.engine.audioPreviewActive = true;
                                break;

                            default:

                                this.engine.remoteVideoState = 4;
                                this.engine.remoteVideoProcess = ffplayProcess;
                                this.engine.remoteVideoActive = true;
                                break;
                        }

                        // At log level 1 and below the level string is quiet, so this skips the
                        // reader tasks. From level 2 both readers start, unlike ffmpeg, which
                        // needs level 5.
                        if (this.engine.logLevel <= 1 && loglevelstr2.equalsIgnoreCase("quiet")) {

                            break;
                        }

                        new MAsyncTask(this.engine, TASK_FFPLAY_STDOUT, this.intParam1, this.intParam2);
                        new MAsyncTask(this.engine, TASK_FFPLAY_STDERR, this.intParam1, this.intParam2);

                    } else {

                        if (this.engine.logLevel >= 2) {
                            this.engine.log(2, "WARNING,ffplay failed to start video play. type: " + this.engine.getFfplayTypeName(this.intParam2));
                        }

                        // A failed start leaves state 2 in the slot and drops any process that was
                        // created.
                        switch (this.intParam2) {

                            case 5:

                                this.engine.previewState = 2;
                                break;

                            case 6:

                                this.engine.audioPreviewState = 2;
                                break;

                            default:

                                this.engine.remoteVideoState = 2;
                                break;
                        }

                        if (ffplayProcess != null) {try {ffplayProcess.destroy();} catch (Throwable t) { ffplayProcess = null;}}

                        ffplayProcess = null;
                    }

                    break;

                case TASK_STOP_FFPLAY:

                    // Normalises the type: below 1 takes ffplayDefaultType, and anything but 2, 5
                    // or 6 becomes 2, so 3 or 4 stop the remote video slot. The slot's process is
                    // detached from the engine at once, with state 1 and the quit flag cleared,
                    // before the VIDEO,STOP notification.
                    if (this.intParam2 < 1) {this.intParam2 = this.engine.ffplayDefaultType;}
                    if (this.intParam2 != 2 && this.intParam2 != 5 && this.intParam2 != 6) {this.intParam2 = 2;}

                    p = null;

                    switch (this.intParam2) {

                        case 5:

                            this.engine.previewState = 1;

                            this.engine.previewQuitSent = false;
                            this.engine.previewActive = false;

                            p = this.engine.previewProcess;
                            this.engine.previewProcess = null;
                            break;

                        case 6:

                            this.engine.audioPreviewState = 1;

                            this.engine.audioPreviewQuitSent = false;
                            this.engine.audioPreviewActive = false;

                            p = this.engine.audioPreviewProcess;
                            this.engine.audioPreviewProcess = null;
                            break;

                        default:

                            this.engine.remoteVideoState = 1;

                            this.engine.remoteVideoQuitSent = false;
                            this.engine.remoteVideoActive = false;

                            p = this.engine.remoteVideoProcess;
                            this.engine.remoteVideoProcess = null;
                            break;
                    }

                    String fflog2 = "VIDEO,STOP," + PhoneCore.intToStr(this.intParam2) + ",";
                    fflog2 += PhoneCore.intToStr(this.intParam1) + ",";
                    fflog2 += this.engine.videoPeer + ",";

                    this.engine.sendNotification(fflog2);


                    if (this.engine.videoMode == 3) {

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,video play stop on line: " + PhoneCore.intToStr(this.intParam1) + " type: " + PhoneCore.intToStr(this.intParam2));
                        }

                        break;
                    }

                    if (this.engine.logLevel >= 5 && p != null) {
                        this.engine.log(5, "EVENT,ffplay video play stop on line: " + PhoneCore.intToStr(this.intParam1) + " type: " + PhoneCore.intToStr(this.intParam2));
                    }

                    lp = p;


                    // For a live process, TASK_STOP_FFPLAY2 starts first as a backstop, then the
                    // same three keys as for ffmpeg are written to its input and the slot's quit
                    // flag is set.
                    if (this.engine.isProcessAlive(lp)) {

                        try {

                            new MAsyncTask(this.engine, TASK_STOP_FFPLAY2, this.intParam1, this.intParam2);

                            BufferedWriter ffstopper = new BufferedWriter(new OutputStreamWriter(lp.getOutputStream()));

                            if (ffstopper != null) {

                                ffstopper.write("q");

                                switch (this.intParam2) {

                                    case 5:

                                        this.engine.previewQuitSent = true;
                                        break;

                                    case 6:

                                        this.engine.audioPreviewQuitSent = true;
                                        break;

                                    default:

                                        this.engine.remoteVideoQuitSent = true;
                                        break;
                                }

                                ffstopper.flush();
                                int cr = 27;

                                ffstopper.write(cr);
                                ffstopper.flush();
                                cr = 3;

                                ffstopper.write(cr);
                                ffstopper.flush();
                                ffstopper.close();
                                ffstopper = null;
                            }

                        } catch (Throwable t) {}
                    }

                    br = null;
                    br2 = null;

                    // Readers are detached and closed before the state drops to 0, so the reader
                    // tasks find null and leave.
                    switch (this.intParam2) {

                        case 5:

                            br = this.engine.previewStdout;
                            this.engine.previewStdout = null;
                            br2 = this.engine.previewStderr;
                            this.engine.previewStderr = null;

                            break;

                        case 6:

                            br = this.engine.audioPreviewStdout;
                            this.engine.audioPreviewStdout = null;
                            br2 = this.engine.audioPreviewStderr;
                            this.engine.audioPreviewStderr = null;

                            break;

                        default:

                            br = this.engine.remoteVideoStdout;
                            this.engine.remoteVideoStdout = null;
                            br2 = this.engine.remoteVideoStderr;
                            this.engine.remoteVideoStderr = null;

                            break;
                    }

                    if (br != null) {try {br.close();} catch (Throwable t) {} br = null;}
                    if (br2 != null) {try {br2.close();} catch (Throwable t) {} br2 = null;}

                    switch (this.intParam2) {

                        case 5:

                            this.engine.previewState = 0;
                            break;

                        case 6:

                            this.engine.audioPreviewState = 0;
                            break;

                        default:

                            this.engine.remoteVideoState = 0;
                            break;
                    }

                    if (p != null) {

                        try {

                            // After a sent quit the flag is cleared and this task pauses up to 3
                            // seconds on its own thread before destroy; without one the process is
                            // destroyed at once.
                            switch (this.intParam2) {

                                case 5:

                                    if (this.engine.previewQuitSent) {
                                        this.engine.previewQuitSent = false;
                                        waitResult = this.waitWhileAlive(3000);
                                    }
                                    break;

                                case 6:

                                    if (this.engine.audioPreviewQuitSent) {
                                        this.engine.audioPreviewQuitSent = false;
                                        waitResult = this.waitWhileAlive(3000);
                                    }
                                    break;

                                default:

                                    if (this.engine.remoteVideoQuitSent) {
                                        this.engine.remoteVideoQuitSent = false;
                                        waitResult = this.waitWhileAlive(3000);
                                    }
                                    break;
                            }

                            p.destroy();

                        } catch (Throwable t) {p = null;}

                        p = null;
                    }

                    break;

                case TASK_STOP_FFPLAY2:

                    // Backstop stop for one ffplay slot. It pauses 1 second, and 2 more if a quit
                    // was sent, then takes any process and readers still in the slot, kills a live
                    // process, sets the state to 0 and closes the readers. When all three slots
                    // are empty it calls killProcessesByName for ffplay.
                    if (this.engine.logLevel >= 9) {
                        this.engine.log(9, "EVENT,ffplay video play will stop2 on line: " + PhoneCore.intToStr(this.intParam1) + " type: " + this.engine.getFfplayTypeName(this.intParam2));
                    }

                    waitResult = this.waitWhileAlive(1000);

                    br = null;
                    br2 = null;
                    p = null;

                    switch (this.intParam2) {

                        case 5:

                            if (this.engine.previewQuitSent) {
                                waitResult = this.waitWhileAlive(2000);
                            }


                            p = this.engine.previewProcess;
                            br = this.engine.previewStdout;
                            br2 = this.engine.previewStderr;

                            this.engine.previewProcess = null;
                            this.engine.previewStdout = null;
                            this.engine.previewStderr = null;

                            break;

                        case 6:

                            if (this.engine.audioPreviewQuitSent) {
                                waitResult = this.waitWhileAlive(2000);
                            }


                            p = this.engine.audioPreviewProcess;
                            br = this.engine.audioPreviewStdout;
                            br2 = this.engine.audioPreviewStderr;

                            this.engine.audioPreviewProcess = null;
                            this.engine.audioPreviewStdout = null;
                            this.engine.audioPreviewStderr = null;

                            break;

                        default:

                            if (this.engine.remoteVideoQuitSent) {
                                waitResult = this.waitWhileAlive(2000);
                            }


                            p = this.engine.remoteVideoProcess;
                            br = this.engine.remoteVideoStdout;
                            br2 = this.engine.remoteVideoStderr;

                            this.engine.remoteVideoProcess = null;
                            this.engine.remoteVideoStdout = null;
                            this.engine.remoteVideoStderr = null;

                            break;
                    }

                    if (this.engine.logLevel >= 5 && p != null) {
                        this.engine.log(5, "EVENT,ffplay video play stop2 line " + PhoneCore.intToStr(this.intParam1) + " type " + this.engine.getFfplayTypeName(this.intParam2));
                    }

                    if (p != null) {

                        if (this.engine.isProcessAlive(p)) {

                            try {

                                switch (this.intParam2) {

                                    case 5:

                                        if (this.engine.previewQuitSent) {
                                            this.engine.previewQuitSent = false;
                                            waitResult = this.waitWhileAlive(2000);
                                        }
                                        break;

                                    case 6:

                                        if (this.engine.audioPreviewQuitSent) {
                                            this.engine.audioPreviewQuitSent = false;
                                            waitResult = this.waitWhileAlive(2000);
                                        }
                                        break;

                                    default:

                                        if (this.engine.remoteVideoQuitSent) {
                                            this.engine.remoteVideoQuitSent = false;
                                            waitResult = this.waitWhileAlive(2000);
                                        }
                                        break;
                                }

                                switch (this.intParam2) {

                                    case 5:

                                        this.engine.previewState = 0;
                                        break;

                                    case 6:

                                        this.engine.audioPreviewState = 0;
                                        break;

                                    default:

                                        this.engine.remoteVideoState = 0;
                                        break;
                                }

                                this.engine.killProcess(p);

                            } catch (Throwable t) {p = null;}
                        }

                        p = null;
                    }

                    switch (this.intParam2) {

                        case 5:

                            this.engine.previewState = 0;
                            break;

                        case 6:

                            this.engine.audioPreviewState = 0;
                            break;

                        default:

                            this.engine.remoteVideoState = 0;
                            break;
                    }

                    if (br != null) {try {br.close();} catch (Throwable t) {}}
                    if (br2 != null) {try {br2.close();} catch (Throwable t) {}}

                    if (this.engine.remoteVideoProcess == null && this.engine.previewProcess == null && this.engine.audioPreviewProcess == null) {

                        this.engine.killProcessesByName("ffplay");
                    }

                    break;

                case TASK_FFPLAY_STDOUT:

                    // Stdout reader for one ffplay slot. Each pass reads the slot's process and
                    // reader again, so a stop task that clears either one ends the loop.
                    p = null;

                    switch (this.intParam2) {

                        case 5:

                            p = this.engine.previewProcess;
                            break;

                        case 6:

                            p = this.engine.audioPreviewProcess;
                            break;

                        default:

                            p = this.engine.remoteVideoProcess;
                            break;
                    }


                    if (this.engine.isProcessAlive(p)) {

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,ffplay video start reading stdout on line: " + PhoneCore.intToStr(this.intParam1) + " type: " + this.engine.getFfplayTypeName(this.intParam2));
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

                        if (reader != null) {

                            try {

                                switch (this.intParam2) {

                                    case 5:

                                        this.engine.previewStdout = reader;
                                        break;

                                    case 6:

                                        this.engine.audioPreviewStdout = reader;
                                        break;

                                    default:

                                        this.engine.remoteVideoStdout = reader;
                                        break;
                                }

                                String line = null;

                                while (true) {

                                    if (this.stopRequested) {break;}
                                    if (this.engine.exiting) {break;}
                                    if(!isAlive()) {break;}

                                    switch (this.intParam2) {

                                        case 5:

                                            p = this.engine.previewProcess;
                                            reader = this.engine.previewStdout;
                                            break;

                                        case 6:

                                            p = this.engine.audioPreviewProcess;
                                            reader = this.engine.audioPreviewStdout;
                                            break;

                                        default:

                                            p = this.engine.remoteVideoProcess;
                                            reader = this.engine.remoteVideoStdout;
                                            break;
                                    }

                                    if (reader == null) {break;}
                                    if (!this.engine.isProcessAlive(p)) {break;}

                                    line = reader.readLine();
                                    if (line == null) {break;}

                                    if (this.engine.logLevel >= 5) {
                                        this.engine.log(5, "EVENT,ffplay (" + this.engine.getFfplayTypeName(this.intParam2) + "): " + line);
                                    }
                                }


                            } catch (Throwable t) {
                                if (this.engine != null) {
                                    this.engine.logException(3, "MAsyncTask ffplay stdout", t);
                                }
                            }

                            if (reader != null) {try {reader.close();} catch (Throwable t) {} reader = null;}


                            int status = 0;

                            switch (this.intParam2) {

                                case 5:

                                    this.engine.previewStdout = null;
                                    status = this.engine.previewState;
                                    p = this.engine.previewProcess;
                                    break;

                                case 6:

                                    this.engine.audioPreviewStdout = null;
                                    status = this.engine.audioPreviewState;
                                    p = this.engine.audioPreviewProcess;
                                    break;

                                default:

                                    this.engine.remoteVideoStdout = null;
                                    status = this.engine.remoteVideoState;
                                    p = this.engine.remoteVideoProcess;
                                    break;
                            }

                            // State 4 with a process still set after the stream ended means no
                            // stop has run, so a TASK_STOP_FFPLAY starts for the slot.
                            if (status == 4 && p != null) {

                                if (this.engine.logLevel >= 5) {this.engine.log(5, "EVENT,stop ffplay on stdout close " + PhoneCore.intToStr(status));}
                                new MAsyncTask(this.engine, TASK_STOP_FFPLAY, this.intParam1, this.intParam2);
                            }
                        }

                    } else {

                        // If the process was not alive when this task began but the slot still
                        // holds it with state 4, the same stop starts.
                        if (p != null) {

                            int status = 0;

                            switch (this.intParam2) {

                                case 5:

                                    status = this.engine.previewState;
                                    break;

                                case 6:

                                    status = this.engine.audioPreviewState;
                                    break;

                                default:

                                    status = this.engine.remoteVideoState;
                                    break;
                            }


                            if (status == 4) {

                                if (this.engine.logLevel >= 5) {this.engine.log(5, "EVENT,stop ffplay on stdout " + PhoneCore.intToStr(status));}
                                new MAsyncTask(this.engine, TASK_STOP_FFPLAY, this.intParam1, this.intParam2);
                            }
                        }
                    }

                    break;

                case TASK_FFPLAY_STDERR:

                    // Same as the stdout reader, on the error stream; the slot's stderr field is
                    // cleared after closing, but no stop is started.
                    p = null;

                    switch (this.intParam2) {

                        case 5:

                            p = this.engine.previewProcess;
                            break;

                        case 6:

                            p = this.engine.audioPreviewProcess;
                            break;

                        default:

                            p = this.engine.remoteVideoProcess;
                            break;
                    }


                    if (this.engine.isProcessAlive(p)) {

                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "EVENT,ffplay video start reading stde on line: " + PhoneCore.intToStr(this.intParam1) + " type: " + this.engine.getFfplayTypeName(this.intParam2));
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                        if (reader != null) {

                            try {

                                switch (this.intParam2) {

                                    case 5:

                                        this.engine.previewStderr = reader;
                                        break;

                                    case 6:

                                        this.engine.audioPreviewStderr = reader;
                                        break;

                                    default:

                                        this.engine.remoteVideoStderr = reader;
                                        break;
                                }


                                String line = null;

                                while (true) {

                                    if (this.stopRequested) {break;}
                                    if (this.engine.exiting) {break;}
                                    if(!isAlive()) {break;}

                                    switch (this.intParam2) {

                                        case 5:

                                            p = this.engine.previewProcess;
                                            reader = this.engine.previewStderr;
                                            break;

                                        case 6:

                                            p = this.engine.audioPreviewProcess;
                                            reader = this.engine.audioPreviewStderr;
                                            break;

                                        default:

                                            p = this.engine.remoteVideoProcess;
                                            reader = this.engine.remoteVideoStderr;
                                            break;
                                    }

                                    if (reader == null) {break;}
                                    if (!this.engine.isProcessAlive(p)) {break;}

                                    line = reader.readLine();
                                    if (line == null) {break;}

                                    if (this.engine.logLevel >= 5) {
                                        this.engine.log(5, "EVENT,ffplay (" + this.engine.getFfplayTypeName(this.intParam2) + "_e): " + line);
                                    }
                                }


                            } catch (Throwable t) {
                                if (this.engine != null) {
                                    this.engine.logException(3, "MAsyncTask ffplay stde", t);
                                }
                            }


                            // reader is the last value read from the slot, null when a stop task
                            // cleared it, in which case nothing is closed here.
                            if (reader != null) {

                                try {reader.close();} catch (Throwable t) {}
                                reader = null;

                                switch (this.intParam2) {

                                    case 5:

                                        this.engine.previewStderr = null;
                                        break;

                                    case 6:

                                        this.engine.audioPreviewStderr = null;
                                        break;

                                    default:

                                        this.engine.remoteVideoStderr = null;
                                        break;
                                }
                            }
                        }

                    }

                    break;

                case TASK_GET_VIDEO_DEVICES:

                    this.engine.loadVideoDevices();

                    break;

                case TASK_CHECK_FFMPEG_BIN:

                    // intParam1 above 0 calls getFfmpegPath with false first, as START_FFPLAY
                    // does; otherwise with true, as START_FFMPEG does.
                    if (this.intParam1 > 0) {

                        this.engine.getFfmpegPath(false, false);

                    } else {

                        this.engine.getFfmpegPath(true, false);
                    }

                    break;

                case TASK_TEST:

                    // Places ten calls to testivr3 300 ms apart, waits 12 seconds, then calls
                    // API_Hangup(-2) three times 100 ms apart, about 15.3 seconds in all.
                    for (int i = 0; i < 10; i++) {

                        this.engine.log(3, "EVENT, starting call " + PhoneCore.intToStr(i));

                        this.engine.quarivia.API_Call(-1, "testivr3");

                        Thread.sleep(300);
                    }

                    Thread.sleep(12000);

                    for (int i = 0; i < 3; i++) {

                        this.engine.quarivia.API_Hangup(-2);

                        Thread.sleep(100);
                    }


                    break;

                case TASK_MAIN_LOGIC_PREINIT:

                    if (this.engine.callHandler != null) {

                        this.engine.callHandler.preInit();
                    }

                    break;

                case TASK_DELAYED_STARTUP_TASKS:

                    // waitWhileAlive on this task's own thread is a 4 second pause that returns
                    // true only if no stop or termination cut it short. result is then 1, or 2
                    // when at least one listed log file existed and was deleted; a cut-short pause
                    // leaves result 0.
                    if (this.waitWhileAlive(4000)) {

                        this.result = 1;

                        if (this.engine.fileExists("quarivia_ns_lin64.bin.stderr.log")) {
                            this.engine.deleteFile("quarivia_ns_lin64.bin.stderr.log");
                            this.result = 2;
                        }

                        if (this.engine.fileExists("quarivia_lin64.bin.stderr.log")) {
                            this.engine.deleteFile("quarivia_lin64.bin.stderr.log");
                            this.result = 2;
                        }

                        if (this.engine.fileExists("quarivia_ns_lin32.bin.stderr.log")) {
                            this.engine.deleteFile("quarivia_ns_lin32.bin.stderr.log");
                            this.result = 2;
                        }

                        if (this.engine.fileExists("quarivia_lin32.bin.stderr.log")) {
                            this.engine.deleteFile("quarivia_lin32.bin.stderr.log");
                            this.result = 2;
                        }

                        if (this.engine.fileExists("quarivia_ns_lin.bin.stderr.log")) {
                            this.engine.deleteFile("quarivia_ns_lin.bin.stderr.log");
                            this.result = 2;
                        }

                        if (this.engine.fileExists("quarivia_lin.bin.stderr.log")) {
                            this.engine.deleteFile("quarivia_lin.bin.stderr.log");
                            this.result = 2;
                        }
                    }

                    break;

                case TASK_GET_MIXER_INFO:

                    this.result = this.engine.getMixerInfo();

                    break;

            }


            // Closing log with the elapsed ms, skipped when a stop or exit task cleared the
            // engine. The text write variant again leaves out stringParam1.
            if (this.engine != null) {if (this.engine.logLevel >= 5) {

                if (this.taskType == TASK_WRITE_TEXT_FILE) {

                    this.engine.log(5, "EVENT,async task " + this.getTaskName(this.taskType) + " finished in " + PhoneCore.longToStr(PhoneCore.now()-t0) + " msec with " + PhoneCore.intToStr(this.result) + " " + this.lastAnswer + " (pb: " + PhoneCore.boolToStr(this.playbackFlag) + " pi2: " + PhoneCore.intToStr(this.intParam1) + " pi1: " + PhoneCore.intToStr(this.intParam1) + " p1: " + this.stringParam2 + ")");

                } else {

                    this.engine.log(5, "EVENT,async task " + this.getTaskName(this.taskType) + " finished in " + PhoneCore.longToStr(PhoneCore.now()-t0) + " msec with " + PhoneCore.intToStr(this.result) + " " + this.lastAnswer + " (pb: " + PhoneCore.boolToStr(this.playbackFlag) + " pi1: " + PhoneCore.intToStr(this.intParam1) + " pi2: " + PhoneCore.intToStr(this.intParam1) + " p1: " + this.stringParam1 + " p2: " + this.stringParam2 + ")");
                }
            }}

        } catch (Throwable t) {

            // Exceptions from any job are logged at level 2, and a failure while logging is
            // swallowed, so finish below runs after any failure.
            try {
                if (this.engine != null) {
                    this.engine.logException(2, "MAsyncTask", t);
                }
            } catch (Throwable t2) {}
        }

        this.finish();
    }


    /**
     * Removes double and single quotes, backslashes, whitespace and control characters, and turns
     * null into an empty string, so a value like high profile becomes highprofile and stays one
     * word in the command.
     */
    private static String argToken(String s) {

        if (s == null) {return("");}
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'' || c == '\\' || Character.isWhitespace(c) || Character.isISOControl(c)) {continue;}
            sb.append(c);
        }
        return(sb.toString());
    }


    /**
     * Removes double quotes, backslashes and control characters but keeps spaces and single
     * quotes, for values placed inside double quotes: My Cam "2" becomes My Cam 2, and null gives
     * an empty string.
     */
    private static String quotedArgText(String s) {

        if (s == null) {return("");}
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\' || Character.isISOControl(c)) {continue;}
            sb.append(c);
        }
        return(sb.toString());
    }


    /**
     * Splits engine.contacts on commas and files each name into existingContacts when the answer
     * holds ,name: and into missingContacts otherwise. Both lists start with a comma and end each
     * name with one, and a name already listed is not added again. Example: contacts alice,bob
     * with answer alice:1,carol:0 adds ,alice, to existingContacts and ,bob, to missingContacts.
     * Then, with push enabled, a push token longer than one character and a callHandler,
     * handleEvent gets code 27.
     */
    void updateContactList(String answer) {

        try {

            String wrappedAnswer = "," + answer + ",";
            String remainingContacts = "," + this.engine.contacts + ",";
            String contact = "";
            int i;

            // At most 5000 names are examined, and the loop stops once the remaining list is
            // shorter than 2 characters, a lone comma or nothing.
            for (i = 0; i < 5000; i++) {

                contact = this.engine.firstToken(remainingContacts, ",", false);
                remainingContacts = this.engine.skipFirstToken(remainingContacts, ",", false);

                if (contact.length() > 0) {

                    String marker = "," + contact + ":";

                    // The answer is wrapped in commas so its first entry can match too; a name
                    // matches only when the answer has it followed by a colon.
                    if (wrappedAnswer.contains(marker)) {

                        marker = "," + contact + ",";
                        if (!this.engine.existingContacts.contains(marker)) {

                            if (this.engine.existingContacts.length() < 1) {this.engine.existingContacts = ",";}
                            this.engine.existingContacts = this.engine.existingContacts + contact + ",";
                        }

                    } else {

                        marker = "," + contact + ",";
                        if (!this.engine.missingContacts.contains(marker)) {

                            if (this.engine.missingContacts.length() < 1) {this.engine.missingContacts = ",";}
                            this.engine.missingContacts = this.engine.missingContacts + contact + ",";
                        }
                    }
                }

                if (remainingContacts.length() < 2) {break;}
            }

        } catch (Throwable t) {

            // The two parts catch failures separately, so an error in the contact loop still lets
            // the push step run.
            this.engine.logException(3, "HandleContactlistExistAnswera", t);
        }

        try {
            if (this.engine.pushEnabled) {

                if (this.engine.pushToken.length() > 1) {

                    if (this.engine.callHandler != null) {this.engine.callHandler.handleEvent(27, null, -1, "", "");}
                }
            }

        } catch (Throwable t) {

            this.engine.logException(3, "HandleContactlistExistAnswerb", t);
        }

    }








    //
// some api functions. they're mainly working through SipStack object instance
//


    public void fullStop() {

        // Sets the static fullStopped flag before checking the stack, so the flag is set even when
        // there is no stack to stop; the stop call uses the shared apiStopMode.
        try {

            PhoneCore.fullStopped = true;

            if (this.sipStack == null) {return;}
            if (this.sipStack.api == null) {return;}

            this.sipStack.api.API_Stop(PhoneCore.apiStopMode);

        } catch (Throwable t) {

            this.engine.logException(2, "SIPStack FullStop", t);
        }

    }


    /**
     * Same stop call as fullStop without setting fullStopped; a missing stack or api makes it do
     * nothing.
     */
    public void apiStop() {

        try {

            if (this.sipStack == null){return;}
            if (this.sipStack.api == null){return;}

            this.sipStack.api.API_Stop(PhoneCore.apiStopMode);

        } catch (Throwable t) {

            this.engine.logException(2, "SIPStack Stop", t);
        }

    }


    /**
     * Calls API_Exit and then clears the stack's instance field. With no local catch, an exception
     * here goes to the catch in run and leaves the instance set.
     */
    public void exit() {

        if (this.sipStack == null){return;}
        if (this.sipStack.api == null){return;}

        this.sipStack.api.API_Exit();

        this.sipStack.instance = null;

    }


    /**
     * Same as exit, but calls API_ExitEx.
     */
    public void exitEx() {

        if (this.sipStack == null){return;}
        if (this.sipStack.api == null){return;}

        this.sipStack.api.API_ExitEx();

        this.sipStack.instance = null;

    }


}
