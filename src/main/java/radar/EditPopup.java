/*
 * Shows a centered, focusable popup prefilled with a title, a number and a name, and hands the
 * edited values back through a Handler callback. show inflates the layout and fills the fields.
 * Tapping the callout_edit view calls sendResult, which reads both fields at that moment and packs
 * them into a ContentValues as the message's obj, with the view id in arg1. sendResult then
 * dismisses the popup. Once the popup is shown, the rest of the screen behind it is dimmed.
 */
package radar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EditPopup 
{			
	private void sendResult(final int id,final PopupWindow popup,final Handler.Callback callback,String number,String name)
	{
		Handler mHandler = new Handler(callback);
        Message mMessage = new Message();
        mMessage.arg1 = id;     
        ContentValues params=new ContentValues();
        // The number goes under key "in" and the name under key "id", so receivers must read these
        // exact keys.
        params.put("in", number);
        params.put("id", name);
        mMessage.obj=params;
        mHandler.sendMessage(mMessage);		
        popup.dismiss();		
	}

	public void show(Activity activity,String title,String number,String name,final Handler.Callback callback)
	{
		
		
		final View viewPopup = LayoutInflater.from(activity).inflate(R.layout.edit, null, false);		
		
				   	  	      
	    // The focusable flag lets the EditText fields take focus and keyboard input inside the
	    // popup.
	    final PopupWindow popup=new PopupWindow(viewPopup, LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT ,true);
	    
	    
		((EditText)viewPopup.findViewById(R.id.numberValue)).setText(number);
		
		((EditText)viewPopup.findViewById(R.id.nameValue)).setText(name);		
		

		((TextView) viewPopup.findViewById(R.id.title)).setText(title);
		
		
		final int id=R.id.callout_edit;			
	    	viewPopup.findViewById(id).setOnClickListener(new OnClickListener() 
	    	{
				
				@Override
				public void onClick(View v) 
				{					
					sendResult(id, popup,callback, ((EditText)viewPopup.findViewById(R.id.numberValue)).getText().toString(), ((EditText)viewPopup.findViewById(R.id.nameValue)).getText().toString());
				}
			});
	    	
	    popup.setAnimationStyle(R.style.PopupAnimation);	    	    	    	    	    	      	    	
	    popup.showAtLocation((View) activity.findViewById(R.id.rootView), Gravity.CENTER, 0,0);	
	 // make rest of apps background dark 
	    View popupView = popup.getContentView();
	    // The content view's parent is the popup's top-level window view, which is why its params
	    // can be cast to WindowManager.LayoutParams. The dim only applies after the popup is
	    // shown, so this step must follow showAtLocation.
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
