/*
 * Turns a price change, given as a number, text or a direction word, into display colors, arrow
 * drawables and arrow visibility. Each method branches on AppSettings.displayMode: mode "0" pairs
 * a rise with the "up" color and the _1 arrows, while other modes pair a rise with the "down"
 * color and use the _2 arrows; only getPriceColor treats mode "1" apart from the rest.
 * getColorProps and resolveColors forward to the two change-style methods.
 */
package app.quote4;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import app.server.AppSettings;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

public class PriceColorHelper {
	/**
	 * Colors are resolved once when the class loads, so MQS.appResources must already be set
	 * before this class is first used, and later resource changes are not seen.
	 */
	private static int cDownColor = MQS.appResources.getColor(R.color.down);
	private static int cUpColor = MQS.appResources.getColor(R.color.up);
	private static int cZeroColor = MQS.appResources.getColor(R.color.white);
	private static int cBlackColor = MQS.appResources.getColor(R.color.black);
	
	/**
	 * In mode "0" a rise gets "up" and a fall gets "down". Mode "1" swaps them, and any
	 * other mode returns 0 for a nonzero change.
	 */
	public static int getPriceColor(double change){
		if ( change > 0 ) {
			if (AppSettings.displayMode.equals("0")) return cUpColor;
			if (AppSettings.displayMode.equals("1")) return cDownColor;
			return 0;
		}
		if ( change < 0 ) {
			if (AppSettings.displayMode.equals("0")) return cDownColor;
			if (AppSettings.displayMode.equals("1")) return cUpColor;
			return 0;
		}
		// A NaN change fails all three comparisons and falls through to the final 0; an exact zero
		// gets black in every mode.
		if ( change == 0 ) return cBlackColor;
		
		return 0;
	}
	
	/**
	 * Get the arrow drawable [0] and its visibility [1] for the given direction
	 * @param type
	 */
	 
	public static int [] getArrowIcons(Context context, String type){
		// type must be non-null; any value other than "up" or "down" returns the down arrow as
		// INVISIBLE, which still reserves the view's space in the layout.
		int [] iconArry = new int[2];
		
		Resources rs = context.getResources();
		if(AppSettings.displayMode.equals("0")){
			
			if(type.equals("up")){
				iconArry[0] =  R.drawable.arrow_up_big_1;
				iconArry[1] = View.VISIBLE;
			}else if(type.equals("down")){
				iconArry[0] =  R.drawable.arrow_down_big_1;
				iconArry[1] = View.VISIBLE;
			}else {
				iconArry[0] =  R.drawable.arrow_down_big_1;
				iconArry[1] = View.INVISIBLE;
			}
			
		}else {
			if(type.equals("up")){
				iconArry[0] =  R.drawable.arrow_up_big_2;
				iconArry[1] = View.VISIBLE;
			}else if(type.equals("down")){
				iconArry[0] =  R.drawable.arrow_down_big_2;
				iconArry[1] = View.VISIBLE;
			}else {
				iconArry[0] =  R.drawable.arrow_down_big_2;
				iconArry[1] = View.INVISIBLE;
			}
			
		}
		return iconArry;
	}
	
