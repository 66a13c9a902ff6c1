/*
 * Turns four amounts (firstBid|firstOffer|secondBid|secondOffer) into a PercentBar. It gives the
 * bid and offer shares of the grand total, and within each side the shares of the first and second
 * values. Each share is passed through DisplayRounder.roundPercent. computeRatios runs the same
 * arithmetic on four doubles that are already parsed. The parser is a lazily created singleton,
 * and list payloads give null.
 */
package app.parser;

import app.model.PercentBar;
import app.quote4.DisplayRounder;

import java.util.List;

public class QuadRatioParser extends ParserBase
{

	private static QuadRatioParser instance;
	
	public static QuadRatioParser getInstance()
	{
		if (instance == null)
			instance = new QuadRatioParser();
		return instance;
	}
	
	private QuadRatioParser()
	{
		
	}
	
	@Override
	public Object parseList(List list) 
	{
		return null;
	}

	@Override
	public Object parseItem(String data) 
	{
		String[] parts = data.split("\\|");
		
		PercentBar result = new PercentBar();
		
		// Any other field count returns a PercentBar whose values were never set.
		if (parts.length == 4)
		{
			double firstBid = Double.parseDouble(parts[0]);
			double firstOffer = Double.parseDouble(parts[1]);
			double secondBid = Double.parseDouble(parts[2]);
			double secondOffer = Double.parseDouble(parts[3]);
			
			double sumRaw = firstBid + firstOffer + secondBid + secondOffer;
			
			double bidSum = firstBid + secondBid;
			double offerSum = firstOffer + secondOffer;
			
			double bidResult = 0.0;
			double offerResult = 0.0;
			// The zero checks leave a share at 0.0 instead of NaN; for example, input of all zeros
			// yields six zeros.
			if (sumRaw != 0.0)
			{
				// Take 30|20|10|40: sumRaw is 100, bidSum is 40 and offerSum is 60, so totalTop is
				// 0.4 and totalBottom is 0.6 before rounding.
				bidResult = bidSum / sumRaw;
				offerResult = offerSum / sumRaw;
			}
			bidResult = DisplayRounder.roundPercent(bidResult);
			offerResult = DisplayRounder.roundPercent(offerResult);
			
			double topFirst = 0.0;
			double topSecond = 0.0;
			if (bidSum != 0.0)
			{
				// With the same input, topFirst is 30/40 = 0.75 and topSecond is 0.25, while
				// bottomFirst is 20/60 ≈ 0.333 and bottomSecond ≈ 0.667.
				topFirst = firstBid / bidSum;
				topSecond = secondBid / bidSum;
			}
			topFirst = DisplayRounder.roundPercent(topFirst);
			topSecond = DisplayRounder.roundPercent(topSecond);
			
			double bottomFirst = 0.0;
			double bottomSecond = 0.0;
			if (offerSum != 0.0)
			{
				bottomFirst = firstOffer / offerSum;
				bottomSecond = secondOffer / offerSum;
			}
			bottomFirst = DisplayRounder.roundPercent(bottomFirst);
			bottomSecond = DisplayRounder.roundPercent(bottomSecond);
			
			result.setTotalTop(bidResult);
			result.setTotalBottom(offerResult);
			result.setTopFirst(topFirst);
			result.setBottomFirst(bottomFirst);
			result.setTopSecond(topSecond);
			result.setBottomSecond(bottomSecond);
		}
		return result;
	}
	
	/**
	 * Computes the same ratios as parseItem from already parsed values.
	 * @param rights
	 * @param warrants
	 * @param bearRights
	 * @param bearWarrants
	 * @return
	 */
	public PercentBar computeRatios(double rights, double warrants, double bearRights, double bearWarrants)
	{
		PercentBar result = new PercentBar();
		
		double sumRaw = rights + bearRights + warrants + bearWarrants;
		
		// Rights and warrants form the top group, and the bear values form the bottom group. So
		// computeRatios(a, b, c, d) matches parseItem on "a|c|b|d".
		double bidSum = rights + warrants;
		double offerSum = bearRights + bearWarrants;
		
		double bidResult = 0.0;
		double offerResult = 0.0;
		if (sumRaw != 0.0)
		{
			bidResult = bidSum / sumRaw;
			offerResult = offerSum / sumRaw;
		}
		bidResult = DisplayRounder.roundPercent(bidResult);
		offerResult = DisplayRounder.roundPercent(offerResult);
		
		double topFirst = 0.0;
		double topSecond = 0.0;
		if (bidSum != 0.0)
		{
			// For example, rights of 30 and warrants of 10 give topFirst 0.75 and topSecond 0.25
			// before rounding.
			topFirst = rights / bidSum;
			topSecond = warrants / bidSum;
		}
		topFirst = DisplayRounder.roundPercent(topFirst);
		topSecond = DisplayRounder.roundPercent(topSecond);
		
		double bottomFirst = 0.0;
		double bottomSecond = 0.0;
		if (offerSum != 0.0)
		{
			bottomFirst = bearRights / offerSum;
			bottomSecond = bearWarrants / offerSum;
		}
		bottomFirst = DisplayRounder.roundPercent(bottomFirst);
		bottomSecond = DisplayRounder.roundPercent(bottomSecond);
		
		result.setTotalTop(bidResult);
		result.setTotalBottom(offerResult);
		result.setTopFirst(topFirst);
		result.setBottomFirst(bottomFirst);
		result.setTopSecond(topSecond);
		result.setBottomSecond(bottomSecond);
		return result;
	}

}
