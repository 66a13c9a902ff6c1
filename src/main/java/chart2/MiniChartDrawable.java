/*
 * Draws a compact intraday price chart into its bounds. It shows a box with dashed hour lines and
 * hour labels, four dashed price levels with labels on the right, the close series as a line over
 * a gradient fill, and an optional previous-close line. setConfig sets the trading-session times
 * that map HHMM times to x positions, setSeriesData supplies the prices, and setPrevClose parses
 * the reference price and the label format. setBounds flags a layout change. draw then recomputes
 * the plot rectangle if needed, reloads the series points, fits the y range, and paints the grid,
 * the price line and the previous-close line in that order.
 */
package chart2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.chart.indicator.PriceSeries;
import app.quote.NullableTextRecord;

public class MiniChartDrawable extends Drawable {
    /**
     * savedBounds holds the bounds copied at the last updateLayout, and setBounds compares new
     * bounds against it.
     */
    Rect savedBounds;
    boolean boundsChanged;
    private boolean dataDirty;
    private Paint gridPaint,textPaint,bgPaint,hillPaint,closePaint,dashPaint,prevClosePaint;
    private GradientDrawable hillDrawable;
    private PriceSeries seriesData;
    private NullableTextRecord config;
    /**
     * Holds the time-scale x position of each series point, with the same indices as values.
     */
    private List<Integer> pointIndices;
    private List<? extends Number> values;
    /**
     * Both colours are overwritten in the constructor from the miniChartBg resource colour.
     */
    private int fillColor=0xffcccccc, strokeColor=0xff888888;
    private List<Integer> gridValues;
    /**
     * xScale maps time-scale positions to pixels, yScales[0] maps prices to pixels, and plotArea
     * stores the single pane's horizontal min and max and its vertical start and end.
     */
    public ChartUtils.LinearMapper xScale;
    public ChartUtils.LinearMapper[] yScales;
    public ChartUtils.IntBuffers plotArea;
    private DecimalFormat priceFormat;
    /**
     * NaN means there is no previous close, so updateYRange and drawPrevClose skip it.
     */
    private double closePrice=Double.NaN;
    private ChartUtils.TimeScale timeScale;
    public MiniChartDrawable() {
        plotArea=new ChartUtils.IntBuffers(1);
        plotArea.setCapacity(1);
        xScale=new ChartUtils.LinearMapper();
        yScales=new ChartUtils.LinearMapper[1];
        yScales[0]=new ChartUtils.LinearMapper();
        strokeColor = fillColor = MQS.appResources.getColor(R.color.chart_miniChartBg);
        this.bgPaint = ChartUtils.createFillPaint(fillColor, false);
        this.closePaint = ChartUtils.createStrokePaint(MQS.appResources.getColor(R.color.chart_miniChartClose), true, null);
        this.dashPaint= ChartUtils.createStrokePaint(0xff888888,false,new DashPathEffect(new float[]{2,3},1));
        this.prevClosePaint=ChartUtils.createStrokePaint(MQS.appResources.getColor(R.color.chart_miniChartPrevClose), true, null);

        this.hillDrawable= ChartUtils.createGradient(
                new int[]{
                        MQS.appResources.getColor(R.color.chart_miniChartCloseHillStart)
                        ,MQS.appResources.getColor(R.color.chart_miniChartCloseHillEnd)
                }
                );
        textPaint= ChartUtils.createTextPaint(0xff444444, true, 15);
        gridPaint= ChartUtils.createStrokePaint(Color.DKGRAY, false, null);
        this.timeScale=new ChartUtils.TimeScale();
        priceFormat=new DecimalFormat("0.000");
        setConfig(null);
        pointIndices=new ArrayList<Integer>(75);
    }

    /**
     * Takes the min and max of values over indexRange and widens them to include closePrice so the
     * previous-close line stays visible. When ensureNonEmptyRange returns false, the range is
     * padded by 10% on each side: 10..20 has a span of 10 and becomes 9..21.
     */
    private void updateYRange(Canvas canvas,int[] indexRange){
        double[] yRange=ChartUtils.computeRange(indexRange[0], indexRange[1], values, null);
        if(!Double.isNaN(closePrice)){
            ChartUtils.extendRange(yRange, closePrice);
        }
        if(!ChartUtils.ensureNonEmptyRange(yRange)){
            double span=yRange[1]-yRange[0];
            yRange[0]-=span*0.1;
            yRange[1]=yRange[0]+span*1.2;
        }
        yScales[0].setDomain(yRange[0], yRange[1]);
    }

