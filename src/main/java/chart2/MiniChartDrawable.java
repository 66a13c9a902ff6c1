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

/**
 * Draws one intraday close-price panel: a filled "hill" of closes, a previous-close line, dashed
 * time and price grid lines, time labels below and price labels on the right.
 */
public class MiniChartDrawable extends Drawable {
    Rect savedBounds;
    boolean boundsChanged;
    private boolean dataDirty;
    private Paint gridPaint,textPaint,bgPaint,hillPaint,closePaint,dashPaint,prevClosePaint;
    private GradientDrawable hillDrawable;
    private PriceSeries seriesData;
    private NullableTextRecord config;
    private List<Integer> pointIndices;
    private List<? extends Number> values;
    private int fillColor=0xffcccccc, strokeColor=0xff888888;
    private List<Integer> gridValues;
    public ChartUtils.LinearMapper xScale;
    public ChartUtils.LinearMapper[] yScales;
    public ChartUtils.IntBuffers plotArea;
    private DecimalFormat priceFormat;
    /**
     * NaN means no previous close, so the range extension and the previous-close line are both
     * skipped.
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
        // Must run after timeScale and xScale exist, because it configures both and builds
        // gridValues, giving a usable x domain before any config is set.
        setConfig(null);
        pointIndices=new ArrayList<Integer>(75);
    }

    private void updateYRange(Canvas canvas,int[] rng){
        double[] prange=ChartUtils.computeRange(rng[0], rng[1], values, null);
        if(!Double.isNaN(closePrice)){
            ChartUtils.extendRange(prange, closePrice);
        }
        // When the call returns false, the range is padded by 10% of its span on each side, e.g.
        // 100–110 becomes 99–111.
        if(!ChartUtils.ensureNonEmptyRange(prange)){
            double span=prange[1]-prange[0];
            prange[0]-=span*0.1;
            prange[1]=prange[0]+span*1.2;
        }
        yScales[0].setDomain(prange[0], prange[1]);
    }

    private void drawGrid(Canvas canvas){
        int dH=ChartUtils.textHeight(textPaint, "12");
        int labelY=plotArea.getEnd(0)+dH+2;
        for(int i=0;i<plotArea.getCapacity();i++) {
            canvas.drawRect(plotArea.getMin(i), plotArea.getStart(i), plotArea.getMax(i), plotArea.getEnd(i), gridPaint);
        }
        for(int i=0;i<gridValues.size();i++){
            int t=gridValues.get(i);
            // Grid values are multiplied by 100 before positionOf, e.g. 10 becomes 1000, to match
            // the four-digit values loadData passes for each point.
            int x=timeScale.positionOf(t*100);
            float sX=xScale.toPixel(x);
            for(int n=0;n<plotArea.getCapacity();n++) {
                canvas.drawLine(sX, plotArea.getStart(n), sX, plotArea.getEnd(n), dashPaint);
            }
            final String s=String.valueOf(t);
            // Centres the label on its line but never lets it start left of the canvas.
            canvas.drawText(s,Math.max(0, sX-ChartUtils.textWidth(textPaint,s)/2),labelY,textPaint);
        }
        // Price label baselines are clamped between yLt and yRt so the top and bottom labels stay
        // readable.
        final int yLt=plotArea.getStart(0)+dH/2+4;
        final int yRt=plotArea.getEnd(0)+dH;
        final double[] yDom=yScales[0].getDomain();
        // Four labels at 0, 1/3, 2/3 and all of the domain, e.g. 99–111 gives 99, 103, 107, 111.
        final double yInterval=(yDom[1]-yDom[0])/3;
        for(int i=0;i<4;i++){
            final double yVal=yDom[0]+i*yInterval;
            final float sY=yScales[0].toPixel(yVal);
            canvas.drawLine(plotArea.getMin(0), sY, plotArea.getMax(0), sY, dashPaint);
            canvas.drawText(priceFormat.format(yVal), plotArea.getMax(0)+4, Math.min(yRt, Math.max(yLt, sY+dH/2)), textPaint);
        }
    }

    private void drawPrevClose(Canvas canvas){
        if(!Double.isNaN(closePrice)) {
            float sy=yScales[0].toPixel(closePrice);
            canvas.drawLine(plotArea.getMin(0), sy, plotArea.getMax(0), sy, prevClosePaint);
        }
    }
    private void drawCloseHill(Canvas canvas,int[] rng){
        if(values!=null) {
            int baseline = plotArea.getEnd(0);
            hillDrawable.setBounds(plotArea.getMin(0), plotArea.getStart(0), plotArea.getMax(0), plotArea.getEnd(0));
            ChartUtils.drawHill(canvas, xScale, pointIndices, yScales[0],
                    values, rng, closePaint, hillDrawable, baseline);
        }
    }
    private void loadData(){
        pointIndices.clear();
        values = null;
        if(seriesData!=null && seriesData.size()>0) {
            List<String> dateStr = this.seriesData.getDates();
            int size = this.seriesData.size();
            for (int i = 0; i < size; i++) {
                String s = dateStr.get(i);
                // Only the last four characters of each date are used. A shorter string or
                // non-digits throws here.
                int n = Integer.parseInt(s.substring(s.length() - 4));
                n = this.timeScale.positionOf(n);
                this.pointIndices.add(n);
            }
            // values is indexed in step with pointIndices: value i is drawn at position
            // pointIndices[i].
            values = this.seriesData.getClose();
        }
    }
    private void updateLayout(Canvas canvas){
        savedBounds=copyBounds();
        plotArea.setCapacity(1);
        plotArea.setMin(savedBounds.left+4);
        // Reserves room on the right for price labels as wide as "0000.000", plus 8 px.
        plotArea.setMax(savedBounds.right-8-ChartUtils.textWidth(textPaint, "0000.000"));
        plotArea.setStart(0, savedBounds.top+4);
        plotArea.setEnd(0, savedBounds.bottom-ChartUtils.textHeight(textPaint, "12")-6);
        xScale.setPixelRange(plotArea.getMin(0), plotArea.getMax(0));
        // Pixel range runs from bottom to top so higher prices plot higher.
        yScales[0].setPixelRange(plotArea.getEnd(0), plotArea.getStart(0));
    }

    protected void onDrawChart(Canvas canvas) {
        if (boundsChanged)
            updateLayout(canvas);
        if (savedBounds.width() > 0 && savedBounds.height() > 0) {
            if (dataDirty) loadData();
            // restrict Y calculation on visible points
            double[] p=xScale.getDomain();
            // When data is present this is replaced by the full index range 0..size-1.
            int[] rng={(int)(p[0]-1.0),(int)(p[1]+1.5)};
            if(values!=null){
                rng[0]=0;
                rng[1]=values.size()-1;
            }
            // Y range uses only indices inside both the data and the rounded x domain, e.g. 50
            // values with domain 0–67 gives 0–49.
            updateYRange(canvas, new int[]{Math.max(rng[0],(int)Math.round(p[0])),Math.min(rng[1],(int)Math.round(p[1]))});
            // Grid reads the y domain set just above, and the hill and previous-close line are
            // drawn over the grid.
            drawGrid(canvas);
            drawCloseHill(canvas, rng);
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

    public void setSeriesData(PriceSeries v){this.seriesData=v; this.dataDirty=true;}

    /**
     * Accepts "1,234.5" as 1234.5. A "|" suffix is accepted only when it equals
     * MQS.zeroDecimalSuffix, which also switches labels to whole numbers. Any other suffix, "-" or
     * empty input leaves closePrice NaN.
     */
    public void setPrevClose(String p){
        String strFormat="0.000";
        closePrice=Double.NaN;
        if (!TextUtils.isEmpty(p)) {
            if (p.contains(",")) {
                p = p.replace(",", "");
            }
            if (p.contains("|")) {
                // A value with nothing after "|", such as "12|", gives an empty suffix here.
                String dec = "|" + p.split("\\|", -1)[1];
                if (MQS.zeroDecimalSuffix.equals(dec)) {
                    closePrice= Double.parseDouble(p.split("\\|")[0]);
                    strFormat="0";
                }
            } else if (!p.equals("") && !p.equals("-")) {
                closePrice=Double.parseDouble(p);
            }
        }
        // The label format is reset on every call, so a later plain value returns to three
        // decimals.
        priceFormat=new DecimalFormat(strFormat);
    }

    public void setConfig(NullableTextRecord config){
        // Defaults for the two ranges {t1,t2} and {t3,t4}. Each null config field keeps its
        // default, and non-numeric text throws.
        int t1=930,t2=1200,t3=1300,t4=1600;
        this.config=config;
        if(config!=null) {
            if(config.getPrimary()!=null)
                t1= Integer.parseInt(config.getPrimary());
            if(config.getSecondary()!=null)
                t2= Integer.parseInt(config.getSecondary());
            if(config.getQuaternary()!=null)
                t3= Integer.parseInt(config.getQuaternary());
            if(config.getQuinary()!=null)
                t4= Integer.parseInt(config.getQuinary());
        }
        this.timeScale.configure(5,t1,t2,t3,t4);
        this.gridValues=ChartUtils.TimeScale.listCoveredHours(new int[][]{{t1,t2},{t3,t4}});
        // The domain runs one step past the time scale's length.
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
        // Compared with the bounds used at the last layout, so the next draw lays out again only
        // when they differ.
        boundsChanged=!this.getBounds().equals(savedBounds);
    }
}
