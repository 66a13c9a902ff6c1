/*
 * Keeps market reference data in static tables and fills them from text feeds: instrument type
 * lists, exchange and name mappings, price tick tables, option and warrant series, index,
 * component and partition groups, products, contracts, holidays and trading dates. registerLoaders
 * creates one inner DataParser per feed and stores it in handlers under a feed key such as "7" or
 * "RFR". Each parser takes the raw feed as a String or an ItemEntry, depending on the parser, and
 * most of them split it on separators such as |, $, #, :, & and commas and write the resulting
 * entries into the shared tables. The parsers are non-static inner classes, so they need a
 * MarketCodes instance. Some parsers read tables that other feeds fill, so what they store depends
 * on the order in which the feeds are parsed. Static lookups such as walkPriceLevels,
 * getContractField, getTradeSide and getHolidays then read those tables.
 */
package app.quote;

import model.ItemEntry;
import app.index.IndexDisplayState;
import app.parser.DataParser;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import app.quote4.NumberParser;

// 報價代碼/市場資訊集中管理類別
public class MarketCodes
{
    /**
     * ExpiryLoader replaces this whole array with the pipe-separated entries of its last non-blank
     * input. It stays null until that parser has run once.
     */
    public static String[] expiryDates = null;
    /**
     * Parallel to loadTimes: index n of both lists belongs to the same handler key.
     * registerLoaders appends to both in the insertion order of the handlers map.
     */
    public static List<String> loadKeys = new ArrayList<String>();
    public static List<Long> loadTimes = new ArrayList<Long>();
    private static String[] futureTypes = null;
    private static String[] optionTypes = null;
    private static String[] stockTypes = null;
    private static String[] indexTypes = null;
    /**
     * Keyed by symbol. SymbolListLoader, ProductListLoader and OptionSeriesLoader create an entry
     * the first time they meet a symbol and then update its kind or product code, so one record
     * gathers data from several feeds.
     */
    private static Map<String, SecurityName> symbolRecords = new HashMap<String, SecurityName>();
    /**
     * A second record table, filled by ContractLoader (empty records for each listed symbol) and
     * WarrantCodeLoader (names, kind and optional remark). It is separate from symbolRecords, so
     * the same code can have two different records.
     */
    private static Map<String, SecurityName> symbolRecordsByCode = new HashMap<String, SecurityName>();
    /**
     * Filled together with symbolToCode by ExchangeCodeLoader. If a code or a name repeats, the
     * last record's pairing is kept, so the two maps can stop being exact inverses.
     */
    public static Map<String, String> codeToSymbol = new HashMap<String, String>();
    public static Map<String, String> symbolToCode = new HashMap<String, String>();
    /**
     * Set only for SSE (1) and SZSE (0) records. Names from other exchanges have no entry, so a
     * lookup for them returns null rather than a default.
     */
    public static Map<String, Integer> exchangeFlags = new HashMap<String, Integer>();
    private static Map<String, Object> cache = new HashMap<String, Object>();
    private static List<ContractSpec> groupMembers = new ArrayList<ContractSpec>();
    private static List<ContractSpec> sectorGroupList = new ArrayList<ContractSpec>();
    private static Map<String, ContractSpec> memberGroups = new HashMap<String, ContractSpec>();
    private static Map<String, ContractSpec> groupsByKey = new HashMap<String, ContractSpec>();
    private static Map<String, List<String>> groupKeys = new HashMap<String, List<String>>();
    private static Map<String, String> memberToGroup = new HashMap<String, String>();
    /**
     * Shared by PriceUnitLoader (code to its space-separated units) and OptionSeriesLoader (series
     * code to a one-element array holding its underlying). For a code present in both feeds,
     * whichever feed runs later wins.
     */
    public static Map<String, String[]> codeParts = new HashMap<String, String[]>();
    /**
     * Set to true once PriceUnitLoader finishes a non-blank input without throwing; nothing here
     * sets it back to false.
     */
    public static boolean priceUnitLoaded = false;
    /**
     * Per key, the level bounds in the order PriceLevelLoader read them. findPriceLevel scans them
     * front to back, so the feed must list them in ascending order for the lookup to find the
     * nearest bound.
     */
    public static Map<String, List<Double>> priceLevels = new HashMap<String, List<Double>>();
    /**
     * Per key, maps each level bound in priceLevels to the tick added or subtracted for prices in
     * that band. It is created together with priceLevels, so any key in one is also in the other.
     */
    private static Map<String, Map<Double, Double>> priceSteps = new HashMap<String, Map<Double, Double>>();
    /**
     * Maps an underlying to its series lists under "ALL", "CALL", "PUT", "BULL" and "BEAR", each
     * present only when non-empty. An underlying with no series is stored with a null value, which
     * containsKey still reports as present.
     */
    private static Map<String, Map<String, List<String>>> optionSeries = new HashMap<String, Map<String, List<String>>>();
    /**
     * Maps a series code to its underlying. A code listed in two rows points to the later row's
     * underlying.
     */
    private static Map<String, String> optionUnderlying = new HashMap<String, String>();
    /**
     * Maps a series code to type number 4 (CALL), 3 (PUT), 5 (BULL) or 6 (BEAR). WAR_OTHER series
     * get no entry.
     */
    private static Map<String, Integer> optionTypeCode = new HashMap<String, Integer>();
    /**
     * 0 for underlyings and dotted warrant codes, 1 for WAR_OTHER, CALL and PUT series, and 2 for
     * BULL and BEAR series.
     */
    public static Map<String, Integer> symbolKind = new HashMap<String, Integer>();
    /**
     * Holds only BULL and BEAR series whose entry has a third part of R or N: BULL R is 10, BULL N
     * is 9, BEAR R is 12 and BEAR N is 11.
     */
    private static Map<String, Integer> optionSubType = new HashMap<String, Integer>();
    /**
     * Holds the underlyings and series codes from OptionSeriesLoader plus the short forms from
     * WarrantCodeLoader; as a set it stores each code once.
     */
    private static Set<String> knownSymbols = new HashSet<String>();
    /**
     * Underlyings from OptionSeriesLoader that have at least one series and a code that is not all
     * digits. They are appended per row, so a repeated row adds the code again.
     */
    private static List<String> nonNumericSymbols = new Vector<String>();
    // 以合約代碼為鍵值的合約資訊對應表
    public static Map<String, SymbolInfo> contracts = new HashMap<String, SymbolInfo>();
    /**
     * productCodes, productLabels, productAliases, productTags and productInfos are appended
     * together by ProductListLoader, so index n in each describes the same product.
     */
    public static List<String> productCodes = new Vector<String>();
    private static List<String> productLabels = new Vector<String>();
    private static List<String> productAliases = new Vector<String>();
    private static List<String> productTags = new Vector<String>();
    public static List<IndexDisplayState> productInfos = new Vector<IndexDisplayState>();
    /**
     * Maps a symbol to its product key. If a symbol is listed under two products, the later row
     * wins.
     */
    private static Map<String, String> symbolToProduct = new HashMap<String, String>();
    /**
     * Maps a product key to its space-split symbol array. Only rows with exactly five fields
     * create an entry.
     */
    private static Map<String, String[]> productSymbols = new HashMap<String, String[]>();
    /**
     * Raw number from the last ServerTimeLoader input, and 0 until one arrives.
     */
    public static Long serverTime = Long.valueOf(0);
    /**
     * Every key seen by PartitionLoader, in first-seen order. It includes keys still below the
     * member threshold, which are therefore absent from partitionMap.
     */
    private static List<String> partitionKeys = new ArrayList<String>();
    /**
     * Holds only groups that have reached PartitionLoader's member threshold. Each list keeps
     * growing in place as later feeds add members.
     */
    private static Map<String, List<String>> partitionMap = new HashMap<String, List<String>>();
    /**
     * Maps a group name to the text after the comma in its members. ComponentLoader and
     * PartitionLoader both write it, so the last member with a comma from either feed sets the
     * value.
     */
    private static Map<String, String> componentSuffix = new HashMap<String, String>();
    /**
     * SymbolDepthLoader and IndexSymbolLoader both write this, so for a name present in both feeds
     * the later array is kept.
     */
    private static Map<String, String[]> componentOwnerParts = new HashMap<String, String[]>();
    /**
     * Maps a member to its owner as written by IndexSymbolLoader; a member under two owners points
     * to the later one.
     */
    private static Map<String, String> componentOwner = new HashMap<String, String>();
    /**
     * Group names from ComponentLoader, each kept once, in first-seen order.
     */
    private static List<String> componentNames = new ArrayList<String>();
    /**
     * Maps a group name to its member codes from ComponentLoader. Each feed replaces the list for
     * that name rather than merging into it.
     */
    private static Map<String, List<String>> componentMembers = new HashMap<String, List<String>>();
    /**
     * Maps a member to its owner as written by SymbolDepthLoader.
     */
    private static Map<String, String> componentOwnerByCode = new HashMap<String, String>();
    /**
     * yyyyMMdd strings from DateListLoader in arrival order. Unlike holidays, nothing here sorts
     * them.
     */
    private static Vector<String> formattedDates = new Vector<String>();
    // 指數代碼對應表
    private static Map<String, Map<String, NullableTextRecord>> indexInfos = new HashMap<String, Map<String, NullableTextRecord>>();
    /**
     * Holds the last non-empty fifth field that ProductLoader read, and "1230" until one arrives.
     */
    private static String defaultSessionTime = "1230";
    /**
     * Every symbol from SymbolListLoader in arrival order, repeats included.
     */
    public static List<String> loadedSymbols = new ArrayList<String>();
    /**
     * localIndexCodes keeps every parsed row, including repeated codes, while localIndexByCode
     * keeps only the last row for each code.
     */
    public static List<InstrumentDetail> localIndexCodes = new ArrayList<InstrumentDetail>();
    private static Map<String, InstrumentDetail> localIndexByCode = new HashMap<String, InstrumentDetail>();
    public static List<InstrumentDetail> globalIndexCodes = new ArrayList<InstrumentDetail>();
    public static List<CodeLevelEntry> forexCodes = new ArrayList<CodeLevelEntry>();
    private static Map<String, String> exchangeNames = new HashMap<String, String>();
    private static int sessionHours = 23;
    /**
     * A LinkedHashMap, so iteration, and with it the order of loadKeys, follows registration order
     * rather than key order. Keys 26, 27 and 28 map to one shared parser.
     */
    public static Map<String, DataParser> handlers = new LinkedHashMap<String, DataParser>();
    /**
     * indexCodeListA, indexCodeListB and indexCodeListC are filled by feeds 26, 27 and 28
     * respectively.
     */
    private static List<InstrumentDetail> indexCodeListA = new ArrayList<InstrumentDetail>();
    private static List<InstrumentDetail> indexCodeListB = new ArrayList<InstrumentDetail>();
    private static List<InstrumentDetail> indexCodeListC = new ArrayList<InstrumentDetail>();
    /**
     * Keys 0, 1 and 2 hold the third, second and first fields of CompositeLoader's entries. Each
     * call replaces all three sets.
     */
    public static Map<Integer, Set<String>> categorySymbols = new HashMap<Integer, Set<String>>();
    private static List<String> symbolOrder = new ArrayList<String>();
    /**
     * One ParsedLine per first field. DataBlockLoader keeps the first record seen for a code and
     * ignores later ones.
     */
    private static Map<String, ParsedLine> dataBlocks = new HashMap<String, ParsedLine>();
    /**
     * Trimmed text of the last RFR input, and empty until one arrives.
     */
    private static String tradingDay = "";
    // 報價深度資料清單
    private static final Map<String, List<InstrumentDetail>> depthQuotes = new HashMap<String, List<InstrumentDetail>>();
    private static Map<String, List<String>> optionQuoteMap = new HashMap<String, List<String>>();
    private static Map<String, String> quoteNames = new HashMap<String, String>();
    private static Map<String, List<String>> quoteGroups = new HashMap<String, List<String>>();
    /**
     * Filled by SymbolNameLoader: field 0 maps to field 1 here, and codeToAlias holds the reverse.
     * If a value repeats, the reverse map keeps the later code.
     */
    public static Map<String, String> aliasToCode = new HashMap<String, String>();
    private static Map<String, String> codeToAlias = new HashMap<String, String>();
    /**
     * Filled by CodeAliasLoader: field 0 maps to field 2 here, and shortToCode holds the reverse.
     */
    public static Map<String, String> shortNames = new HashMap<String, String>();
    public static Map<String, String> shortToCode = new HashMap<String, String>();
    /**
     * Filled by ComponentMapLoader: each component points to its owner.
     */
    public static Map<String, String> ownerByComponent = new HashMap<String, String>();
    /**
     * ComponentMapLoader and ComponentSourceLoader both write this, so for each owner the later
     * feed's array wins.
     */
    public static Map<String, String[]> ownerComponents = new HashMap<String, String[]>();
    /**
     * Maps a component to its owner as written by ComponentSourceLoader.
     */
    private static Map<String, String> componentOwners = new HashMap<String, String>();
    /**
     * Maps the text after the first dot of a dotted WarrantCodeLoader code back to the full code.
     */
    private static Map<String, String> symbolByShortCode = new HashMap<String, String>();
    /**
     * A list, not a set: each dotted WarrantCodeLoader record appends both forms, so repeated
     * input adds duplicates, and isKnownCode scans the list linearly.
     */
    private static List<String> knownCodes = new ArrayList<String>();
    /**
     * One entry per processed WarrantCodeLoader record, in arrival order. A repeated code adds the
     * same record object again.
     */
    private static List<SecurityName> symbolRecordList = new ArrayList<SecurityName>();
    private static List<String> shanghaiSymbols = new ArrayList<String>();
    private static List<String> hongKongSymbols = new ArrayList<String>();
    /**
     * TRUE for side C, FALSE for E and null for anything else. Through getTradeSide, a stored null
     * looks the same as an absent symbol.
     */
    private static Map<String, Boolean> tradeSides = new HashMap<String, Boolean>();
    /**
     * Contract codes in ContractLoader arrival order. contractList holds the matching SymbolInfo
     * at the same index.
     */
    private static List<String> contractSymbols = new ArrayList<String>();
    private static List<SymbolInfo> contractList = new Vector<SymbolInfo>();
    /**
     * Maps a contract code to its SymbolInfo; the last record for a code wins. getContractField
     * reads it.
     */
    private static Map<String, SymbolInfo> contractsBySymbol = new HashMap<String, SymbolInfo>();
    /**
     * Maps a listed symbol to its contract code. A symbol in two contracts points to the later
     * one.
     */
    private static Map<String, String> symbolToContract = new HashMap<String, String>();
    /**
     * Only contracts that list symbols have an entry here, holding the space-split array.
     */
    private static Map<String, String[]> contractSymbolsMap = new HashMap<String, String[]>();
    /**
     * For each contract, how many of its listed symbols were on the Shanghai list with side TRUE
     * when ContractLoader ran. It is 0 when the contract lists no symbols.
     */
    private static Map<String, Integer> contractSymbolCounts = new HashMap<String, Integer>();
    /**
     * yyyyMMdd string from TradingDateLoader, and null until that parser has run.
     */
    private static String tradingDate = null;
    /**
     * HolidayLoader appends to this in arrival order and keeps duplicates. getHolidays sorts it in
     * place.
     */
    private static Vector<String> holidays = new Vector<String>();
    public static boolean dataReady = false;
    private static String statusText = "";

    /**
     * Returns the live list, not a copy. Callers see later WarrantCodeLoader additions, and any
     * change they make is seen here too.
     */
    public static List<String> getKnownCodes()
    {
        return knownCodes;
    }

    /**
     * Returns null both for an unknown symbol and for a side other than C or E. Callers must check
     * for null before unboxing, as ContractLoader does.
     */
    public static Boolean getTradeSide(String symbol)
    {
        return tradeSides.get(symbol);
    }

    /**
     * Returns the live list of ContractLoader codes in arrival order. It holds a code twice if
     * that code arrived twice.
     */
    public static List<String> getContractSymbols()
    {
        return contractSymbols;
    }

    // 根據合約代碼與欄位索引取得對應合約資訊字串
    public static String getContractField(String contractCode, int fieldIndex)
    {
        // Only contracts loaded by ContractLoader are found here; entries that ProductListLoader
        // puts in contracts are not consulted. An unknown code, or any index other than 0, 1 or 2,
        // returns null.
        SymbolInfo spec = contractsBySymbol.get(contractCode);
        if(spec == null) return null;
        switch(fieldIndex)
        {
            case 0:
                return spec.getPrimaryName();

            case 1:
                return spec.getSecondaryName();

            case 2:
                return spec.getTertiaryName();
        }
        return null;
    }

    /**
     * Returns the live list of HKEX symbols that ExchangeFlagLoader appended, repeats included.
     */
    public static List<String> getHongKongSymbols()
    {
        return hongKongSymbols;
    }

    /**
     * For example, 0.1 + 0.2 gives 0.30000000000000004; multiplied by 1000 it rounds to 300, which
     * gives back 0.3. This keeps repeated tick additions from drifting.
     */
    private static double roundToThousandth(double d)
    {
        return (double)Math.round(d * 1000D) / 1000D;
    }