    private void drawGrid(Canvas canvas){
        int labelHeight=ChartUtils.textHeight(textPaint, "12");
        // Hour labels sit one text height plus 2px below the plot's bottom edge.
        int labelY=plotArea.getEnd(0)+labelHeight+2;
        for(int i=0;i<plotArea.getCapacity();i++) {
            canvas.drawRect(plotArea.getMin(i), plotArea.getStart(i), plotArea.getMax(i), plotArea.getEnd(i), gridPaint);
        }
        for(int i=0;i<gridValues.size();i++){
            int hour=gridValues.get(i);
            // Hours are turned into HHMM for the time scale, so hour 13 becomes 1300. The label is
            // centred on the line but never starts left of x=0.
            int x=timeScale.positionOf(hour*100);
            float lineX=xScale.toPixel(x);
            for(int n=0;n<plotArea.getCapacity();n++) {
                canvas.drawLine(lineX, plotArea.getStart(n), lineX, plotArea.getEnd(n), dashPaint);
            }
            final String label=String.valueOf(hour);
            canvas.drawText(label,Math.max(0, lineX-ChartUtils.textWidth(textPaint,label)/2),labelY,textPaint);
        }
        // Price label baselines are clamped between minLabelY and maxLabelY so the top and bottom
        // labels stay readable.
        final int minLabelY=plotArea.getStart(0)+labelHeight/2+4;
        final int maxLabelY=plotArea.getEnd(0)+labelHeight;
        final double[] yDom=yScales[0].getDomain();
        // Splits the domain into thirds to place four levels, so 9..21 gives 9, 13, 17 and 21.
        final double yInterval=(yDom[1]-yDom[0])/3;
        for(int i=0;i<4;i++){
            final double yVal=yDom[0]+i*yInterval;
            final float lineY=yScales[0].toPixel(yVal);
            canvas.drawLine(plotArea.getMin(0), lineY, plotArea.getMax(0), lineY, dashPaint);
            // Adding half the text height centres each label on its line before the clamp.
            canvas.drawText(priceFormat.format(yVal), plotArea.getMax(0)+4, Math.min(maxLabelY, Math.max(minLabelY, lineY+labelHeight/2)), textPaint);
        }
    }

    private void drawPrevClose(Canvas canvas){
        if(!Double.isNaN(closePrice)) {
            float lineY=yScales[0].toPixel(closePrice);
            canvas.drawLine(plotArea.getMin(0), lineY, plotArea.getMax(0), lineY, prevClosePaint);
        }
    }
    private void drawCloseHill(Canvas canvas,int[] indexRange){
        if(values!=null) {
            int baseline = plotArea.getEnd(0);
            // The gradient spans the whole plot area, and the fill runs down to the plot's bottom
            // edge.
            hillDrawable.setBounds(plotArea.getMin(0), plotArea.getStart(0), plotArea.getMax(0), plotArea.getEnd(0));
            ChartUtils.drawHill(canvas, xScale, pointIndices, yScales[0],
                    values, indexRange, closePaint, hillDrawable, baseline);
        }
    }
    /**
     * Reads the last four characters of each date as HHMM, so a date ending "1030" maps to
     * timeScale.positionOf(1030). A date with fewer than four characters or with non-digits in
     * them throws.
     */
    private void loadData(){
        pointIndices.clear();
        values = null;
        if(seriesData!=null && seriesData.size()>0) {
            List<String> dates = this.seriesData.getDates();
            int size = this.seriesData.size();
            for (int i = 0; i < size; i++) {
                String date = dates.get(i);
                int n = Integer.parseInt(date.substring(date.length() - 4));
                n = this.timeScale.positionOf(n);
                this.pointIndices.add(n);
            }
            values = this.seriesData.getClose();
        }
    }
    private void updateLayout(Canvas canvas){
        savedBounds=copyBounds();
        plotArea.setCapacity(1);
        plotArea.setMin(savedBounds.left+4);
        // Leaves room on the right for a price label as wide as "0000.000" plus 8px, and room
        // below for the hour labels.
        plotArea.setMax(savedBounds.right-8-ChartUtils.textWidth(textPaint, "0000.000"));
        plotArea.setStart(0, savedBounds.top+4);
        plotArea.setEnd(0, savedBounds.bottom-ChartUtils.textHeight(textPaint, "12")-6);
        xScale.setPixelRange(plotArea.getMin(0), plotArea.getMax(0));
        // The pixel range is reversed so that higher prices get smaller y values and plot nearer
        // the top.
        yScales[0].setPixelRange(plotArea.getEnd(0), plotArea.getStart(0));
    }

