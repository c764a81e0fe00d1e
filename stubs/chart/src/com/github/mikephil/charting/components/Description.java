/* Stand-in for MPAndroidChart (not served by any registry here): only what DashboardActivity and CustomMarkerView call. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase { }
