/*
 * Loads the reference tables the quote screens need, each named by a code string, and records when
 * they have all arrived. subscribe finds which shared MarketCodes and MQS stores are empty,
 * requests those codes through the listener's command sender and sets the expected count;
 * resubscribe instead starts a ServerSession fetch thread for each of up to four tables. dispatch
 * routes each table's text by code to a MarketCodes handler or a local parser that fills MQS,
 * counts it, and once the count is reached unsubscribes and wakes threads waiting on the listener.
 */
package app.quote4;

import app.model.ResultText;
import model.ItemEntry;
import app.quote.MarketCodes;
import app.server.ServerSession;
import app.tcp.TcpConnectController;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubscriptionManager {

	/**
	 * Codes of the tables this class loads; each dispatch branch compares the incoming code with
	 * one of them.
	 */
	String brokersCode, priceUnitCode, priceLevelCode, optionSeriesCode, ahCode, shCode, hkCode, warrantCode, exchangeCode, ashareCode,optionCode;
	TcpConnectController listener;
	/**
	 * missingCodes holds the codes requested by subscribe, requestCodes the single "108" sent with
	 * them, and pendingCodes the codes whose readiness is tracked in enabledCodes.
	 */
	List<String> missingCodes, requestCodes, pendingCodes;
	Map<String, Boolean> enabledCodes;
	int completedCount = 0;
	String optionQuoteCode;
	private final String forexCode;
	private final String expiryCode;
	private final String symbolListCode;
	private final String codeAliasCode;
	private final String localIndexCode;
	private final String globalIndexCode;
	private final String symbolNameCode;
	private final String componentMapCode;
	private final String contractListCode;
	private final String exchangeFlagCode;
	private final String holidayCode;
	private Map<String,String> messages;


	/**
	 * Starts at -1 so that completedCount, which starts at 0, cannot match it before subscribe
	 * sets the real total.
	 */
	private int expectedCount;

	/**
	 * Required codes already counted; dispatch ignores these on repeat, so a required table is
	 * parsed once per subscribe.
	 */
	private Set<String> receivedCodes ;

	/**
	 * Null until subscribe or resubscribe; subscribe replaces it each time, while resubscribe only
	 * fills it when it is still null.
	 */
	private Set<String> requiredCodes;
	
	public SubscriptionManager() 
	{
		brokersCode = "5";
		priceUnitCode = "6";
		priceLevelCode = "7";
		optionSeriesCode = "8";
		exchangeCode = "4";
		warrantCode = "37";
		ahCode = "17";
		shCode = "18";
		hkCode = "12";
		optionCode="29";
		ashareCode = "11";
		optionQuoteCode = "36";
		forexCode = "23";
		expiryCode = "9";
		messages = new HashMap<String,String>();
		symbolListCode = "19";
		codeAliasCode = "40";
		localIndexCode = "21";
		globalIndexCode = "22";
		symbolNameCode = "39";
		componentMapCode = "41";
		contractListCode = "63";
		exchangeFlagCode = "61";
		holidayCode = "65";
		expectedCount = -1;
		receivedCodes = new HashSet<String>();
	}

	/**
	 * Only an instance built with a listener can call subscribe, which dereferences it; without
	 * one, dispatch never reports completion.
	 */
	public SubscriptionManager(TcpConnectController listener) 
	{
		brokersCode = "5";
		priceUnitCode = "6";
		priceLevelCode = "7";
		optionSeriesCode = "8";
		exchangeCode = "4";
		warrantCode = "37";
		ahCode = "17";
		shCode = "18";
		hkCode = "12";
		optionCode="29";
		ashareCode = "11";
		optionQuoteCode = "36";
		forexCode = "23";
		expiryCode = "9";
		messages = new HashMap<String,String>();
		symbolListCode = "19";
		codeAliasCode = "40";
		localIndexCode = "21";
		globalIndexCode = "22";
		symbolNameCode = "39";
		componentMapCode = "41";
		contractListCode = "63";
		exchangeFlagCode = "61";
		holidayCode = "65";
		expectedCount = -1;
		receivedCodes = new HashSet<String>();
		this.listener = listener;
	}

	/**
	 * The four list tables' loader threads hand their data in at the same time, and the counts
	 * below are shared, so one table is taken at a time.
	 */
	public synchronized void dispatch(String quoteType, String content) {

		if (receivedCodes != null && receivedCodes.contains(quoteType))
			return;
		// MarketCodes' loaders read their text from an ItemEntry.
		ItemEntry entry = new ItemEntry(quoteType);
		entry.setValue(content);
		// Codes "21" and "22" are handled ahead of the chain below and match none of its branches,
		// so each is parsed once.
		if (quoteType.equals("21"))
			MarketCodes.handlers.get("21").parse("21","108", entry);
		if (quoteType.equals("22"))
			MarketCodes.handlers.get("22").parse("22", "108",entry);
		if (quoteType.equals(brokersCode)) {
			BrokerParser bp = new BrokerParser();
			final Map<String,Object> map = bp.parse(content);
			if (map != null){
				// The five results replace the MQS fields outright; a null result from empty
				// content leaves the previous values in place.
				MQS.realtimeQuoteMap = (Map<String, ResultText>) map.get("brokers_gp");
				MQS.delayedQuoteMap = (Map<String, ResultText>) map.get("brokers_child");
				MQS.sectionList = (ArrayList<String[]>) map.get("brokers_tc");
				MQS.marketList = (ArrayList<String[]>) map.get("brokers_sc");
				MQS.indexList = (ArrayList<String[]>) map.get("brokers_en");
			}		
		} else if (quoteType.equals(priceLevelCode)) {
			MarketCodes.handlers.get(priceLevelCode).parse(priceLevelCode, "108",entry);
		} else if (quoteType.equals(optionSeriesCode)) {
			MarketCodes.handlers.get(optionSeriesCode).parse(optionSeriesCode, "108",entry);
		} else if (quoteType.equals(exchangeCode)) {
			MarketCodes.handlers.get(exchangeCode).parse(exchangeCode, "108",entry);
		} else if (quoteType.equals(ahCode)) {
			ListParser lp = new ListParser();
			MQS.tradeDays =lp.parse(content);
			MQS.fetchedTradeDays = lp.parse(content);
		} else if (quoteType.equals(shCode)) {
			MapParser mp = new MapParser();
			MQS.tradingHoursMap = mp.parse(content);
		} else if (quoteType.equals(warrantCode)) {
			SymbolGroupParser sgp = new SymbolGroupParser();
			// The list holds the code list at [0], the group map at [1] and the name map at [2];
			// these are merged into the MQS collections rather than replacing them. enabledCodes
			// must already exist, so subscribe or resubscribe has to run before this code is
			// dispatched.
			ArrayList<Object> list=(ArrayList<Object>) sgp.parseSymbols(content);
			if(list!=null){
					MQS.tempCodeList.addAll((List<String>) list.get(0));
					MQS.codeGroupMap.putAll((Map<String, List<String>>) list.get(1));
					MQS.codeNameMap.putAll((Map<String, String>) list.get(2));
					enabledCodes.put(quoteType, true);
			}
		} else if (quoteType.equals(hkCode)) {
		    
			MarketCodes.handlers.get(hkCode).parse(hkCode, "108",entry);
               
		} else if (quoteType.equals(ashareCode)) {
		    
				MarketCodes.handlers.get(ashareCode).parse(ashareCode, "108",entry);
            }else if (quoteType.equals(priceUnitCode)) {
	           MarketCodes.handlers.get(priceUnitCode).parse(priceUnitCode, "108",entry);
	        }else if (quoteType.equals(optionCode)) {
	           MarketCodes.handlers.get(optionCode).parse(optionCode,"108" ,entry);
            }else if (quoteType.equals(optionQuoteCode)) {
		    
				MarketCodes.handlers.get(optionQuoteCode).parse(optionQuoteCode,"108" , entry);
             }else if (quoteType.equals(forexCode)) {
			
				MarketCodes.handlers.get(forexCode).parse(forexCode, "108",entry);
	    } else if (quoteType.equals(expiryCode)) {
		
				MarketCodes.handlers.get(expiryCode).parse(expiryCode, "108",entry);
	    } else if (quoteType.equals(symbolListCode)) {
		
				MarketCodes.handlers.get(symbolListCode).parse(symbolListCode, "108",entry);
	    }  else if (quoteType.equals(codeAliasCode)) {
	
				MarketCodes.handlers.get(codeAliasCode).parse(codeAliasCode, "108",entry);
	    }  else if (quoteType.equals(symbolNameCode)) {
	    	MarketCodes.handlers.get(symbolNameCode).parse(symbolNameCode, "108",entry);
    }else if (quoteType.equals(componentMapCode)) {
    	MarketCodes.handlers.get(componentMapCode).parse(componentMapCode, "108",entry);
    }else if (quoteType.equals(contractListCode)) {
    	MarketCodes.handlers.get(contractListCode).parse(contractListCode, "108",entry);
    }else if (quoteType.equals(exchangeFlagCode)) {
    	MarketCodes.handlers.get(exchangeFlagCode).parse(exchangeFlagCode, "108",entry);
    }else if (quoteType.equals(holidayCode)) {
    	MarketCodes.handlers.get(holidayCode).parse(holidayCode, "108",entry);
    }else if (quoteType.equals("60")) {
    	MarketCodes.handlers.get("60").parse(quoteType, "108",entry);
    }
		
		// Only codes in requiredCodes are counted, so a table that arrives unrequested is parsed
		// but does not move completion.
		if(requiredCodes != null && requiredCodes.contains(quoteType))
		{
			receivedCodes.add(quoteType);
			++completedCount;
		}
		
		if ( null != requiredCodes )
		{
			// receivedCodes only gains required codes, so equal sizes mean every required table
			// has arrived, which also covers the resubscribe path where expectedCount is not set.
			if (receivedCodes.size() == requiredCodes.size())
				MQS.isChartLoaded = true;
		}
		
		// all requested codes arrived: release the request and wake the waiting login
		if (listener != null && completedCount == expectedCount) {
			completedCount = 0; //reset the value 0, so that subsequent subscriptions can be done
			// For missingCodes ["65", "5", "37"] expectedCount is 3, and the third of those to
			// arrive runs this block, dropping the subscription for the same list.
			listener.getCommandSender().unsubscribe(missingCodes, requestCodes);
			// notifyAll must be called while holding the listener's monitor, or Java throws
			// IllegalMonitorStateException.
			synchronized(listener)
			{
				listener.loggedIn = true;
				listener.notifyAll();
			}
		}
	}

	public boolean isEnabled(String quoteCode) 
	{
		// A null or empty code counts as enabled; a tracked code returns its stored flag, and any
		// other code, or any code before enabledCodes exists, returns false.
		if (null != quoteCode && !quoteCode.equals(""))
		{
			if (enabledCodes == null)
				return false;
			else if ( enabledCodes.get( quoteCode ) != null )
				return enabledCodes.get(quoteCode);
			else
				return false;
		}
		else
			return true;
	}
	
	public boolean hasEntry(String quoteCode)
	{
		boolean ret = false;
		// Reports whether the code is tracked at all, whatever its flag, and returns false for a
		// null or empty code.
		if (null != quoteCode && !quoteCode.equals(""))
		{
			if (enabledCodes == null)
				return false;
			else if ( enabledCodes.get( quoteCode ) != null )
				ret = true;
			else
				ret = false;
		}
		return ret;
	}

	public void subscribe() 
	{
		// Each call starts a fresh round: counters, receivedCodes and the tracking flags are reset
		// before the stores are checked.
		expectedCount = 0;
		completedCount = 0;
		receivedCodes.clear();
		missingCodes = new ArrayList<String>();
		pendingCodes = new ArrayList<String>();
		if (enabledCodes == null || enabledCodes.isEmpty())
		{
			enabledCodes = new HashMap<String, Boolean>();
		}
		else
		{
			enabledCodes.clear();
		}
		// Each check adds a table's code only when the store it fills is null or empty, so a table
		// loaded in an earlier round is not requested again.
		if ( MarketCodes.getKnownCodes().size() == 0 ) 
		{
			missingCodes.add( "60" );
		}
		
		if ( MarketCodes.getContractSymbols().size() == 0 ) 
		{
			missingCodes.add( contractListCode );
		}
		
		if ( MarketCodes.getHongKongSymbols().size() == 0 ) 
		{
			missingCodes.add( exchangeFlagCode );
		}
		
		if ( MarketCodes.getHolidays().size() == 0 ) 
		{
			missingCodes.add( holidayCode );
		}
		if ( MQS.realtimeQuoteMap==null || MQS.realtimeQuoteMap.size() == 0 ) 
		{
			missingCodes.add( brokersCode );
		}
		if ( MarketCodes.priceLevels == null || MarketCodes.priceLevels.size() == 0 ) 
		{
			missingCodes.add( priceLevelCode );
		}
		
		if ( MarketCodes.symbolKind == null || MarketCodes.symbolKind.size() == 0 ) 
		{
			missingCodes.add( optionSeriesCode );
		}
		if ( MarketCodes.codeToSymbol == null || MarketCodes.codeToSymbol.size() == 0 ) 
		{
			missingCodes.add( exchangeCode );
		}
		if ( MQS.tradeDays == null || MQS.tradeDays.size() == 0 ) 
		{
			missingCodes.add( ahCode );
		}
		if ( MQS.tradingHoursMap == null || MQS.tradingHoursMap.size() == 0 ) 
		{
			missingCodes.add( shCode );
		}
		if ( MarketCodes.serverTime == null || MarketCodes.serverTime == 0 )
		{
			missingCodes.add( hkCode );
		}

		// The warrant code is always tracked as not yet enabled, but is requested only when
		// MQS.tempCodeList is empty.
		pendingCodes.add( warrantCode );
		for(String code: pendingCodes){
			enabledCodes.put(code, false);                   
		}
		requestCodes = new ArrayList<String>();
		requestCodes.add("108");
		if ( MQS.tempCodeList == null || MQS.tempCodeList.size() == 0 )
		{
			missingCodes.addAll(pendingCodes);
		}
		expectedCount = missingCodes.size(); 
		requiredCodes = new HashSet<String>();
		requiredCodes.addAll(missingCodes);
		if (expectedCount == 0) {
			// nothing to request: report the login as done right away
			new Thread() {
				public void run() {
					synchronized (listener) {
						listener.loggedIn = true;
						listener.notifyAll();
					}
				}
			}.start();
		} else
		{
			// This same missingCodes list is passed to unsubscribe in dispatch once all of its
			// codes have been counted.
			listener.getCommandSender().subscribe("1", missingCodes,
					requestCodes,"2");
		}
	}
	
	
	/** Loads the list tables that are still empty (see resubscribe). */
	public void start() {
		resubscribe();
	}

	public void resubscribe() {
		// Only four tables are handled here, each paired with a localized label for the fetch;
		// expectedCount is left as it was, so the listener wake-up in dispatch depends on what
		// subscribe last set.
		messages.clear();
		if ( MarketCodes.getKnownCodes().size() == 0 ) 
		{
			messages.put("60", MQS.appResources.getString(R.string.ah_code_list));
		}
		if ( MarketCodes.getContractSymbols().size() == 0 ) 
		{
			messages.put(contractListCode, MQS.appResources.getString(R.string.ah_code_industry_list));
		}
		if ( MarketCodes.getHongKongSymbols().size() == 0 ) 
		{
			messages.put(exchangeFlagCode, MQS.appResources.getString(R.string.sh_code_list_north));
		}
		if ( MarketCodes.getHolidays().size() == 0 ) 
		{
			messages.put(holidayCode, MQS.appResources.getString(R.string.ashare_trade_day));
		}
		// Kept if already set, so after a subscribe its required set still applies; otherwise,
		// with only holidays empty for example, it becomes {"65"} and the first dispatch of "65"
		// sets isChartLoaded.
		if(requiredCodes == null) {
			requiredCodes = new HashSet<String>();
			requiredCodes.addAll(messages.keySet());
		}
		// One thread per table; code is final so the anonymous thread can capture it, and each
		// thread reads its label from messages when it runs.
		for ( final String code : messages.keySet() )
		{
			new Thread(){
				public void run(){
					ServerSession.fetchAllMarketTimes( messages.get(code), code );
				}
			}.start();
		}
		pendingCodes = new ArrayList<String>();
		if (enabledCodes == null || enabledCodes.isEmpty())
		{
			enabledCodes = new HashMap<String, Boolean>();
		}
		else
		{
			enabledCodes.clear();
		}

		pendingCodes.add( warrantCode );
		for(String code: pendingCodes){
			enabledCodes.put(code, false);                   
		}
	}
}
