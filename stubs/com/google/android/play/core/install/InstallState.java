// Stand-in for Play Core's InstallState (never produced: no update is ever installed).
package com.google.android.play.core.install;

public class InstallState {
}
