/*
 * Draws its own text line by line from the layout's line breaks. Each full line is stretched to
 * the view's width by spreading the spare width evenly between its characters. The last line, or
 * any line ending in a newline, is drawn flush left instead. A line starting with two spaces keeps
 * them as an indent before the stretched part. The baseline starts at one and a half times the
 * text size and moves down one line height per line. super.onDraw is not called, so only this
 * drawing appears.
 */
package app.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;

import androidx.appcompat.widget.AppCompatTextView;

public class JustifiedTextView extends AppCompatTextView {

    /**
     * Baseline of the line being drawn; it is reset in each onDraw and read by drawJustified.
     */
    private int lineY;
    private int viewWidth;
    /**
     * Constructors.
     */

    public JustifiedTextView(Context context) {
        super(context, null);
    }

    private void drawJustified(Canvas canvas, int start, String line, float linewidth) {
        String substrline;
        int i;
        float textx = 0;

        // For the first line of paragraph, add 2 white spaces.
        if (isIndented(start, line)) {
            canvas.drawText("  ", 0, lineY, getPaint());
            textx += Layout.getDesiredWidth("  ", getPaint());
            substrline = line.substring(2);
        } else {
            substrline = line;
        }

        float spareWidth = (float) viewWidth - linewidth;
        // gap is the extra space after each character except the last. For example, with a view
        // width of 300, a measured line width of 280 and 11 characters, the gap is 20 / 10 = 2
        // pixels between characters, so the last character ends near 300.
        float gap = spareWidth / (substrline.length() - 1);

        for (i = 0; i < substrline.length(); i++) {
            String character = String.valueOf(substrline.charAt(i));
            float textsize = Layout.getDesiredWidth(character, getPaint());
            canvas.drawText(character, textx, lineY, getPaint());
            textx += gap + textsize;
        }
    }

    /**
     * A line counts as indented when it has more than three characters and its first two are
     * spaces; start does not affect the result.
     */
    private boolean isIndented(int start, String line) {
        if (line.length() > 3 && line.charAt(0) == ' '
                && line.charAt(1) == ' ') {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Empty lines and lines ending in '\n' return false, which keeps paragraph ends left-aligned.
     */
    private boolean hasNoTrailingNewline(String line) {
        if (line.length() == 0) {
            return false;
        }
        if (line.charAt(line.length() - 1) == '\n') {
            return false;
        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        viewWidth = getMeasuredWidth();

        String text = getText().toString();
        lineY = 0;
        lineY += getTextSize() * 1.5;

        Layout layout = getLayout();

        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);

            String line = text.substring(lineStart, lineEnd);

            float width = Layout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
            //The last line should be align left.
            if ((i < layout.getLineCount() - 1) && hasNoTrailingNewline(line)) {
                drawJustified(canvas, lineStart, line, width);
            } else {
                //Draw it left
                canvas.drawText(line, 0, lineY, paint);
            }
            lineY += getLineHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
