/*
 * Turns raw trade tick data into per-stock MarketData summaries kept in the summaries map. parse
 * accepts either an ItemList, whose first value holds "#"-separated, "|"-delimited records that
 * parseItem rewrites as comma strings, or a ready list of comma strings. Both go to resolveResult,
 * which finds or creates the summary for stockCode, turns each string into a record with
 * parseRecord, adds the records and re-filters all of them. filterAndSummarize then rebuilds the
 * totals, pause flag, ratio bar and status, testing records against the shared filter. Shared
 * fields link these steps, so they must run in this order.
 */
package app.parser;

import app.quote.MarketCodes;
import com.talrotia.global.MQS;
import model.ItemList;
import app.model.PercentBar;
import trading.market.MarketData;
import trading.market.TradeRecord;
import trading.market.TradingSession;
import trading.market.Totals;
import trading.market.VolumeBucket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses tick trade records.
 */
public class StockRecordParser extends ParserBase {

    private static StockRecordParser instance;
    /**
     * Session filter used by every filtering step; parse passes it to resolveResult, which stores
     * whatever filter it is given, so a direct resolveResult call replaces it for later parse
     * calls.
     */
    TradingSession filter = new TradingSession();
    String typeCode;
    /**
     * Key into summaries, set from the key by parse and then overwritten by parseRecord with each
     * record's symbol; that only affects later lookups, since resolveResult fetches the summary
     * before parsing.
     */
    String stockCode = "";
    /**
     * Summary being updated in the current call; filterAndSummarize reads and writes it, so
     * resolveResult must set it first.
     */
    MarketData summary;
    String[] marketTypes= {"All","A","B"};

    /**
     * MarketData summaries keyed by stock code.
     */
    Map<String,MarketData> summaries = new HashMap<String,MarketData>();

    private StockRecordParser(){
    }

    public static StockRecordParser getInstance(){
        if(instance == null){
            instance = new StockRecordParser();
        }
        return instance;
    }

    @Override
    public synchronized Object parse(String key, String msgtype, Object rawstr) {
        typeCode=msgtype;
        if(rawstr instanceof ItemList) {
            stockCode = key;
            List<String> result = new ArrayList<String>();
            final ItemList	codeEntries = (ItemList) rawstr;
            String rawRecords=codeEntries.get(0).getValue();
            List<String> tmp = parseItem(rawRecords);
            if (tmp != null && !tmp.equals("")){
                result.addAll(tmp);
            }
            // The ItemList path passes isFromMin true, so parseRecord keeps labels exactly as
            // received and resolveResult appends the records.
            return resolveResult(result, filter, true);
        } else if(rawstr instanceof List ){
            stockCode = key;
            // A ready list goes in with isFromMin false, so its labels are reformatted and the
            // records are merged into the summary.
            return resolveResult(rawstr, filter, false);
        }
        return null;
    }

    @Override
    public Object parseList(List resultList) {
        return null;
    }

    /**
     * Each string is parsed in order with none skipped, so a string without seven fields adds an
     * empty TradeRecord; a null list gives null, which resolveResult treats as a request to
     * re-filter stored records only.
     */
    protected List<TradeRecord> parseRecords(List<String> resultList, boolean isFromMin) {
        if(resultList==null)
        {
            return null;
        }
        List<TradeRecord> result=new ArrayList<TradeRecord>();
        for(int i=0;i<resultList.size();i++)
        {
            String str=resultList.get(i);
            TradeRecord record=parseRecord(str,isFromMin);
            result.add(record);
        }
        return result;
    }

