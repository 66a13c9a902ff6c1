/*
 * Draws a menu item as a raw-resource icon turned into an alpha mask and filled with a vertical
 * two-colour gradient, with a bold caption centred beneath it. The constructor decodes and scales
 * the icon, then calls setGradientStyle, which builds the icon shader from the style number and
 * the caption shader from the highlighted flag. Each draw uses both shaders and sizes the caption
 * with fitTextSize. All layout sizes come from static MenuFragment fields, read when the drawable
 * is built and when it is drawn.
 */
package ui.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import com.talrotia.android.MenuFragment;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

public class GradientTextDrawable extends Drawable {

    private String text;
    private float scale = MQS.textScale;
    private boolean highlighted;

    private Matrix matrix;

    private Bitmap bitmap;
    private Bitmap highlightBitmap;
    private Shader fillShader;
    private Shader textShader;
    Context context;

    public GradientTextDrawable(Context context, int rawID, String text, boolean highlight, int colorStyle) {

        this.highlighted = highlight;
        this.context = context;
        this.text = text;
        InputStream rawStream = context.getResources().openRawResource(rawID);
        try {
            this.bitmap = BitmapFactory.decodeStream(rawStream);
        } finally {
            try {
                rawStream.close();
            } catch (IOException ignored) {
            }
        }
        matrix = new Matrix();
        matrix.reset();
        // Scales the icon so its width is half of MenuFragment.unitSize: a 40-pixel-wide icon with
        // unitSize 120 gives scale 1.5 and a 60-pixel-wide result.
        scale = MenuFragment.unitSize / 2.0F / this.bitmap.getWidth();
        matrix.postScale(scale, scale);

        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, true);
        // Keeps only the alpha channel, so when draw paints this mask the paint's shader supplies
        // the colour and the icon's own colours are dropped.
        this.bitmap = this.bitmap.extractAlpha();

        setGradientStyle(colorStyle);

        highlightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bottom_bar_highlight);
    }

    // Shrinks the text size until the text fits maxWidth; never goes below 1 once shrinking
    private float fitTextSize(String text, float textSize, float maxWidth, Paint paint) {
        // Steps down by 0.3 from the given size: starting at 2.0 and never fitting, it tries 2.0,
        // 1.7, 1.4 and 1.1, reaches 0.8, leaves the loop and returns 1.0; a start of 0.7 or less
        // is returned as is.
        do {
            paint.setTextSize(textSize);
            if (textSize > 0.7 && paint.measureText(text) > maxWidth) {
                textSize -= 0.3;
            } else {
                return textSize;
            }
        } while (textSize > 1);
        return 1.0F;
    }

    public void setGradientStyle(int style) {
        int[] color = new int[2];

        switch (style) {
            case 0: //pure white
                color[0] = Color.WHITE;
                color[1] = Color.WHITE;
                break;
            case 1: //blue
                color[0] = Color.CYAN;
                color[1] = Color.BLUE;
                break;
            case 2: //pink
                color[0] = Color.MAGENTA;
                color[1] = Color.rgb(255, 52, 100);
                break;
            case 3: //yellow
                color[0] = Color.YELLOW;
                color[1] = Color.rgb(255, 126, 0);
                break;
            case 4: //green
                color[0] = Color.GREEN;
                color[1] = Color.rgb(0, 79, 4);
                break;
            case 5: //magenta to red
                color[0] = Color.MAGENTA;
                color[1] = Color.RED;
                break;
            case 6: //orange
                color[0] = Color.rgb(255, 126, 0);
                color[1] = Color.rgb(255, 90, 0);
                break;
            case 7: //grey
                color[0] = Color.LTGRAY;
                color[1] = Color.DKGRAY;
                break;
            case 0xB: //dark grey
                color[0] = Color.rgb(65, 65, 65);
                color[1] = Color.rgb(65, 65, 65);
                break;
            default:
                break;

        }

        // The gradient runs from the top of the scaled icon to its bottom; a style with no case
        // leaves both array entries 0, which is fully transparent.
        fillShader = new LinearGradient(0, 0, 0, bitmap.getHeight(), color, null, Shader.TileMode.MIRROR);

        // Caption shaders repeat every 10 pixels vertically, mirrored, so highlighted text bands
        // between white and light grey while plain text stays flat light grey.
        if (highlighted) {
            textShader = new LinearGradient(0, 0, 0, 10, new int[]{Color.WHITE, Color.LTGRAY}, null, Shader.TileMode.MIRROR);
        } else {
            int[] color2 = {Color.LTGRAY, Color.LTGRAY};
            textShader = new LinearGradient(0, 0, 0, 10, color2, null, Shader.TileMode.MIRROR);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Centres the icon horizontally within a menu item.
        int offsetW = (MenuFragment.menuItemWidth - width) / 2;
        int offsetH = MenuFragment.smallSpacing;
        float textSize;

        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        float maxTextSize = MenuFragment.tinySpacing;
        textSize = fitTextSize(text, maxTextSize, MenuFragment.menuItemWidth, paint);

        // Set again because when fitTextSize gives up and returns 1.0, the paint still holds the
        // last size it tried.
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setShader(textShader);

        // The baseline sits one text size below the icon's bottom edge, so the caption hangs under
        // the icon, centred by Align.CENTER.
        canvas.drawText(text, MenuFragment.menuItemWidth / 2, offsetH + height + textSize, paint);
        // The shader swap must come after drawText because both draws share this paint.
        paint.setShader(fillShader);
        canvas.drawBitmap(bitmap, offsetW, offsetH, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