	/**
	 * Get upOrdownColor Icon: [0] color, [1] arrow drawable, [2] arrow visibility
	 * @param context
	 * @param ob
	 */
	public static int [] getChangeStyle(Context context, Object ob){
		int [] bind = new int[3];
		Double change = 0.00;
		Resources rs = context.getResources();
		// Null and empty input return the neutral style at once, with the _1 arrow whatever the
		// mode.
		if (ob == null ||(ob instanceof String && ob.equals(""))) {
			bind[0] = Color.BLACK;
			bind[1] =  R.drawable.arrow_down_big_1;
			bind[2] = View.INVISIBLE;
			return bind;
		}
		else if (ob instanceof String){
			String s = (String)ob;
			
			// A lone "-" leaves change at 0 and so gets the neutral style; other text goes to
			// Double.valueOf with nothing stripped, so "+1.5%" throws NumberFormatException.
			if(!s.equals("") && !s.equals("-")){
				change = Double.valueOf(s);
			}	
		}
		
		else{
			// Any non-String must be a Double; an Integer, for example, throws ClassCastException.
			change = (Double)ob;	
		}
			// Example: "-0.3" in mode "0" gives the down color, arrow_down_big_1 and VISIBLE; in
			// another mode it gives the up color and arrow_down_big_2. The neutral case uses
			// Color.BLACK, not the black resource.
			if(AppSettings.displayMode.equals("0")){
				if(change>0){
					bind[0]=rs.getColor(R.color.up);
					bind[1] = R.drawable.arrow_up_big_1;
					bind[2] = View.VISIBLE;
				}else if(change<0){
					bind[0]=rs.getColor(R.color.down);
					bind[1] = R.drawable.arrow_down_big_1;
					bind[2] = View.VISIBLE;
				}else{
					bind[0] = Color.BLACK;
					bind[1] = R.drawable.arrow_down_big_1;
					bind[2] = View.INVISIBLE;
				}
				
			}else{
				if(change>0){
					bind[0]=rs.getColor(R.color.down);
					bind[1] = R.drawable.arrow_up_big_2;
					bind[2] = View.VISIBLE;
				}else if(change<0){
					bind[0]=rs.getColor(R.color.up);
					bind[1] = R.drawable.arrow_down_big_2;
					bind[2] = View.VISIBLE;
				}else{
					bind[0] = Color.BLACK;
					bind[1] = R.drawable.arrow_down_big_2;
					bind[2] = View.INVISIBLE;
				}
			}
		return bind;
	}
	/**
	 * Get upOrdownColor Icon: [0] color, [1] arrow drawable, [2] arrow visibility
	 * @param context
	 * @param ob
	 * @param color color resource used when there is no change
	 */
	public static int [] getChangeStyleWithColor(Context context, Object ob,int color){
		int [] bind = new int[3];
		Double change = 0.00;
		Resources rs = context.getResources();
		if (ob == null ||(ob instanceof String && ob.equals(""))) {
			// Here the neutral color comes from the caller's resource id, both for missing input
			// and for an exact zero.
			bind[0] = rs.getColor(color);
			bind[1] =  R.drawable.arrow_down_big_1;
			bind[2] = View.INVISIBLE;
			return bind;
		}
		else if (ob instanceof String){
			String s = (String)ob;
			// Plus signs, spaces, percent signs and commas are removed before parsing, so
			// "+1,234.5 %" parses as 1234.5; "-" or text that strips to nothing, such as "%",
			// still throws NumberFormatException.
			s = s.replaceAll("[+ %]", "");
			s = s.replaceAll("[,]", "");
			change = Double.valueOf(s);	
		}else{
			change = (Double)ob;	
		}
			if(AppSettings.displayMode.equals("0")){
				if(change>0){
					bind[0]=rs.getColor(R.color.up);
					bind[1] = R.drawable.arrow_up_big_1;
					bind[2] = View.VISIBLE;
				}else if(change<0){
					bind[0]=rs.getColor(R.color.down);
					bind[1] = R.drawable.arrow_down_big_1;
					bind[2] = View.VISIBLE;
				}else{
					bind[0] = rs.getColor(color);
					bind[1] = R.drawable.arrow_down_big_1;
					bind[2] = View.INVISIBLE;
				}
				
			}else{
				if(change>0){
					bind[0]=rs.getColor(R.color.down);
					bind[1] = R.drawable.arrow_up_big_2;
					bind[2] = View.VISIBLE;
				}else if(change<0){
					bind[0]=rs.getColor(R.color.up);
					bind[1] = R.drawable.arrow_down_big_2;
					bind[2] = View.VISIBLE;
				}else{
					bind[0] = rs.getColor(color);
					bind[1] = R.drawable.arrow_down_big_2;
					bind[2] = View.INVISIBLE;
				}
			}
		return bind;
	}
	/**
	 * get color for textview
	 * 
	 */
	public static int getColorForText(Context context, String text){
		int colResult = 0 ;
		Resources rs = context.getResources();
		// Empty text and the literal "null" give the black resource; any other text must parse as
		// a double or parseDouble throws.
		if(TextUtils.isEmpty(text) || "null".equals(text)){
		    colResult = rs.getColor(R.color.black);
		    return colResult;
		}
			
		if(text != null && text.equals("null")){
		    colResult = rs.getColor(R.color.black);
	             	 return colResult;
		}
			
		// Zero uses the black color resource in both modes, unlike the Color.BLACK constant in
		// getChangeStyle.
		if(AppSettings.displayMode.equals("0")){
		    if(Double.parseDouble(text) > 0){
		    	colResult = rs.getColor(R.color.up);
		    }else if(Double.parseDouble(text) < 0){
		    	colResult = rs.getColor(R.color.down);
		    }else{
		    	colResult = rs.getColor(R.color.black);
		    }
		}else{
		    if(Double.parseDouble(text) > 0){
		    	colResult = rs.getColor(R.color.down); 	
		    }else if(Double.parseDouble(text) < 0){
		    	colResult = rs.getColor(R.color.up);
		    }else{
		    	colResult = rs.getColor(R.color.black); 
		    }
		}
		
		return colResult;
	}
	
