/*
 * Tracks one recording session over a script of prompts, keeping the progress counters and
 * settings in a per-session config file inside the sessions directory. The constructor prepares
 * the session directory and loads any saved config, and setConfig swaps in a new map and re-reads
 * state from it. saveOutput stores each finished take, either as one WAV per prompt or, in aio/sig
 * mode, as an offset entry in a shared segment file. It then advances the counters, persists them
 * and tells the listener whether more prompts remain. The other methods read typed values out of
 * mConfig, and several of them fall back to defaults.
 */
package audiorec.android;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One session of recording
 *
 */
public class Session {

    public static final String NAME = "Name";

    //session parameters
    public static final String SAMPERATE = "samplerate";
    public static final String CHANNELS = "channels";
    public static final String AUDIOSOURCE = "audiosource";
    public static final String REGION = "region";
    public static final String SCRIPT = "script";
    public static final String GENDER = "gender";
    public static final String SYSTEMLUNCHTIME = "systemlunchtime";
    public static final String BATTERYLEVEL = "batterylevel";
    public static final String TIME = "time";
    public static final String AUTODETECT = "autodetect";
    public static final String MONITOR = "monitor";
    public static final String HEADSILENCE = "headsilence";
    public static final String TAILSILENCE = "tailsilence";
    public static final String MINSPEECHSEGMENT = "minspeechsegment";
    public static final String ALLOWSKIP = "allowskip";
    public static final String SNR = "snr";
    public static final String DEVICEMODEL="devicemodel";

    //data
    public static final String COMPLETE = "complete";
    /**
     * COMPLETE and TOTAL are written back by writeSessionState on every save, and AIOLENGTH by
     * addAioLength, so reopening a session resumes from these values.
     */
    public static final String TOTAL = "total";
    public static final String AIOLENGTH = "aiolength";

    //check
    public static final String CHECK_HEAD_TAIL = "check_head_tail";
    /**
     * The check_* keys must be present before getCheckSnr, getCheckCliprate, getRealCliprate or
     * getCheckHead_Tail are called, since those methods call equalsIgnoreCase on the value without
     * a null test.
     */
    public static final String CHECK_SNR = "check_snr";
    public static final String CHECK_CLIPRATE = "check_cliprate";

    /**
     * A value of "aio" or "sig", in any case, makes isAioMode true, and only "sig" makes isSigMode
     * true.
     */
    public static final String RECMODE = "recmode";

    public static final String NATIONALITY="nationality";
    public static final String AGE="age";
    public static final String ENVIRONMENT="environment";

    /**
     * Resolves to SESSIONS_DIR/sessionId and is set only by storageReady; it stays null if the
     * sessions directory could not be made.
     */
    private File mSessionDir;
    private Script mScript;
    /**
     * Holds both the configured settings and the saved progress keys, and is written to disk as a
     * whole by saveSessionConfig.
     */
    private Map<String, String> mConfig;

    /**
     * Counts prompts recorded at least once, so it never drops when an earlier prompt is
     * re-recorded.
     */
    private int mFinishedNumber = 0;
    /**
     * Index of the prompt now being recorded; SubCurNumber can move it below mFinishedNumber for a
     * retake.
     */
    private int mCurNumber = 0;
    /**
     * Taken from the script's total when a script is found, otherwise from the saved TOTAL value.
     */
    private int mTotalNumber = 0;
    /**
     * Duration text of the last saved take, such as "2.0s".
     */
    private String mLastRecordInfo = "";
    private String mSessionId;
    private SessionListener mListener;
    /**
     * Byte length of the aio temp file, added to each take's start and end so offsets count from
     * the start of the whole recording.
     */
    private long mAioLength = 0;


    public interface SessionListener {
        void onFinished();
        void onInfoUpdate();
    }

    /**
     * If storageReady fails, loadSessionConfig is skipped and mConfig stays null, so setConfig
     * must be called before any getter that reads the config.
     */
    public Session(String sessionId) {
        this.mSessionId = sessionId;
        if (storageReady()) {
            loadSessionConfig();
        }
    }