    /**
     * Returns the first level in list order that lies above the price: strictly above when i is
     * zero or positive, at or above when i is negative. With levels [0.25, 0.5] and price 0.25, i
     * = 1 gives 0.5 while i = -1 gives 0.25. So a price sitting on a bound uses the band above it
     * when moving up and the band it closes when moving down. A null list, or no level at or above
     * the price, gives null.
     */
    public static Double findPriceLevel(List<Double> list, Double price, int i)
    {
        if(list == null)
            return null;
        // A null price throws NullPointerException as soon as the list has any element, because
        // the price is unboxed in every comparison.
        for(int j = 0; j < list.size(); j++)
            if(i >= 0 ? price.doubleValue() < list.get(j).doubleValue() : price.doubleValue() <= list.get(j).doubleValue())
                return list.get(j);

        return null;
    }

    /**
     * Moves a price by i ticks, taking each tick's size from the band the current price falls in.
     * With levels [0.25, 0.5] and steps 0.25→0.001 and 0.5→0.005, walking 0.25 by +1 uses band 0.5
     * and gives 0.255, while walking it by -1 uses band 0.25 and gives 0.249. Returns null if the
     * key has no levels or the starting price lies beyond every level; i = 0 returns the price
     * unchanged.
     */
    public static Double walkPriceLevels(String key, Double price, int i)
    {
        List<Double> list = priceLevels.get(key);
        Double level = findPriceLevel(list, price, i);
        if(level == null)
            return null;
        // priceSteps.get(key) is non-null here because a level was found, and PriceLevelLoader
        // always creates both tables for a key together.
        Double step = priceSteps.get(key).get(level);
        if(i > 0)
        {
            // The band is looked up again for every tick. From 0.495 with +2, the first tick uses
            // band 0.5 and gives 0.5. For the second tick no level lies strictly above 0.5, so the
            // level is null, the step lookup returns null and the price stays 0.5.
            for(int j = 0; j < i; j++)
            {
                level = findPriceLevel(list, price, i);
                step = priceSteps.get(key).get(level);
                if(step != null)
                    price = Double.valueOf(roundToThousandth(price.doubleValue() + step.doubleValue()));
            }

        } else
        {
            // k counts down from 0 toward i, so a negative i runs |i| downward ticks; i = -3 runs
            // with k = 0, -1 and -2.
            int k = 0;
            while(k > i)
            {
                level = findPriceLevel(list, price, i);
                step = priceSteps.get(key).get(level);
                if(step != null)
                    price = Double.valueOf(roundToThousandth(price.doubleValue() - step.doubleValue()));
                k--;
            }
        }
        return price;
    }

    /**
     * Sorts the shared vector in place and returns it live. yyyyMMdd strings sort in date order as
     * plain text.
     */
    public static Vector<String> getHolidays()
    {
        Collections.sort(holidays);
        return holidays;
    }


    /**
     * After WarrantCodeLoader has run, this is true for either the dotted code or its short form.
     */
    public static boolean isKnownCode(String code)
    {
        return knownCodes.contains(code);
    }

    /**
     * Accepts an optional leading sign followed by any run of digits and dots, such as "12.5" or
     * "-3"; null and "" give false. The pattern checks which characters appear, not how many dots
     * there are, and it is compiled on every call.
     */
    public static boolean isNumeric(String text)
    {
        return text != null && !text.equals("") && Pattern.compile("^[-\\+]?[.\\d]*$").matcher(text).matches();
    }

    /**
     * Builds one parser per feed kind and registers it in handlers under its feed key. The parsers
     * are inner classes, so each holds this instance and calls its parseDate, yet their data still
     * lands in the static tables. Calling this again replaces the map entries but appends another
     * full set of keys and times to loadKeys and loadTimes.
     */
    public void registerLoaders()
    {
        FutureTypeLoader futuretypeloader = new FutureTypeLoader();
        OptionTypeLoader optiontypeloader = new OptionTypeLoader();
        StockTypeLoader stocktypeloader = new StockTypeLoader();
        IndexTypeLoader indextypeloader = new IndexTypeLoader();
        ExchangeCodeLoader exchangecodeloader = new ExchangeCodeLoader();
        SectorGroupLoader sectorcodeloader = new SectorGroupLoader();
        PriceUnitLoader priceunitloader = new PriceUnitLoader();
        PriceLevelLoader pricelevelloader = new PriceLevelLoader();
        OptionSeriesLoader optionseriesloader = new OptionSeriesLoader();
        ExpiryLoader expiryloader = new ExpiryLoader();
        ProductListLoader productListLoader = new ProductListLoader();
        ServerTimeLoader serverTimeLoader = new ServerTimeLoader();
        PartitionLoader partitionloader = new PartitionLoader();
        new IndexSymbolLoader();
        ComponentLoader componentLoader = new ComponentLoader();
        new SymbolDepthLoader();
        DateListLoader dateloader = new DateListLoader();
        ProductLoader productloader = new ProductLoader();
        SymbolListLoader symbolloader = new SymbolListLoader();
        LocalIndexLoader localindexloader = new LocalIndexLoader();
        GlobalIndexLoader globalindexloader = new GlobalIndexLoader();
        ForexCodeLoader forexcodeloader = new ForexCodeLoader();
        ExchangeMapLoader exchangemaploader = new ExchangeMapLoader();
        IndexCodeListLoader indexcodeloader = new IndexCodeListLoader();
        CompositeLoader compositeloader = new CompositeLoader();
        PipeSplitLoader pipeSplitLoader = new PipeSplitLoader();
        DataBlockLoader dataBlockLoader = new DataBlockLoader();
        OptionQuoteLoader optionLoader = new OptionQuoteLoader();
        ComponentMapLoader componentMapLoader = new ComponentMapLoader();
        ComponentSourceLoader componentSourceLoader = new ComponentSourceLoader();
        SymbolNameLoader symbolNameLoader = new SymbolNameLoader();
        CodeAliasLoader codeAliasLoader = new CodeAliasLoader();
        ContractLoader contractloader = new ContractLoader();
        ExchangeFlagLoader exchangeFlagLoader = new ExchangeFlagLoader();
        SeparatorLoader separatorLoader = new SeparatorLoader();
        TradingDateLoader tradingDateLoader = new TradingDateLoader();
        HolidayLoader holidayLoader = new HolidayLoader();
        WarrantCodeLoader warrantCodeLoader = new WarrantCodeLoader();
        TradingDayLoader tradingDayLoader = new TradingDayLoader();

        // 註冊各類解析器
        handlers.put("0", futuretypeloader);
        handlers.put("1", optiontypeloader);
        handlers.put("2", stocktypeloader);
        handlers.put("3", indextypeloader);
        handlers.put("4", exchangecodeloader);
        handlers.put("5", sectorcodeloader);
        handlers.put("6", priceunitloader);
        handlers.put("7", pricelevelloader);
        handlers.put("8", optionseriesloader);
        handlers.put("9", expiryloader);
        handlers.put("11", productListLoader);
        handlers.put("12", serverTimeLoader);
        handlers.put("13", partitionloader);
        handlers.put("15", componentLoader);
        handlers.put("17", dateloader);
        handlers.put("18", productloader);
        handlers.put("19", symbolloader);
        handlers.put("21", localindexloader);
        handlers.put("22", globalindexloader);
        handlers.put("23", forexcodeloader);
        handlers.put("25", exchangemaploader);
        // Keys 26, 27 and 28 share one instance, which tells them apart by the handlerKey argument
        // it receives.
        handlers.put("26", indexcodeloader);
        handlers.put("27", indexcodeloader);
        handlers.put("28", indexcodeloader);
        handlers.put("29", compositeloader);
        handlers.put("30", pipeSplitLoader);
        handlers.put("31", dataBlockLoader);
        // "RFR" is the only non-numeric key; where it is put here fixes its place in the
        // LinkedHashMap iteration, between 31 and 36.
        handlers.put("RFR", tradingDayLoader);
        handlers.put("36", optionLoader);
        handlers.put("41", componentMapLoader);
        handlers.put("42", componentSourceLoader);
        handlers.put("39", symbolNameLoader);
        handlers.put("40", codeAliasLoader);
        handlers.put("61", exchangeFlagLoader);
        handlers.put("60", warrantCodeLoader);
        handlers.put("62", separatorLoader);
        handlers.put("63", contractloader);
        handlers.put("64", tradingDateLoader);
        handlers.put("65", holidayLoader);
        // 記錄各解析器首次載入時間
        for(String key : handlers.keySet()) {
            // Both lists get one entry per registered key, in the same order. All are stamped
            // within this loop, so the times are nearly the same.
            loadKeys.add(key);
            loadTimes.add(System.currentTimeMillis());
        }
    }

    /**
     * Takes epoch milliseconds as text. Plain integers go straight through Long.parseLong;
     * anything else, such as "1.5E3", is rewritten by BigDecimal as plain digits ("1500") and
     * parsed again. A value with a real fraction, or text that is not a number, still throws.
     * Formatting uses the JVM's default time zone, so the resulting day depends on where it runs.
     */
    public String parseDate(String millis)
    {
        Long value;
        try
        {
            value = Long.parseLong(millis);
        } catch (Exception e) {
            value = Long.parseLong((new BigDecimal(millis)).toPlainString());
        }
        Date d = new Date(value);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        return formatter.format(d);
    }

