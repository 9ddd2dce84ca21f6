/*
 * A custom View that draws a ring gauge: a filled inner circle, a full rim, two coloured arcs
 * measured in degrees, and centred text with an optional title. Each setter stores its value or
 * updates the matching Paint, then calls invalidate, and onDraw paints from those fields. The
 * geometry lives in wheelBounds, which onSizeChanged and the width setters recompute from the view
 * size, the padding and the wider of the two strokes. To size the text, callers call fitTextToSize
 * with the dial side. They may then ask calculateTitleTextSizeToFit for a title size and pass it
 * to setTitleTextSize.
 */
package com.briratro.redbull.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.briratro.redbull.RedbullApplication;

/**
 * Dashboard dial: a filled circle inside a rim, with up to two progress bars drawn over the rim
 * clockwise from the top, and a text with a smaller title under it in the centre.
 *
 * Progress values are degrees, 360 being a full turn. The second bar starts where the first one
 * ends; together they never pass a full turn. Text sizes are in pixels.
 */
public class ProgressWheel extends View {

    /** Part of the inner diameter that the text may fill, on phones and on tablets. */
    private static final float TEXT_WIDTH_RATIO_PHONE = 0.6f;
    private static final float TEXT_WIDTH_RATIO_TABLET = 0.5f;
    /** Part of the inner diameter that the title may fill, on phones and on tablets. */
    private static final float TITLE_WIDTH_RATIO_PHONE = 0.5f;
    private static final float TITLE_WIDTH_RATIO_TABLET = 0.4f;
    /** The title is never larger than this share of the text size. */
    private static final float TITLE_TO_TEXT_MAX_RATIO = 0.4f;
    /** Widest text the dial shows, used to size the text before any is set. */
    private static final String SAMPLE_TEXT = "00:00";

    /**
     * Degrees of the first bar. The setter clamps negatives to 0, and onDraw caps the sweep at
     * 360.
     */
    private int progress = 0;
    /**
     * Degrees of the second bar, drawn only in whatever part of the turn the first bar leaves.
     */
    private int secondProgress = 0;
    /**
     * Stroke widths in pixels. The wider of the two decides how far the ring sits in from the edge
     * of the view.
     */
    private int barWidth = 20;
    private int rimWidth = 20;

    private String text = "";
    private String titleText = "";

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Square whose outline is the centre line of the rim and the bars; each stroke spreads half
     * its width on either side of it.
     */
    private final RectF wheelBounds = new RectF();

