package app.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import app.info.LogoutDialogs;
import app.quote4.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shows one modal alert at a time from static state: showing is set as soon as either show method
 * starts and cleared by the dismiss listener, so a request while a dialog is up is dropped, not
 * queued. The dialog cannot be cancelled by back or an outside touch, so its single button closes
 * it; showMessage reacts to return code "-3" by finishing logout, while showMessageWithCallback
 * calls a named method on a caller-supplied object.
 */
public class AlertDialogHelper {
	
	private static AlertDialog dialog;
	private static boolean showing = false;
	
	/**
	 * Dismissing runs the dismiss listener, which clears showing and dialog, so the next show call
	 * is accepted.
	 */
	public static void dismissDialog() {
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
	}
	
	/**
	 * alertText becomes the title and receivedPayload the body; context is used only to build the
	 * dialog.
	 */
	public static void showMessage(final Context context, CharSequence alertText, CharSequence confirmText, final String returnCode, final String receivedPayload) {
		 if(showing)
			 return;
		 showing = true;
		 
	     AlertDialog.Builder builder = new AlertDialog.Builder(context);

	     
	     builder.setTitle(alertText).setMessage(receivedPayload).setCancelable(false).setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   
	       	 			// Any other return code leaves only the automatic dismissal that follows
	       	 			// the button press.
	       	 			if(returnCode.equals("-3"))
	       	 			{
	       	 				LogoutDialogs.finishLogout();
	       	 			}
	       	 				
	               }
	        });
	         
	     dialog = builder.create();
	     dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	    	 @Override
	    	 public void onDismiss(DialogInterface d){
	    		 showing=false;
	    		 dialog=null;
	    	 }
	     });
	     
	     dialog.show();
		 
	 }
	
	/**
	 * On confirm, calls methodName on target with arg as its one argument, found by reflection;
	 * the method must take exactly one String.
	 */
	public static void showMessageWithCallback(final Context context, CharSequence alertText, CharSequence confirmText, final String arg, final String receivedPayload, final Object target, final String methodName) {
		 if(showing)
			 return;
		 showing = true;
		 
	     AlertDialog.Builder builder = new AlertDialog.Builder(context);

	     
	     builder.setTitle(alertText).setMessage(receivedPayload).setCancelable(false).setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   
	       	 			
	            	   		Class<?> clazz = target.getClass();
	            	   		
	            	   		String exceptionText = "InvocationTargetException ";
	       	 				// Reflection failures are logged under the tag AlertUtil and otherwise
	       	 				// ignored; an exception thrown by the called method itself is logged
	       	 				// only with the default text.
	       	 				try {
	       	 					
	       	 					Class<?>[] classArgs = new Class<?>[1];

	       	 					classArgs[0] = String.class;
	       	 					
	       	 					// getMethod finds only public methods, inherited ones included,
	       	 					// whose sole parameter is a String; setAccessible lets it run on a
	       	 					// target whose class is not public (an anonymous Handler).
	       	 					Method m = clazz.getMethod(methodName,classArgs);
	       	 					m.setAccessible(true);
	       	 					
	       	 					if(m!=null)
	       	 						m.invoke(target,arg);
	       	 					
	       	 					return;
	       	 					
	       	 				} catch (NoSuchMethodException e) {
	       	 					exceptionText = "NoSuchMethodException "+ methodName + " found";
	       	 				} catch (IllegalArgumentException e) {
	       	 					exceptionText = "IllegalArgumentException ";
	       	 				} catch (IllegalAccessException e) {
	       	 					exceptionText = "IllegalAccessException ";
	       	 				} catch (InvocationTargetException e) {
	       	 					
	       	 				}
	       	 				
	       	 				AppLogger.warn("AlertUtil",exceptionText);
	       	 			}
	       	 				
	            	  
	        });
	         
	     dialog = builder.create();
	     dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	    	 @Override
	    	 public void onDismiss(DialogInterface d){
	    		 showing = false;
	    		 dialog = null;
	    	 }
	     });
	     
	     dialog.show();
		 
		 
	 }

}
