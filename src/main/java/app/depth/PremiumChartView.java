/*
 * Draws an intraday chart on a SurfaceView: the future's and the index's close prices as lines in
 * the upper three-fifths of the view, and a premium bar pane below. The premium is future minus
 * index, or future minus the previous close when one is set. The constructor keeps both series and
 * session configs, and initPaints parses the configs into HHMM session times. Each DrawTask runs
 * loadData, which maps timestamps to slot minutes and finds the price range, then layoutAxes,
 * drawAxes and drawPremium on a pool thread. The setters only swap series under locks, so a new
 * draw needs scheduleDraw.
 */
package app.depth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import app.quote.NullableTextRecord;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.chart.indicator.PriceSeries;
import chart2.ChartUtils;
import chart2.DoubleBufferSurfaceView;

public class PremiumChartView extends DoubleBufferSurfaceView implements SurfaceHolder.Callback {
	/**
	 * Static, so every instance shares the size from the most recent surfaceCreated.
	 */
	public static float viewWidth;
	public static float viewHeight;

	/**
	 * Session times are HHMM integers such as 930 for 9:30, or -1 when that config field is null.
	 */
	private int indexOpenTime;
	private int indexBreakStart;
	private int indexMiddayStart;
	private int indexBreakEnd;
	private int indexCloseTime;
	private int futureOpenTime;
	private int futureBreakStart;
	private int futureMiddayStart;
	private int futureBreakEnd;
	private int futureCloseTime;
	private int futureOpenMinute;
	private int futureCloseMinute;

	/**
	 * Number of vertical grid lines drawn by drawAxes; layoutAxes builds it from the hour span
	 * minus the break hours.
	 */
	private int axisSegments;
	/**
	 * Horizontal scale: a slot minute times this gives the x coordinate in the plot.
	 */
	private float pixelsPerMinute;
	private float xAxisLabelHeight;
	private float dateLabelHeight;
	private float plotWidth;
	private float plotHeight;
	private float timeAxisHeight;

	private Paint gridPaint;
	private Paint labelPaint;
	private Paint datePaint;

	private Paint futurePaint;
	private Paint indexPaint;
	private Paint premiumPaint;
	private Paint clearPaint;

	/**
	 * breakMinutes is the break's length in minutes and is subtracted from timestamps after the
	 * break; futureOpenMinutes is the future open as minutes since midnight.
	 */
	int futureBreakStartMinute;
	int futureBreakEndMinute;
	int breakHours;
	int breakMinutes;
	private int futureBreakEndHour;
	private int indexBreakStartHour;
	private int indexBreakEndHour;
	private int futureOpenMinutes;
	private int indexOpenMinutes;

	/**
	 * Top, zero line and bottom of the premium pane, set by layoutAxes.
	 */
	private float topY;
	private float midY;
	private float bottomY;

	/**
	 * Index session length in minutes from applyIndexConfig, or 10000 without an index config;
	 * premium bars beyond it plus 10 are skipped unless a previous close is set.
	 */
	private int lastSlotMinute = 1600;
	private int yAxisSteps = 5;
	private int axisPadding = 2;
	private int lineWidth = 2;

	private float rightPadding = 5;

	/**
	 * Padded price range from loadData; it sets the upper plot's vertical scale and the y-axis
	 * labels.
	 */
	private float maxValue;
	private float minValue;

	private String preCloseValue;
	/**
	 * Guard swapping the series in the setters against loadData reading them on the draw thread.
	 */
	private Object futureLock = new Object();
	private Object indexLock = new Object();
	/**
	 * True while no DrawTask is pending; scheduleDraw clears it and the task sets it again once it
	 * holds the canvas.
	 */
	private volatile boolean drawScheduled = true;

	private PriceSeries futureData;
	private PriceSeries indexData;
	private NullableTextRecord futureConfig;
	private NullableTextRecord indexConfig;

	private DecimalFormat priceFormat;

	/**
	 * Close prices keyed by slot minute: minutes since the future open, minus the break after its
	 * end, minus 5.
	 */
	private Map<Integer, Double> futurePrices = Collections.synchronizedMap(new HashMap<Integer, Double>());
	private Map<Integer, Double> indexPrices = Collections.synchronizedMap(new HashMap<Integer, Double>());
	/**
	 * Slot minute to raw timestamp string, used to read the time of day back for a slot.
	 */
	private Map<Integer, String> indexLabels = new HashMap<Integer, String>();
	private Map<Integer, String> futureLabels = new HashMap<Integer, String>();
	/**
	 * Sorted and filled to every 5 minutes from the first to the last slot by loadData.
	 */
	private List<Integer> timeSlots = new ArrayList<Integer>();
	/**
	 * Every in-session close collected in the last load; both lists together give the price range.
	 */
	private List<Double> futureValues;
	private List<Double> indexValues;
	/**
	 * Hour label for each vertical grid line; -1 marks a partial hour at the open or close that
	 * gets no label.
	 */
	private List<Integer> axisTicks;

	String premiumLabel;
	private SurfaceHolder surfaceHolder;

