/*
 * Shows a settings screen for recording parameters, fills it from a key/value config file (or
 * built-in defaults when that file is absent), validates the user's edits and, after a
 * confirmation dialog, writes them back. onCreate hands everything to setupView, which binds the
 * widgets, restores the stop-button choice from config.json, then calls recoverInput to fill the
 * other fields. Save copies the widget values into the *Val fields, checks the four numeric texts,
 * and on YES writes initconfig.xml through ConfigUtility and config.json through saveStopButton.
 * It then opens MainActivity and closes itself; Cancel closes without writing either file.
 */
package audiorec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Activity {

  public AlertDialog.Builder builder;
  private Spinner mSampleRate, mAudioSource, mRecMode, mChannels, mEnvironment, mAllowSkip, mCheckCliprate;
  /**
   * Snapshots taken in the Save handler; the dialog's YES listener reads these fields later, so
   * what gets written is what the widgets held when Save was pressed.
   */
  private String mSampleRateVal, mAudioSourceVal, mRecModeVal, mMinSpeechSegmentVal,
      mEnvironmentVal, mAllowSkipVal, mChannelsVal, mCheckCliprateVal;
  private EditText mMinSpeechSegment, mHeadSilence, mTailSilence , mMinSnr;
  private CheckBox mCheckHeadTail , mCheckSnr;
  private String mTailSilenceVal, mHeadSilenceVal , mCheckHeadTailVal, mMinSnrVal, mCheckSnrVal;
  /**
   * Points at initconfig.xml under StaticConfig.DIR; it must be set before recoverInput runs,
   * because recoverInput decides between loading and defaults by whether this file exists.
   */
  private File initfile;
  private RadioGroup  rg_stop_button;
  private RadioButton rb_click;
  private RadioButton rb_slide;

  /* (non-Javadoc)
  * @see android.app.Activity#onCreate(android.os.Bundle)
  */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // All layout binding, value restoring and listener wiring happens in setupView.
    setupView();
  }

  private void setupView() {
    setContentView(R.layout.config_settings);
    setTitle("Settings");

    mSampleRate = findViewById(R.id.samplingrate);
    mAudioSource = findViewById(R.id.audiosource);
    mRecMode = findViewById(R.id.recmode);
    mMinSpeechSegment = findViewById(R.id.minspeechsegment);
    mEnvironment = findViewById(R.id.environment);
    mAllowSkip = findViewById(R.id.allowskip);
    mChannels = findViewById(R.id.channels);
    mCheckCliprate = findViewById(R.id.clipratecheck);
    mCheckSnr = findViewById(R.id.snr_check);
    mMinSnr = findViewById(R.id.snr);

    mCheckHeadTail = findViewById(R.id.head_tail_check);
    mHeadSilence = findViewById(R.id.head);
    mTailSilence = findViewById(R.id.tail);

    Button save = findViewById(R.id.save);
    Button cancel = findViewById(R.id.cancel);

    // Assigned here, before recoverInput below, which dereferences it immediately.
    this.initfile=new File(StaticConfig.DIR+"initconfig.xml");

    rg_stop_button=findViewById(R.id.rg_stop_button);
    rb_click= findViewById(R.id.rb_click);
    rb_slide= findViewById(R.id.rb_slide);

    // The stop-button radios come from config.json while every other field comes from
    // initconfig.xml, so the two are restored independently.
    initStopButton();
    recoverInput();
    // The listener below is registered after recoverInput, so the restored check state is applied
    // here.
    mMinSnr.setEnabled(mCheckSnr.isChecked());
    mCheckSnr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {
        if(isCheck == true)
          mMinSnr.setEnabled(true);
        else
          mMinSnr.setEnabled(false);
      }
    }
    );

    // Choosing an audio source whose text is "bt" (any case) forces the sample-rate spinner to the
    // "8000" item; other sources leave the sample rate alone.
    mAudioSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
      long id) {
        String source = mAudioSource.getItemAtPosition(position).toString();
        if(source.equalsIgnoreCase("bt")){
          // No break: if several items read "8000", the last one is selected; if none does, the
          // selection is unchanged.
          for (int i = 0; i < mSampleRate.getCount(); i++) {
            if (mSampleRate.getItemAtPosition(i).toString()
            .equalsIgnoreCase("8000")) {
              mSampleRate.setSelection(i);
            }
          }
        }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

    });

    // Leaves without touching either config file.
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    save.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // Spinner texts are trimmed before saving, and recoverInput later matches them back
        // case-insensitively against the spinner items.
        mSampleRateVal = mSampleRate.getSelectedItem().toString().trim();
        mRecModeVal = mRecMode.getSelectedItem().toString().trim();
        mMinSpeechSegmentVal = mMinSpeechSegment.getText().toString().trim();
        mAudioSourceVal = mAudioSource.getSelectedItem().toString().trim();
        mAllowSkipVal = mAllowSkip.getSelectedItem().toString().trim();
        mChannelsVal = mChannels.getSelectedItem().toString().trim();
        mCheckCliprateVal = mCheckCliprate.getSelectedItem().toString();

        mCheckSnrVal = mCheckSnr.isChecked() ? "YES":"NO";
        mMinSnrVal = mMinSnr.getText().toString().trim();

        mCheckHeadTailVal = mCheckHeadTail.isChecked() ? "YES" : "NO";
        mHeadSilenceVal = mHeadSilence.getText().toString().trim();
        mTailSilenceVal = mTailSilence.getText().toString().trim();

        // Each numeric field is checked in turn and the first failure shows a toast and returns,
        // so nothing is saved. Empty or non-numeric text throws while parsing and is handled like
        // an out-of-range value. Here the accepted range is 0 to 10,000,000 inclusive, e.g. "200"
        // passes and "-1" is rejected.
        try {
          Integer input = Integer.parseInt(mMinSpeechSegmentVal);
          if(input<0 || input > 10000000){
            Toast.makeText(Settings.this, "MinSpeechSegment input error! Please check it and again!", Toast.LENGTH_LONG).show();
            return;
          }
        } catch (Exception e) {
          Toast.makeText(Settings.this, "MinSpeechSegment input error! Please check it and again!", Toast.LENGTH_LONG).show();
          return;
        }

        // Checked even when the SNR checkbox is off and the field is disabled, because the text is
        // still written. Accepted range is 0 to 99.9 inclusive: "5.0" passes, "100" fails.
        try {
          Double input = Double.parseDouble(mMinSnrVal);
          if(input<0 || input > 99.9){
            Toast.makeText(Settings.this, "MinSnr input error! Please check it and again!", Toast.LENGTH_LONG).show();
            return;
          }
        } catch (Exception e) {
          Toast.makeText(Settings.this, "MinSnr input error! Please check it and again!", Toast.LENGTH_LONG).show();
          return;
        }

        // Head and tail silence use the same 0 to 10,000,000 bounds as the minimum speech segment.
        try {
          Integer headinput = Integer.parseInt(mHeadSilenceVal);
          if(headinput<0 || headinput > 10000000){
            Toast.makeText(Settings.this, "MinHead input error! Please check it and again!", Toast.LENGTH_LONG).show();
            return;
          }
        } catch (Exception e) {
          Toast.makeText(Settings.this, "MinHead input error! Please check it and again!", Toast.LENGTH_LONG).show();
          return;
        }

        try {
          Integer input = Integer.parseInt(mTailSilenceVal);
          if(input<0 || input > 10000000){
            Toast.makeText(Settings.this, "MinTail input error! Please check it and again!", Toast.LENGTH_LONG).show();
            return;
          }
        } catch (Exception e) {
          Toast.makeText(Settings.this, "MinTail input error! Please check it and again!", Toast.LENGTH_LONG).show();
          return;
        }


        //查詢輸入是否使用者所想要的
        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
        // Nothing is written until YES is pressed; NO just closes the dialog and keeps the screen
        // and its edits.
        builder.setTitle("Are you sure SAVE?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which){
            try{
              // LinkedHashMap keeps the keys in the insertion order below when they are handed to
              // writeConfig.
              Map<String, String> keypairs = new LinkedHashMap<String, String>();
              keypairs.put("recmode", mRecModeVal);
              keypairs.put("audiosource",mAudioSourceVal);
              keypairs.put("samplerate",mSampleRateVal);
              keypairs.put("channels",mChannelsVal);
              keypairs.put("headsilence",mHeadSilenceVal);
              keypairs.put("tailsilence",mTailSilenceVal);
              keypairs.put("minspeechsegment",mMinSpeechSegmentVal);
              keypairs.put("snr",mMinSnrVal );
              keypairs.put("allowskip",mAllowSkipVal);
              keypairs.put("check_cliprate",mCheckCliprateVal);
              keypairs.put("check_snr",mCheckSnrVal);
              keypairs.put("check_head_tail",mCheckHeadTailVal);
              // If this throws, saveStopButton is skipped, the toast appears and the screen stays
              // open.
              ConfigUtility.writeConfig(initfile, keypairs);

              // saveStopButton catches its own exceptions, so a failure there shows no toast and
              // navigation to MainActivity still happens.
              saveStopButton();
              keypairs.clear();
            }catch(Exception e){
              Toast.makeText(Settings.this, "Save config failed!", Toast.LENGTH_LONG).show();
              return;
            }
            // Finishing after starting MainActivity removes this screen from the back stack.
            startActivity(new Intent(Settings.this, MainActivity.class));
            finish();
          }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which){
          }
        });

        builder.create().show();
      }
    });
  }

  /**
   * An empty config.json selects "click". Otherwise "click" or "slide" (any case) picks the
   * matching radio, and any other value falls back to "click". A missing "stop_button" key or bad
   * JSON makes getString or the constructor throw. The exception is only printed, and neither
   * radio is checked here.
   */
  private void initStopButton(){
    String json_content =  Utility.readFromLocal(StaticConfig.DIR, "config.json");
    JSONObject jsonObject;
    try {
      if(json_content.isEmpty()){
        rb_click.setChecked(true);
      }else{
        jsonObject = new JSONObject(json_content);
        String status = jsonObject.getString("stop_button");
        if(status!=null){
          if("click".equalsIgnoreCase(status)){
            rb_click.setChecked(true);
          }else if("slide".equalsIgnoreCase(status)){
            rb_slide.setChecked(true);
          }else{
            rb_click.setChecked(true);
          }
        }else{
          rb_click.setChecked(true);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Builds a fresh JSON object holding only "stop_button": "slide" when the slide radio is
   * checked, otherwise "click".
   */
  private void saveStopButton(){
    File json = new File(StaticConfig.DIR+"config.json");
    try {
      JSONObject jsoninfo = new JSONObject();
      if(rb_slide.isChecked()){
        jsoninfo.put("stop_button","slide");
      }else{
        jsoninfo.put("stop_button","click");
      }
      Utility.write2Local(StaticConfig.DIR, "config.json", jsoninfo.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The return value is always null and setupView ignores it. When the file exists, each spinner
   * is matched case-insensitively against its stored value and each text field is set from its
   * key. A missing key gives null and throws on the first call made on it. The catch then shows
   * the error toast, and any fields already filled keep their loaded values.
   */
  private String recoverInput(){
    if(this.initfile.exists()){
      try {
        Map<String, String> keypairs = ConfigUtility.readConfig(initfile);
        // No break: the last case-insensitive match wins, and a stored value matching no item
        // leaves the spinner on its current selection.
        for (int i = 0; i < mSampleRate.getCount(); i++) {
          if (keypairs.get("samplerate")
          .equalsIgnoreCase(mSampleRate.getItemAtPosition(i).toString()))
          mSampleRate.setSelection(i);
        }
        for (int i = 0; i < mRecMode.getCount(); i++) {
          if (keypairs.get("recmode")
          .equalsIgnoreCase(mRecMode.getItemAtPosition(i).toString()))
          mRecMode.setSelection(i);
        }
        mMinSpeechSegment.setText(keypairs.get("minspeechsegment").toString());

        for (int i = 0; i < mAudioSource.getCount(); i++) {
          if (keypairs.get("audiosource")
          .equalsIgnoreCase(mAudioSource.getItemAtPosition(i).toString()))
          mAudioSource.setSelection(i);
        }
        for (int i = 0; i < mAllowSkip.getCount(); i++) {
          if (keypairs.get("allowskip")
          .equalsIgnoreCase(mAllowSkip.getItemAtPosition(i).toString()))
          mAllowSkip.setSelection(i);
        }
        for (int i = 0; i < mChannels.getCount(); i++) {
          if (keypairs.get("channels")
          .equalsIgnoreCase(mChannels.getItemAtPosition(i).toString()))
          mChannels.setSelection(i);
        }
        for (int i = 0; i < mCheckCliprate.getCount(); i++) {
          if (keypairs.get("check_cliprate")
          .equalsIgnoreCase(mCheckCliprate.getItemAtPosition(i).toString()))
          mCheckCliprate.setSelection(i);
        }

        // Checked only when the stored value is "yes" in any case; any other text unchecks the
        // box.
        mCheckSnr.setChecked(keypairs.get("check_snr").equalsIgnoreCase("yes"));
        mMinSnr.setText(keypairs.get("snr").toString());

        mCheckHeadTail.setChecked(keypairs.get("check_head_tail").equalsIgnoreCase("yes"));
        mHeadSilence.setText(keypairs.get("headsilence"));
        mTailSilence.setText(keypairs.get("tailsilence"));
      }catch(Exception e){
        Toast.makeText(Settings.this, "configuration file error! Please delete it and again!", Toast.LENGTH_LONG).show();
      }
    }else{
      // Defaults, used when initconfig.xml is absent: sample rate item "16000", mode "AIO",
      // minimum speech segment 200, source "MIC", skip "NO", channels item "16", cliprate "YES",
      // SNR check on at 5.0, head/tail check on with 500 and 500. Each spinner default applies
      // only if an item with that text exists.
      for (int i = 0; i < mSampleRate.getCount(); i++) {
        if (Integer.valueOf(16000).toString()
        .equalsIgnoreCase(mSampleRate.getItemAtPosition(i).toString()))
        mSampleRate.setSelection(i);
      }
      for (int i = 0; i < mRecMode.getCount(); i++) {
        if ("AIO"
        .equalsIgnoreCase(mRecMode.getItemAtPosition(i).toString()))
        mRecMode.setSelection(i);
      }
      mMinSpeechSegment.setText((Integer.valueOf(200).toString()));

      for (int i = 0; i < mAudioSource.getCount(); i++) {
        if ("MIC"
        .equalsIgnoreCase(mAudioSource.getItemAtPosition(i).toString()))
        mAudioSource.setSelection(i);
      }
      for (int i = 0; i < mAllowSkip.getCount(); i++) {
        if ("NO"
        .equalsIgnoreCase(mAllowSkip.getItemAtPosition(i).toString()))
        mAllowSkip.setSelection(i);
      }
      for (int i = 0; i < mChannels.getCount(); i++) {
        if (Integer.valueOf(16).toString()
        .equalsIgnoreCase(mChannels.getItemAtPosition(i).toString()))
        mChannels.setSelection(i);
      }
      for (int i = 0; i < mCheckCliprate.getCount(); i++) {
        if ("YES"
        .equalsIgnoreCase(mCheckCliprate.getItemAtPosition(i).toString()))
        mCheckCliprate.setSelection(i);
      }
      // set default value = 5
      mCheckSnr.setChecked(true);
      // Double.toString gives "5.0", which passes the Save check of 0 to 99.9.
      mMinSnr.setText((Double.valueOf(5.0).toString()));


      mCheckHeadTail.setChecked(true);
      mHeadSilence.setText((Integer.valueOf(500).toString()));
      mTailSilence.setText((Integer.valueOf(500).toString()));
    }
    return null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.settings, menu);
    // Returning true lets the inflated menu be shown.
    return true;
  }

} // Settings
