/*
 * Draws a home-screen battery widget as a bitmap and keeps it current. The provider responds to
 * widget updates and to its own REFRESH broadcast by reading the skin and line settings into
 * static fields and starting the nested service. The service listens for battery broadcasts to
 * keep a level and a status text. On each start it schedules its own next start with an alarm,
 * renders the bitmap for the chosen skin and pushes it to the widget. Because the provider and the
 * service share the static settings, a refresh uses the new values even when the service is
 * already running.
 */
package com.u440.petrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;

public class petrol extends  AppWidgetProvider {

	/**
	 * Static, so the service reads the values that show() loaded into this process. The service
	 * loads them too when it is created, as a process that the alarm starts has not run show().
	 */
	public static int 
					skin = 0, 
					line1, line2,
					lineb1, lineb2;
	
	public static AlarmManager alarms;
	public static SharedPreferences pf;
	
	/**
	 * Makes the first service start in a process schedule the next one a second ahead, while later
	 * starts use the minute boundary; it starts true in each new process.
	 */
	public static boolean first = true;
	
	public static final String SHARED_PREFS_NAME = "petrol";
	public static final String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	/**
	 * Sent by the settings screen when it is left after being opened from the widget; onReceive
	 * turns it into a redraw.
	 */
	public static final String REFRESH = "com.u440.petrol.REFRESH";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) 
	{
		show(context);
	}
	
	@Override
	public void onReceive( Context context, Intent intent ) 
	{
		// Any other action, including the platform's widget update, goes to the base class, which
		// calls onUpdate for an update.
		if ( REFRESH.equals( intent.getAction() ) ) 
		{
			show(context);
		} else 
		{
			super.onReceive( context, intent );
		}
	}
	
	/**
	 * Context.startService calls onStart whether or not the service already exists, so each call
	 * redraws with the values just read. A stored value that is not an integer makes parseInt
	 * throw. The defaults show time and date on the normal lines, and time plus status with level
	 * on the alternate pair.
	 */
	public void show(Context context)
	{
		pf = context.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		skin = Integer.parseInt(pf.getString("skin", "0"));
		line1 = Integer.parseInt(pf.getString("line1", "1"));
		line2 = Integer.parseInt(pf.getString("line2", "2"));
		lineb1 = Integer.parseInt(pf.getString("lineb1", "1"));
		lineb2 = Integer.parseInt(pf.getString("lineb2", "4"));
		context.startService(new Intent(context, BatteryMonitorReceiver.class));
	}
	
	
	public static class BatteryMonitorReceiver extends Service {
		/**
		 * Percent charge from the last battery broadcast that had a usable level and scale; it
		 * stays 50 until the first one arrives.
		 */
		int level=50;
		String statusText="Ok";
		private static RemoteViews  updateViews;
		
		/**
		 * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver gets the current state as
		 * soon as it is registered and again on every change.
		 */
		private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int status = intent.getIntExtra("status", -1);
				int health = intent.getIntExtra("health", -1);

				statusText = "";
				// A missing level or a zero scale keeps the previous level. For example, level 37
				// of scale 50 gives 3700 / 50 = 74 percent.
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				
				// Overheating takes precedence over every charge status, and any status not
				// listed, including a missing one (-1), gets the error text.
				if (BatteryManager.BATTERY_HEALTH_OVERHEAT == health)
					statusText="Bt.Overheat";
				else
					switch (status) {
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				            statusText="Ok";
				            break;
					case BatteryManager.BATTERY_STATUS_FULL:
				            statusText="Bt. full";
				            break;
					case BatteryManager.BATTERY_STATUS_CHARGING:
				            statusText="Charging";
				            break;
					case BatteryManager.BATTERY_STATUS_UNKNOWN:
				            statusText="Bt. not found";
				            break;
					default:
						    statusText="Bt. error";
						break;
					}
				
				// Starting the already running service calls onStart again, which redraws the
				// widget with the new level and status.
				context.startService(  new Intent( context, BatteryMonitorReceiver.class ) );						
			
			}
		};

		@Override
		public void onCreate() {
			pf = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
			skin = Integer.parseInt(pf.getString("skin", "0"));
			line1 = Integer.parseInt(pf.getString("line1", "1"));
			line2 = Integer.parseInt(pf.getString("line2", "2"));
			lineb1 = Integer.parseInt(pf.getString("lineb1", "1"));
			lineb2 = Integer.parseInt(pf.getString("lineb2", "4"));
			// Registering here and unregistering in onDestroy ties the battery listener to the
			// service's lifetime.
			registerReceiver(
					batteryReceiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(batteryReceiver);
		}

		@Override
		public void onStart(Intent intent, int startId) {
			Bitmap res = null;
	        
			// The first start fires one second from now. Later starts go to the next minute with
			// seconds set to 1, so 10:15:42 becomes 10:16:01 and the drawn time changes just after
			// each minute turns.
			Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            
            if (first) {            	
        		cal.add(Calendar.SECOND, 1);
        		first = false;
            } else {      	
        		cal.add(Calendar.MINUTE, 1);		
        		cal.set(Calendar.SECOND, 1);
            }
            
            Intent widgetUpdate = new Intent();
            widgetUpdate.setClass(getBaseContext(), BatteryMonitorReceiver.class);
            // The same intent and request code yield the same PendingIntent each time, so the
            // cancel removes any earlier alarm and only one is pending. RTC alarms do not wake a
            // sleeping device.
            PendingIntent newPending = PendingIntent.getService(getBaseContext(), 0, widgetUpdate, 0);
    		alarms = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);    		
    		alarms.cancel(newPending);
    		alarms.set(AlarmManager.RTC, cal.getTimeInMillis(), newPending);
    		
            // A fresh RemoteViews is built on every start, so the tap target is set again each
            // time, since updateAppWidget applies this whole set.
            updateViews = new RemoteViews(getPackageName(), R.layout.main);
          
            Intent configIntent = new Intent(getBaseContext(), prefs.class);
            // This action makes the settings screen broadcast REFRESH when it is left.
            configIntent.setAction(ACTION_WIDGET_CONFIGURE);
            PendingIntent configPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, configIntent, 0);
            updateViews.setOnClickPendingIntent(R.id.picture1, configPendingIntent);
            
	        if (skin == 0 || skin == 1)
		        res = skin1();  // 1-gas
		    
		    if (skin == 2)
		    	res = skin2(); // 2-gauge
		        
		    if (skin == 3 || skin == 4)
		    	res = skin3(); // 3-text
		    
	        updateViews.setImageViewBitmap(R.id.picture1, res);
	        // The ComponentName covers every placed instance of this widget, so all of them get
	        // the same bitmap.
	        ComponentName thisWidget = new ComponentName(this, petrol.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        manager.updateAppWidget(thisWidget, updateViews);       	
			}
		
		/**
		 * Draws a needle on the gauge picture and switches to the low picture below 20 percent.
		 * The angle runs from 230 degrees at 0 percent to 133 at 100, with x from the sine and y
		 * from the cosine around (74, 82). For example, level 50 gives rl = (int)(230 - 97 * 0.5)
		 * = 181, which puts the tip near (73, 18), pointing straight up. Three lines one pixel
		 * apart give the needle its width.
		 */
		Bitmap skin1()
		{
	       int cx,cy,rd,rdi,rdf,rl;
		   cx=74;
		   cy=82;
  	       rd=65;
  	       rdi=133;
  	       rdf=230;
  	       
		   Bitmap b, d;
		   Canvas c;
		   Paint p= new Paint(Paint.ANTI_ALIAS_FLAG);
		   
	       if (level < 20 && level >= 0) {
	    	    if (skin == 1)
	    	    	b = BitmapFactory.decodeResource( getResources(), R.drawable.petrolb2 );
	    	    else
	    	    	b = BitmapFactory.decodeResource( getResources(), R.drawable.petrol4 );
	       } else 
	       {
	    	    if (skin == 1)
	    	    	b = BitmapFactory.decodeResource( getResources(), R.drawable.petrolb1 );
	    	    else
	    	    	b = BitmapFactory.decodeResource( getResources(), R.drawable.petrol3 );
	       }
	       
	       // A decoded resource bitmap is immutable, so drawing happens on a new ARGB bitmap of
	       // the same size, and the picture is copied in first.
	       d = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
	       c = new Canvas(d);
	       
	       if (skin == 1)                
	       		p.setColor(Color.parseColor("#F00000"));
	       else
	    	    p.setColor(Color.parseColor("#FF0F0F"));
	       p.setFakeBoldText(true);
	       p.setTextAlign(Align.CENTER);
	       p.setStrokeWidth(4);
	       c.drawBitmap(b, 0, 0, p);
	       
	       if (level >= 0)
	       {
	    	  double angle;
	    	  rl = (int) (rdf - ((rdf - rdi) * (level / 100.0)));
		      int dx, dy;
		      angle = Math.toRadians(rl);
			  dx = cx + (int)(rd * Math.sin(angle));
			  dy = cy + (int)(rd * Math.cos(angle));
			  c.drawLine(cx, cy, dx, dy, p);
			  c.drawLine(cx - 1, cy, dx, dy, p);
			  c.drawLine(cx + 1, cy, dx, dy, p);
			  
			  if (skin == 1)                
			       p.setColor(Color.parseColor("#000000"));
			  else
				   p.setColor(Color.parseColor("#FFFFFF"));
			  
			  // Any status other than the Ok text switches to the lineb pair, so charging, full
			  // and error states show the alternate settings.
			  if (statusText!="Ok") {
			      p.setTextSize(16);		  
			      c.drawText(getDisplay(lineb1), cx, 110, p);
			      p.setTextSize(12);	
			      c.drawText(getDisplay(lineb2), cx, 125, p);
			  } else {
				  p.setTextSize(16);		  
			      c.drawText(getDisplay(line1), cx, 110, p);
			      p.setTextSize(12);	
			      c.drawText(getDisplay(line2), cx, 125, p);			  
			  }  
			  
	       }   	     
		   return d;	    		
		}
		
		/**
		 * Draws 37 ticks, one every 10 degrees from 0 to 360 inclusive, each running from radius
		 * 53 to 59 around (74, 75). A tick is lit when the level exceeds (360 - rl) * 100 / 360 in
		 * integer arithmetic. At level 50 the tick at 180 degrees has a threshold of 50 and stays
		 * grey, while the tick at 190 has a threshold of 47 and is lit. Lit ticks are green from
		 * 40 percent, yellow from 20 to 39 and red below 20.
		 */
		Bitmap skin2()
		{
	       int cx,cy,rd,rdi,rdf;
		   cx=74;
		   cy=75;
  	       rd=59;
  	       rdi=0; 
  	       rdf=360; 
  	       
		   Bitmap b, d;
		   Canvas c;
		   Paint p= new Paint(Paint.ANTI_ALIAS_FLAG);
		   
		   b = BitmapFactory.decodeResource( getResources(), R.drawable.petrol1 );
	        
		   d = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		   c = new Canvas(d);
		   p.setFakeBoldText(true);
		   p.setTextAlign(Align.CENTER);
		   p.setStrokeWidth(8);
		   p.setStrokeCap(Paint.Cap.ROUND);
		   p.setColor(Color.parseColor("#999999"));
		   c.drawBitmap(b, 0, 0, p);
	        
		   int rl=0;
		   if (level >= 0)
		   {
		      double angle;
		      for (rl = rdi; rl <= rdf; rl+=10)
		      {
			    int dx, dy, ix, iy;
			  
			    angle = Math.toRadians(rl);
			    ix = cx + (int)((rd - 6) * Math.sin(angle));
				iy = cy + (int)((rd - 6) * Math.cos(angle));
				dx = cx + (int)(rd * Math.sin(angle));
				dy = cy + (int)(rd * Math.cos(angle));
				
				if (level > ((360 - rl) * 100 / 360))
				{
					if (level >= 40)
						p.setColor(Color.parseColor("#05FF05"));
					if (level < 20)
						p.setColor(Color.parseColor("#FF0505"));
					if (level >= 20 && level < 40)
						p.setColor(Color.parseColor("#FFFF05"));
				} else
				{
					p.setColor(Color.parseColor("#666666"));
				}
				c.drawLine(ix, iy, dx, dy, p);
		      } 
		  
		      p.setColor(Color.parseColor("#FFFFFF"));
		      if (statusText!="Ok") {
		          p.setTextSize(16);		  
		          c.drawText(getDisplay(lineb1), cx, cy, p);
		          p.setTextSize(12);	
		          c.drawText(getDisplay(lineb2), cx, (cy + 15), p);
		      } else {
		 		  p.setTextSize(16);		  
			      c.drawText(getDisplay(line1), cx, cy, p);
			      p.setTextSize(12);	
			      c.drawText(getDisplay(line2), cx, (cy + 15), p);
			  }  
		      
		   }   	         	     
		   return d;
		}
		
		/**
		 * Writes four centred lines at x 60 and y 55, 85, 105 and 120 in a font from the app's
		 * assets. Skin 3 draws green text on one picture and skin 4 draws black text on the other.
		 */
		Bitmap skin3()
		{
			   int cx,cy;
			   cx=60; 
			   cy=55;
			   
			   Paint p= new Paint(Paint.ANTI_ALIAS_FLAG);
			
		       Bitmap b,d;
		       Canvas c;
		       
		       if (skin == 3)
		    	   b = BitmapFactory.decodeResource( getResources(), R.drawable.petrol5b);
		       else
		    	   b = BitmapFactory.decodeResource( getResources(), R.drawable.petrol5);
	           
		       d = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		       c = new Canvas(d);
		   
		       p.setFakeBoldText(true);
		       p.setTextAlign(Align.CENTER);
		       p.setStrokeWidth(8);
		       p.setStrokeCap(Paint.Cap.ROUND);
		       c.drawBitmap(b, 0, 0, p);
	       
		       if (level >= 0)
		       { 
		    	 if (skin == 3) 
					p.setColor(Color.parseColor("#00FF00"));
				 else
		    		p.setColor(Color.parseColor("#000000"));
		    	 p.setTextSize(40);
		    	 p.setTypeface(Typeface.createFromAsset(getAssets(), "data-latin.ttf"));
		    	 
		    	 c.drawText(getDisplay(3), cx, cy, p);
		    	 
		    	 p.setTextSize(16);
		    	 c.drawText(getDisplay(5), cx, cy + 30, p);
		    	 
		    	 p.setTextSize(16);
		    	 c.drawText(getDisplay(1), cx, cy + 50, p); // time
		    	 
		    	 p.setTextSize(14);
		    	 c.drawText(getDisplay(2), cx, cy + 65, p); // date
		    	 
		       }      	     

			   return d;
		}
		
		
		
		@Override
		public IBinder onBind(Intent intent) {
			// The service is only started, never bound, so it offers no binder.
			return null;
		}
		
		/**
		 * Maps a line setting to text: 1 gives the short time, 2 the default date, 3 the level
		 * with a percent sign, 4 the status and level, 5 the status alone, and any other value an
		 * empty string. Time and date are taken from the clock when drawing, in the default
		 * locale.
		 */
		String getDisplay(int code)
		{
			String s="";
			switch (code) {
			   case 1:
						DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
						s = timeFormat.format(Calendar.getInstance().getTime());		
				       break;
			   case 2:
					    	DateFormat dateFormat = DateFormat.getDateInstance();
							s = dateFormat.format(Calendar.getInstance().getTime());
						break;
			   case 3:
					    	s = level + "%";
						break;
			   case 4:
							s = statusText + " " + level + "%";
						break;
			   case 5:
							s = statusText;
						break;
			   default:
						s = "";
			}
					
			return s;
		}
		
	}
	
}
