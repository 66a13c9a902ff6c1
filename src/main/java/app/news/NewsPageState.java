/*
 * Holds static fields shared between news pages. NewsCommentFragment writes newsId, newsTime and
 * selectedIndex before switching to the article page.
 */
package app.news;

import com.talrotia.global.MQS;

public class NewsPageState {
	
	public static String time;
	/** The category NewsListFM sends as newstype ("editor", "rumors", "ipo", ...). */
	public static String newsType;
	public static float textSize = 18 * MQS.defaultScale;
	public static int fontScaleBase;
	
	public static int lastNewsIndex;
	public static int lastCommentIndex;
	
	public static boolean isLoaded = false;
	
	public static int selectedIndex;
	public static String newsId;
	public static String newsTime;
	
	/**
	 * Maps the full class name of MQS.currentFragment: 1 for NewsMainFM, 2 for IPOMainFM, -1
	 * otherwise.
	 */
	public static int getPageType() {
		String className = MQS.currentFragment.getClass().getName();
		if(className.equals("com.talrotia.android.news.NewsMainFM")) {
			return 1;
		} else if(className.equals("com.talrotia.android.ipo.IPOMainFM")) {
			return 2;
		} else {
			return -1;
		}
	}
}
