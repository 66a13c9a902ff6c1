/*
 * Maps each property id in a quote record to a parser and rewrites the record's values with the
 * parsed results. The singleton's constructor fills the static formatters table. First,
 * initFormatters gives each parser name a parser instance. It then reads MQS.marketInfoMap, which
 * lists the property ids for each parser name, and registers that parser under every one of those
 * ids. formatRecord walks a record's field map and replaces each value whose id has a registered
 * parser, leaving the other values as they were. Because the constructor runs initFormatters,
 * calling getInstance once is enough to fill the table.
 */
package app.formatter;

import com.talrotia.global.MQS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import analysis.AnaFormatter;
import analysis.RegionFormatter;
import analysis.SpeBroFormatter;
import analysis.SpeFlowFormatter;
import analysis.SpeStkFormatter;
import analysis.Top5Formatter;
import chart.DChartFormatter;
import chart.MChartFormatter;
import chart.WarrantChartFormatter;
import app.indicator.GrowthIndicator;
import app.indicator.HighLowCloseIndicator;
import app.indicator.SeriesIndicator;
import app.indicator.TimedSeriesIndicator;
import app.indicator.TrendIndicator;
import app.indicator.VolumeRatioIndicator;
import app.parser.DataParser;
import app.parser.DepthParser;
import app.parser.DoubleParser;
import app.parser.LongParser;
import app.parser.OrderBookParser;
import app.parser.PairParser;
import app.parser.PairRatioParser;
import app.parser.PassThroughParser;
import app.parser.PriceLevelParser;
import app.parser.QuadRatioParser;
import app.parser.QuoteDepthParser;
import app.parser.QuoteDetailParser;
import app.parser.RatioPairParser;
import app.parser.RatioParser;
import app.parser.RecordListParser;
import app.parser.SegmentParser;
import app.parser.StockRecordParser;
import app.parser.TripleLongParser;
import app.quote.QuoteField;

public class FormatterRegistry {
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static FormatterRegistry instance; // 单例
    /**
     * Property id to parser, shared by all callers and filled by initFormatters, which the
     * constructor runs.
     */
    public static Map<String, DataParser> formatters = new HashMap<String, DataParser>(); // 存放数据解析器

    public static FormatterRegistry getInstance() {
        if (instance == null) {
            instance = new FormatterRegistry();
        }
        return instance;
    }

    private FormatterRegistry() {
        initFormatters();
    }

    /**
     * Each of these fields keeps the same instance that initFormatters stores in its name table.
     */
    PassThroughParser stringFormatter;
    DoubleParser doubleFormatter;
    LongParser longFormatter;
    RatioParser bidAskFormatter;
    QuadRatioParser buySellFormatter;
    QuoteDepthParser bidAskSummaryFormatter;
    DepthParser bidAskSummaryAShareFormatter;
    OrderBookParser brokerFormatter;
    QuoteDetailParser transQueueFormatter;
    StockRecordParser transFormatter;
    RatioPairParser turnoverCBBCFormatter;
    PairRatioParser turnoverWarrFormatter;
    TripleLongParser priceUDFormatter;
    SegmentParser memoFormatter;
    AnaFormatter anaFormatter;
    RegionFormatter regionFormatter;
    SpeBroFormatter speBroFormatter;
    SpeFlowFormatter speFlowFormatter;
    SpeStkFormatter speStkFormatter;
    DChartFormatter dChartFormatter;
    MChartFormatter mChartFormatter;
    PairParser bidAskQtyFormatter;
    RecordListParser futureDepthFormatter;
    Top5Formatter top5Formatter;
    PriceLevelParser optionFormatter;
    GrowthIndicator limitUpFormatter;
    TrendIndicator limitDownFormatter;
    HighLowCloseIndicator fluctuationFormatter;
    TimedSeriesIndicator orderRatioFormatter;
    SeriesIndicator orderRatioAHFormatter;
    VolumeRatioIndicator turnOverRateFormatter;
    WarrantChartFormatter warrantChartFormatter;

