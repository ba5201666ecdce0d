package activity;

import android.app.Activity;

/** Base of the app's plain activities. */
public class BaseActivity extends Activity {
}