    /**
     * Feed 65: pipe-separated epoch milliseconds, each appended to holidays as yyyyMMdd. Nothing
     * is cleared first, so feeding the same data twice adds duplicates.
     */
    class HolidayLoader
            implements DataParser
    {

        /**
         * Returns null for every input. A null or blank input leaves holidays untouched, and a bad
         * element throws from parseDate after the earlier elements were already added.
         */
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals("")) {
                return null;
            }
            String[] arr = text.split("\\|");
            for (int i = 0; i < arr.length; i++) {
                holidays.add(parseDate(arr[i]));
            }
            return null;
        }

    }

    /**
     * Feed 64: a single epoch-milliseconds value that replaces tradingDate.
     */
    class TradingDateLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals("")) {
                return null;
            }
            tradingDate = parseDate(text);
            return null;
        }

    }

    /**
     * Feed 63: pipe-separated contract records "code,name,name,name[,symbols]", where the optional
     * fifth field is a space-separated symbol list.
     */
    class ContractLoader
            implements DataParser
    {

        /**
         * A record with fewer than four fields throws ArrayIndexOutOfBoundsException, which is not
         * caught, so earlier records stay stored and later ones are dropped. Only the fifth field
         * may be absent.
         */
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals("")) {
                return null;
            }
            String[] arr = text.split("\\|");
            for(int i = 0; i < arr.length; i++)
            {
                String[] arr2 = arr[i].split(",");
                String key       = arr2[0];
                String symbolsc  = arr2[1];
                String symboltc  = arr2[2];
                String symboleng = arr2[3];
                String valArrStr = null;

                try {
                    valArrStr = arr2[4];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // 允許第5欄不存在
                }

                // A new SymbolInfo is built per record, so a repeated code replaces the earlier
                // one in contractsBySymbol while contractList and contractSymbols keep both.
                SymbolInfo spec = new SymbolInfo();
                spec.setCode(key);
                spec.setShortName(symbolsc);
                spec.setEnglishName(symboleng);
                spec.setChineseName(symboltc);

                // The count uses shanghaiSymbols and tradeSides as they stand when this runs, so
                // feed 61 must already have been parsed for anything to be counted; otherwise it
                // stays 0.
                Integer symbolCount = 0;
                if(valArrStr != null) {
                    String[] valArr = valArrStr.split(" ");
                    spec.setSymbols(valArr);

                    for (String v : valArr)
                    {

                        // Creating the record here lets WarrantCodeLoader later fill names into
                        // this same object instead of creating a second one.
                        if(symbolRecordsByCode.get(v) == null) {
                            SecurityName srec1 = new SecurityName();
                            symbolRecordsByCode.put(v, srec1);
                        }

                        spec.setCode(key);
                        symbolToContract.put(v, key);

                        // 計算在上海清單中且交易標記為 C 的代號數
                        if(MarketCodes.shanghaiSymbols.contains(v) && MarketCodes.getTradeSide(v) != null && MarketCodes.getTradeSide(v)) {
                            symbolCount++;
                        }

                    }
                    // Every contract gets a count entry, 0 when no symbols are listed, so a lookup
                    // by a loaded contract code finds a value.
                    contractSymbolCounts.put(key, symbolCount);
                    contractSymbolsMap.put(key, valArr);
                } else {
                    contractSymbolCounts.put(key, symbolCount);
                }
                contractsBySymbol.put(key, spec);

                contractList.add(spec);
                contractSymbols.add(key);
            }
            return null;
        }

    }

    class SeparatorLoader
            implements DataParser
    {
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");
            for(int i = 0; i < arr.length; i++)
            {
            }
            return null;
        }

    }

    /**
     * Feed 61: records "symbol,exchange,side". HKEX and SSE symbols are appended to their lists;
     * symbols from other exchanges are logged to standard error but still get a tradeSides entry.
     */
    class ExchangeFlagLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String dat[] = text.split("\\|");
            String exch = null;
            for(int i = 0; i < dat.length; i++)
            {
                // A record with fewer than three comma fields throws and stops the loop, keeping
                // what the earlier records stored.
                String info[] = dat[i].split(",");
                String symbol = info[0];
                exch = info[1];
                String side = info[2];

                // 依交易所 HKEX 或 SSE 分類
                if(exch.equals("HKEX")) {
                    hongKongSymbols.add(symbol);
                } else if(exch.equals("SSE")) {
                    shanghaiSymbols.add(symbol);
                } else {
                    System.err.println("Formatter61 DataMissing : " + dat[i]) ;
                }

                // C 為 TRUE, E 為 FALSE, 其他為 null
                Boolean sideValue = null;
                if(side.equals("C")) {
                    sideValue = Boolean.TRUE;
                } else if(side.equals("E")) {
                    sideValue = Boolean.FALSE;
                } else {
                    sideValue = null;
                }
                // The entry is stored even when the value is null, so containsKey is true for such
                // a symbol although getTradeSide returns null.
                tradeSides.put(symbol, sideValue);
            }
            return null;
        }

    }

    /**
     * Feed 60: only records whose first field contains a dot are used; the others are skipped
     * without a message.
     */
    class WarrantCodeLoader
            implements DataParser
    {
        // 解析帶市場後綴的代碼資料，建立代碼與名稱資訊對應表
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String dat[] = text.split("\\|");
            for(int i = 0; i < dat.length; i++)
            {
                String info[] = dat[i].split(",");
                String nickname = info[0];
                if(nickname.contains("."))
                {
                    // Takes the text between the first and second dots, so "X.ABC" gives "ABC". If
                    // a later code has the same short form, it replaces the earlier one in
                    // symbolByShortCode.
                    String shortCode = nickname.split("\\.")[1];
                    symbolByShortCode.put(shortCode, nickname);
                    String flag = info[1];
                    knownCodes.add(shortCode);
                    knownCodes.add(nickname);
                    knownSymbols.add(shortCode);
                    symbolKind.put(nickname, Integer.valueOf(0));
                    // A flag other than "A" is only reported; the record is still stored.
                    if(!flag.equals("A"))
                    {
                        System.err.println("Format60 : " + nickname);
                    }
                    // A record needs at least five fields. The sixth field becomes the remark only
                    // when the record has exactly six fields; a longer record gets no remark.
                    String englishName = info[2];
                    String traditionalName = info[3];
                    String simplifiedName = info[4];
                    // Reuses the record ContractLoader created if there is one, so a code listed
                    // by a contract and named here shares one record in symbolRecordsByCode.
                    SecurityName srec = symbolRecordsByCode.get(nickname);
                    if(srec == null) {
                        srec = new SecurityName();
                        symbolRecordsByCode.put(nickname, srec);
                    }
                    srec.setEnglishName(englishName);
                    srec.setTraditionalName(traditionalName);
                    srec.setSimplifiedName(simplifiedName);
                    srec.setKind(0);
                    if(info.length == 6) {
                        srec.setRemark(info[5]);
                    }

                    symbolRecordList.add(srec);
                }
            }


            return null;
        }

    }

    /**
     * Feed 42: "$"-separated groups "owner:m1|m2|...". The input must be an ItemEntry, or the cast
     * throws ClassCastException.
     */
    class ComponentSourceLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");
            for(int i = 0; i < arr.length; i++)
            {
                // A group without ":" throws ArrayIndexOutOfBoundsException on the second split.
                // The owner's array replaces any earlier one, including one written by feed 41,
                // and a member listed under two owners points to the later one.
                String owner = arr[i].split(":")[0];
                String v[] = arr[i].split(":")[1].split("\\|");
                ownerComponents.put(owner, v);
                for(int j = 0; j < v.length; j++)
                    componentOwners.put(v[j], owner);
            }

            return null;
        }

    }

    /**
     * Feed 41: the same layout as feed 42, but the input is read through toString and members are
     * indexed into the public ownerByComponent map. It also writes ownerComponents, so the two
     * feeds overwrite each other's arrays owner by owner.
     */
    class ComponentMapLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String dat[] = text.split("\\$");
            for(int i = 0; i < dat.length; i++)
            {
                String owner = dat[i].split(":")[0];
                String v[] = dat[i].split(":")[1].split("\\|");
                ownerComponents.put(owner, v);
                for(int j = 0; j < v.length; j++)
                    ownerByComponent.put(v[j], owner);
            }

            return null;
        }

    }

    /**
     * Feed 40: "#"-separated records of "|" fields. Only records with at least four fields are
     * used: field 0 maps to field 2, and back.
     */
    class CodeAliasLoader
            implements DataParser
    {
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("#");
            for(int i = 0; i < arr.length; i++)
            {
                String dat[] = arr[i].split("\\|");
                if(dat.length >= 4)
                {
                    String code = dat[0];
                    String v2 = dat[2];
                    // If two codes share the same third field, shortToCode keeps the later code.
                    shortNames.put(code, v2);
                    shortToCode.put(v2, code);
                }
            }

            return null;
        }

    }

    /**
     * Feed 39: "#"-separated records of "|" fields. Records with at least three fields map field 0
     * to field 1; shorter records are skipped.
     */
    class SymbolNameLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("#");
            for(int i = 0; i < arr.length; i++)
            {
                String dat[] = arr[i].split("\\|");
                if(dat.length >= 3)
                {
                    String code = dat[0];
                    String v2 = dat[1];
                    aliasToCode.put(code, v2);
                    codeToAlias.put(v2, code);
                }
            }

            return null;
        }

    }

    /**
     * Feed 36: "prefix:list#list...", where each list is
     * "targetKey@group=a|b|c|d|e,...$group=...". Each comma-separated item becomes one
     * InstrumentDetail tagged with its group.
     */
    class OptionQuoteLoader
            implements DataParser
    {

        // 來源清單存在且目標清單不存在時, 以來源中非數字鍵值的項目建立目標清單
        private void copyFilteredLevels(String sourceKey, String targetKey)
        {
            // The target list holds the same InstrumentDetail objects as the source, so a change
            // to an entry shows in both lists. The copy is made only once, so later additions to
            // the source are not reflected in the target.
            List<InstrumentDetail> srcList = depthQuotes.get(sourceKey);
            List<InstrumentDetail> dstList = depthQuotes.get(targetKey);
            if(srcList != null && dstList == null)
            {
                List<InstrumentDetail> filtered = new ArrayList<InstrumentDetail>();
                for(InstrumentDetail obj : srcList)
                    if(!isNumeric(obj.getKey()))
                        filtered.add(obj);

                depthQuotes.put(targetKey, filtered);
            }
        }

        /**
         * Returns null. Each item needs five "|" fields and each section needs an "@" and an "=";
         * otherwise an ArrayIndexOutOfBoundsException ends the call, with the earlier lists
         * already stored.
         */
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split(":");
            String code = arr[0];
            String lists[] = arr[1].split("#");
            for(int i = 0; i < lists.length; i++)
            {
                List<InstrumentDetail> result = new ArrayList<InstrumentDetail>();
                String dat[] = lists[i].split("@");
                String code2 = dat[0];
                String view[] = dat[1].split("\\$");
                for(int j = 0; j < view.length; j++)
                {
                    InstrumentDetail info = null;
                    String items[] = view[j].split("=");
                    String col = items[0];
                    String vals[] = items[1].split(",");
                    for(int k = 0; k < vals.length; k++)
                    {
                        info = new InstrumentDetail();
                        String dat2[] = vals[k].split("\\|");
                        String col1 = dat2[0];
                        String col2 = dat2[1];
                        String col3 = dat2[2];
                        String col4 = dat2[3];
                        String col5 = dat2[4];
                        info.setGroup(col);
                        info.setLabel(col1);
                        info.setCode(col2);
                        info.setTitle(col3);
                        info.setSubtitle(col4);
                        info.setRemark(col5);
                        result.add(info);
                    }

                }

                // Collections.sort needs InstrumentDetail to be Comparable. Only this batch is
                // sorted: putting it at the front of an existing list leaves the older entries
                // after it, in their previous order.
                Collections.sort(result);
                // 已有清單時, 新資料插入清單前端
                List<InstrumentDetail> existing = depthQuotes.get(code2);
                if(existing != null)
                {
                    existing.addAll(0, result);
                    result = existing;
                }
                depthQuotes.put(code2, result);
            }

            // This runs after every call but has an effect only the first time FuturesPriceDepth
            // exists while DualFuturesQuote doesn't. Entries whose key is numeric by isNumeric are
            // left out.
            copyFilteredLevels("FuturesPriceDepth", "DualFuturesQuote");
            return null;
        }

    }

    /**
     * Feed RFR: stores the trimmed text of an ItemEntry input; any other kind of object throws
     * ClassCastException.
     */
    class TradingDayLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = ((ItemEntry)obj).getText();
            if(text.trim().equals(""))
                return null;
            tradingDay = text.trim();
            return null;
        }

    }

    /**
     * Feed 31: splits the ItemEntry text into records with NumberParser.splitRecords and keeps one
     * ParsedLine per first comma field.
     */
    class DataBlockLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = ((ItemEntry)obj).getText();
            try
            {
                String arr[] = NumberParser.splitRecords(text);
                if(arr == null || arr.length == 0)
                    return null;
                for(int i = 0; i < arr.length; i++)
                {
                    String items[] = arr[i].split(",");
                    String code = items[0];
                    ParsedLine td = dataBlocks.get(code);
                    // Only the first record for a code is kept. Later records with the same code,
                    // in this call or a later one, are ignored rather than merged.
                    if(td == null)
                    {
                        td = new ParsedLine(items);
                        dataBlocks.put(code, td);
                    }
                }

            }
            catch(Exception e)
            {
                // Any exception is printed and swallowed, and the records stored before it stay.
                e.printStackTrace();
            }
            return null;
        }

    }

    class PipeSplitLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = ((ItemEntry)obj).getText();
            if(text.trim().equals(""))
                return null;
            text.split("\\|");
            return null;
        }

    }

    /**
     * Feed 29: "&&"-separated triples. Each call rebuilds the three category sets from scratch.
     */
    class CompositeLoader
            implements DataParser
    {
        // 解析 "&&" 分隔的複合結構, 並分類存入不同的 symbol 集合
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("&&");
            Set<String> categoryTwo = new LinkedHashSet<String>();
            Set<String> categoryZero = new LinkedHashSet<String>();
            Set<String> categoryOne = new LinkedHashSet<String>();
            // The new sets go into the map before the loop, so input with no valid triple still
            // leaves three empty sets and drops the previous contents.
            categorySymbols.put(Integer.valueOf(2), categoryTwo);
            categorySymbols.put(Integer.valueOf(0), categoryZero);
            categorySymbols.put(Integer.valueOf(1), categoryOne);
            for(int i = 0; i < arr.length; i++)
            {
                String entry = arr[i];
                String v[] = entry.split(",");
                // Entries with any other field count are skipped. split drops trailing empty
                // fields, so "a,b," yields two fields and is skipped too.
                if(v == null || v.length != 3)
                    continue;
                String primary = v[0];
                String secondary = v[1];
                String tertiary = v[2];
                // LinkedHashSet keeps first-seen order and ignores repeats, so a value shared by
                // several triples appears once.
                categoryTwo.add(primary);
                categoryOne.add(secondary);
                categoryZero.add(tertiary);


            }

            return null;
        }

    }

    /**
     * Feeds 26, 27 and 28 share this parser, and the handlerKey argument picks indexCodeListA, B
     * or C. Any other key parses the rows but stores nothing.
     */
    class IndexCodeListLoader
            implements DataParser
    {
        // 解析 指數代碼列表（26/27/28 各一份）
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = ((ItemEntry)obj).getText();
            if(text.trim().equals(""))
                return null;
            String dat[] = text.split("\\|");
            for(int i = 0; i < dat.length; i++)
            {
                String data = dat[i];
                // Blank rows, such as those produced by "||", are skipped quietly; rows without
                // exactly five fields are logged and skipped.
                if(data == null || data.trim().equalsIgnoreCase(""))
                    continue;
                String fields[] = dat[i].split(",");
                if(fields != null && fields.length == 5)
                {
                    InstrumentDetail ii = new InstrumentDetail();
                    ii.setLabel(fields[0]);
                    ii.setCode(fields[1]);
                    ii.setLocalName(fields[2]);
                    ii.setShortName(fields[3]);
                    ii.setFullName(fields[4]);
                    if(handlerKey.equals("26"))
                        indexCodeListA.add(ii);
                    else
                    if(handlerKey.equals("27"))
                        indexCodeListB.add(ii);
                    else
                    if(handlerKey.equals("28"))
                        indexCodeListC.add(ii);
                } else
                {
                    System.err.println("Load index code list occur exception!");
                }
            }

            return null;
        }

    }

    /**
     * Feed 25: "$"-separated "key:name" pairs stored in exchangeNames. A pair with a second colon
     * keeps only the text up to it, so "K:A:B" stores "A"; a pair without a colon throws.
     */
    class ExchangeMapLoader
            implements DataParser
    {
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = ((ItemEntry)obj).getText();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");
            for(int i = 0; i < arr.length; i++)
            {
                String dat[] = arr[i].split(":");
                String key = dat[0];
                String v2 = dat[1];
                exchangeNames.put(key, v2);
            }

            return null;
        }

    }

    /**
     * Feed 23: pipe-separated rows of exactly five fields (group, code, local name, short name,
     * full name), appended to forexCodes. Nothing is cleared first, so feeding the same rows again
     * duplicates them.
     */
    class ForexCodeLoader
            implements DataParser
    {
        // 解析 外匯代碼資料
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String dat[] = text.split("\\|");
            for(int i = 0; i < dat.length; i++)
            {
                String data = dat[i];
                if(data == null || data.trim().equalsIgnoreCase(""))
                    continue;
                String fields[] = dat[i].split(",");
                if(fields != null && fields.length == 5)
                {
                    CodeLevelEntry ii = new CodeLevelEntry();
                    ii.setGroup(fields[0]);
                    ii.setCode(fields[1]);
                    ii.setLocalName(fields[2]);
                    ii.setShortName(fields[3]);
                    ii.setFullName(fields[4]);
                    forexCodes.add(ii);
                } else
                {
                    System.err.println("Load forex code list occur exception!");
                }
            }

            return null;
        }

    }

    /**
     * Feed 22: the same five-field rows as feeds 21 and 23, appended to globalIndexCodes without
     * clearing it first.
     */
    class GlobalIndexLoader
            implements DataParser
    {
        // 解析 全球指數代碼資料
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String dat[] = text.split("\\|");
            for(int i = 0; i < dat.length; i++)
            {
                String data = dat[i];
                if(data == null || data.trim().equalsIgnoreCase(""))
                    continue;
                String fields[] = dat[i].split(",");
                if(fields != null && fields.length == 5)
                {
                    InstrumentDetail ii = new InstrumentDetail();
                    ii.setGroup(fields[0]);
                    ii.setCode(fields[1]);
                    ii.setLocalName(fields[2]);
                    ii.setShortName(fields[3]);
                    ii.setFullName(fields[4]);
                    globalIndexCodes.add(ii);
                } else
                {
                    System.err.println("Load global index code list occur exception!");
                }
            }

            return null;
        }

    }

    /**
     * Feed 21: the same five-field rows, which are also indexed by code; the last row for a code
     * wins in localIndexByCode.
     */
    class LocalIndexLoader
            implements DataParser
    {
        // 解析本地指數代碼資料，並以代碼建立對應表
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String dat[] = text.split("\\|");
            for(int i = 0; i < dat.length; i++)
            {
                String data = dat[i];
                if(data == null || data.trim().equalsIgnoreCase(""))
                    continue;
                String fields[] = dat[i].split(",");
                if(fields != null && fields.length == 5)
                {
                    InstrumentDetail ii = new InstrumentDetail();
                    ii.setGroup(fields[0]);
                    ii.setCode(fields[1]);
                    ii.setLocalName(fields[2]);
                    ii.setShortName(fields[3]);
                    ii.setFullName(fields[4]);
                    localIndexCodes.add(ii);
                    localIndexByCode.put(fields[1], ii);
                } else
                {
                    System.err.println("Load local index code list occur exception!");
                }
            }

            return null;
        }

    }

    /**
     * Feed 19: pipe-separated symbols. Each is appended to loadedSymbols, repeats included; its
     * symbolRecords entry is created if needed and set to kind 0.
     */
    class SymbolListLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\|");
            for(int i = 0; i < arr.length; i++)
            {
                loadedSymbols.add(arr[i]);
                SecurityName srec = symbolRecords.get(arr[i]);
                if(srec == null)
                {
                    srec = new SecurityName();
                    symbolRecords.put(arr[i], srec);
                }
                // This overwrites any kind an earlier feed set, such as the 4 OptionSeriesLoader
                // gives a CALL series, so a symbol's final kind depends on which feed runs last.
                srec.setKind(Integer.valueOf(0));
            }

            return null;
        }

    }

    /**
     * Feed 18: pipe-separated rows "key,name[,open,close,session,resume,end]" stored in the
     * two-level indexInfos map.
     */
    class ProductLoader
            implements DataParser
    {
        // 解析各指數資料, 依代碼與名稱放入 HashMap
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = ((ItemEntry)obj).getText();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\|");
            for(int i = 0; i < arr.length; i++)
            {
                String dat[] = arr[i].split(",");
                String key = dat[0];
                String name = dat[1];
                String col1;
                String col2;
                String col3;
                String col4;
                String col5;
                // Only rows with exactly seven fields fill the times. Any other count of two or
                // more fields gives five empty strings, which overwrite times stored earlier for
                // the same key and name; fewer than two fields throws.
                if(dat.length == 7)
                {
                    col1 = dat[2];
                    col2 = dat[3];
                    col3 = dat[4];
                    col4 = dat[5];
                    col5 = dat[6];
                } else
                {
                    col5 = "";
                    col1 = "";
                    col2 = "";
                    col3 = "";
                    col4 = "";
                }
                Map<String, NullableTextRecord> sessionTimes = indexInfos.get(key);
                if(sessionTimes == null)
                {
                    sessionTimes = new HashMap<String, NullableTextRecord>();
                    indexInfos.put(key, sessionTimes);
                }
                NullableTextRecord iinfo = sessionTimes.get(name);
                if(iinfo == null)
                {
                    iinfo = new NullableTextRecord();
                    sessionTimes.put(name, iinfo);
                }
                // Every non-empty session field updates the shared default, so the last one in the
                // feed wins, whatever its key.
                if(!col3.equals(""))
                    defaultSessionTime = col3;
                iinfo.setOpenTime(col1);
                iinfo.setCloseTime(col2);
                iinfo.setSessionTime(col3);
                iinfo.setResumeTime(col4);
                iinfo.setEndTime(col5);
            }


            return null;
        }

    }

    /**
     * Feed 17: works like HolidayLoader but reads an ItemEntry and appends to formattedDates,
     * which nothing here sorts.
     */
    class DateListLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null) {
                return null;
            }
            obj = ((ItemEntry)obj).getText();

            String text = obj.toString();
            if(text.trim().equals("")) {
                return null;
            }
            String arr[] = text.split("\\|");

            for(int i = 0; i < arr.length; i++) {
                formattedDates.add(parseDate(arr[i]));
            }

            return null;
        }

    }

    class SymbolDepthLoader
            implements DataParser
    {
        // 解析成分資料, 存入 componentOwnerParts 與 componentOwnerByCode
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");

            for(int i = 0; i < arr.length; i++)
            {
                // IndexSymbolLoader also writes componentOwnerParts, so for a name in both feeds
                // the later one wins. A group without ":" throws.
                String name = arr[i].split(":")[0];
                String v[] = arr[i].split(":")[1].split("\\|");
                componentOwnerParts.put(name, v);
                for(int j = 0; j < v.length; j++)
                    componentOwnerByCode.put(v[j], name);
            }

            return null;
        }

    }

    /**
     * Feed 15: "$"-separated groups "name:member|member", where each member is "prefix.code" or
     * "prefix.code,suffix".
     */
    class ComponentLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");

            for(int i = 0; i < arr.length; i++)
            {
                String name = arr[i].split(":")[0];
                // componentNames keeps each group name once, in first-seen order. componentMembers
                // is replaced on each call rather than merged, so a later feed for the same name
                // discards the earlier members.
                if(!componentNames.contains(name))
                    componentNames.add(name);
                String v[] = arr[i].split(":")[1].split("\\|");
                List<String> members = new ArrayList<String>();
                for(int j = 0; j < v.length; j++)
                {
                    String member = v[j];
                    // Every member needs a dot, or index 1 is out of bounds and the call stops.
                    // Text after a second dot is dropped, so "P.A.B" gives "A".
                    member = member.split("\\.")[1];
                    // Exactly one comma separates code and suffix: "P.ABC,S" adds "ABC" and
                    // records "S" as the group's suffix. With two or more commas, the whole text,
                    // commas included, is added as the member.
                    if(member.split("\\,").length == 2)
                    {
                        String memberCode = member.split("\\,")[0];
                        String suffix = member.split("\\,")[1];
                        componentSuffix.put(name, suffix);
                        members.add(memberCode);
                    } else
                    {
                        members.add(member);
                    }
                }

                componentMembers.put(name, members);
            }

            return null;
        }

    }

    /**
     * Uses the same layout as SymbolDepthLoader and shares componentOwnerParts with it, but puts
     * the member-to-owner pairs in componentOwner.
     */
    class IndexSymbolLoader
            implements DataParser
    {
        // 解析 指數成分資料, 並建立指數與成分的對應關係
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = ((ItemEntry)obj).getText();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");
            for(int i = 0; i < arr.length; i++)
            {
                String name = arr[i].split(":")[0]; // 指數
                String v[] = arr[i].split(":")[1].split("\\|"); // 指數對應成分
                componentOwnerParts.put(name, v);
                for(int j = 0; j < v.length; j++)
                    componentOwner.put(v[j], name);
            }

            return null;
        }

    }

    /**
     * Feed 13: the same member syntax as feed 15, but members are merged across calls and a group
     * is published only once it has enough members.
     */
    class PartitionLoader
            implements DataParser
    {

        /**
         * Keys GLD, HKA, HLA, SWB, BCA, VHS and CUS are published at three members and every other
         * key at four. A smaller group is parked in pendingGroups, and later calls add to it until
         * it reaches the threshold and moves to partitionMap. After that, further members are
         * appended to the same list. For example, two members now and two new ones later make
         * four, published on the second call.
         */
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");

            for(int i = 0; i < arr.length; i++)
            {
                String key = arr[i].split(":")[0];
                if(!partitionKeys.contains(key))
                    partitionKeys.add(key);
                String v[] = arr[i].split(":")[1].split("\\|");
                // A published list is reused first, then a parked one. The parked list is removed
                // here because the code below puts it back into one map or the other.
                List<String> partitions = partitionMap.get(key);
                if(partitions == null)
                {
                    partitions = pendingGroups.get(key);
                    if(partitions == null)
                    {
                        partitions = new ArrayList<String>();
                    } else
                    {
                        pendingGroups.remove(key);
                    }
                }
                for(int j = 0; j < v.length; j++)
                {
                    String text2 = v[j];
                    text2 = text2.split("\\.")[1];
                    if(text2.split("\\,").length == 2)
                    {
                        String key2 = text2.split("\\,")[0];
                        String col2 = text2.split("\\,")[1];
                        componentSuffix.put(key, col2);
                        // Members already present are not added again, so sending the same group
                        // twice does not grow it.
                        if(!partitions.contains(key2))
                            partitions.add(key2);
                    } else
                    if(!partitions.contains(text2))
                        partitions.add(text2);
                }
                // 數量未達門檻者先暫存, 待後續資料補齊
                if((!key.equals("GLD") && !key.equals("HKA") && !key.equals("HLA") && !key.equals("SWB") && !key.equals("BCA") && !key.equals("VHS") && !key.equals("CUS") ? partitions.size() >= 4 : partitions.size() >= 3))
                    partitionMap.put(key, partitions);
                else
                    pendingGroups.put(key, partitions);
            }

            return null;
        }

        /**
         * Belongs to this instance, unlike the static tables, so a second registerLoaders call
         * creates a new PartitionLoader whose pendingGroups starts empty.
         */
        private Map<String, List<String>> pendingGroups;

        PartitionLoader()
        {
            pendingGroups = new HashMap<String, List<String>>();
        }
    }

    /**
     * Feed 12: Long.valueOf is applied to the untrimmed text, so " 5" or a decimal throws
     * NumberFormatException even though the blank check passed.
     */
    class ServerTimeLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            serverTime = Long.valueOf(text);
            return null;
        }

    }

    /**
     * Feed 11: rows "key,name,name,name[,symbols]". Every row goes into contracts, but only rows
     * whose key length is not 2 are also appended to the product lists and productInfos.
     */
    class ProductListLoader
            implements DataParser
    {
        /**
         * Running total of the symbols listed in fifth fields across every call on this instance;
         * nothing here resets it.
         */
        int count;

        @Override
        public Object parse(String handlerKey, String subKey, Object obj) {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\|");
            SymbolInfo spec;
            for(int i = 0; i < arr.length; i++)
            {
                // A new SymbolInfo is built per row, so a repeated key replaces its contracts
                // entry. Its symbols are null when the row has no fifth field.
                spec = new SymbolInfo();
                String dat[] = arr[i].split(",");
                String key = dat[0];
                String symbolsc = dat[1];
                String symboltc = dat[2];
                String symboleng = dat[3];
                String valArrStr = null;
                String valArr[] = null;
                // key 長度不為 2
                if(key.length() != 2)
                {
                    productLabels.add(symboltc);
                    productAliases.add(symbolsc);
                    productTags.add(symboleng);
                    productCodes.add(key);

                    IndexDisplayState ii = new IndexDisplayState();
                    ii.setChineseName(symboltc);
                    ii.setShortName(symbolsc);
                    ii.setEnglishName(symboleng);
                    ii.setCode(key);
                    productInfos.add(ii);
                }
                // 若有第5欄的代號清單
                if(dat.length == 5)
                {
                    valArrStr = dat[4];
                    valArr = valArrStr.split(" ");
                    count += valArr.length;
                    // 對應表: 代碼 -> 代號陣列
                    productSymbols.put(key, valArr);
                    // 對應表: 代號 -> 所屬代碼
                    for(int j = 0; j < valArr.length; j++)
                    {
                        symbolToProduct.put(valArr[j], key);
                        SecurityName srec2 = symbolRecords.get(valArr[j]);
                        if(srec2 == null)
                        {
                            srec2 = new SecurityName();
                            symbolRecords.put(valArr[j], srec2);
                        }
                        // Overwrites the product code of a symbol that an earlier row already
                        // tagged.
                        srec2.setProductCode(key);
                    }
                }
                spec.setShortName(symbolsc);
                spec.setChineseName(symboltc);
                spec.setEnglishName(symboleng);
                spec.setSymbols(valArr);
                contracts.put(key, spec);
            }

            return null;
        }

    }

    /**
     * Feed 9: replaces the whole expiryDates array with the pipe-split text.
     */
    class ExpiryLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            expiryDates = text.split("\\|");
            return null;
        }

    }

    /**
     * Feed 8: pipe-separated rows "underlying suffix,series,...", where each series is "code TYPE[
     * flag]".
     */
    class OptionSeriesLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\|");
            for(int i = 0; i < arr.length; i++)
            {
                String dat[] = arr[i].split(",");
                Map map = new HashMap();
                String contractKey = dat[0];
                // The first field must contain a space; otherwise index 1 throws and the call
                // stops, keeping the rows already stored.
                String key = contractKey.split(" ")[0];
                String suffix = contractKey.split(" ")[1];
                symbolKind.put(key, Integer.valueOf(0));
                knownSymbols.add(key);
                SecurityName srec = symbolRecords.get(key);
                if(srec == null)
                {
                    srec = new SecurityName();
                    symbolRecords.put(key, srec);
                }
                srec.setKind(Integer.valueOf(0));
                Pattern p = Pattern.compile("[0-9]+");
                // A row with only the first field records its underlying with a null series map.
                if(dat.length != 1)
                {
                    // The "[0-9]+" test requires one or more digits and nothing else, so "700"
                    // passes while "ABC" and "7A" are added to nonNumericSymbols.
                    if(!p.matcher(key).matches())
                        nonNumericSymbols.add(key);
                    List all = new ArrayList();
                    List calls = new ArrayList();
                    List puts = new ArrayList();
                    List bull = new ArrayList();
                    List bear = new ArrayList();
                    for(int j = 1; j < dat.length; j++)
                    {
                        String entry = dat[j];
                        String parts[] = entry.split(" ");
                        knownSymbols.add(parts[0]);
                        optionUnderlying.put(parts[0], key);
                        codeParts.put(parts[0], (new String[] {
                            key
                        }));
                        all.add(parts[0]);
                        // Types are matched as substrings of the whole series text, in the order
                        // WAR_OTHER, CALL, PUT, BULL, BEAR, and the first match wins. An entry
                        // that matches none is still in ALL, optionUnderlying and codeParts but
                        // gets no kind or type.
                        if(entry.contains("WAR_OTHER"))
                        {
                            symbolKind.put(parts[0], Integer.valueOf(1));
                            SecurityName srec2 = symbolRecords.get(parts[0]);
                            if(srec2 == null)
                            {
                                srec2 = new SecurityName();
                                symbolRecords.put(parts[0], srec2);
                            }
                            srec2.setKind(Integer.valueOf(1));
                        } else
                        if(entry.contains("CALL"))
                        {
                            calls.add(parts[0]);
                            symbolKind.put(parts[0], Integer.valueOf(1));
                            optionTypeCode.put(parts[0], Integer.valueOf(4));
                            SecurityName srec3 = symbolRecords.get(parts[0]);
                            if(srec3 == null)
                            {
                                srec3 = new SecurityName();
                                symbolRecords.put(parts[0], srec3);
                            }
                            srec3.setKind(Integer.valueOf(4));
                        } else
                        if(entry.contains("PUT"))
                        {
                            puts.add(parts[0]);
                            symbolKind.put(parts[0], Integer.valueOf(1));
                            optionTypeCode.put(parts[0], Integer.valueOf(3));
                            SecurityName srec4 = symbolRecords.get(parts[0]);
                            if(srec4 == null)
                            {
                                srec4 = new SecurityName();
                                symbolRecords.put(parts[0], srec4);
                            }
                            srec4.setKind(Integer.valueOf(3));
                        } else
                        if(entry.contains("BULL"))
                        {
                            bull.add(parts[0]);
                            symbolKind.put(parts[0], Integer.valueOf(2));
                            optionTypeCode.put(parts[0], Integer.valueOf(5));
                            // The flag counts only when the entry splits into exactly three
                            // space-separated parts. Any other third part, or none, leaves
                            // optionSubType unset.
                            if(parts.length == 3 && parts[2].equals("R"))
                                optionSubType.put(parts[0], new Integer(10));
                            else
                            if(parts.length == 3 && parts[2].equals("N"))
                                optionSubType.put(parts[0], new Integer(9));
                            SecurityName srec5 = symbolRecords.get(parts[0]);
                            if(srec5 == null)
                            {
                                srec5 = new SecurityName();
                                symbolRecords.put(parts[0], srec5);
                            }
                            srec5.setKind(Integer.valueOf(5));
                        } else
                        if(entry.contains("BEAR"))
                        {
                            bear.add(parts[0]);
                            symbolKind.put(parts[0], Integer.valueOf(2));
                            optionTypeCode.put(parts[0], Integer.valueOf(6));
                            // Same flag rule as for BULL, with R giving 12 and N giving 11.
                            if(parts.length == 3 && parts[2].equals("R"))
                                optionSubType.put(parts[0], new Integer(12));
                            else
                            if(parts.length == 3 && parts[2].equals("N"))
                                optionSubType.put(parts[0], new Integer(11));
                            SecurityName srec6 = symbolRecords.get(parts[0]);
                            if(srec6 == null)
                            {
                                srec6 = new SecurityName();
                                symbolRecords.put(parts[0], srec6);
                            }
                            srec6.setKind(Integer.valueOf(6));
                        }
                    }

                    if(all.size() != 0)
                        map.put("ALL", all);
                    if(calls.size() != 0)
                        map.put("CALL", calls);
                    if(puts.size() != 0)
                        map.put("PUT", puts);
                    if(bull.size() != 0)
                        map.put("BULL", bull);
                    if(bear.size() != 0)
                        map.put("BEAR", bear);
                    // Replaces any earlier map for this underlying, so series missing from this
                    // row drop out of optionSeries while the other tables still hold them.
                    optionSeries.put(key, map);

                    // { ======= Option Type Code Relation =====  }
                    // {       Other     =   1                    }
                    // {       Call      =   4                    }
                    // {       Put       =   3                    }
                    // {       Bull      =   5                    }
                    // {       Bear      =   6                    }
                    // { ========================================}
                } else
                {
                    optionSeries.put(key, null);
                }
            }


            return null;
        }


    }

    /**
     * Feed 7: "$"-separated "key:levels" groups, with the levels split on "|" and then on "&".
     * Each item is either "bound tick" or comma-separated text whose third field is "bound tick".
     */
    class PriceLevelLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\$");
            for(int i = 0; i < arr.length; i++)
            {
                String key = arr[i].split(":")[0];
                List<Double> levels = priceLevels.get(key);
                if(levels == null)
                {
                    levels = new ArrayList<Double>();
                    priceLevels.put(key, levels);
                }
                Map<Double, Double> step = priceSteps.get(key);
                if(step == null)
                {
                    step = new HashMap<Double, Double>();
                    priceSteps.put(key, step);
                }
                String levelSteps[] = arr[i].split(":")[1].split("\\|");
                for(int j = 0; j < levelSteps.length; j++) {
                    String view[] = levelSteps[j].split("&");
                    for(int k = 0; k < view.length; k++){
                        String levelStep = view[k];
                        // For example, "x,y,10 0.01" becomes "10 0.01", giving bound 10 with tick
                        // 0.01. Text with fewer than three comma fields throws.
                        if(levelStep.indexOf(",") != -1) {
                            levelStep = levelStep.split(",")[2];
                        }
                        // Only NumberFormatException is caught: an unparsable number is logged
                        // together with the whole input and the item is skipped, but an item
                        // without a space throws out of parse.
                        try {
                            Double level = Double.valueOf(levelStep.split(" ")[0]);
                            Double stepValue = Double.valueOf(levelStep.split(" ")[1]);
                            // Levels are appended without sorting or removing duplicates, so
                            // feeding a key again doubles its list. For a repeated bound,
                            // priceSteps keeps the last tick.
                            levels.add(level);
                            step.put(level, stepValue);
                        } catch (NumberFormatException nfe) {
                            System.err.println("formatter7: " + text);
                        }

                    }
                }

            }

            return null;
        }

    }

    /**
     * Feed 6: pipe-separated "code,u1 u2 ..." rows; each row replaces that code's codeParts entry.
     */
    class PriceUnitLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\|");
            String units[] = null;
            for(int i = 0; i < arr.length; i++)
            {
                String dat[] = arr[i].split(",");
                units = dat[1].split(" ");
                codeParts.put(dat[0], units);
            }

            // Reached only if every row parsed, since a row without a comma throws before this
            // point.
            priceUnitLoaded = true;
            return null;
        }

    }

    /**
     * Feed 5: pipe-separated rows of at least six comma fields: code, abbreviation, two local
     * names, description and a space-separated member list.
     */
    class SectorGroupLoader
            implements DataParser
    {
        // 解析群組資料, 並建立群組與成員的對應資訊
        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            Map result = new HashMap();
            String arr = null;
            String arr2[] = text.split("\\|");
            for(int i = 0; i < arr2.length; i++)
            {
                ContractSpec groupSpec = new ContractSpec();
                arr = arr2[i];
                String dat[] = arr.split(",");
                String code1 = dat[0];
                groupSpec.setCode(code1);
                String abbreviation = dat[1];
                groupSpec.setShortName(abbreviation);
                String symbolsc = dat[2];
                groupSpec.setLocalShortName(symbolsc);
                String symboltc = dat[3];
                groupSpec.setLocalFullName(symboltc);
                groupSpec.setDescription(dat[4]);
                String dat2[] = dat[5].split(" ");
                groupSpec.setMembers(dat2);
                sectorGroupList.add(groupSpec);
                List<String> names = new Vector<String>();
                for(int j = 0; j < dat2.length; j++)
                {
                    // Each member gets its own ContractSpec that copies the group's names but not
                    // its description. For a member in several groups, memberGroups and
                    // memberToGroup point to the last one.
                    ContractSpec groupMember = new ContractSpec();
                    String code2 = dat2[j];
                    groupMember.setCode(code2);
                    groupMember.setLocalFullName(symboltc);
                    groupMember.setLocalShortName(symbolsc);
                    groupMember.setShortName(abbreviation);
                    groupMembers.add(groupMember);
                    memberToGroup.put(code2, code1);
                    memberGroups.put(code2, groupSpec);
                    names.add(code2);
                }

                // The member list is sorted for groupKeys, while the spec's members array keeps
                // the feed's order.
                Collections.sort(names);
                groupKeys.put(code1, names);
                groupsByKey.put(code1, groupSpec);
            }

            // 回傳空的 HashMap
            return result;
        }

    }

    /**
     * Feed 4: pipe-separated "code,name,exchange" rows. A row with fewer than three fields throws.
     */
    class ExchangeCodeLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            String arr[] = text.split("\\|");
            for(int i = 0; i < arr.length; i++)
            {
                String code = arr[i].split(",")[0];
                String name = arr[i].split(",")[1];
                String exchange = arr[i].split(",")[2];
                codeToSymbol.put(code, name);
                symbolToCode.put(name, code);
                // A row from any other exchange leaves any flag set earlier for that name in
                // place.
                if(exchange.equals("SSE"))
                    exchangeFlags.put(name, Integer.valueOf(1));
                else
                if(exchange.equals("SZSE"))
                    exchangeFlags.put(name, Integer.valueOf(0));
            }

            return null;
        }

    }

    /**
     * Feed 3: replaces indexTypes with the pipe-split text of an ItemEntry.
     */
    class IndexTypeLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            indexTypes = text.split("\\|");
            return null;
        }

    }

    /**
     * Feed 2: replaces stockTypes with the pipe-split text of an ItemEntry.
     */
    class StockTypeLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            stockTypes = text.split("\\|");
            return null;
        }

    }

    /**
     * Feed 1: replaces optionTypes with the pipe-split text of an ItemEntry.
     */
    class OptionTypeLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            optionTypes = text.split("\\|");
            return null;
        }

    }

    /**
     * Feed 0: replaces futureTypes with the pipe-split text of an ItemEntry.
     */
    class FutureTypeLoader
            implements DataParser
    {

        @Override
        public Object parse(String handlerKey, String subKey, Object obj)
        {
            if(obj == null)
                return null;
            obj = ((ItemEntry)obj).getText();
            String text = obj.toString();
            if(text.trim().equals(""))
                return null;
            futureTypes = text.split("\\|");
            return null;
        }

    }

    int counter;

    /**
     * Leaves handlers empty. registerLoaders must be called on an instance, and the inner parsers
     * keep that instance as their enclosing object.
     */
    public MarketCodes()
    {
        counter = 0;
    }
}
