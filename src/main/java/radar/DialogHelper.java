/*
 * Shows a centered, cancelable panel dialog with five option buttons and reports which one was
 * tapped. showDialog wires each button to handleClick. handleClick posts the clicked view's id as
 * arg1 to a Handler wrapping the caller's callback, then dismisses the dialog.
 */
package radar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

public abstract class DialogHelper 
{		
	public static boolean handleClick(View v,Dialog dialog,Handler.Callback callback)
	{				
		// Handler(Callback) binds to the calling thread's Looper, so the callback runs later from
		// that thread's queue rather than inside this click.
		Handler mHandler = new Handler(callback);
        Message mMessage = new Message();
        mMessage.arg1 = v.getId();
        mHandler.sendMessage(mMessage);
		dialog.dismiss();				
		return true;
	}
	
	public static boolean showDialog(Activity activity,final Handler.Callback callback)
	{
		
		final Dialog dialog = new Dialog(activity, R.style.PanelDialog);
	    dialog.setContentView(R.layout.panel);
	    dialog.setCancelable(true);
	    Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;        
        window.setAttributes(wlp);
	      	    
	    // Each id must exist in the panel layout, since a null result from findViewById would
	    // throw when the listener is set.
	    int ids[]={R.id.btnOptionDark,R.id.btnOptionLight,R.id.btnOptionTerminal,R.id.btnOptionBlackAndWhite,R.id.menuSystemBrightness};

	    for(int id : ids)
	    {
	    	(dialog.findViewById(id)).setOnClickListener(new OnClickListener()
	    	{					
				@Override
				public void onClick(View v) 
				{						
					handleClick(v, dialog,callback);												
				}
			});	    	
	    }		
	   
	    
	    dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) 
			{				
				
			}
			
		});				

		dialog.show();	
		return false;
	}
	
}