    // 给record中指定属性编号中的属性值赋值
    public QuoteField formatRecord(String code, QuoteField record) {
        // The record's own map is updated, so the same record is returned with its values
        // replaced.
        Map<String, Object> dataMap = record.getFieldMap();

        Set<Entry<String, Object>> dataSet = dataMap.entrySet();

        DataParser parser;

        for (Iterator<Map.Entry<String, Object>> it = dataSet.iterator(); it
                .hasNext(); ) {
            Map.Entry<String, Object> data = it.next();
            String pid = data.getKey(); // 属性编号
            Object value = data.getValue(); // 属性值

            if (pid.startsWith("I") || pid.startsWith("i")) {
                System.err.println("");
            }

            // Ids with no entry, or registered with a null parser, keep their raw value.
            parser = formatters.get(pid); // 获取数据解析器
            Object newValue = null;
            if (parser != null) {
                // If the parser throws, the error is logged and the field is set to null.
                try {
                    newValue = parser.parse(code, pid, value); // 解析数据
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    dataMap.put(pid, newValue); // 更新数据
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return record;
    }

    // 初始化数据解析器列表
    public void initFormatters() {
        // Keys here are the parser names used in MQS.marketInfoMap; each value is that parser's
        // shared instance.
        Map<String, Object> classMap = new HashMap<String, Object>();
        classMap.put("StringFormatter", stringFormatter = PassThroughParser
                .getInstance());
        classMap.put("DoubleFormatter", doubleFormatter = DoubleParser
                .getInstance());
        classMap.put("LongFormatter", longFormatter = LongParser.getInstance());
        classMap.put("BidAskFormatter", bidAskFormatter = RatioParser
                .getInstance());
        classMap.put("BuySellFormatter", buySellFormatter = QuadRatioParser
                .getInstance());
        classMap.put("BidAskSummarryFormatter", bidAskSummaryFormatter = QuoteDepthParser
                .getInstance());
        classMap
                .put("BidAskSummarryAShareFormatter", bidAskSummaryAShareFormatter = DepthParser
                        .getInstance());
        classMap.put("BrokerFormatter", brokerFormatter = OrderBookParser
                .getInstance());
        classMap.put("TransQueueFormatter", transQueueFormatter = QuoteDetailParser
                .getInstance());
        classMap
                .put("TransFormatter", transFormatter = StockRecordParser
                        .getInstance());
        classMap.put("TurnoverCBBCFormatter", turnoverCBBCFormatter = RatioPairParser
                .getInstance());
        classMap.put("TurnoverWarrFormatter", turnoverWarrFormatter = PairRatioParser
                .getInstance());
        classMap.put("PriceUDFormatter", priceUDFormatter = TripleLongParser
                .getInstance());
        classMap.put("MemoFormatter", memoFormatter = SegmentParser
                .getInstance());
        classMap
                .put("AnaFormatter", anaFormatter = AnaFormatter.getInstance());
        classMap
                .put("RegionFormatter", regionFormatter = RegionFormatter.getInstance());
        classMap
                .put("SpeBroFormatter", speBroFormatter = SpeBroFormatter.getInstance());
        classMap.put("SpeFlowFormatter", speFlowFormatter = SpeFlowFormatter
                .getInstance());
        classMap
                .put("SpeStkFormatter", speStkFormatter = SpeStkFormatter.getInstance());
        classMap.put("D_ChartFormatter", dChartFormatter = DChartFormatter.getInstance());
        classMap.put("M_ChartFormatter", mChartFormatter = MChartFormatter.getInstance());
        classMap.put("BidAskQtyFormatter", bidAskQtyFormatter = PairParser
                .getInstance());
        classMap.put("FutureDepthFormatter", futureDepthFormatter = RecordListParser
                .getInstance());
        classMap
                .put("Top5Formatter", top5Formatter = Top5Formatter.getInstance());
        classMap.put("OptionFormatter", optionFormatter = PriceLevelParser
                .getInstance());
        classMap.put("LimitUpFormatter", limitUpFormatter = GrowthIndicator
                .getInstance());
        classMap.put("LimitDownFormatter", limitDownFormatter = TrendIndicator
                .getInstance());
        classMap.put("LimitDownFormatter", limitDownFormatter);
        classMap.put("FluctuationFormatter", fluctuationFormatter = HighLowCloseIndicator
                .getInstance());
        classMap.put("OrderRatioFormatter", orderRatioFormatter = TimedSeriesIndicator
                .getInstance());
        classMap.put("OrderRatioAHFormatter", orderRatioAHFormatter = SeriesIndicator
                .getInstance());
        classMap.put("TurnOverRateFormatter", turnOverRateFormatter = VolumeRatioIndicator
                .getInstance());
        classMap.put("WarrantChartFormatter", warrantChartFormatter = WarrantChartFormatter
                .getInstance());

        // For example, if the map lists "DoubleFormatter" with ids "A" and "B", both ids are
        // registered with the DoubleParser instance.
        Map<String, String[]> codeMap = MQS.marketInfoMap;
        for (Iterator<Entry<String, String[]>> it = codeMap.entrySet()
                .iterator(); it.hasNext(); ) {
            Map.Entry<String, String[]> item = it.next();
            // A name with no entry in the name table yields null, so its ids are registered with
            // no parser and formatRecord leaves their values unchanged.
            DataParser parser = (DataParser) classMap.get(item.getKey());
            String[] pids = item.getValue();
            for (int i = 0; i < pids.length; ++i) {
                // An id listed under two names ends up with the parser of whichever name the map's
                // iteration reaches last.
                formatters.put(pids[i], parser);
            }
        }
    }
}
