// Small stand-in for MPAndroidChart 3.1.0 (JitPack only): the members this app calls, drawn plainly.
package com.github.mikephil.charting.components;

/** Not drawn by the stand-in (every caller disables it). */
public class Description extends ComponentBase {
}
