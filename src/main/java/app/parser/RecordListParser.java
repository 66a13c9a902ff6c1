/*
 * Builds a DepthSnapshot from "#"-separated records, each split on "|" into price, volume, side id
 * and level code.
 */
package app.parser;

import model.DepthLevel;
import model.DepthSnapshot;

import java.util.List;

public class RecordListParser extends ParserBase{
	private static RecordListParser instance;
	private RecordListParser(){		
	}
	
	public static RecordListParser getInstance(){
		if(instance == null){
			instance = new RecordListParser();
		}
		return instance;
	}

	@Override
	public Object parseList(List resultList) {
		return 	null;
	}

	@Override
	public Object parseItem(String resultString) {
		String[] resultList = resultString.split("#");
		String[] records;
		DepthSnapshot output = new DepthSnapshot();
		for(int i=0; i<resultList.length; i++){
			DepthLevel level = new DepthLevel();
			records = resultList[i].split("\\|");
			String levelCode = records[3];
			level.setCode(levelCode);
			String id = records[2];
			String price = records[0];
			String vol = records[1];
			// The level is registered under level code plus id before its fields are filled. So
			// "100|5|A|L1" stores an ask of price 100 and volume 5 under "L1A"; ids ending in B
			// set the bid fields, and other ids set only the code.
			output.addLevel(levelCode + id, level);
			if(id.equals("A")){
				level.setAskPrice(price);
				level.setAskVolume(vol);
			}else if(id.endsWith("B")){
				level.setBidPrice(price);
				level.setBidVolume(vol);
			}
		}
		return output;
		
	}
}