	@SuppressLint("UseSparseArrays")
	public PremiumChartView(Context context, NullableTextRecord futureConfig, NullableTextRecord indexConfig, PriceSeries chartFutureData, PriceSeries chartIndexData,
							String preCloseValue) {
		super(context);
		indexLabels.clear();
		futureLabels.clear();
		futureValues = new ArrayList<Double>();
		indexValues = new ArrayList<Double>();
		axisTicks = new ArrayList<Integer>();
		this.futureConfig = futureConfig;
		this.indexConfig = indexConfig;
		// If cloning fails, the field stays null and only the stack trace is printed.
		if (chartFutureData != null) {
			try {
				this.futureData = chartFutureData.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		if (chartIndexData != null) {
			try {
				this.indexData = chartIndexData.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		this.preCloseValue = preCloseValue;
		axisPadding = 2;
		// Locale.US keeps '.' as the decimal separator, which loadData and drawAxes need when they
		// parse formatted values back with Float.valueOf.
		priceFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		premiumLabel = MQS.appResources.getString(R.string.prem);
		surfaceHolder = getHolder();
		// Registering the callback makes surfaceCreated start the first draw.
		surfaceHolder.addCallback(this);
		// Besides the paints, this parses both configs, so the session fields are set before any
		// draw.
		initPaints();
	}

	/**
	 * Sizes the two panes, builds the hour ticks and sets pixelsPerMinute; it needs maxValue from
	 * loadData and the session fields from initPaints.
	 */
	private void layoutAxes() {
		// The widest expected y label, the formatted maximum, is reserved on the right of the
		// plot.
		float maxValueLabelWidth = measureLabel(String.valueOf(priceFormat.format(maxValue)));

		Rect bounds = new Rect();

		// Only the first character is measured, so this is the height of a digit at the date text
		// size.
		datePaint.getTextBounds("12", 0, 1, bounds);
		xAxisLabelHeight = bounds.height();

		plotWidth = (viewWidth - maxValueLabelWidth) - rightPadding;
		plotHeight = (viewHeight * 3 / 5) - xAxisLabelHeight;

		datePaint.getTextBounds(premiumLabel, 0, premiumLabel.length(), bounds);
		dateLabelHeight = bounds.height() + 5;
		// The premium pane gets the lower two-fifths minus the band holding the premium title.
		timeAxisHeight = (viewHeight * 2 / 5) - dateLabelHeight;

		topY = plotHeight + dateLabelHeight + xAxisLabelHeight;
		midY = topY + (timeAxisHeight / 2);
		bottomY = topY + timeAxisHeight;

		futureOpenMinute = futureOpenTime % 100;
		futureCloseMinute = futureCloseTime % 100;
		// Hours from open to close inclusive; for 930 to 1600 this is 16 - 9 + 1 = 8, ticks 9
		// through 16.
		axisSegments = ((futureCloseTime / 100) - (futureOpenTime / 100)) + 1;

		axisTicks.clear();
		for (int segmentValue = futureOpenTime / 100; segmentValue <= (futureCloseTime / 100); segmentValue++) {
			axisTicks.add(segmentValue);
		}
		// An open at :30 makes the first hour partial, so its tick becomes -1 and stays
		// unlabelled.
		if (futureOpenMinute > 0) {
			axisTicks.remove(0);
			axisTicks.add(0, -1);
		}
		// A close past the hour adds one more segment and an unlabelled tick for the partial last
		// hour.
		if (futureCloseMinute > 0) {
			axisSegments++;
			axisTicks.add(axisTicks.size(), -1);
		}
		// Hours inside the break are dropped and the break start hour is put back at its old
		// position. With ticks -1,10..16 and a 1200 to 1300 break, 12 and 13 are removed and 12
		// reinserted at index 3, giving -1,10,11,12,14,15,16.
		if (!(futureBreakStart == -1 || futureBreakEnd == -1)) {
			int breakIndex = 0;
			for (int tickIndex = 0; tickIndex < axisTicks.size(); tickIndex++) {
				if (axisTicks.get(tickIndex) == futureBreakStart / 100) {
					breakIndex = tickIndex;
				}
				if (axisTicks.get(tickIndex) >= futureBreakStart / 100 && axisTicks.get(tickIndex) <= futureBreakEnd / 100) {
					axisTicks.remove(tickIndex);
					tickIndex--;
				}
			}
			axisTicks.add(breakIndex, futureBreakStart / 100);
		}
		// The divisor is the trading minutes shown. For 930 to 1600 with a 60-minute break: (8 -
		// 2) * 60 + (60 - 30) - 60 = 330. When both ends are partial, one extra segment was added
		// above, hence the -3.
		if (futureOpenMinute > 0) {
			if (futureCloseMinute > 0) {
				pixelsPerMinute = plotWidth / ((((axisSegments - 3) * 60) + (60 - futureOpenMinute) + futureCloseMinute) - breakMinutes);
			} else {
				pixelsPerMinute = plotWidth / ((((axisSegments - 2) * 60) + (60 - futureOpenMinute)) - breakMinutes);
			}
		} else if (futureCloseMinute <= 0) {
			pixelsPerMinute = plotWidth / (((axisSegments - 1) * 60) - breakMinutes);
		} else {
			pixelsPerMinute = plotWidth / ((((axisSegments - 2) * 60) + futureCloseMinute) - breakMinutes);
		}
		// Keeps the segment count equal to the trimmed tick list; in the example, 8 - 1 = 7.
		axisSegments -= breakHours;
	}

	/**
	 * Draws both price lines in the upper plot, the premium bars and their ±max labels in the
	 * lower pane, and the previous close line when one is set.
	 */
	private void drawPremium(Canvas canvas) {
		if (maxValue > 0.0f && ((futurePrices != null && futurePrices.size() > 0) || (indexPrices != null && indexPrices.size() > 0))) {
			Path path = new Path();
			// Pixels per price unit; a price's y is plotHeight minus its distance above minValue
			// times this.
			float ySpan = plotHeight / Math.abs(maxValue - minValue);
			// -10 means no previous point yet, so the first point of each series starts a line
			// without drawing one.
			float futureStartX = -10.0f;
			float futureStartY = -10.0f;
			float indexStartX = -10.0f;
			float indexStartY = -10.0f;

			int size;
			for (int i = 0; i < (size = timeSlots.size()); i++) {
				Integer slotMinute = timeSlots.get(i);
				float futureEndX = futureStartX;
				float futureEndY = futureStartY;
				if (futurePrices.containsKey(slotMinute) && futureLabels.containsKey(slotMinute)) {
					double futureValue = futurePrices.get(slotMinute);
					// Slots are stored 5 minutes early, so adding 5 minutes' width puts the point
					// at the bar's own time.
					futureEndX = (slotMinute * pixelsPerMinute) + (pixelsPerMinute * 5);
					futureEndY = (float) (plotHeight - (futureValue - minValue) * ySpan);
					if (futureStartX != -10.0f && futureStartY != -10.0f) {
						canvas.drawLine(futureStartX, futureStartY, futureEndX, futureEndY, futurePaint);
					}
				}
				if (indexPrices.containsKey(slotMinute) && indexLabels.containsKey(slotMinute)) {
					double indexValueAtSlot = indexPrices.get(slotMinute);
					float indexEndX = (slotMinute * pixelsPerMinute) + (pixelsPerMinute * 5);
					float indexEndY = (float) (plotHeight - (indexValueAtSlot - minValue) * ySpan);
					if (indexStartX != -10.0f && indexStartY != -10.0f) {
						canvas.drawLine(indexStartX, indexStartY, indexEndX, indexEndY, indexPaint);
					}
					indexStartX = indexEndX;
					indexStartY = indexEndY;
				}
				// Slots with no future point keep the last point, so the future line bridges gaps.
				futureStartX = futureEndX;
				futureStartY = futureEndY;
			}

			// with a previous close, the premium is measured against it instead of the index
			if (getPreclose() != -1E13) {
				indexPrices.clear();
				for (Integer slotMinute : timeSlots) {
					indexPrices.put(slotMinute, getPreclose());
				}
			}

			// Largest absolute gap over all slots. When one series lacks a slot, its last known
			// value is carried forward; -3 means no value has been seen yet.
			Double maxDifference = 0.0d;
			float barBaseY;
			if (futurePrices == null || futurePrices.size() <= 0 || indexPrices == null || indexPrices.size() <= 0) {
				canvas.drawText("0", plotWidth + rightPadding, topY + 2f, labelPaint);
				canvas.drawText("0", plotWidth + rightPadding, midY, labelPaint);
				canvas.drawText("0", plotWidth + rightPadding, bottomY, labelPaint);
				if (getPreclose() == -1E13) {
					return;
				}
				// Same vertical mapping as the price lines, truncated to whole pixels.
				float precloseOffset = (int) ((getPreclose() - minValue) / (maxValue - minValue) * plotHeight);
				canvas.drawLine(0.0f, plotHeight - precloseOffset, plotWidth, plotHeight - precloseOffset, indexPaint);
				return;
			}
			double futureValueAtSlot2 = -3.0d;
			double indexValueAtSlot2 = -3.0d;
			double slotDiff = 0.0d;
			for (int i2 = 0; i2 < size; i2++) {
				Integer premiumSlot = timeSlots.get(i2);
				if (futurePrices.containsKey(premiumSlot) && indexPrices.containsKey(premiumSlot)) {
					futureValueAtSlot2 = futurePrices.get(premiumSlot);
					indexValueAtSlot2 = indexPrices.get(premiumSlot);
					slotDiff = Math.abs(futureValueAtSlot2 - indexValueAtSlot2);
				} else if (!futurePrices.containsKey(premiumSlot) && indexPrices.containsKey(premiumSlot)) {
					indexValueAtSlot2 = indexPrices.get(premiumSlot);
					if (futureValueAtSlot2 != -3.0d) {
						slotDiff = Math.abs(futureValueAtSlot2 - indexValueAtSlot2);
					}
				} else if (futurePrices.containsKey(premiumSlot) && !indexPrices.containsKey(premiumSlot)) {
					futureValueAtSlot2 = futurePrices.get(premiumSlot);
					if (indexValueAtSlot2 != -3.0d) {
						slotDiff = Math.abs(futureValueAtSlot2 - indexValueAtSlot2);
					}
				}
				if (slotDiff > maxDifference) {
					maxDifference = slotDiff;
				}
			}
			// The pane is scaled symmetrically: the top is +maxDifference, midY is zero, the
			// bottom is -maxDifference.
			canvas.drawText(String.valueOf(Math.round(maxDifference)), plotWidth + rightPadding, topY + 2f, labelPaint);
			canvas.drawText("0", plotWidth + rightPadding, midY, labelPaint);
			canvas.drawText("-" + String.valueOf(Math.round(maxDifference)), plotWidth + rightPadding, bottomY, labelPaint);

			double futureValueAtSlot3 = -3.0d;
			double indexValueAtSlot3 = -3.0d;
			for (int i3 = 0; i3 < size; i3++) {
				Integer premiumSlot2 = timeSlots.get(i3);
				// Slots past the index session are kept only when a previous close replaced the
				// index.
				if (premiumSlot2 <= lastSlotMinute + 10 || getPreclose() != -1E13) {
					// The timestamp comes from the index labels, or the future labels when the
					// index has none; characters from position 8 on are read as HHMM.
					Map<Integer, String> labelMap = indexLabels.get(premiumSlot2) == null ? futureLabels : indexLabels;
					String timeLabel = labelMap.get(premiumSlot2);
					try {
						int minute = Integer.parseInt(timeLabel.substring(8));
						// The cutoff is the index config's first field; slots at or before it get
						// no bar. If parsing fails, the slot is not skipped.
						int indexCloseMinute = indexConfig.getPrimary() == null ? 0 : Integer.parseInt(indexConfig.getPrimary());
						if (minute <= indexCloseMinute) {
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					double premiumValue = 0.0d;
					// Missing values are carried from earlier slots, and 0 or -3 suppresses the
					// bar, so a series that has not started yet gives no premium.
					if (!futurePrices.containsKey(premiumSlot2) || !indexPrices.containsKey(premiumSlot2)) {
						if (!futurePrices.containsKey(premiumSlot2) && indexPrices.containsKey(premiumSlot2)) {
							indexValueAtSlot3 = indexPrices.get(premiumSlot2);
							if (futureValueAtSlot3 != -3.0d && futureValueAtSlot3 != 0.0d) {
								premiumValue = futureValueAtSlot3 - indexValueAtSlot3;
							}
						} else if (!futurePrices.containsKey(premiumSlot2) || indexPrices.containsKey(premiumSlot2)) {
							if (futureValueAtSlot3 != -3.0d && indexValueAtSlot3 != -3.0d) {
								if (hasTimeAfter(futurePrices, premiumSlot2) || hasTimeAfter(indexPrices, premiumSlot2)) {
									if (!(futureValueAtSlot3 == 0.0d || indexValueAtSlot3 == 0.0d)) {
										premiumValue = futureValueAtSlot3 - indexValueAtSlot3;
									}
								}
							}
						} else {
							futureValueAtSlot3 = futurePrices.get(premiumSlot2);
							if (!(indexValueAtSlot3 == -3.0d || indexValueAtSlot3 == 0.0d)) {
								premiumValue = futureValueAtSlot3 - indexValueAtSlot3;
							}
						}
					} else {
						futureValueAtSlot3 = futurePrices.get(premiumSlot2);
						indexValueAtSlot3 = indexPrices.get(premiumSlot2);
						premiumValue = futureValueAtSlot3 - indexValueAtSlot3;
					}
					// Bar height is premium / maxDifference of the half pane; with maxDifference
					// 20, premium 10 and 50 px from topY to midY, the bar rises 25 px above midY.
					if (premiumValue > 0.0d) {
						premiumPaint.setColor(MQS.appResources.getColor(R.color.future_chart_prem_up));
						// Bars are 5 minutes wide and start 2.5 minutes into the slot.
						float xStart = (premiumSlot2 * pixelsPerMinute) + (((pixelsPerMinute) * 5) / 2);
						barBaseY = midY;
						canvas.drawRect(xStart, (float) (barBaseY - Math.abs((premiumValue / maxDifference * (midY - topY)))), xStart + (pixelsPerMinute * 5), barBaseY,
								premiumPaint);
					} else if (premiumValue < 0.0d) {
						premiumPaint.setColor(MQS.appResources.getColor(R.color.future_chart_prem_down));
						float xStart2 = (premiumSlot2 * pixelsPerMinute) + (((pixelsPerMinute) * 5) / 2);
						float baseY = midY;
						canvas.drawRect(xStart2, baseY, xStart2 + (pixelsPerMinute * 5), (float) (Math.abs(premiumValue / maxDifference * (midY - topY)) + baseY), premiumPaint);
					}
				}
			}
			// With a previous close set, a horizontal line marks it in the upper plot.
			if (getPreclose() == -1E13) {
				return;
			}
			float precloseOffset = (int) ((getPreclose() - minValue) / (maxValue - minValue) * plotHeight);
			canvas.drawLine(0.0f, plotHeight - precloseOffset, plotWidth, plotHeight - precloseOffset, indexPaint);
		} else {
			canvas.drawText("0", plotWidth + rightPadding, topY + 2f, labelPaint);
			canvas.drawText("0", plotWidth + rightPadding, midY, labelPaint);
			canvas.drawText("0", plotWidth + rightPadding, bottomY, labelPaint);
			if (getPreclose() == -1E13) {
				return;
			}
			float heightRatio = plotHeight / Math.abs(maxValue - minValue);
			float precloseY = (float) (plotHeight - (getPreclose() - minValue) * heightRatio);
			canvas.drawLine(0.0f, precloseY, plotWidth, precloseY, indexPaint);
		}
	}

	/**
	 * A null config falls back to 930, 1200, 1230, 1300 and 1600; null fields in a given config
	 * become -1.
	 */
	private void applyFutureConfig(NullableTextRecord config) {
		if (config != null) {
			futureOpenTime = config.getPrimary() == null ? -1 : Integer.parseInt(config.getPrimary());
			futureBreakStart = config.getSecondary() == null ? -1 : Integer.parseInt(config.getSecondary());
			futureMiddayStart = config.getTertiary() == null ? -1 : Integer.parseInt(config.getTertiary());
			futureBreakEnd = config.getQuaternary() == null ? -1 : Integer.parseInt(config.getQuaternary());
			futureCloseTime = config.getQuinary() == null ? -1 : Integer.parseInt(config.getQuinary());
		} else {
			futureOpenTime = 930;
			futureBreakStart = 1200;
			futureMiddayStart = 1230;
			futureBreakEnd = 1300;
			futureCloseTime = 1600;
		}

		futureBreakEndHour = futureBreakEnd / 100;
		// Minutes since midnight, for example 930 gives 570; loadData subtracts it from every
		// timestamp.
		futureOpenMinutes = (futureOpenTime / 100 * 60) + futureOpenTime % 100;

		// Break length in minutes: for 1130 to 1300 it is 2 * 60 - 30 + 0 = 90. Without both break
		// fields, breakHours and breakMinutes keep their default 0.
		if (!(futureBreakStart == -1 || futureBreakEnd == -1)) {
			breakHours = (futureBreakEnd / 100 - futureBreakStart / 100);
			futureBreakStartMinute = futureBreakStart % 100;
			futureBreakEndMinute = futureBreakEnd % 100;
			breakMinutes = (breakHours * 60 - futureBreakStartMinute + futureBreakEndMinute);
		}
	}

	/**
	 * Parses the index config into the index session fields and returns the session length that
	 * initPaints stores as lastSlotMinute.
	 */
	private int applyIndexConfig(NullableTextRecord config) {
		indexOpenTime = config.getPrimary() == null ? -1 : Integer.parseInt(config.getPrimary());
		indexBreakStart = config.getSecondary() == null ? -1 : Integer.parseInt(config.getSecondary());
		indexMiddayStart = config.getTertiary() == null ? -1 : Integer.parseInt(config.getTertiary());
		indexBreakEnd = config.getQuaternary() == null ? -1 : Integer.parseInt(config.getQuaternary());
		indexCloseTime = config.getQuinary() == null ? -1 : Integer.parseInt(config.getQuinary());

		indexBreakEndHour = indexBreakEnd / 100;
		indexOpenMinutes = ((indexOpenTime / 100 * 60) + indexOpenTime % 100);

		int indexSessionMinutes = 0;
		if (!(indexBreakStart == -1 || indexBreakEnd == -1)) {
			int indexBreakHours = indexBreakEnd / 100 - indexBreakStart / 100;
			int indexBreakStartMinute = indexBreakStart % 100;
			int indexBreakEndMinute = indexBreakEnd % 100;
			// Index session length in minutes without the break. Example: 930, 1200–1300, 1600
			// gives 960 - 60 - 570 = 330. When either break field is missing, no break is
			// subtracted; config must not be null.
			indexSessionMinutes = ((indexCloseTime / 100 * 60) + (indexCloseTime % 100) - (indexBreakHours * 60 - indexBreakStartMinute + indexBreakEndMinute) - indexOpenMinutes);
		} else {
			indexSessionMinutes = ((indexCloseTime / 100 * 60) + (indexCloseTime % 100) - indexOpenMinutes);
		}
		return indexSessionMinutes;
	}

	/**
	 * Replaces a sorted, non-empty list with every value from its first to its last in steps of 5;
	 * 0, 5, 20 becomes 0, 5, 10, 15, 20. An empty list makes get(0) throw.
	 */
	private void fillTimeSlots(List<Integer> slots) {
		int start = slots.get(0);
		int end = slots.get(slots.size() - 1);
		slots.clear();
		while (start <= end) {
			slots.add(start);
			start += 5;
		}
	}

	/**
	 * Width of the text at size 14; null, empty or "0" measure "0.000" at the paint's default size
	 * instead.
	 */
	private float measureLabel(String text) {
		Paint paint = new Paint();
		if (text != null && !"".equals(text) && !"0".equals(text)) {
			if (MQS.screenWidth <= 320) {
			}
			paint.setTextSize(14.0f);
			return paint.measureText(text);
		}
		return paint.measureText("0.000");
	}

	private void initPaints() {
		clearPaint = new Paint();
		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setStyle(Paint.Style.FILL);

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(Color.DKGRAY);
		// One-pixel dashes for the grid lines.
		DashPathEffect dashPathEffect = new DashPathEffect(new float[]{1, 1, 1, 1}, 1);
		gridPaint.setPathEffect(dashPathEffect);

		labelPaint = ChartUtils.createTextPaint(Color.BLACK, true, 14);
		datePaint = ChartUtils.createTextPaint(Color.BLACK, true, 18);

		futurePaint = new Paint();
		futurePaint.setAntiAlias(true);
		futurePaint.setColor(MQS.appResources.getColor(R.color.future_chart_future));
		futurePaint.setStyle(Paint.Style.FILL);
		futurePaint.setStrokeWidth(2f);

		indexPaint = new Paint();
		indexPaint.setAntiAlias(true);
		indexPaint.setColor(MQS.appResources.getColor(R.color.future_chart_index));
		indexPaint.setStrokeWidth(2f);
		indexPaint.setStyle(Paint.Style.FILL);

		premiumPaint = new Paint();
		premiumPaint.setAntiAlias(true);
		premiumPaint.setStyle(Paint.Style.FILL);

		// Session fields must be set here, since loadData and layoutAxes read them on every draw.
		applyFutureConfig(futureConfig);
		if (indexConfig == null) {
			lastSlotMinute = 10000;
		} else {
			lastSlotMinute = applyIndexConfig(indexConfig);
		}
	}

	/**
	 * Rebuilds the slot maps from the current series and then sets maxValue and minValue for both
	 * panes.
	 */
	private void loadData() {
		if ((futureData != null && futureData.size() > 0) || (indexData != null && indexData.size() > 0)) {
			timeSlots.clear();

			synchronized (futureLock) {
				if (futureData != null && futureData.size() > 0) {
					List<String> futureDateList = futureData.getDates();
					List<Double> futureCloseList = futureData.getClose();

					futurePrices.clear();
					futureValues.clear();

					for (int i = 0; i < futureDateList.size(); i++) {
						String time = futureDateList.get(i);
						Double closeValue = futureCloseList.get(i);
						// Only points inside the session are kept, and both the timestamp and the
						// close must be non-null.
						if (time != null && closeValue != null && isInSession(time, futureConfig)) {
							// The last four characters are HHMM; for "1005" with a 930 open the
							// slot is 605 - 570 - 5 = 30.
							int hour = Integer.parseInt(time.substring(time.length() - 4, time.length() - 2));

							int minute = (hour * 60 + Integer.parseInt(time.substring(time.length() - 2, time.length()))) - futureOpenMinutes;
							// Times from the break end hour on are moved left by the break, so
							// 1305 maps to 785 - 570 - 60 - 5 = 150.
							if (futureBreakEnd > 0 && hour >= futureBreakEndHour) {
								minute -= breakMinutes;
							}
							if (!timeSlots.contains(minute - 5)) {
								timeSlots.add(minute - 5);
							}

							futurePrices.put(minute - 5, closeValue);
							futureValues.add(closeValue);
							futureLabels.put(minute - 5, time);
						}
					}
				}
			}

			synchronized (indexLock) {
				if (indexData != null && indexData.size() > 0) {
					List<String> indexDateList = indexData.getDates();
					List<Double> indexCloseList = indexData.getClose();

					indexPrices.clear();
					indexValues.clear();

					for (int j = 0; j < indexDateList.size(); j++) {
						String time = indexDateList.get(j);
						Double closeValue = indexCloseList.get(j);
						if (time != null && closeValue != null && isInSession(time, indexConfig)) {
							int hour = Integer.parseInt(time.substring(time.length() - 4, time.length() - 2));

							// Index times are measured from the future's open and use the future's
							// break hour and length, so both series share one x axis.
							int minute = (hour * 60 + Integer.parseInt(time.substring(time.length() - 2, time.length()))) - futureOpenMinutes;
							if (indexBreakEnd > 0 && hour >= futureBreakEndHour) {
								minute -= breakMinutes;
							}
							if (!timeSlots.contains(minute - 5)) {
								timeSlots.add(minute - 5);
							}

							indexPrices.put(minute - 5, closeValue);
							indexValues.add(closeValue);
							indexLabels.put(minute - 5, time);
						}
					}
				}
				// Runs whenever either series had data; fillTimeSlots needs at least one
				// in-session point.
				Collections.sort(timeSlots);
				fillTimeSlots(timeSlots);
			}
		}

		List<Double> allValues = new ArrayList<Double>();
		allValues.addAll(futureValues);
		allValues.addAll(indexValues);
		Collections.sort(allValues);

		int valueCount = allValues.size();
		double maxValueLocal;
		double minValueLocal;

		// The previous close widens the range so its line stays inside the plot.
		if (valueCount > 1) {
			maxValueLocal = allValues.get(valueCount - 1);
			minValueLocal = allValues.get(0);
			if (getPreclose() != -1E13) {
				if (getPreclose() > maxValueLocal) {
					maxValueLocal = getPreclose();
				}
				if (minValueLocal > getPreclose()) {
					minValueLocal = getPreclose();
				}
			}
		} else if (valueCount == 1) {
			maxValueLocal = allValues.get(0);
			if (getPreclose() != -1E13) {
				if (getPreclose() > maxValueLocal) {
					double localValue = maxValueLocal;
					maxValueLocal = getPreclose();
					minValueLocal = localValue;
				} else {
					minValueLocal = getPreclose();
				}
			} else {
				minValueLocal = maxValueLocal;
			}
		} else {
			// With no prices, the range collapses to the previous close, or to 0 when there is
			// none or no future config.
			minValueLocal = (getPreclose() == -1E13 || futureConfig == null) ? 0 : getPreclose();
			maxValueLocal = minValueLocal;
		}

		// Pads 10% of the span on each side, rounded to two decimals: 100 to 110 becomes 99.00 to
		// 111.00. With no prices, the value itself is padded by 10%, so a 50 close gives 45 to 55.
		if (valueCount > 0) {
			maxValue = Float.valueOf(priceFormat.format(maxValueLocal + Math.abs(maxValueLocal - minValueLocal) * 0.1));
			minValue = Float.valueOf(priceFormat.format(minValueLocal - Math.abs(maxValueLocal - minValueLocal) * 0.1));
		} else {
			maxValue = Float.valueOf(priceFormat.format(maxValueLocal + (0.1 * maxValueLocal)));
			minValue = Float.valueOf(priceFormat.format(minValueLocal - (0.1 * minValueLocal)));
		}
		// Negative padding results are clamped so the axis never shows a price below zero.
		if (minValue < 0.0f) {
			minValue = 0.0f;
		}
	}

	/**
	 * Reads HHMM from position 8 of the timestamp and accepts it in (open, breakStart] or
	 * (breakEnd, close]; with 930, 1200 and 1300, 930 and 1230 are out and 935 is in. Null fields
	 * count as 0, and any parse error or null config gives false.
	 */
	private boolean isInSession(String timeStr, NullableTextRecord config) {
		boolean isInSession = false;

		try {
			int minute = Integer.parseInt(timeStr.substring(8));
			int open = config.getPrimary() == null ? 0 : Integer.parseInt(config.getPrimary());
			int breakStart = config.getSecondary() == null ? 0 : Integer.parseInt(config.getSecondary());
			int middayStart = config.getTertiary() == null ? 0 : Integer.parseInt(config.getTertiary());
			int breakEnd = config.getQuaternary() == null ? 0 : Integer.parseInt(config.getQuaternary());
			int close = config.getQuinary() == null ? 0 : Integer.parseInt(config.getQuinary());

			if ((minute > open && minute <= breakStart) || (minute > breakEnd && minute <= close)) {
				isInSession = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isInSession;
	}

	/**
	 * Keys and slotMinute are both slot minutes here.
	 */
	private boolean hasTimeAfter(Map<Integer, Double> map, int slotMinute) {
		// True if any key is later than the slot; any exception yields false.
		boolean hasTime = false;
		try {
			Iterator<Map.Entry<Integer, Double>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Double> entry = it.next();
				int time = Integer.parseInt(entry.getKey().toString());
				if (time > slotMinute) {
					hasTime = true;
					break;
				}
			}
		} catch (Exception exception) {
		}
		return hasTime;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/** Returns the previous close, or -1E13 when none is set. */
	public double getPreclose() {
		// Any other non-numeric text makes Double.valueOf throw, which the draw task catches.
		return preCloseValue != null && !preCloseValue.equals("") && !preCloseValue.equals("null") ? Double.valueOf(preCloseValue) : -1E13;
	}

	public void clearCanvas(Canvas canvas) {
		// CLEAR mode wipes every pixel to transparent; the paint is then left in SRC mode for the
		// price lines.
		futurePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(futurePaint);
		futurePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	/**
	 * Draws the price grid with labels, the hour lines and labels, the premium title and the
	 * premium pane's three lines.
	 */
	public void drawAxes(Canvas canvas) {
		float x1 = 0f;
		float y1 = 0f;
		float x2 = 0f;
		float y2 = 0f;
		// With 5 steps the grid lines fall at 0, 1/4, 1/2, 3/4 and the full plot height.
		float stepHeight = plotHeight / (yAxisSteps - 1);

		Rect bounds = new Rect();
		for (int i = 0; i < yAxisSteps; i++) {
			x1 = 0f;
			y1 = stepHeight * i;
			x2 = plotWidth + rightPadding;
			y2 = stepHeight * i;

			canvas.drawLine(x1, y1, x2, y2, gridPaint);

			String label = null;
			// Inner labels step down from maxValue by a rounded step; from 111 to 99 they read
			// 111, 108, 105, 102, 99.
			float valuePerStep = Float.valueOf(priceFormat.format((maxValue - minValue) / (yAxisSteps - 1)));
			if (i == 0) {
				label = String.valueOf(priceFormat.format(maxValue));
			} else if (i == yAxisSteps - 1) {
				label = String.valueOf(priceFormat.format(minValue));
			} else {
				label = priceFormat.format(maxValue - (valuePerStep * i));
			}

			labelPaint.getTextBounds(label, 0, 1, bounds);
			int height = bounds.height();
			// The top label drops by its height to stay inside, the bottom one sits on its line
			// and the rest are centred on theirs.
			if (i == 0) {
				canvas.drawText(label, x2, y1 + (height), labelPaint);
			} else if (i == yAxisSteps - 1) {
				canvas.drawText(label, x2, y1, labelPaint);
			} else {
				canvas.drawText(label, x2, y1 + (height / 2), labelPaint);
			}
		}

		for (int i = 0; i < axisSegments; i++) {
			if (i == 0) {
				x1 = 0f;
				y1 = 0f;
				x2 = 0f;
				y2 = plotHeight;

				canvas.drawLine(x1, y1, x2, y2, gridPaint);

				x1 = 0f;
				y1 = y2 + dateLabelHeight;
				x2 = 0f;
				y2 = viewHeight;

				canvas.drawLine(x1, y1, x2, y2, gridPaint);
			} else {
				if (i == 1) {
					// The first hour line sits at the end of the partial opening hour, 60 - open
					// minute into the plot.
					x1 = pixelsPerMinute * (i * 60 - futureOpenMinute);
				} else if (i == (x1 = axisSegments - 1)) {
					x1 = plotWidth + rightPadding;
				} else {
					int hour = axisTicks.get(i);
					// The first hour after the break starts is the start hour, or the next hour
					// when the break starts and ends in the same hour.
					int breakHour = futureBreakStart > 0 ? (futureBreakStart / 100 == futureBreakEnd / 100 ? futureBreakStart / 100 + 1 : futureBreakStart / 100) : -1;
					if (hour >= breakHour && breakHour > 0) {
						// Hours after the break are shifted left by the break; for tick 14 with
						// open 930 and break 1200 to 1300 this is 3 * 60 - 30 + 0 + 60 = 210
						// minutes, where 14:00 maps in loadData.
						x1 = pixelsPerMinute * ((i - 1) * 60 - futureOpenMinute + futureBreakStartMinute + (60 - futureBreakEndMinute));
					} else {
						x1 = pixelsPerMinute * (i * 60 - futureOpenMinute);
					}
				}
				y1 = 0f;
				x2 = x1;
				y2 = plotHeight;

				canvas.drawLine(x1, y1, x2, y2, gridPaint);

				x1 = x2;
				// The lower part of the hour line starts below the label band, inside the premium
				// pane.
				y1 = y2 + dateLabelHeight + xAxisLabelHeight;
				x2 = x1;
				y2 = viewHeight;

				canvas.drawLine(x1, y1, x2, y2, gridPaint);
			}

			// Unlabelled partial hours (-1) are skipped; labels are centred on their line, with
			// the first pushed right so it isn't cut off at the left edge.
			if (axisTicks != null && axisTicks.size() > 0 && axisTicks.get(i) != null && axisTicks.get(i) > 0) {
				float labelWidth = labelPaint.measureText(axisTicks.get(i).toString());

				labelPaint.getTextBounds(axisTicks.get(i).toString(), 0, 1, bounds);
				float labelHeight = bounds.height();

				if (i == 0) {
					x1 += (int) labelWidth / 2;
				}
				canvas.drawText(axisTicks.get(i).toString(), x1 - (int) labelWidth / 2, plotHeight + labelHeight + 1, labelPaint);
			}
		}

		canvas.drawText(premiumLabel, 5, plotHeight + xAxisLabelHeight + dateLabelHeight - 5, datePaint);

		x1 = 0f;
		y1 = topY;
		x2 = plotWidth + rightPadding;
		y2 = topY;
		canvas.drawLine(x1, y1, x2, y2, gridPaint);

		// The zero line of the premium pane uses the close colour; the lines above and below it
		// use the grid paint.
		Paint closePaint = new Paint();
		closePaint.setAntiAlias(true);
		closePaint.setColor(MQS.appResources.getColor(R.color.five_mints_chart_close));
		closePaint.setStyle(Paint.Style.FILL);

		y1 = midY;
		x2 = plotWidth + rightPadding;
		y2 = midY;
		canvas.drawLine(x1, y1, x2, y2, closePaint);

		y1 = bottomY;
		x2 = plotWidth + rightPadding;
		y2 = bottomY;
		canvas.drawLine(x1, y1, x2, y2, gridPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setFutureChartData(PriceSeries futureData) {
		synchronized (futureLock) {
			// A null series is ignored and the previous one kept; no redraw is scheduled here.
			if (futureData != null) {
				try {
					this.futureData = futureData.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setIndexChartData(PriceSeries indexData) {
		synchronized (indexLock) {
			if (indexData != null) {
				try {
					this.indexData = indexData.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setPreClose(String preClose) {
		// Read again on each draw through getPreclose; no redraw is scheduled here.
		preCloseValue = preClose;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		viewWidth = getWidth();
		// viewHeight is shared and follows the latest surface's height.
		viewHeight = getHeight();
		// The first draw uses the size just recorded.
		scheduleDraw();
		// Clears the flag so the View's own draw pass is not skipped.
		setWillNotDraw(false);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * At most one task is queued at a time; calls made before a pending task takes the canvas are
	 * dropped.
	 */
	public void scheduleDraw() {
		if (drawScheduled) {
			drawScheduled = false;
			MQS.threadPool20.submit(new DrawTask());
		}
	}

	/**
	 * Redraws the whole surface on a pool thread; lockCanvas can return null, and then nothing is
	 * drawn.
	 */
	class DrawTask implements Runnable {
		@Override
		public void run() {
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas(null);
				// Reset as soon as the canvas is held, so a scheduleDraw during this draw queues
				// another one.
				drawScheduled = true;
				if (canvas != null) {
					clearCanvas(canvas);
					canvas.drawPaint(clearPaint);
					// Order matters: loadData sets maxValue and minValue, and layoutAxes sizes
					// the plot from maxValue's label width. Both drawing steps then use that
					// layout.
					loadData();
					layoutAxes();
					drawAxes(canvas);
					// The premium pane and price lines need a future config and future data.
					if (futureConfig != null && futureData != null) {
						drawPremium(canvas);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					// The canvas is posted even after an exception, so the surface is always
					// unlocked.
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

}
