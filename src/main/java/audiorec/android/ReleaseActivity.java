package audiorec.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Release (consent) screen. Agreeing finishes with result code 22, on which CreateActivity
 * creates the session; declining finishes without it.
 */
public class ReleaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release);
        setTitle("Release");

        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(22);
                finish();
            }
        });
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