    /**
     * Stores the given map itself, so later put calls by saveOutput and addAioLength write into
     * the caller's map; readSessionState then replaces the counters from its COMPLETE, TOTAL and
     * AIOLENGTH entries.
     */
    public boolean setConfig(Map<String, String> config) {

        mConfig = config;
        readSessionState();
        return true;
    }

    /**
     * start and end are byte positions inside the current take; a session with no script silently
     * ignores the call.
     */
    public void saveOutput(String outputFile, long start, long end)
    {
        if (mScript == null)
        {
            return;
        }
        boolean canGoNext = true;
        if(isAioMode())
        {
            // Strips the AIO_OUT_FILE suffix from the directory name, so a directory named "s1"
            // followed by that suffix gives "s1".
            String fileName = mSessionDir.getName().substring(0,mSessionDir.getName().length()-StaticConfig.AIO_OUT_FILE.length());
            canGoNext = saveOutputOffsetString(mSessionDir.getAbsolutePath() + "/" + fileName+StaticConfig.AIO_SEG_FILE, mAioLength+start, mAioLength+end,fileName,mScript.getUid(mCurNumber));

        }
        else
        {
            canGoNext = saveOutputFile(outputFile,mSessionDir.getAbsolutePath() + "/" + mScript.getUid(mCurNumber) + StaticConfig.SUP_OUT_FILE, start, end, getSampleRate());

        }
        // On failure the counters, the config file and the listener are left untouched, so the
        // same prompt stays current for another try.
        if(!canGoNext)
        {
            Log.d("xxx", "saveOutput fail:");
            return;
        }

        //only update if it's first time
        if (mFinishedNumber == mCurNumber) {
            mFinishedNumber++;
        }

        //always increase
        mCurNumber++;

        // State is saved before the listener runs, so a listener that reads the config file sees
        // the new counts.
        saveSessionConfig();
        goNext();
    }

    public boolean hasNext(){
        return getCurNumber() < getAllNumber();
    }

    /**
     * With a total of 10 and a current index of 10 this is false, and with a total of 0 it is
     * always false.
     */
    public boolean couldResume() {
        return getAllNumber() > 0 && hasNext();
    }

    /**
     * Changes only the in-memory index; it is persisted as part of mFinishedNumber only through
     * later saves.
     */
    public void AddCurNumber() {
        mCurNumber++;
    }

    public void SubCurNumber() {
        mCurNumber--;
    }

    public String getSessionLabel() {
        return mSessionId;
    }
    public String getSessionId(){ return mSessionId;}

    @Override
    public String toString() {
        return getSessionLabel();
    }

    /**
     * Fires exactly one callback: onInfoUpdate while prompts remain, onFinished once the index
     * reaches the total.
     */
    public void goNext() {
        if(hasNext()) {
            notifyInfo();
        } else {
            notifyFinished();
        }
    }

    public String getInstruction() {
        if (mScript != null) {
            return mScript.getInstruction(mCurNumber);
        }
        return null;
    }

    public String getText() {
        if (mScript != null) {
            return mScript.getText(mCurNumber);
        }
        return null;
    }

    public int getAllNumber() {
        return mTotalNumber;
    }

    public int getFinishedNumber() {
        return mFinishedNumber;
    }

    public int getCurNumber() {
        return mCurNumber;
    }

    public String getLastRecordInfo() {
        return mLastRecordInfo;
    }

    public void setLastRecordInfo(String info)
    {
        mLastRecordInfo = info;
    }

    public void setInfoUpdateListener(SessionListener listener) {
        mListener = listener;
    }

    /**
     * In aio mode the path comes from the SCRIPT value with its AIO_OUT_FILE suffix swapped for
     * SUP_OUT_FILE; otherwise every take shares the TEMP_PCM_FILE in the session directory.
     */
    public String getTemFile() {
        if(isAioMode())
        {
            String output = mConfig.get(Session.SCRIPT).substring(0,mConfig.get(Session.SCRIPT).length()-StaticConfig.AIO_OUT_FILE.length())+StaticConfig.SUP_OUT_FILE;
            return mSessionDir.getAbsolutePath() + "/" + output;
        }
        else
        {
            return mSessionDir.getAbsolutePath() + "/" + StaticConfig.TEMP_PCM_FILE;
        }
    }

    public String getSessionDir() {
        return mSessionDir.getAbsolutePath();
    }

    public String getTempPath()
    {
        return StaticConfig.ZIP_DIR+"/"+mSessionDir.getName();
    }

    /**
     * "sig" counts as aio mode, so sig sessions also use the segment-file path in saveOutput and
     * getTemFile.
     */
    public boolean isAioMode()
    {
        String mode = mConfig.get(Session.RECMODE);
        if(mode == null)
        {
            return false;
        }
        return mode.equalsIgnoreCase("aio")||mode.equalsIgnoreCase("sig");
    }

    public boolean isSigMode()
    {
        String mode = mConfig.get(Session.RECMODE);
        if(mode == null)
        {
            return false;
        }
        return mode.equalsIgnoreCase("sig");
    }
    /**
     * Marks every prompt finished and persists that, without moving mCurNumber.
     */
    public boolean makeSigSeg()
    {
        mFinishedNumber = mTotalNumber;
        return saveSessionConfig();


    }


    /**
     * A missing or non-numeric value gives 16000.
     */
    public int getSampleRate() {
        String config = mConfig.get(Session.SAMPERATE);
        if (config != null){
            try {
                return Integer.parseInt(config);
            } catch (Exception ignore) {}
        }
        return 16000;
    }

    public int getCheckCliprate()
    {
        if (mConfig.get(Session.CHECK_CLIPRATE).equalsIgnoreCase("YES")){
            return 1;
        }
        return 0;
    }
    /**
     * True only for "Always", while getCheckCliprate returns 1 only for "YES", so the two settings
     * never hold at once.
     */
    public boolean getRealCliprate()
    {
        if(mConfig.get(Session.CHECK_CLIPRATE).equalsIgnoreCase("Always"))
        {
            return true;
        }
        return false;
    }
    public int getCheckHead_Tail()
    {
        if (mConfig.get(Session.CHECK_HEAD_TAIL).equalsIgnoreCase("YES")){
            return 1;
        }
        return 0;
    }

    public int getCheckSnr()
    {
        if (mConfig.get(Session.CHECK_SNR).equalsIgnoreCase("YES")) {
            return 1;
        }
        return 0;

    }

    /**
     * There is no fallback here, so a missing or non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getChannels() {
        String config= mConfig.get(Session.CHANNELS);
        return Integer.parseInt(config);
    }

    /**
     * Names are matched case-sensitively, and any unmatched name, including "bt" (which isBt
     * handles), falls through to MIC.
     */
    public int getAudioSource() {
        String config = mConfig.get(Session.AUDIOSOURCE);
        if (config != null){
            try {
                if (config.equals("CAMCORDER"))
                    return MediaRecorder.AudioSource.CAMCORDER;
                else if (config.equals("DEFAULT"))
                    return MediaRecorder.AudioSource.DEFAULT;
                else if (config.equals("MIC"))
                    return MediaRecorder.AudioSource.MIC;
                else if (config.equals("VOICE_CALL"))
                    return MediaRecorder.AudioSource.VOICE_CALL;
                else if (config.equals("VOICE_COMMUNICATION"))
                    return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                else if (config.equals("VOICE_DOWNLINK"))
                    return MediaRecorder.AudioSource.VOICE_DOWNLINK;
                else if (config.equals("VOICE_RECOGNITION"))
                    return MediaRecorder.AudioSource.VOICE_RECOGNITION;
                else if (config.equals("VOICE_UPLINK"))
                    return MediaRecorder.AudioSource.VOICE_UPLINK;
            } catch (Exception ignore) {
            }
        }

        // by default MIC
        return MediaRecorder.AudioSource.MIC;
    }

