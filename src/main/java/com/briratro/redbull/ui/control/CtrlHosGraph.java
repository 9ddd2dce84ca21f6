/*
 * Custom view that paints a 24-hour chart: a grid of 24 hour columns by 4 rows, quarter-hour ticks
 * and hour labels underneath, and the data as a step line on top. setGraphDate hands in a list of
 * GraphData, and onDraw walks it in order. Each entry becomes a thick horizontal bar whose width
 * is its duration and whose row is its statusDY, joined to the next entry's row by a thin vertical
 * line.
 */
package com.briratro.redbull.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.briratro.redbull.R;
import com.briratro.redbull.logging.FMLogger;

import java.util.List;

import org.joda.time.DateTime;

public class CtrlHosGraph extends View {

    private static final int COLOR_ORANGE = 0xFFFF9900;
    private static final int COLOR_BLUE = 0xFF44A2E1;
    private static final int HOURS = 24;

    /**
     * Read from resources in the constructor. If that lookup throws, it stays 0, a fully
     * transparent colour, so the grid and labels do not show.
     */
    private int COLOR_GRID;

    private List<GraphData> graphDatas;

	public CtrlHosGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
        try {
            COLOR_GRID = getResources().getColor(R.color.statusLogGraphXYAxisTextColor);
        }catch(Exception e){
            FMLogger.getInstance().error("Exception caught",e);
        }
	}

	@Override
	protected void onDraw(Canvas canvas) {
        try {
            drawHosGraph(canvas);
        }catch (Exception e){
            FMLogger.getInstance().error("Exception caught",e);

        }
	}

	/**
	 * Only stores the list reference; nothing is redrawn until the view is invalidated.
	 */
	public void setGraphDate(List<GraphData> graphDatas) {
		this.graphDatas = graphDatas;
	}

	private void drawHosGraph(Canvas canvas) {
        // Sizes in dp are multiplied by density and rounded with +0.5. At density 2 the grid
        // stroke is 1.5 px, bars are 8.5 px and the label band yShift is 32.5 px.
        float scale = getResources().getDisplayMetrics().density;
        // Initial parameter
        float gridLineWidth = 0.5f * scale + 0.5f;
        float vLineWidth = 1.0f * scale + 0.5f;
        float hLineWidth = 4.0f * scale + 0.5f;
        float iGraphTop = getPaddingTop();
        float iGraphLeft = getPaddingLeft();
        // The right and bottom edges are pulled in by one grid stroke width, and the yShift band
        // under the grid holds the hour labels.
        float iGraphBottom = getHeight() - getPaddingBottom() - gridLineWidth;
        float iGraphRight = getWidth() - getPaddingRight() - gridLineWidth;

        float xShift = 0;
        float yShift = 16 * scale + 0.5f;

        float dx, dy, dX, dY;
        float dPosX, dPosY, dPosWidth, dDataBottom;
        String[] xLabel = new String[HOURS + 1];
        xLabel[0] = "M";
        xLabel[1] = "1";
        xLabel[2] = "2";
        xLabel[3] = "3";
        xLabel[4] = "4";
        xLabel[5] = "5";
        xLabel[6] = "6";
        xLabel[7] = "7";
        xLabel[8] = "8";
        xLabel[9] = "9";
        xLabel[10] = "10";
        xLabel[11] = "11";
        xLabel[12] = "N";
        xLabel[13] = "1";
        xLabel[14] = "2";
        xLabel[15] = "3";
        xLabel[16] = "4";
        xLabel[17] = "5";
        xLabel[18] = "6";
        xLabel[19] = "7";
        xLabel[20] = "8";
        xLabel[21] = "9";
        xLabel[22] = "10";
        xLabel[23] = "11";
        xLabel[24] = "M";

        TextPaint xLabelNPaint = new TextPaint();
        xLabelNPaint.setColor(COLOR_GRID);
        xLabelNPaint.setTextSize(12.0f * scale + 0.5f);
        TextPaint xLabelAPaint = new TextPaint();
        xLabelAPaint.setColor(COLOR_GRID);
        xLabelAPaint.setTextSize(12.0f * scale + 0.5f);

        // Start evaluation
        dX = ((iGraphRight - iGraphLeft - xShift) * 1.0f / HOURS);
        // dX is one hour's width and dx a quarter hour, so 480 px of plot width gives dX 20 and dx
        // 5. dY is a row height and dy a quarter of it, used for tick lengths.
        dx = dX / 4.0f;

        dY = (iGraphBottom - iGraphTop - yShift) / 4.0f;
        dy = dY / 4.0f;

        Paint gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(android.graphics.Paint.Style.STROKE);
        gridPaint.setColor(COLOR_GRID);
        gridPaint.setStrokeWidth(gridLineWidth);

        Paint hLinePaint = new Paint();
        hLinePaint.setAntiAlias(true);
        hLinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        hLinePaint.setStrokeWidth(hLineWidth);

        Paint vLinePaint = new Paint();
        vLinePaint.setAntiAlias(true);
        vLinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        vLinePaint.setColor(COLOR_BLUE);
        vLinePaint.setStrokeWidth(vLineWidth);

        canvas.drawLine(iGraphLeft + xShift, iGraphBottom - yShift, iGraphRight,
                iGraphBottom - yShift, gridPaint);

        for (int i = 0; i <= HOURS; i++) {
            canvas.drawLine(iGraphLeft + i * dX + xShift, iGraphBottom - yShift + 1,
                    iGraphLeft + i * dX + xShift, iGraphTop, gridPaint);
        }

        // There are three ticks per hour. (1 + (j + 1) % 2) gives lengths of 1, 2 and 1 times dy
        // for j = 1, 2, 3, so the half-hour tick is twice as long. Ticks rise from the two lowest
        // row lines and hang down from the two highest.
        int barNo = 3;
        float tickBaseY;
        for (int i = 0; i < HOURS; i++) {
            for (int j = 1; j <= barNo; j++) {
                // 0/1
                tickBaseY = iGraphBottom - yShift - dY * 0.0f;
                canvas.drawLine(iGraphLeft + i * dX + j * dx + xShift, tickBaseY, iGraphLeft + i * dX + j
                        * dx + xShift, tickBaseY - (1 + (j + 1) % 2) * dy, gridPaint);
                tickBaseY = iGraphBottom - yShift - dY * 1.0f;
                canvas.drawLine(iGraphLeft + i * dX + j * dx + xShift, tickBaseY, iGraphLeft + i * dX + j
                        * dx + xShift, tickBaseY - (1 + (j + 1) % 2) * dy, gridPaint);
                // 3/4
                tickBaseY = iGraphBottom - yShift - dY * 3.0f;
                canvas.drawLine(iGraphLeft + i * dX + j * dx + xShift, tickBaseY, iGraphLeft + i * dX + j
                        * dx + xShift, tickBaseY + (1 + (j + 1) % 2) * dy, gridPaint);
                tickBaseY = iGraphBottom - yShift - dY * 4.0f;
                canvas.drawLine(iGraphLeft + i * dX + j * dx + xShift, tickBaseY, iGraphLeft + i * dX + j
                        * dx + xShift, tickBaseY + (1 + (j + 1) % 2) * dy, gridPaint);
            }
        }

        canvas.drawLine(iGraphLeft + xShift, iGraphTop, iGraphLeft + xShift, iGraphBottom - yShift,
                gridPaint);
        canvas.drawLine(iGraphRight, iGraphTop, iGraphRight, iGraphBottom - yShift, gridPaint);

        for (int i = 0; i <= 4; i++) {
            canvas.drawLine(iGraphLeft + xShift, iGraphTop + i * dY, iGraphRight, iGraphTop + i
                    * dY, gridPaint);
        }

        // Draw X axis label
        int iTxtSize = 4;
        xShift = 0;
        float iTxtShift;
        for (int i = 0; i <= HOURS; i++) {

            // Each label is pulled left toward its gridline: by 4 px for indexes above 9 and by 2
            // px for the rest, since iTxtSize / 2 is integer division. Baselines sit at
            // iGraphBottom, inside the label band.
            iTxtShift = i * dX + xShift - (i > 9 ? iTxtSize : iTxtSize / 2);

            if (i == 0 || i == 12 || i == HOURS) {
                canvas.drawText(xLabel[i], iTxtShift + iGraphLeft, iGraphBottom, xLabelNPaint);
            } else {
                canvas.drawText(xLabel[i], iTxtShift + iGraphLeft, iGraphBottom, xLabelAPaint);
            }
        }

        // Start drawing
        xShift += iGraphLeft;
        dPosX = xShift;
        // dDataBottom is the middle of the bottom row, so statusDY 0 draws centred in that row and
        // statusDY 3 centred in the top row.
        dDataBottom = iGraphBottom - yShift - dY / 2.0f;
        if (graphDatas != null) {
            // Entries are laid end to end from the left edge, so list order sets their position on
            // the chart. Durations that sum past 24 hours run beyond the right border.
            for (int i = 0; i < graphDatas.size(); i++) {
                GraphData graphData = graphDatas.get(i);
                // Converts the duration to pixels: 5,400,000 ms (1.5 h) with dX 20 gives 30 px.
                dPosWidth = (graphData.getTimeInMillis() * dX) / 1000.0f / 60.0f / 60.0f;
                dPosY = dDataBottom - graphData.getStatusDY() * dY;

                float xStart = dPosX;
                float yEnd = dPosY;
                float yStart = dPosY;
                float xEnd = dPosX + dPosWidth;
                float vGapFix = 0.5F;

                // A statusDY of -1 draws neither a bar nor a connector, but dPosX still advances
                // by that entry's duration.
                if (graphData.getStatusDY() != -1) {
                    if (graphData.isUseOrangeColor()) {
                        hLinePaint.setColor(COLOR_ORANGE);
                    } else {
                        hLinePaint.setColor(COLOR_BLUE);
                    }
                    canvas.drawLine(xStart, yStart, xEnd + vGapFix, yEnd, hLinePaint);
                }

                if (i < graphDatas.size() - 1) {
                    GraphData nextGraphData = graphDatas.get(i + 1);
                    // The connector runs at this entry's end, from its row to the next entry's
                    // row; the last entry gets none.
                    yEnd = dDataBottom - nextGraphData.getStatusDY() * dY;

                    if (graphData.getStatusDY() != -1) {
                        canvas.drawLine(xEnd, yStart, xEnd, yEnd, vLinePaint);
                    }
                }

                dPosX += dPosWidth;
            }
        }
	}

	public List<GraphData> getGraphDatas() {
		return graphDatas;
	}

	/**
	 * One chart segment. statusDY selects the row, timeInMillis is the segment's length in
	 * milliseconds as drawHosGraph uses it, and useOrangeColor draws the bar orange instead of
	 * blue.
	 */
	public static class GraphData {

		private int statusDY;
		private long timeInMillis;
		private boolean useOrangeColor;

		public int getStatusDY() {
			return statusDY;
		}

		public void setStatusDY(int statusDY) {
			this.statusDY = statusDY;
		}

		public long getTimeInMillis() {
			return timeInMillis;
		}

		public void setTimeInMillis(long timeInMillis) {
			this.timeInMillis = timeInMillis;
		}

		public boolean isUseOrangeColor() {
			return useOrangeColor;
		}

		public void setUseOrangeColor(boolean useOrangeColor) {
			this.useOrangeColor = useOrangeColor;
		}

		@Override
		public String toString() {
			return "StatusDY:" + statusDY + "Time:" + new DateTime(timeInMillis);
		}

	}
}