	/**
	 * get color for textview
	 * 
	 */
	public static int getColorForValue(Context context, String text, int color){
		int colResult = 0 ;
		Resources rs = context.getResources();
		// Null, text that strips to empty and the literal "null" all fall back to the color
		// resource id passed in.
		if(text == null){
		    colResult = rs.getColor(color);
		    return colResult;
		}
		// Strips the same characters as getChangeStyleWithColor, so "+0.00%" becomes "0.00" and,
		// being zero, also gets the fallback color.
		text = text.replaceAll("[+ %]", "");
		text = text.replaceAll("[,]", "");
		text = text.replace(",", "");
			
		if(text.equals("")){
		    colResult = rs.getColor(color);
	             	 return colResult;
		}
		
			
		if(text.equals("null")){
		    colResult = rs.getColor(color);
	             	 return colResult;
		}
			
		if(AppSettings.displayMode.equals("0")){
		    if(Double.parseDouble(text) > 0){
		    	colResult = rs.getColor(R.color.up);
		    }else if(Double.parseDouble(text) < 0){
		    	colResult = rs.getColor(R.color.down);
		    }else{
		    	colResult = rs.getColor(color);
		    }
		}else{
		    if(Double.parseDouble(text) > 0){
		    	colResult = rs.getColor(R.color.down); 	
		    }else if(Double.parseDouble(text) < 0){
		    	colResult = rs.getColor(R.color.up);
		    }else{
		    	colResult = rs.getColor(color); 
		    }
		}
		return colResult;
	}
	
	public static int getDirectionColor(Context context, String dir){
		Resources res = context.getResources();
		if(AppSettings.displayMode.equals("0")){
			// dir must be non-null; a value other than "up" or "down" gets the black resource in
			// either mode.
			if(dir.equals("up")){
				return res.getColor(R.color.up);
			}else if(dir.equals("down")){
				return res.getColor(R.color.down);
			}
		}else{
			if(dir.equals("up")){
				return res.getColor(R.color.down);
			}else if(dir.equals("down")){
				return res.getColor(R.color.up);
			}
		}
		return res.getColor(R.color.black);
	}

	// The pages call the change styles by these names too.
	public static int[] getColorProps(Context context, String change) {
		// The text takes getChangeStyle's String path, so "-" is neutral and no characters are
		// stripped.
		return getChangeStyle(context, change);
	}

	public static int[] resolveColors(Context context, Double change, int color) {
		// A null Double takes the missing-input branch and returns the caller's color with the
		// arrow hidden.
		return getChangeStyleWithColor(context, change, color);
	}
}
