package app.parser;

import model.PairRatioData;

import java.util.List;
import app.quote4.DisplayRounder;

/**
 * parser for parsing pair data into PairRatioData.
 * the input should consist of 2 numbers separated by a pipe, and the output would be a PairRatioData object containing the 
 * original numbers, the total value, the percentage of the total that each number represents.
 */
public class PairRatioParser extends ParserBase
{
	private static PairRatioParser instance;
	
	private PairRatioParser(){
	}
	
	public static PairRatioParser getInstance()
	{
		if(instance==null)
		{
			instance=new PairRatioParser();
		}
		return instance;
	}

	@Override
	public Object parseList(List resultList) {
		return null;
	}

	@Override
	public Object parseItem(String resultString) {
        // A null input throws here. A blank or empty string splits into one field and returns an
        // empty PairRatioData.
        String[] resultList = resultString.split("\\|");
        PairRatioData data = new PairRatioData();
        // Exactly two fields and a non-blank first field are required. A missing second value, as
        // in "5|", splits into one field.
        if(resultList.length == 2 && !resultList[0].equals("") && !resultList[0].equals(" ")){
			Long up=null;
			Long down=null;
			try{
				down = Long.parseLong(resultList[1]);
				up = Long.parseLong(resultList[0]);
			}catch (NumberFormatException e){
				// Decimals keep only their integer part, so "8.6|1.2" gives 8 and 1.
				if(resultList[0].contains(".") || resultList[1].contains(".")){

					down = Long.parseLong(resultList[1].split("\\.")[0]);
					up = Long.parseLong(resultList[0].split("\\.")[0]);
				} else {
					return data;
				}
			}

			// For example, "25|75" gives a total of 100, a first share of 0.25 and a second of
			// 0.75 before rounding.
			Long total = up + down;
            data.setSecond(down);
            data.setFirst(up);
            data.setTotal(total);
			double ratio1;
			double ratio2;
            // A zero total sets both shares to 0 instead of dividing.
            if(total != 0) {
				ratio1 = (double)down/total;
				ratio2 = (double)up/total;
            } else {
            	ratio1 = 0.0;
            	ratio2 = 0.0;
            }
			ratio1=DisplayRounder.roundPercent(ratio1);
			ratio2=DisplayRounder.roundPercent(ratio2);
            data.setSecondRatio(ratio1);
            data.setFirstRatio(ratio2);
        }
        return data;
	}

}
