// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the
// activities call only what android.app.Activity has, so this adds nothing to it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
