// Stand-in for Qt's activity: Qt is the host program that loads this code, and no registry serves
// its classes. It is a plain Activity and holds nothing else.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Nothing of Qt's startup runs here: subclasses get only Activity's own lifecycle, with no Qt
 * libraries loaded.
 */
public class QtActivity extends Activity {
}
