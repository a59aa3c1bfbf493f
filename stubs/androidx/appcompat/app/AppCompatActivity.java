// Stand-in for AndroidX AppCompat's AppCompatActivity: AppCompat is served only as AARs that need their
// merged resources and many more AARs. Cordova hands this activity to the plugins; they use it as a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
