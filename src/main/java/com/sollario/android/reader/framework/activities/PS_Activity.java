package com.sollario.android.reader.framework.activities;

import android.app.Activity;

/**
 * Base activity of the framework's own screens.
 */
public class PS_Activity extends Activity
{
}