    public int getHeadSilence() {
        String config = mConfig.get(Session.HEADSILENCE);
        if (config != null){
            try {
                return Integer.parseInt(config);
            } catch (Exception ignore) {}
        }

        // by default 500 ms
        return 500;
    }

    public int getTailSilence() {
        String config = mConfig.get(Session.TAILSILENCE);
        if (config != null){
            try {
                return Integer.parseInt(config);
            } catch (Exception ignore) {}
        }

        // by default 500 ms
        return 500;
    }

    public int getMinSpeechSegment() {
        String config = mConfig.get(Session.MINSPEECHSEGMENT);
        if (config != null){
            try {
                return Integer.parseInt(config);
            } catch (Exception ignore) {}
        }

        // by default 200 ms
        return 200;
    }

    /**
     * The fallback of 5 is also used when the value does not parse as a double.
     */
    public double getMinSnr() {
        String config = mConfig.get(Session.SNR);
        if (config != null){
            try {
                return Double.parseDouble(config);
            } catch (Exception ignore) {}
        }

        // by default 5 db
        return 5;
    }
    public long getAioLength()
    {
        return mAioLength;
    }
    /**
     * Outside aio mode loadAioLength returns at once, so the previous mAioLength is written back
     * unchanged; in both cases the config file is rewritten.
     */
    public void addAioLength(long fileSize)
    {
        // the length is taken from the temp file on disk
        loadAioLength();
        //update config for state
        mConfig.put(AIOLENGTH,""+mAioLength);
        saveSessionConfig();
    }

