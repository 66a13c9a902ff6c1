/*
 * Lets the user choose the main chart shape from a popup menu. The constructor inflates the
 * layout, highlights the option named by type (Candle when type is null or unknown), and gives all
 * four options the same click listener. A click moves the highlight to the tapped option and
 * dismisses the popup.
 */
package app.chart;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.telvezo.ssplus.android.huajin.R;

/**
 * Popup that reports the chosen main chart shape, one of "Candle", "HighLow", "Line" or "Area",
 * through onChartTypeChanged.
 */
public class MainShapeMenu extends PopupWindow {

    /**
     * The highlighted option, always one of the four after construction.
     */
    protected View selectedView;

    public MainShapeMenu(Context c, String type, final TiSettingsListener listener) {
        super();

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chart_mainshape_menu, null);

        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setContentView(view);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An id not listed reports nothing, but it still takes the highlight and closes
                // the popup.
                switch (v.getId()) {
                case R.id.optCandle:
                    listener.onChartTypeChanged("Candle");
                    break;
                case R.id.optHighLow:
                    listener.onChartTypeChanged("HighLow");
                    break;
                case R.id.optLine:
                    listener.onChartTypeChanged("Line");
                    break;
                case R.id.optArea:
                	listener.onChartTypeChanged("Area");
                    break;
                }

                if (selectedView != null) {
                    selectedView.setBackgroundDrawable(null);
                }

                selectedView = v;
                selectedView.setBackgroundResource(R.drawable.roundrect_bg);
                MainShapeMenu.this.dismiss();
            }
        };

        int[] views = new int[] { R.id.optCandle, R.id.optHighLow, R.id.optLine, R.id.optArea };

        // Candle stays selected for a null or unknown type.
        int defaultView = R.id.optCandle;

        if ("Candle".equals(type)) {
            defaultView = R.id.optCandle;
        } else if ("HighLow".equals(type)) {
            defaultView = R.id.optHighLow;
        } else if ("Line".equals(type)) {
            defaultView = R.id.optLine;
        } else if ("Area".equals(type)) {
            defaultView = R.id.optArea;
        }

        // Both branches attach the same listener; only the default option also gets the highlight
        // background.
        for (int id : views) {
            View v;

            if (id == defaultView) {
                v = selectedView = view.findViewById(id);
                selectedView.setBackgroundResource(R.drawable.roundrect_bg);
                selectedView.setOnClickListener(onClickListener);
            } else {
                v = view.findViewById(id);
                v.setOnClickListener(onClickListener);
            }
        }
    }
}