    protected void onDrawChart(Canvas canvas) {
        if (boundsChanged)
            updateLayout(canvas);
        if (savedBounds.width() > 0 && savedBounds.height() > 0) {
            if (dataDirty) loadData();
            // restrict Y calculation on visible points
            double[] xDomain=xScale.getDomain();
            // Falls back to the x domain with a small margin, but when data is loaded the whole
            // series 0..size-1 is drawn.
            int[] indexRange={(int)(xDomain[0]-1.0),(int)(xDomain[1]+1.5)};
            if(values!=null){
                indexRange[0]=0;
                indexRange[1]=values.size()-1;
            }
            // The y range uses only indices inside the rounded x domain. For example, 50 points
            // with the default domain 0..totalLength+1 fit over max(0,0) to min(49,
            // round(totalLength+1)).
            updateYRange(canvas, new int[]{Math.max(indexRange[0],(int)Math.round(xDomain[0])),Math.min(indexRange[1],(int)Math.round(xDomain[1]))});
            drawGrid(canvas);
            drawCloseHill(canvas, indexRange);
            drawPrevClose(canvas);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        onDrawChart(canvas);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setSeriesData(PriceSeries series){this.seriesData=series; this.dataDirty=true;}

    /**
     * Each call resets the label format to "0.000" and clears closePrice. Thousands commas are
     * stripped, so "1,234.5" becomes 1234.5. An empty string or "-" leaves closePrice NaN, and
     * other non-numeric text throws NumberFormatException.
     */
    public void setPrevClose(String prevClose){
        String labelFormat="0.000";
        closePrice=Double.NaN;
        if (!TextUtils.isEmpty(prevClose)) {
            if (prevClose.contains(",")) {
                prevClose = prevClose.replace(",", "");
            }
            if (prevClose.contains("|")) {
                // A value with nothing after "|", such as "12|", gives an empty suffix here.
                String suffix = "|" + prevClose.split("\\|", -1)[1];
                // A "|" value is used only when its suffix equals MQS.zeroDecimalSuffix, and then
                // price labels switch to whole numbers. Any other suffix leaves closePrice NaN.
                if (MQS.zeroDecimalSuffix.equals(suffix)) {
                    closePrice= Double.parseDouble(prevClose.split("\\|")[0]);
                    labelFormat="0";
                }
            } else if (!prevClose.equals("") && !prevClose.equals("-")) {
                closePrice=Double.parseDouble(prevClose);
            }
        }
        priceFormat=new DecimalFormat(labelFormat);
    }

    public void setConfig(NullableTextRecord config){
        // Defaults for the two sessions {morningOpen,morningClose} and
        // {afternoonOpen,afternoonClose}. Each null config field keeps its default, and
        // non-numeric text throws.
        int morningOpen=930,morningClose=1200,afternoonOpen=1300,afternoonClose=1600;
        this.config=config;
        if(config!=null) {
            if(config.getPrimary()!=null)
                morningOpen= Integer.parseInt(config.getPrimary());
            if(config.getSecondary()!=null)
                morningClose= Integer.parseInt(config.getSecondary());
            if(config.getQuaternary()!=null)
                afternoonOpen= Integer.parseInt(config.getQuaternary());
            if(config.getQuinary()!=null)
                afternoonClose= Integer.parseInt(config.getQuinary());
        }
        this.timeScale.configure(5,morningOpen,morningClose,afternoonOpen,afternoonClose);
        // gridValues lists the hours covered by the two sessions and drives the dashed hour lines
        // in drawGrid.
        this.gridValues=ChartUtils.TimeScale.listCoveredHours(new int[][]{{morningOpen,morningClose},{afternoonOpen,afternoonClose}});
        // The domain ends one step past the last session position, leaving a small gap at the
        // right edge.
        xScale.setDomain(0, timeScale.totalLength()+1);
    }


    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The flag is cleared when the new bounds equal those of the last layout, so repeating the
        // same bounds causes no relayout.
        boundsChanged=!this.getBounds().equals(savedBounds);
    }
}
