/*
 * Collects speaker details and a script choice, fills the recording settings from initconfig.xml
 * or from defaults it writes there, and turns both into one session. Start validates the form
 * through processInput and asks for confirmation. YES opens ReleaseActivity with request code 11.
 * When that returns result code 22, the form is read again, a session keyed by the script name is
 * created from getConfig, and SessionActivity is started. The battery level is read once when the
 * screen is built and stored for the session settings.
 */
package audiorec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreateActivity extends Activity {
    private EditText mFirstName;
    private EditText mAge;
    private Spinner mGender;
    private EditText mRegion;
    private Spinner mNationality;
    private Spinner mScript;
    private Spinner mEnvironment;
    private EditText mController;
    private EditText mMonitor;


    /**
     * Values read by processInput; the text and spinner entries have spaces and underscores
     * removed, while the script value keeps its form.
     */
    private String mFirstNameVal;
    private String mAgeVal;
    private String mGenderVal;
    private String mRegionVal;
    private String mNationalityVal;
    private String mEnvironmentVal;
    private String mScriptVal;
    private String mMonitorVal;



    /**
     * Recording settings, taken from initconfig.xml or from the defaults in processInput, and
     * copied into the session settings by getConfig.
     */
    private String mSampleRateVal;
    private String mRecmodeVal;
    private String mMinSpeechSegmentVal;
    private String mAudioSourceVal;
    private String mAllowSkipVal;
    private String mChannelsVal;
    private String mCheckCliprateVal;
    private String mCheckSnrVal;
    private String mMinSnrVal;
    private String mCheckHeadTailVal;
    private String mHeadSilenceVal;
    private String mTailSilenceVal;

    private File initfile;

    public AlertDialog.Builder builder;
    /**
     * Battery percentage as text, set by the receiver in setupView; it is "-1" when the extras are
     * missing.
     */
    public String batteryString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    private void setupView() {
        setContentView(R.layout.creating);

        setTitle("Create session");

        mFirstName = findViewById(R.id.firstName);
        mAge = findViewById(R.id.age);
        mGender = findViewById(R.id.gender);
        mRegion = findViewById(R.id.region);
        mNationality = findViewById(R.id.nationality);
        mScript = findViewById(R.id.script);

        // Scripts that already have a session which can resume or has finished items are taken out
        // of the choices; the session named test.txt never removes anything.
        List<String> values = ScriptManager.getInstance().getScriptIds();
        Map<String, ?> sessions = SessionManager.getInstance().getAllSessions();
        for (String key : sessions.keySet()) {
            if (!key.equals("test.txt")) {
                Session session = SessionManager.getInstance().getSession(key);
                if (session.couldResume() || session.getFinishedNumber() > 0) {
                    values.remove(key);
                }
            }
        }
        ArrayAdapter<String> scriptAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values);
        // A null comparator sorts the names in their natural order.
        scriptAdapter.sort(null);
        mScript.setAdapter(scriptAdapter);
        mEnvironment = findViewById(R.id.environment);
        mMonitor = findViewById(R.id.monitor);


        // Shared settings file; processInput reads it or, when it is absent, creates it.
        initfile = new File(StaticConfig.DIR + "initconfig.xml");

        Button btnStart = findViewById(R.id.start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // processInput returns null when the form is valid, or the text of the first error
                // it finds.
                String error = processInput();
                if (error != null) {
                    Toast.makeText(CreateActivity.this, "Can not create. " + error, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateActivity.this);
                    builder.setTitle("Are you sure " + mScriptVal + "?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(CreateActivity.this, ReleaseActivity.class);
                            // Request code 11 is matched in onActivityResult.
                            startActivityForResult(intent, 11);
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
        // soon as it is registered; it unregisters itself on that first delivery, so the level is
        // taken only once.
        CreateActivity.this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = -1;
                if (currentLevel >= 0 && scale > 0) {
                    // Scales to a percentage, e.g. level 45 on scale 50 gives 90.
                    level = (currentLevel * 100) / scale;
                }
                batteryString = Integer.toString(level);
                Log.d("xxx", "Battery Level Remaining: " + batteryString + "%");
            }
        }, ifilter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the release screen's request with result code 22 goes on to create a session; any
        // other result leaves the form open.
        if (requestCode == 11) {
            if (resultCode == 22) {
                // The form is read again, as a screen made anew while the release was shown holds
                // none of its values.
                processInput();
                // A second session for the same script is refused, except test.txt, which is
                // created again even when it exists.
                if (!getSessionId().equals("test.txt") && SessionManager.getInstance().getSession(getSessionId()) != null) {
                    Toast.makeText(this, "A same session exist, please check", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Session session = SessionManager.getInstance().createSession(getSessionId(), getConfig());
                    // A null session means creation failed, which is shown as a short error.
                    if (session != null) {
                        startSession(session.getSessionId());
                    } else {
                        Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
                    }
                }


            }
        }
    }

    private Map<String, String> getConfig() {
        // A LinkedHashMap keeps the keys in the order they are put.
        Map<String, String> config = new LinkedHashMap<String, String>();
        config.put("Name",mFirstNameVal);
        config.put("age",mAgeVal);
        config.put("gender",mGenderVal);
        config.put("region",mRegionVal);
        config.put("environment",mEnvironmentVal);
        config.put("nationality",mNationalityVal);
        config.put("script",mScriptVal);

        config.put("recmode",mRecmodeVal);
        config.put("audiosource",mAudioSourceVal);
        // An audio source named bt, in any case, is recorded at 8000 Hz whatever the configured
        // rate.
        config.put("samplerate",
                mAudioSourceVal.equalsIgnoreCase("bt") ? "8000" : mSampleRateVal);
        config.put("channels",mChannelsVal);
        config.put("headsilence",mHeadSilenceVal);
        config.put("tailsilence",mTailSilenceVal);
        config.put("minspeechsegment",mMinSpeechSegmentVal);
        config.put("snr",mMinSnrVal);
        config.put("allowskip",mAllowSkipVal);
        config.put("check_cliprate",mCheckCliprateVal);
        config.put("check_snr",mCheckSnrVal);
        config.put("check_head_tail",mCheckHeadTailVal);

        config.put("monitor",mMonitorVal);

        // The date only, in the device's default locale format.
        config.put("time", DateFormat.getDateInstance().format(new Date()));
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the Version key is left out and the rest is still
            // returned.
            config.put("Version",pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        config.put("devicemodel",android.os.Build.PRODUCT+"  "+android.os.Build.MODEL);
        config.put("batterylevel",batteryString+"%");
        Log.d("xxx", "Battery Level Remaining: " + batteryString + "%");
        // Time since boot in whole seconds, split into hours and minutes; e.g. 7384 s gives 2
        // hours and 123 % 60 = 3 minutes, stored as "2 Hours3 Minutes".
        long time= SystemClock.elapsedRealtime()/1000;
        if(time==0)
            time=1;
        int minutes= (int) ((time / 60) % 60);
        int hours  = (int) (time / 3600);
        config.put("systemlunchtime",hours+ " Hours" +minutes+" Minutes");
        Log.d("xxx", "Battery Level Remaining: " + batteryString + "%");



        return config;
    }

    private String processInput() {
        mFirstNameVal = mFirstName.getText().toString();
        mAgeVal = mAge.getText().toString();
        mGenderVal = mGender.getSelectedItem().toString();
        mNationalityVal = mNationality.getSelectedItem().toString();
        mRegionVal = mRegion.getText().toString();
        mEnvironmentVal = mEnvironment.getSelectedItem().toString();
        // The script spinner is empty when no script is left after setupView's filtering, so its
        // null selection is checked before use.
        if (mScript.getSelectedItem() == null) {
            return "Script input error!";
        }
        mScriptVal = mScript.getSelectedItem().toString();
        mMonitorVal = mMonitor.getText().toString();

        // Settings come from initconfig.xml when it exists. If reading fails, the input is refused.
        if (initfile.exists()) {
            try {
                Map<String, String> config = ConfigUtility.readConfig(initfile);
                // Keys missing from the file leave the matching value null.
                mSampleRateVal = config.get("samplerate");
                mRecmodeVal = config.get("recmode");
                mMinSpeechSegmentVal = config.get("minspeechsegment");
                mAudioSourceVal = config.get("audiosource");
                mAllowSkipVal = config.get("allowskip");
                mChannelsVal = config.get("channels");
                mCheckCliprateVal = config.get("check_cliprate");
                mCheckSnrVal = config.get("check_snr");
                mMinSnrVal = config.get("snr");
                mCheckHeadTailVal = config.get("check_head_tail");
                mHeadSilenceVal = config.get("headsilence");
                mTailSilenceVal = config.get("tailsilence");


            } catch (Exception e) {
                return "configuration file error! Please delete it and again!";
            }
        } else {
            // Defaults used when the file is absent; they are also written to initfile, so later
            // calls take the file branch and pick up any edits to it.
            mSampleRateVal = Integer.toString(16000);
            mRecmodeVal = "AIO";
            mMinSpeechSegmentVal = Integer.toString(200);
            mAudioSourceVal = "MIC";
            mAllowSkipVal = "NO";
            mChannelsVal = Integer.toString(1);
            mCheckCliprateVal = "YES";
            mCheckSnrVal = "YES";
            mMinSnrVal = Double.toString(5.0);
            mCheckHeadTailVal = "YES";
            mHeadSilenceVal = Integer.toString(500);
            mTailSilenceVal = Integer.toString(500);
            Map<String, String> config = new LinkedHashMap<String, String>();
            config.put("recmode", mRecmodeVal);
            config.put("audiosource", mAudioSourceVal);
            // With the default MIC source this stores 16000; the bt rule is the same as in
            // getConfig.
            config.put("samplerate",
                    mAudioSourceVal.equalsIgnoreCase("bt") ? "8000" : mSampleRateVal);
            config.put("channels", mChannelsVal);
            config.put("headsilence", mHeadSilenceVal);
            config.put("tailsilence", mTailSilenceVal);
            config.put("minspeechsegment", mMinSpeechSegmentVal);
            config.put("snr", mMinSnrVal);
            config.put("allowskip", mAllowSkipVal);
            config.put("check_cliprate", mCheckCliprateVal);
            config.put("check_snr", mCheckSnrVal);
            config.put("check_head_tail", mCheckHeadTailVal);
            ConfigUtility.writeConfig(initfile, config);
            config.clear();
        }

        // Spaces and underscores are dropped before the checks, so an entry made only of spaces
        // counts as empty.
        mFirstNameVal = processString(mFirstNameVal);
        mGenderVal = processString(mGenderVal);
        mAgeVal = processString(mAgeVal);
        mRegionVal = processString(mRegionVal);
        mNationalityVal = processString(mNationalityVal);
        mEnvironmentVal = processString(mEnvironmentVal);
        mMonitorVal = processString(mMonitorVal);
        if (mFirstNameVal.length() == 0) {
            return "Name input error!";
        }

        try {
            // Age must be a whole number from 3 to 90 inclusive; "2", "91" or "abc" all give the
            // same error.
            if (mAgeVal.length() == 0 ||(Integer.parseInt(mAgeVal) < 3 || Integer.parseInt(mAgeVal) > 90)) {
                return "Age input error!";
            }
        } catch (NumberFormatException e) {
            return "Age input error!";
        }

        if (mRegionVal.length() == 0) {
            return "Region input error!";
        }

        if (mEnvironmentVal.length() == 0) {
            return "Environment input error!";
        }

        // Null means every check passed.
        return null;
    }

    private String processString(String val) {
        // replaceAll takes regular expressions, but neither pattern has special characters, so
        // both act as literal removals, e.g. " Jo_hn " gives "John".
        val = val.replaceAll(" ", "");
        val = val.replaceAll("_", "");
        return val;
    }

    private void startSession(String id) {
        Intent intent = new Intent(this, SessionActivity.class);
        intent.putExtra("ID", id);
        // finish takes this form off the back stack, so leaving the session does not return to it.
        finish();
        startActivity(intent);
    }

    private String getSessionId() {
        // Session ids are the script name with each slash turned into a dash, e.g. "set1/a.txt"
        // gives "set1-a.txt".
        return mScriptVal.replace('/', '-');
    }
}
