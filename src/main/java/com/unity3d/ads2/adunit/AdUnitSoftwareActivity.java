/*
 * Extends AdUnitActivity only to report its onCreate, onStart and onResume times to AppStartTrace,
 * each recorded under this class's fully qualified name.
 */
package com.unity3d.ads2.adunit;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class AdUnitSoftwareActivity extends AdUnitActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The timestamp is recorded before super runs, so the time spent in the parent's onCreate
    // falls after the recorded moment.
    AppStartTrace.setLauncherActivityOnCreateTime("com.unity3d.ads2.adunit.AdUnitSoftwareActivity");
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    AppStartTrace.setLauncherActivityOnResumeTime("com.unity3d.ads2.adunit.AdUnitSoftwareActivity");
    super.onResume();
  }

  @Override
  protected void onStart() {
    AppStartTrace.setLauncherActivityOnStartTime("com.unity3d.ads2.adunit.AdUnitSoftwareActivity");
    super.onStart();
  }
}