    /**
     * Compares case-insensitively, so "BT" also matches.
     */
    public boolean isBt() {
        if (mConfig.get(Session.AUDIOSOURCE).equalsIgnoreCase("bt")){
            return true;
        }

        return false;
    }
    /**
     * Maps all to 3, head_tail to 1 and SNR_cliprate to 2; none, a missing value or any other
     * value gives 0.
     */
    public int getCheckMode(){
        String config= mConfig.get(Session.AUTODETECT);
        int modevalue=0;
        if(config!=null){
            if(config.equalsIgnoreCase("all"))
            {
                modevalue=3;
            }
            else if(config.equalsIgnoreCase("head_tail"))
            {
                modevalue=1;
            }
            else if(config.equalsIgnoreCase("SNR_cliprate"))
            {
                modevalue=2;
            }
            else if(config.equalsIgnoreCase("none"))
            {
                modevalue=0;
            }
        }
        return modevalue;
    }
    /**
     * mkdir creates only the last path level, so the parent of SESSIONS_DIR must already exist;
     * mSessionDir is set whenever the sessions directory exists, even if the session directory
     * then fails.
     */
    private boolean storageReady() {
        File dir = new File(StaticConfig.SESSIONS_DIR);
        if (!dir.exists()){
            dir.mkdir();
        }
        if (dir.exists() && dir.isDirectory()) {
            mSessionDir = new File(dir, mSessionId);
            if (!mSessionDir.exists()) {
                try {
                    mSessionDir.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (mSessionDir.exists() && mSessionDir.isDirectory()){
                return true;
            } else {
                Log.d("xxx", "fail to create this session dir:"+mSessionId);
            }

        } else {
            Log.d("xxx", "fail to create sessions dir");
        }

        return false;
    }

    /**
     * The existing file is deleted first and the counters are copied into mConfig before the whole
     * map is written out.
     */
    boolean saveSessionConfig() {
        File file = new File(mSessionDir, mSessionId + StaticConfig.SESSIONS_CONFIG_FILE);
        if (file.exists())
        {
            try {
                file.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        writeSessionState();
        return ConfigUtility.writeConfig(file, mConfig);
    }

    /**
     * A missing file leaves an empty map, so later lookups return null and the getters use their
     * defaults.
     */
    private boolean loadSessionConfig() {
        mConfig = new HashMap<>();
        File file = new File(mSessionDir, mSessionId + StaticConfig.SESSIONS_CONFIG_FILE);
        if (!file.exists()) {
            return false;
        }
        mConfig = ConfigUtility.readConfig(file);
        readSessionState();

        return true;
    }

    /**
     * mCurNumber is set equal to mFinishedNumber, so a resumed session starts at the first prompt
     * not yet done, even if earlier prompts had been retaken; a parse error stops the remaining
     * keys from being read, but the script is still loaded.
     */
    private void readSessionState() {
        try {
            if (mConfig.get(COMPLETE) != null) {
                mFinishedNumber = Integer.parseInt(mConfig.get(COMPLETE));
                mCurNumber = mFinishedNumber;
            }
            if (mConfig.get(TOTAL) != null) {
                mTotalNumber = Integer.parseInt(mConfig.get(TOTAL));
            }
            if (mConfig.get(AIOLENGTH) != null) {
                mAioLength = Long.parseLong(mConfig.get(AIOLENGTH));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The script is looked up by the SCRIPT value, and a found script's total overrides the
        // saved TOTAL.
        setScript(ScriptManager.getInstance().getScript(mConfig.get(Session.SCRIPT)));
    }

    private void setScript(Script script)
    {
        mScript = script;
        if (mScript != null) {
            mTotalNumber = mScript.getTotal();
        }
    }

    private void writeSessionState() {
        mConfig.put(COMPLETE, ""+mFinishedNumber);
        mConfig.put(TOTAL, ""+mTotalNumber);
    }
    /**
     * Converts byte offsets to milliseconds assuming 2 bytes per sample: at 16000 Hz mono, 64000
     * bytes gives 64000*1000/16000/1/2 = 2000 ms, with integer division truncating any fraction; a
     * result of 0 or less from writeOffset counts as failure.
     */
    private boolean saveOutputOffsetString(String sourceStream,long start, long end,String output,String oldname )
    {
        //end and start is byte length
        //convert to milliseconds
        start = start*1000/getSampleRate()/getChannels()/2;
        end = end*1000/getSampleRate()/getChannels()/2;
        long writeoffset = Utility.writeOffset(start,end,sourceStream,output,oldname);

        if(writeoffset<=0)
        {
            Log.d("xxx", "saveOutput fail:"+writeoffset);
            return false;
        }
        else {

            // For 2000 ms this yields 2.0 and the info text "2.0s".
            double duration = end - start;
            duration = duration / 1000;
            mLastRecordInfo = duration + "s";

            return true;
        }
    }

    /**
     * The take is written as 16-bit mono WAV, and the returned length is turned into seconds by
     * dividing by the sample rate and 2 bytes, so 32000 at 16000 Hz gives "1.0s".
     */
    private boolean saveOutputFile(String outputFile, String wavFile, long start, long end,int samplerate) {
        // 16 bits per sample, mono
        long duration = Utility.pcmToWave(outputFile, start, end, wavFile,samplerate,16, 1);
            if(duration<=0)
            {
                Log.d("xxx","saveOutput fail:"+duration);
                return false;
            }
            else {
                mLastRecordInfo = (float) duration / samplerate / 2 / 1 + "s";
                return true;
            }
    }

    private void notifyInfo(){
        if (mListener != null) {
            mListener.onInfoUpdate();
        }
    }

    private void notifyFinished(){
        if (mListener != null) {
            mListener.onFinished();
        }
    }
    /**
     * Reads the current size of the aio temp file on disk, and leaves mAioLength as it was when
     * the file does not exist.
     */
    private void loadAioLength()
    {
        if(!isAioMode())
        {
            return;
        }
        File file = new File(getTemFile());
        if(file.exists())
        {
            mAioLength = file.length();
        }
    }
}