    /**
     * parses a single comma-separated record into a TradeRecord.
     */
    protected TradeRecord parseRecord(String recordString, boolean isFromMin) {
        TradeRecord record=new TradeRecord();
        String[] values=recordString.split(",");
        // Reads only strings with exactly seven comma fields, in the order symbol, label,
        // sequence, tag, time text, end value and quantity; anything else returns a TradeRecord
        // with nothing set.
        if(values.length==7)
        {
            String symbol=values[0];
            if(symbol!=null&&symbol.equals("")==false)
            {
                record.setSymbol(values[0]);
                stockCode = values[0];
            }
            String label=values[1];
            if(label!=null&&label.equals("")==false)
            {
                if (isFromMin) {
                    record.setLabel(values[1]);
                }else {
                    // Compact times get colons: "930" and "0930" become "09:30", while "93015" and
                    // "093015" become "09:30:15"; other lengths leave the label unset.
                    if (values[1].length() == 4 || values[1].length() == 3) {
                        if (values[1].length() == 3) {
                            label = "0" + values[1].substring(0, 1) + ":" + values[1].substring(1, 3);
                        } else {
                            label = values[1].substring(0, 2) + ":" + values[1].substring(2, 4);
                        }
                        record.setLabel(label);
                    } else if (values[1].length() == 6 || values[1].length() == 5) {
                        if (values[1].length() == 5) {
                            label = "0" + values[1].substring(0, 1) + ":" + values[1].substring(1, 3) + ":" +
                                    values[1].substring(3, 5);
                        } else {
                            label = values[1].substring(0, 2) + ":" + values[1].substring(2, 4) + ":" +
                                    values[1].substring(4, 6);
                        }
                        record.setLabel(label);
                    } else {
                        System.err.println("format time fail in formatRecord method, need change code logic");
                    }
                }
            }
            String sequence=values[2];
            if(sequence!=null&&sequence.equals("")==false)
            {
                record.setSequence(Integer.parseInt(values[2]));
            }
            String type=values[3];
            if(type!=null&&type.equals("")==false)
            {
                record.setTag(values[3]);
            }
            String timetext=values[4];
            // Only "A" or "B" is kept; anything else becomes "-", which filterAndSummarize counts
            // under neither side.
            if(timetext!=null&&(timetext.equals("A")||values[4].equals("B")))
            {
                record.setTimeText(values[4]);
            }else{
                record.setTimeText("-");
            }
            String endValue=values[5];
            if(endValue!=null&&endValue.equals("")==false)
            {
                record.setEndValue(Long.parseLong(values[5]));
            }
            String quantity=values[6];
            if(quantity!=null&&quantity.equals("")==false)
            {
                // Quantity is scaled by 1000 and rounded with Math.rint, so "0.5" gives 500 and
                // "1.2345" gives 1234, since 1234.5 rounds to the even neighbour.
                double temp=Double.parseDouble(values[6])*1000;
                int t=(int)Math.rint(temp);
                record.setQuantity(t);
            }
        }
        return record;
    }

    public synchronized Object resolveResult (Object resultObject,TradingSession filter, boolean isFromMin) {
        List<String> sourceRecords = (List<String>)resultObject;
        // Each stock keeps one MarketData across calls; the first call for a code creates and
        // registers it.
        summary = summaries.get(stockCode);
        if(summary==null)
        {
            summary=new MarketData();
            summaries.put(stockCode,summary);
        }
        if(resultObject==null&&filter==null){
            return summary;
        }
        if(summary==null){
            summary=new MarketData();
            summaries.put(stockCode,summary);
        }
        // The given filter replaces the shared one before filtering, because isTimeInRange and
        // matchesType read the field rather than this argument.
        this.filter=filter;
        List<TradeRecord> addRecords = new ArrayList<TradeRecord>();
        List<TradeRecord> parseResult=parseRecords(sourceRecords,isFromMin);
        List<TradeRecord> oldRecord = summary.getRecords();
        List<TradeRecord> oldHisList = summary.getHistory();

        if(parseResult!=null){
            // Both branches re-filter the summary's full record list, not just the new records,
            // and store the filtered list as history.
            if (isFromMin) {
                summary.appendRecords(parseResult);
                oldRecord = summary.getRecords();
                oldHisList = filterRecords(oldRecord);
                summary.setHistory(oldHisList);
            }else {
                summary.mergeRecords(parseResult);
                oldRecord = summary.getRecords();
                oldHisList = filterRecords(oldRecord);
                summary.setHistory(oldHisList);
            }
        }else if(parseResult==null){
            oldRecord = summary.getRecords();
            oldHisList = filterRecords(oldRecord);
            summary.setHistory(oldHisList);
        }
        return summary;
    }

