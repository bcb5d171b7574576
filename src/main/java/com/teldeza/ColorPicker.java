/*
 * Draws a circular color swatch that shows a check mark when selected, and lays out a grid of
 * swatches from a color list. Every instance registers in one static list that works as a
 * single-choice group: a click unchecks every registered picker and then selects the clicked one.
 * getChosenColor reads the first selected picker back. createLayout clears that list, builds the
 * pickers row by row and falls back to selecting the first one.
 */
package com.teldeza;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ColorPicker extends View {

    private static final int SIZE = 48;

    // keep track of instances
    private static ArrayList<ColorPicker> pickers = new ArrayList<>();

    private boolean isSelected = false;

    // size and position
    private float radius;
    private float x, y;

    // colors
    private int color;
    private Paint picker;
    private Paint border;

    private Bitmap selected;

    public ColorPicker(Context context) {
        super(context);
        color = Helper.getPrimaryColor(context);
        init();
        pickers.add(this);
    }

    public ColorPicker(Context context, int color) {
        super(context);
        this.color = color;
        init();
        pickers.add(this);
    }

    private void init() {
        picker = new Paint(Paint.ANTI_ALIAS_FLAG);
        picker.setColor(color);
        picker.setStyle(Paint.Style.FILL);

        border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.BLACK);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2.0f);

        selected = Helper.vectorToBitmap(getContext(), R.drawable.ic_done_white_48dp);

        setOnClickListener();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is shrunk by 2 so the 2-pixel border stroke, centered on the circle's edge,
        // stays inside the view bounds.
        canvas.drawCircle(x, y, (radius - 2.0f), picker);
        canvas.drawCircle(x, y, (radius - 2.0f), border);

        if (isSelected) {
            canvas.drawBitmap(selected, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        double w = width - (double) (getPaddingLeft() + getPaddingRight());
        double h = height - (double) (getPaddingBottom() + getPaddingTop());

        x = (float) (w / 2);
        y = (float) (h / 2);
        // The circle fills the smaller of the padded width and height; for example, 96x80 with no
        // padding gives center (48, 40) and radius 40.
        radius = (float) Math.min(w / 2, h / 2);
    }

    private void setOnClickListener() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                uncheckPickers();
                setSelected(true);
            }
        });
    }

    @Override
    public void setSelected(boolean state) {
        isSelected = state;
        // postInvalidate only queues a redraw, so this also works off the UI thread;
        // super.setSelected is not called, so the View's own selected state is untouched.
        postInvalidate();
    }

    public int getColor() {

        return color;
    }

    public void addToLayout(int left, int top, RelativeLayout layout) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Helper.toPixel(SIZE, getResources()), Helper.toPixel(SIZE, getResources()));
        params.leftMargin = Helper.toPixel(left, getResources());
        params.topMargin = Helper.toPixel(top, getResources());
        layout.addView(this, params);
    }

    // AUX FUNCTIONS FOR CONVENIENCE
    public static void createLayout(Resources resources, Context context, RelativeLayout layout, int panelSize, ArrayList<Integer> colors, int selectedColor) {
        int numColors = colors.size();
        clearLayout();
        boolean isColorSelected = false;

        int i = 0;

        // create new ColorPickers and set their position in the layout
        float dpRatio = resources.getDisplayMetrics().density;
        // panelSize arrives in pixels and is converted to dp, so panelSize 600 at density 2.0
        // gives (599.5) / 2 = 299.75.
        float panelDpSize = (panelSize - 0.5f) / dpRatio;
        final int margin = 15;
        // Continuing the example, (int)(299.75 - 30) = 269 and 269 / 48 = 5 swatches per row; the
        // leftover 29.75 dp is split across the 4 gaps as 7.4375 dp each, and the same gap is used
        // between rows.
        int numColorsEachRow = ((int) (panelDpSize - (margin * 2)) / SIZE);
        float horizontalSpace = (panelDpSize - (numColorsEachRow * SIZE) - (margin * 2)) / (numColorsEachRow - 1);

        // Full rows are filled first: 12 colors at 5 per row give 2 rows, and the remaining 2 go
        // into a partial third row. i walks the color list across both loops.
        int numRow = numColors / numColorsEachRow;
        for (int row = 0; row < numRow; row++) {
            for (int col = 0; col < numColorsEachRow; col++) {
                ColorPicker picker = new ColorPicker(context, (int) colors.get(i));
                if (picker.getColor() == selectedColor) {
                    picker.setSelected(true);
                    isColorSelected = true;
                }

                // For example, column 1 of row 0 lands at left round(15 + 55.4375) = 70, top 15.
                picker.addToLayout(Math.round(margin + (col * (SIZE + horizontalSpace))), Math.round(margin + (row * (SIZE + horizontalSpace))), layout);
                i++;

            }
        }

        for (int col = 0; col < (numColors - (numRow * numColorsEachRow)); col++) {
            ColorPicker picker = new ColorPicker(context, (int) colors.get(i));
            if (picker.getColor() == selectedColor) {
                picker.setSelected(true);
                isColorSelected = true;
            }

            picker.addToLayout(Math.round(margin + (col * (SIZE + horizontalSpace))), Math.round(margin + (numRow * (SIZE + horizontalSpace))), layout);
            i++;

        }

        // select the first color when none matches
        if (!isColorSelected) {
            // If no color equals selectedColor, the first picker in the static list is selected;
            // if several match, each of them stays selected.
            pickers.get(0).setSelected(true);
        }
    }

    public static void clearLayout() {
        // Only the static registry is emptied; views already added to a layout are not removed
        // here.
        pickers.clear();
    }

    public static void uncheckPickers() {
        for (ColorPicker picker : pickers) {
            picker.setSelected(false);
        }
    }

    public static int getChosenColor() {
        for (ColorPicker picker : pickers) {
            if (picker.isSelected) {
                return picker.getColor();
            }
        }

        return 0;
    }
}
