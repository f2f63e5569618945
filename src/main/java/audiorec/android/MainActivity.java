/*
 * Main screen that sets up storage and permissions, then routes the user to resuming or creating
 * recording sessions. On creation it shows the layout, requests runtime permissions through
 * HiPermission and creates the session, script and zip folders once all are granted, then seeds a
 * sample script file. The resume button opens the session list only with at least 80 MB free. The
 * create button needs a script not yet tied to a started or resumable session, plus at least 120
 * MB free, before opening the creation screen. The menu either ends the process or opens settings.
 */
package audiorec.android;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import audiorec.android.utils.fileDir;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
		writeTestFile();
	}
	
	/**
	 * Returns the installed package's versionName, or "0" when the package lookup fails; the
	 * result is shown in the version text view.
	 */
	public String getAppVersion(Context context){
	       String version="0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}


    /**
     * Builds the whole screen; it must run before writeTestFile, since onCreate calls them in that
     * order, and the button handlers read the managers lazily at click time.
     */
    @SuppressLint("InlinedApi")
    private void setupView() {
		setContentView(R.layout.main);

		fileDir.tryCreateExtDir(this);

		// Each item pairs a permission with the label and icon HiPermission shows; both microphone
		// entries share one label.
		List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
		permissionItems.add(new PermissionItem(permission.WRITE_EXTERNAL_STORAGE, "写入存储", R.drawable.permission_ic_storage));
        permissionItems.add(new PermissionItem(permission.READ_EXTERNAL_STORAGE, "读取存储", R.drawable.permission_ic_storage));
		permissionItems.add(new PermissionItem(permission.RECORD_AUDIO, "麦克风", R.drawable.permission_ic_micro_phone));
        permissionItems.add(new PermissionItem(permission.MODIFY_AUDIO_SETTINGS, "麦克风", R.drawable.permission_ic_micro_phone));
		permissionItems.add(new PermissionItem(permission.READ_PHONE_STATE, "设备信息", R.drawable.permission_ic_phone));


        // Build.VERSION.SDK holds the API level as a string, so it is parsed before the numeric
        // comparisons below.
        int version = Integer.valueOf(Build.VERSION.SDK);
        if (version >= 26) {
            // canRequestPackageInstalls exists from API 26, hence the guard; the install
            // permission is added only when not already allowed.
            boolean ref = getPackageManager().canRequestPackageInstalls();
            if (!ref) {
                permissionItems.add(new PermissionItem(permission.REQUEST_INSTALL_PACKAGES, "设备状态", R.drawable.permission_ic_phone));
            }
        }

        // the permission dialog is skipped on API 26
        if (version != 26) {
            HiPermission.create(this)
                    .permissions(permissionItems)
                    .checkMutiPermission(new PermissionCallback() {
                        @Override
                        public void onClose() {
                            Log.i("HiPermission", "onClose");
                        }

                        @Override
                        public void onFinish() {
                            Log.i("HiPermission", "所有权限申请完成");
                            // Runs only after every listed permission is granted; mkdirs also
                            // creates missing parents, and its result is ignored.
                            File fZip = new File(StaticConfig.ZIP_DIR);
                            File fSessions = new File(StaticConfig.SESSIONS_DIR);
                            File fScripts = new File(StaticConfig.SCRIPTS_DIR);

                            if (!(fSessions.exists() && fSessions.isDirectory())) {
                                fSessions.mkdirs();
                            }

                            if (!(fScripts.exists() && fScripts.isDirectory())) {
                                fScripts.mkdirs();
                            }

                            if (!(fZip.exists() && fZip.isDirectory())) {
                                fZip.mkdirs();
                            }

                        }

                        @Override
                        public void onDeny(String permission, int position) {
                            Log.i("HiPermission", "onDeny");
                        }

                        @Override
                        public void onGuarantee(String permission, int position) {
                            Log.i("HiPermission", "onGuarantee");
                        }
                    });

        }

		// The demo button gets a listener whose body does nothing.
		findViewById(R.id.demo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
			}
		});
		TextView versionView = findViewById(R.id.version);
		versionView.setText(getAppVersion(this));

		// Resume opens SessionListActivity unless free external space is under 80 MB, in which
		// case a dialog with a do-nothing button is shown instead.
		findViewById(R.id.resume).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				boolean sdCardExist =Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
				File sdcardDir =Environment.getExternalStorageDirectory();
								StatFs sf =new StatFs(sdcardDir.getPath());
						long blockSize =sf.getBlockSize();
						long availCount =sf.getAvailableBlocks();
						// Bytes are converted to whole megabytes by integer division, e.g.
						// 4096-byte blocks × 30000 free = 122,880,000 bytes → 120000 KB → 117 MB,
						// enough for resume but not for create.
						long availSize = blockSize * availCount / 1024 / 1024;
                if (availSize < 80) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("The free storage less than 80M, please delete some data!");
                    builder.setNegativeButton("return",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface p1, int p2) {
                            }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Intent intent = new Intent(MainActivity.this, SessionListActivity.class);
                    startActivity(intent);
                }
			}
		});

		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
                // getScriptIds rescans the scripts folder and returns a fresh list, so removing
                // entries here leaves the manager's map unchanged.
                List<String> scripts = ScriptManager.getInstance().getScriptIds();
                Set<String> sessions = SessionManager.getInstance().getAllSessions().keySet();
                // Session keys are matched against script file names; a script is taken out when
                // its session can resume or has finished at least one item, and the test.txt
                // session is never considered, so the test script stays available while its file
                // exists.
                for (String key : sessions) {
                    if (key.equals("test.txt")) {
                        continue;
                    } else {
                        Session session = SessionManager.getInstance().getSession(key);
                        if (!session.couldResume() && session.getFinishedNumber() <= 0) {
                            continue;
                        }
                        scripts.remove(key);
                    }
                }
                // At least one unused script is needed; otherwise the user is told to import one.
                if (scripts.size() >= 1) {
                    boolean sdCardExist =Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
                    File sdcardDir =Environment.getExternalStorageDirectory();
                    StatFs sf =new StatFs(sdcardDir.getPath());
                    long blockSize =sf.getBlockSize();
                    long availCount =sf.getAvailableBlocks();
                    long availSize = blockSize * availCount / 1024 / 1024;
                    // Creating a session needs more headroom than resuming: 120 MB instead of 80
                    // MB, computed the same way.
                    if (availSize < 120) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("The free storage less than 120M, please delete some data!");
                        builder.setNegativeButton("return",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface p1, int p2) {
                                }
                            });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Intent intent = new Intent(MainActivity.this, CreateActivity.class);
                        startActivity(intent);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Please import script!");
                    builder.setNegativeButton("return",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface p1, int p2) {
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
			}
		});

    }
	
	/**
	 * Ensures the scripts folder exists and writes test.txt there with a header line and one
	 * entry, only if the file is missing, so an existing file is never overwritten; any write
	 * error is swallowed.
	 */
	private void writeTestFile() {
		File fScript = new File(StaticConfig.SCRIPTS_DIR);
		if (!(fScript.exists() && fScript.isDirectory())) {
			fScript.mkdirs();
		}

		// write a test file
		String base = fScript.toString();
		try {
			File testFile = new File(base + "/test.txt");
			if(!testFile.exists()) {
				FileWriter fw = new FileWriter(testFile, true);
				fw.write("UtteranceID<->Prompt text<->Mark\n");
				fw.write("1<->Hello<->请用快语速读出以下语句\n");
				fw.close();
			}
		} catch (Exception e) {
			
		}
		
	}
	/**
	 * Probes microphone access by starting a 16 kHz mono 16-bit recorder; a recorder left in the
	 * stopped state after startRecording means no access. The recorder is released on every path,
	 * and any exception yields false.
	 */
	public boolean isVoicePermission() {
		AudioRecord audioRecord = null;
		try {
			int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				audioRecord.release();
				return false;
			} else {
				audioRecord.release();
				return true;
			}
		} catch (Exception e) {
			if (audioRecord != null) {
				audioRecord.release();
			}
		}
		return false;
	}

    /**
     * An empty override makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed()  {

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	/**
	 * Exit ends the whole process through System.exit; settings opens the Settings activity. True
	 * is returned for every item, including ones not matched here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		if (itemId == R.id.exit) {
			System.exit(0);
		} else if (itemId == R.id.settings) {
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
		}
		return true;
	}
	
}