    /**
     * converts "#"-separated, "|"-delimited records into comma-separated record strings.
     */
    @Override
    public List<String> parseItem(String recordString) {
        List<String> recordList=new ArrayList<String>();
        String[] records=recordString.split("#");
        if(records.length==0)
        {
            return recordList;
        }
        for(int i=0;i<records.length;i++)
        {
            String[] values=records[i].split("\\|");
            StringBuilder builder=new StringBuilder();
            // Fields are reordered into parseRecord's layout: stock code, then parts 4, 5, 2, 3, 1
            // and 0. With stock code "S1", "0.5|12|T|A|0930|7" becomes "S1,0930,7,T,A,12,0.5", and
            // empty parts are left out.
            if(values.length==6)
            {
                builder.append(stockCode);
                builder.append(",");
                String label=values[4];
                if(label!=null&&label.equals("")==false)
                {
                    builder.append(values[4]);
                    builder.append(",");
                }
                String sequence=values[5];
                if(sequence!=null&&sequence.equals("")==false)
                {
                    builder.append(values[5]);
                    builder.append(",");
                }
                String type=values[2];
                if(type!=null&&type.equals("")==false)
                {
                    builder.append(values[2]);
                    builder.append(",");
                }
                String timetext=values[3];
                if(timetext!=null&&timetext.equals("")==false)
                {
                    builder.append(values[3]);
                    builder.append(",");
                }
                String endValue=values[1];
                if(endValue!=null&&endValue.equals("")==false)
                {
                    builder.append(values[1]);
                    builder.append(",");
                }
                String quantity=values[0];
                if(quantity!=null&&quantity.equals("")==false)
                {
                    builder.append(values[0]);
                }
            }
            // A record without six parts still adds an empty string, which parseRecord turns into
            // a TradeRecord with no fields set.
            recordList.add(builder.toString());
        }
        return recordList;
    }

