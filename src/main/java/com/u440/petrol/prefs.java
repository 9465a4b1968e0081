package com.u440.petrol;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

public class prefs extends PreferenceActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Uses the same preferences file that show() reads, so changes made here reach the widget.
        getPreferenceManager().setSharedPreferencesName(petrol.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.preferences);
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        switch ( keyCode ) {
        // The back key goes through onBackPressed so the refresh is sent, and is taken here so
        // that the platform's own back handling does not run it a second time.
        case KeyEvent.KEYCODE_BACK:
            onBackPressed();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }
    @Override
    public void onBackPressed() {
        // Only when opened from the widget, a REFRESH broadcast makes the widget redraw with the
        // new settings.
        if ( petrol.ACTION_WIDGET_CONFIGURE.equals( getIntent().getAction() ) ) {
            Intent update = new Intent( this, petrol.class );
            update.setAction( petrol.REFRESH );
            sendBroadcast( update );
        }
        finish();
    }
}
