/*
 * Stand-in for Qt's application binding (org.qtproject.qt.android.bindings.QtApplication): a
 * plain Application.
 */
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