    /**
     * Filters the records, updates the stored summary totals and returns the records passing the filter.
     */
    protected List<TradeRecord> filterAndSummarize(List<TradeRecord> records){
        List<TradeRecord> filtered = new ArrayList<TradeRecord>();
        Totals totals = null;
        Map<Integer, VolumeBucket> buckets = new TreeMap<Integer, VolumeBucket>();
        int totalRecords = records.size();
        // History still holds the previous filtered list here, because resolveResult stores the
        // new one only after this returns. When its size equals the record count, totals restart
        // from a new Totals and the latest version and timestamp reset to 0; otherwise the stored
        // totals keep accumulating.
        int totalHistoryRecords = summary.getHistory().size();
        if(totalRecords == totalHistoryRecords){
            totals = new Totals();
            summary.setLatestVersion(0L);
            summary.setLatestTimestamp(0L);
        } else {
            totals = summary.getTotals();
        }
        long filterHigh = filter.getEndMillis();
        long filterLow = filter.getStartMillis();
        String cutoff = MQS.defaultTime;
        if (cutoff.length() != 4) {
            System.err.println("cutoff format is changed, need to chang code logic");
        }
        long beforeFilter =0;
        long afterFilter = 0;
        for (int j = 0; j < records.size(); j++) {
            TradeRecord rec = records.get(j);
            if (rec.getQuantity() != null && rec.getEndValue() != null) {
                int quantity = rec.getQuantity();
                summary.addLatestVersion(rec.getEndValue());
                // Start value is end value times quantity, so 12 and 500 give 6000; the version
                // and timestamp sums grow before the label is checked, so records skipped below
                // still count there.
                rec.setStartValue(rec.getEndValue() * quantity);
                summary.addLatestTimestamp(rec.getStartValue());
                int cut = Integer.parseInt(cutoff);
                int time = 0;
                String label = rec.getLabel();
                // Labels become numbers by dropping colons: "09:30:15" gives 93015, and "09:30"
                // gives 93000 after scaling by 100; any other length skips the record for
                // filtering and totals.
                if (label != null && label.length() == 8) {
                    time = Integer.parseInt(label.replaceAll(":", ""));
                } else if (label != null && label.length() == 5) {
                    time = Integer.parseInt(label.replaceAll(":", "")) * 100;
                } else {
                    continue;
                }
                long count = 1;
                beforeFilter += count;
                // A disabled filter passes every record. Otherwise end value must be at least the
                // start millis and start value at least the end millis, and the time and tag tests
                // must also hold.
                if (!filter.isEnabled() || (rec.getEndValue() >= filterLow && rec.getStartValue() >= filterHigh && isTimeInRange(time) && matchesType(rec.getTag()))) {
                    filtered.add(rec);
                    afterFilter += count;
                }
                // Only records whose start value reaches MarketCodes.serverTime times 1000 feed
                // the totals. Side A adds end value times quantity to open or close, and side B to
                // sell or buy volume, depending on whether time is at most the cutoff.
                if(rec.getStartValue() >= MarketCodes.serverTime * 1000l){
                    VolumeBucket bucket = buckets.get(quantity);
                    if (bucket == null) {
                        bucket = new VolumeBucket();
                        bucket.setIndex(quantity);
                    }
                    bucket.addVolume(rec.getEndValue());
                    totals.addLowCount(rec.getEndValue());
                    totals.addHighCount(rec.getStartValue());
                    if (rec.getTimeText().equals("A")) {
                        if (time <= cut) {
                            totals.addOpenCount(rec.getEndValue() * quantity);
                        } else if (time > cut) {
                            totals.addCloseCount(rec.getEndValue() * quantity);
                        }
                    } else if (rec.getTimeText().equals("B")) {
                        if (time <= cut) {
                            totals.addSellVolume(rec.getEndValue() * quantity);
                        } else if (time > cut) {
                            totals.addBuyVolume(rec.getEndValue() * quantity);
                        }
                    }
                    buckets.put(quantity, bucket);
                }
            }
        }
        // Paused is set when every counted record passed the filter, which also holds when none
        // were counted.
        if(beforeFilter == afterFilter){
            summary.setPaused(true);
        } else {
            summary.setPaused(false);
        }

        if(totals!=null)
        {
            long sellVolume=totals.getSellVolume();
            long buyVolume=totals.getBuyVolume();
            long openCount=totals.getOpenCount();
            long closeCount=totals.getCloseCount();
            PercentBar bar=QuadRatioParser.getInstance().computeRatios(sellVolume,buyVolume,openCount,closeCount);
            summary.setOverlaySettings(bar);
            int status = 0;
            if (totals.getLowCount() != 0) {
                // Status is the rounded ratio of summed start values to summed end values: records
                // of end value 10 with quantity 500 and 30 with 300 give 14000 / 40 = 350. It
                // stays 0 when the end value sum is 0.
                status = (int) Math.rint(totals.getHighCount() / totals.getLowCount().doubleValue());
            }
            summary.setStatus(status);
            summary.setTotals(totals);
        }
        return filtered;
    }

    protected List<TradeRecord> filterRecords(List<TradeRecord> records) {
        return filterAndSummarize(records);
    }


    protected boolean isTimeInRange(int testTime) {
        // Filter count 0 accepts any time, 1 accepts times above 85959 up to the cutoff, 2 accepts
        // times above the cutoff up to 160001, and any other count rejects.
        int filterType=filter.getCount();

        int time = 0;
        int cutOffTime = Integer.parseInt(MQS.defaultTime);
        if (filterType == 0) {
            return true;
        } else if (filterType == 1) {
            // morning filter
            time = testTime;
            if (time > 85959 && time <= cutOffTime) {
                return true;
            }
        } else if (filterType == 2) {
            // afternoon filter
            time = testTime;
            if (time > cutOffTime && time <= 160001) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesType(String tag) {
        // Limit 0 accepts every tag, 1 accepts only " ", "U" and "Y", 2 accepts every tag except
        // those three, and any other limit rejects.
        int limit=filter.getLimit();
        if(limit == 0){
            return true;
        } else if(limit==1)
        {
            if (tag.equals(" ") || tag.equals("U") || tag.equals("Y")){
                return true;
            }
        }else if(limit==2)
        {
            if (tag.equals(" ") || tag.equals("U") || tag.equals("Y")) {
                return false;
            }
            else {
                return true;
            }
        }
        return false;
    }
}
