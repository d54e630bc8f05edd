/*
 * Shows a full-width menu popup at the bottom of rootView whose nine entries each report their
 * view id to a Handler callback and then close the popup. show inflates the layout and attaches
 * one listener per id. It sets the listening icon from a saved preference, shows the popup and
 * dims the rest of the screen.
 */
package radar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class MenuPopup 
{			
	private void sendResult(final int id,final PopupWindow popup,final Handler.Callback callback)
	{
		// The message is queued on the calling thread's Looper, so the callback runs after this
		// click returns, while the popup is dismissed immediately.
		Handler mHandler = new Handler(callback);
        Message mMessage = new Message();
        mMessage.arg1 = id;     
        mHandler.sendMessage(mMessage);
        popup.dismiss();		
	}

	private void updateIcon(final Activity activity,View viewPopup)
	{
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// When the preference is unset it defaults to 1, the plain antenna icon. Values other than
		// 1 to 4 leave whatever image the layout declares.
		switch(prefs.getInt(activity.getString(R.string.listenPrefValue),1))
		{
		case 1:		
		 	((ImageView) viewPopup.findViewById(R.id.listening)).setImageResource(R.drawable.radar_icon_antena);
		 	break;
		case 3:		
		 	((ImageView) viewPopup.findViewById(R.id.listening)).setImageResource(R.drawable.radar_icon_antena_none);
		 	break;
		case 2:		
		 	((ImageView) viewPopup.findViewById(R.id.listening)).setImageResource(R.drawable.radar_icon_antena_labels);
		 	break;
		case 4:		
		 	((ImageView) viewPopup.findViewById(R.id.listening)).setImageResource(R.drawable.radar_icon_antena_rings);
		 	break;
		
		}
	}
	
	public void show(Activity activity,final Handler.Callback callback)
	{
		
		
		final View viewPopup = LayoutInflater.from(activity).inflate(R.layout.actionbar, null, false);		
								
		
				   	  	      
	    final PopupWindow popup=new PopupWindow(viewPopup, LayoutParams.MATCH_PARENT ,LayoutParams.WRAP_CONTENT ,true);
	    
	    final int[] ids={R.id.menuViewStart,R.id.menuTheme,R.id.menuZoomMdium,R.id.menuZoomFar,R.id.menuZoomClose,R.id.menuZoom,R.id.menuShare,R.id.menuEditPlace,R.id.menuShareLink};
	    
	    for(int i =0;i< ids.length;i++)
	    {
	    	// Copying into a final local gives each listener its own fixed id, since the changing
	    	// loop index cannot be captured.
	    	final int id=ids[i];			
	    	viewPopup.findViewById(id).setOnClickListener(new OnClickListener() 
	    	{
				
				@Override
				public void onClick(View v) 
				{					
					sendResult(id, popup,callback);
				}
			});
	    }
	    
	    updateIcon(activity, viewPopup);
	    popup.setAnimationStyle(R.style.PopupAnimationBottom);	    	    	    	    	    	      	    	
	    popup.showAtLocation((View) activity.findViewById(R.id.rootView), Gravity.BOTTOM, 0,0);	
	 // make rest of apps background dark 
	    View popupView = popup.getContentView();
	    // The same dimming approach as the edit popup: the window-level parent exists only once
	    // the popup is shown, so this must come after showAtLocation.
	    View container = (View) popupView.getParent();
	    if (container != null) 
	    {
	        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) container.getLayoutParams();
	        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	        layoutParams.dimAmount = 0.4f;
	        windowManager.updateViewLayout(container, layoutParams);
	    }
	   
	}	
	
	
	
}
