package app.ranking;

import java.util.Comparator;

/**
 * Orders values by the integer after the first dot, so "1.25" sorts before "1.100".
 */
public class DottedIntComparator implements Comparator{

    @Override
    public int compare(Object obj1, Object obj2) {
        int number1 = 0, number2 = 0;
        // Unparsable values count as 0. Each value is parsed on its own, so the order stays
        // consistent whichever side fails.
        try {
            number1 = Integer.parseInt(stripPrefix(obj1).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            number2 = Integer.parseInt(stripPrefix(obj2).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return (number1 - number2);
    }
    
    // Keeps only the part after the first dot, if any.
    private Object stripPrefix(Object value) {
        if (value != null && value.toString().contains(".")) {
            String valueStr = value.toString();
            return valueStr.substring(valueStr.indexOf(".") + 1);
        }
        return value;
    }

}
