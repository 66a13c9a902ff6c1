package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter for a list of labels (futures contracts, ranking choices), each row from the
 * given layout whose root is a TextView.
 */
public class FuturesSpinnerAdapter extends ArrayAdapter<String> {

    public FuturesSpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
    }

    public FuturesSpinnerAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }
}
