// Stand-in for Unity Ads' AdUnitActivity (not served): the activity the first commit's AdUnitSoftwareActivity extends.
package com.unity3d.ads2.adunit;

import android.app.Activity;

public class AdUnitActivity extends Activity {
}
