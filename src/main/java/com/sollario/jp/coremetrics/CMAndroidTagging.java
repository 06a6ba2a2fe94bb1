/*
 * Shows the main layout, then sends one fixed pageview through the shared TaggingHttpClient.
 */
package com.sollario.jp.coremetrics;

import android.app.Activity;
import android.os.Bundle;

import com.sollario.jpbase.R;

public class CMAndroidTagging extends Activity 
{

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);         
        
        // getInstance returns null until TaggingHttpClient.init has succeeded.
        TaggingHttpClient.getInstance().createRequest().firePageview("AND:PAGEID", "AND:CAT", "99999999999999999999999" );
        
    }

}
