/*
 * Stand-in for Qt's activity binding (org.qtproject.qt5.android.bindings.QtActivity): a plain
 * Activity; Qt's C++ core is the native stand-in in stubs/native.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
