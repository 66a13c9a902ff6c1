/*
 * Splits a "first|second" string into a RatioData holding both numbers, their total and each one's
 * share of the total, rounded by DisplayRounder.roundPercent. Null or blank input gives null.
 * Input without exactly two parts, or with an empty or single-space first part, gives an empty
 * RatioData.
 */
package app.parser;

import model.RatioData;
import app.quote4.DisplayRounder;

import java.util.List;

public class RatioPairParser extends ParserBase {
    private static RatioPairParser instance;
    String raw;
    private RatioPairParser(){		
    }

    public static RatioPairParser getInstance(){
        if(instance == null){
            instance = new RatioPairParser();
        }	
        return instance;
    }

    @Override
    public Object parseList(List resultList) {
        return 	null;
    }

    @Override
    public Object parseItem(String resultString) {
        if(resultString == null){
            return null;
        }
        if(resultString.trim().equals("")){
            return null;
        }
        String[] resultList = resultString.split("\\|");
        RatioData data = new RatioData();
        if(resultList.length == 2 && !resultList[0].equals("") && !resultList[0].equals(" ")){
            Long up=null;
            Long down=null;
            try{
                down = Long.parseLong(resultList[1]);
                up = Long.parseLong(resultList[0]);
            }catch (NumberFormatException e){
                // When a part is not a whole number but either part contains a dot, both are cut
                // at their first dot, so "3.9|1.2" gives first 3 and second 1; otherwise the
                // still-empty RatioData is returned.
                if(resultList[0].contains(".") || resultList[1].contains(".")){

                    down = Long.parseLong(resultList[1].split("\\.")[0]);
                    up = Long.parseLong(resultList[0].split("\\.")[0]);
                } else {
                    return data;
                }
            }

            Long total = up + down;
            data.setSecond(down);
            data.setFirst(up);
            data.setTotal(total);
            double ratio1;
            double ratio2;
            // A zero total, as from "0|0", sets both shares to 0.0 instead of dividing.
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