    /** Side of the dial given to the last fitTextToSize call, 0 before. */
    private int fittedSize = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.GREEN);
        secondBarPaint.setStyle(Paint.Style.STROKE);
        // Transparent by default, so the second bar and the inner circle stay invisible until a
        // colour is set.
        secondBarPaint.setColor(Color.TRANSPARENT);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(0xFFDDDDDD);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.TRANSPARENT);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        // Initial pixel sizes, used until fitTextToSize or setTitleTextSize replaces them.
        textPaint.setTextSize(40);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(16);

        // The app typeface is set only outside the layout editor and once the application context
        // exists. Otherwise the paints keep the default face.
        if (!isInEditMode() && RedbullApplication.getAppContext() != null) {
            Typeface typeface = RedbullApplication.getRobotoLight();
            textPaint.setTypeface(typeface);
            titlePaint.setTypeface(typeface);
        }
        // The stroke widths must be on the paints before the first draw, because after this only
        // the width setters update them.
        updateStrokeWidths();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, progress);
        invalidate();
    }

    public void setSecondProgress(int secondProgress) {
        this.secondProgress = Math.max(0, secondProgress);
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setSecondBarColor(int color) {
        secondBarPaint.setColor(color);
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        updateStrokeWidths();
        // Before layout, getWidth and getHeight are 0, which gives empty bounds until
        // onSizeChanged recomputes them. After layout, recomputing here keeps the ring inside the
        // view when a stroke grows.
        updateBounds(getWidth(), getHeight());
        invalidate();
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        updateStrokeWidths();
        updateBounds(getWidth(), getHeight());
        invalidate();
    }

    public void setText(String text) {
        // Null becomes an empty string, so onDraw and fitTextToSize never see null.
        this.text = text != null ? text : "";
        invalidate();
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText != null ? titleText : "";
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTitleTextColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    public void setTitleTextSize(float size) {
        titlePaint.setTextSize(size);
        invalidate();
    }

    /**
     * Sizes the centre text for a dial of the given side in pixels, so that the widest time text
     * takes a fixed part of the space inside the rim (a smaller part on tablets).
     */
    public void fitTextToSize(int size, boolean isTablet) {
        // Remembered so that a later calculateTitleTextSizeToFit works from the same dial size.
        fittedSize = size;
        float ratio = isTablet ? TEXT_WIDTH_RATIO_TABLET : TEXT_WIDTH_RATIO_PHONE;
        // Example: a side of 200 with both strokes at 20 gives an inner diameter of 160. On a
        // phone, 0.6 of that leaves 96 pixels for the text.
        float available = innerDiameter(size) * ratio;
        // The choice goes by character count. Text longer than five characters is measured itself;
        // otherwise "00:00" sets the size, so shorter times do not make the digits grow.
        String sample = text.length() > SAMPLE_TEXT.length() ? text : SAMPLE_TEXT;
        // sizeToFit leaves textPaint at its probe size, and setting the result straight after
        // replaces that with the fitted size.
        textPaint.setTextSize(sizeToFit(textPaint, sample, available));
        invalidate();
    }

    /**
     * The title text size at which the given title fits under the text of a dial sized by the
     * last fitTextToSize call; it is never more than a fixed share of the text size. The size is
     * returned, not applied.
     */
    public float calculateTitleTextSizeToFit(String title, boolean isTablet) {
        // Falls back to the smaller side of the view when fitTextToSize was never called. Before
        // layout that is 0, and the cap is returned.
        int size = fittedSize > 0 ? fittedSize : Math.min(getWidth(), getHeight());
        // Example: a text size of 48 caps the title at 19.2.
        float maxSize = textPaint.getTextSize() * TITLE_TO_TEXT_MAX_RATIO;
        if (title == null || title.length() == 0 || size <= 0) {
            return maxSize;
        }
        float ratio = isTablet ? TITLE_WIDTH_RATIO_TABLET : TITLE_WIDTH_RATIO_PHONE;
        // A copy is measured because sizeToFit changes the paint's text size, and the live
        // titlePaint must keep its current size.
        Paint measurePaint = new Paint(titlePaint);
        return Math.min(maxSize, sizeToFit(measurePaint, title, innerDiameter(size) * ratio));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The wheel geometry depends on the new size, so it is recomputed before the next draw.
        updateBounds(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = wheelBounds.centerX();
        float centerY = wheelBounds.centerY();
        // Half the bounds width is the radius of the stroke centre line, and adding half the wider
        // stroke gives the outer edge. With a 200-pixel view and 20-pixel strokes, the bounds are
        // 180 wide, so the outer radius is 90 + 10 = 100.
        float outerRadius = wheelBounds.width() / 2f + Math.max(barWidth, rimWidth) / 2f;

        // Taking the rim width off the outer edge gives the rim's inner edge, 80 in that example,
        // so the fill stops where the rim begins. The radius is clamped at 0 when the strokes are
        // wider than the dial.
        canvas.drawCircle(centerX, centerY, Math.max(0, outerRadius - rimWidth), circlePaint);
        // Drawn before the bars so that they paint over it.
        canvas.drawArc(wheelBounds, 0, 360, false, rimPaint);

        int firstSweep = Math.min(progress, 360);
        if (firstSweep > 0) {
            // An angle of -90 is twelve o'clock in Canvas angles, and positive sweeps run
            // clockwise.
            canvas.drawArc(wheelBounds, -90, firstSweep, false, barPaint);
        }
        // Example: progress 300 and second progress 100 give a first sweep of 300 and a second
        // sweep of min(100, 60) = 60. The second bar starts at -90 + 300 = 210, right where the
        // first one ends.
        int secondSweep = Math.min(secondProgress, 360 - firstSweep);
        if (secondSweep > 0) {
            canvas.drawArc(wheelBounds, -90 + firstSweep, secondSweep, false, secondBarPaint);
        }

        // The text sits just above the centre and the title just below it.
        float textBaseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        if (titleText.length() > 0) {
            // Moving the text up by half the title size makes room for the title, so the pair
            // stays roughly centred.
            textBaseline -= titlePaint.getTextSize() / 2f;
        }
        canvas.drawText(text, centerX, textBaseline, textPaint);
        if (titleText.length() > 0) {
            // Adding the text's descent reaches the bottom of the text, and subtracting the
            // title's negative ascent drops to the title baseline, so the title's top touches the
            // text's bottom.
            canvas.drawText(titleText, centerX, textBaseline + textPaint.descent() - titlePaint.ascent(), titlePaint);
        }
    }

    /**
     * Both bars share barWidth, while the rim has its own width.
     */
    private void updateStrokeWidths() {
        barPaint.setStrokeWidth(barWidth);
        secondBarPaint.setStrokeWidth(barWidth);
        rimPaint.setStrokeWidth(rimWidth);
    }

    /**
     * The bars run along the middle of the rim, on the largest centred square that fits inside the
     * padding.
     */
    private void updateBounds(int width, int height) {
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();
        // The wheel is a square as wide as the smaller content side, centred along the longer
        // side.
        float side = Math.min(contentWidth, contentHeight);
        float halfStroke = Math.max(barWidth, rimWidth) / 2f;
        // Example: a 200 by 300 view with no padding and 20-pixel strokes gives side 200 and half
        // stroke 10. Left is 10 and top is 50 + 10 = 60, giving a 180 square whose stroke edges
        // fill 0..200 across and 50..250 down.
        float left = getPaddingLeft() + (contentWidth - side) / 2f + halfStroke;
        float top = getPaddingTop() + (contentHeight - side) / 2f + halfStroke;
        // Clamped so that padding or strokes larger than the view give an empty square rather than
        // inverted bounds.
        float inset = Math.max(0, side - 2 * halfStroke);
        wheelBounds.set(left, top, left + inset, top + inset);
    }

    private float innerDiameter(int size) {
        // Never below 1, so the width ratios never produce a zero or negative space for text.
        return Math.max(1, size - 2 * Math.max(barWidth, rimWidth));
    }

    /**
     * Text size at which the text is as wide as the available width.
     */
    private static float sizeToFit(Paint paint, String text, float availableWidth) {
        // Text width grows about linearly with size, so one measurement at a fixed probe size
        // scales to the target. A text 200 pixels wide at size 100 fits 96 pixels at 100 × 96 /
        // 200 = 48.
        final float probeSize = 100f;
        paint.setTextSize(probeSize);
        float width = paint.measureText(text);
        // Empty text measures 0, and the probe size is returned instead of dividing by zero.
        return width > 0 ? probeSize * availableWidth / width : probeSize;
    }
}
