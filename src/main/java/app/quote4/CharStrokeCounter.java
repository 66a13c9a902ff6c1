/*
 * Loads a stroke count for each character from a bundled CSV when the class loads, and looks
 * counts up by code point.
 */
package app.quote4;

import java.util.Properties;
import java.util.Scanner;

public class CharStrokeCounter {
	
	private static Properties strokeProperties = new Properties();
	
	static {
		Scanner scanner = new Scanner(CharStrokeCounter.class.getClassLoader().getResourceAsStream("config/ChineseStroke.csv"));
		int offset = '\u4E00';
		while (scanner.hasNextLine()){
			String line = scanner.nextLine();
			// Line n is stored under the decimal string of 0x4E00 + n, so the first line sits
			// under "19968".
			strokeProperties.setProperty(offset+"", line);
			offset ++;
		}
		scanner.close();
	}
	
	public static int getStrokeCount(int unicodeCharIndex) {
		String result = strokeProperties.getProperty(unicodeCharIndex+"");
		// A code point with no stored line gives -1.
		if(result == null){
			result = "-1";
		}
		
		return Integer.valueOf(result);
	}
}
