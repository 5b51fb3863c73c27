/*
 * A vertical text wheel: data holds the texts, selected is the middle index, and offset is how far
 * in pixels the wheel is dragged from rest. onTouchEvent adds finger movement to offset and shifts
 * selected by whole rows once offset passes half a row. onDraw paints rows around the shifted
 * middle, with smaller grey text farther out. Release snaps offset to zero and reports the
 * selected text. setData and setSelected keep selected within the list.
 */
package cn.zaldarix.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of texts: the selected one in the middle, its neighbours above and below. Dragging turns
 * the wheel one row per row height; on release the text in the middle is reported.
 */
public class PickerView extends View {
    /**
     * Rows per view height; it also limits drawing to rows at most 3 from the middle (5 / 2 + 1).
     */
    private static final int VISIBLE_ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> data = new ArrayList<>();
    private int selected;
    private float lastY;
    /**
     * Pixels the middle row is drawn below its rest line: positive while dragging down, and kept
     * within half a row except at the ends of the list.
     */
    private float offset;
    private OnSelectListener listener;

    public interface OnSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setData(List<String> data) {
        // Copied, so later changes to the caller's list do not reach the view.
        this.data = new ArrayList<>(data);
        // Clamps the old index into the new list, and an empty list gives 0. Example: selected 7
        // with 5 new items gives 4.
        selected = Math.min(selected, Math.max(0, data.size() - 1));
        invalidate();
    }

    public void setSelected(int index) {
        // Out-of-range indices are ignored, and the listener is not called here.
        if (index >= 0 && index < data.size()) {
            selected = index;
            offset = 0;
            invalidate();
        }
    }

    /**
     * Before layout the height is 0, so 40 dp is used instead. Example: a height of 250 px gives
     * 50 px rows.
     */
    private float rowHeight() {
        return getHeight() > 0 ? getHeight() / (float) VISIBLE_ROWS
                : 40 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Returning true on down claims the gesture, so the move and up events arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Example with 50 px rows: a 70 px drag down passes 25, so selected drops by one
                // and offset becomes 20. At index 0 the loop stops and offset keeps growing.
                float row = rowHeight();
                // dragging down brings the earlier rows into the middle
                while (offset > row / 2 && selected > 0) {
                    selected--;
                    offset -= row;
                }
                while (offset < -row / 2 && selected < data.size() - 1) {
                    selected++;
                    offset += row;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release drops any partial row so the wheel rests on selected; a cancel reports
                // the text too.
                offset = 0;
                invalidate();
                if (listener != null && !data.isEmpty()) {
                    listener.onSelect(data.get(selected));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        float middle = getHeight() / 2f + offset;
        for (int i = 0; i < data.size(); i++) {
            int distance = Math.abs(i - selected);
            if (distance > VISIBLE_ROWS / 2 + 1) {
                continue;
            }
            // Distances 0 to 3 give scales 1, 0.75, 0.5 and 0.25; the 0.4 floor lifts the
            // outermost rows to 0.4 of half a row.
            float scale = 1f - 0.25f * distance;
            paint.setTextSize(row * 0.5f * Math.max(scale, 0.4f));
            paint.setColor(i == selected ? Color.BLACK : Color.GRAY);
            // Subtracting half of ascent plus descent centres the glyphs on the row line, since
            // ascent is negative.
            float y = middle + (i - selected) * row - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(data.get(i), getWidth() / 2f, y, paint);
        }
    }
}
