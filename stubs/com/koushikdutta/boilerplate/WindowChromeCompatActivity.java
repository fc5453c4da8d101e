// Stand-in for the maker's boilerplate library: WindowChromeCompatActivity, here a plain framework Activity.
package com.koushikdutta.boilerplate;

import android.app.Activity;

public class WindowChromeCompatActivity extends Activity {
}
