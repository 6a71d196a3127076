/*
 * Shows one full-screen details image inside the shared tab layout, with the settings button
 * visible and the first tab selected. The image is decoded once and kept in a static bitmap, so
 * every later opening in the same process reuses it.
 */
package com.bravara.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cysavio.toolkit.util.BBLog;
import com.google.gson.JsonParser;
import com.bravara.R;

/**
* Activity for displaying the GetReal details image
* <p/>
* Extends BaseFragmentActivity
* <p/>
*/
public class GetRealDetailsActivity extends BaseFragmentActivity {
	
	protected static Bitmap sBitmap = null;
    
	/*==================================
     *
     * Inits
     *
     *==================================
     */ 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and the parsed card JSON are both set before super.onCreate runs.
        super.setContentView( R.layout.getreal_details_activity);
                
        // Parse JSON
        try {
        	// A missing or malformed extra is only logged, and json keeps whatever value it held
        	// before.
        	json = new JsonParser().parse( getIntent().getStringExtra( "com.bb.json")).getAsJsonObject();
        } catch (Exception e) {
        	BBLog.e("Exception getting card json");
        }
        
        super.onCreate(savedInstanceState);
        
        findViewById( R.id.settings_button).setVisibility(View.VISIBLE);
        	        
        if (sBitmap == null) {
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	opt.inPreferredConfig = Bitmap.Config.RGB_565;
        	opt.inDither = true;
        	// RGB_565 uses 2 bytes per pixel, and a sample size of 2 halves each side. A 1000 by
        	// 800 image therefore decodes to 500 by 400, which is 400,000 bytes.
        	opt.inSampleSize = 2;
        	sBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.getreal_details, opt);
        }
        
        View v = findViewById( R.id.getreal_details);
        
        ((ImageView) v).setImageDrawable( new BitmapDrawable( sBitmap));
        
        setCurrentTab( 0);
        setActionBarTitle(getString(R.string.get_real_details));
    }
}
