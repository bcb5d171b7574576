/*
 * Lets the user pick the background color and one of three shapes for the controller being edited
 * in the hosting ControllerSettingActivity. Each choice is written straight into that activity's
 * button. onCreateView draws the color swatch and the shape options from the button's current
 * state. Tapping the swatch opens the activity's color picker with listener, and the shape views
 * share the radio handler, which uses codes 1 rectangle, 2 rounded and 3 oval. Both callbacks use
 * parent and layout, which are only assigned in onCreateView.
 */
package com.teldeza.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teldeza.Activities.ControllerSettingActivity;
import com.teldeza.Controllers.ShapeChangeable;
import com.teldeza.Helper;
import com.teldeza.Listeners.ColorChangeListener;
import com.teldeza.R;

public class ColorSettingFragment extends Fragment {
    ControllerSettingActivity parent;
    LinearLayout layout;
    View rectangle, rounded, oval;

    /**
     * Passed to showColorPicker. A chosen color goes to the button and also redraws the swatch
     * circle, so the preview matches the button without rebuilding the view.
     */
    ColorChangeListener listener = new ColorChangeListener() {
        @Override
        public void chooseColor(int color) {
            parent.button.setBackgroundColor(color);
            layout.findViewById(R.id.chosenColor).setBackground(Helper.colorCircle(color));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (LinearLayout) inflater.inflate(R.layout.fragment_color_setting, container, false);
        // The hosting activity must be a ControllerSettingActivity or this cast throws.
        parent = (ControllerSettingActivity) getActivity();
        View chosenColor = layout.findViewById(R.id.chosenColor);

        chosenColor.setBackground(Helper.colorCircle(parent
                .button.getState().getBack_color()));
        chosenColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.showColorPicker(listener,
                        parent.button.getState().getBack_color());
            }
        });

        boolean isRectangleSelected = false;
        boolean isRoundedSelected = false;
        boolean isOvalSelected = false;

        // The button must implement ShapeChangeable. A code outside 1 to 3 matches no case, so all
        // three options start unselected.
        switch(((ShapeChangeable)parent.button).getShape()){
            case 1: isRectangleSelected = true;
                break;
            case 2: isRoundedSelected = true;
                break;
            case 3: isOvalSelected = true;
                break;
        }

        rectangle = layout.findViewById(R.id.rectangle);
        // The last argument is the same code that radio passes to setShape, which pairs each
        // view's drawable with its shape.
        rectangle.setBackground(Helper.shapeSelected(getResources(), isRectangleSelected, 1));
        rectangle.setOnClickListener(radio);

        rounded = layout.findViewById(R.id.rounded);
        rounded.setBackground(Helper.shapeSelected(getResources(), isRoundedSelected, 2));
        rounded.setOnClickListener(radio);

        oval = layout.findViewById(R.id.oval);
        oval.setBackground(Helper.shapeSelected(getResources(), isOvalSelected, 3));
        oval.setOnClickListener(radio);


        return layout;
    }

    /**
     * All three backgrounds are redrawn, not just the tapped one, so the old highlight is cleared.
     * For example, tapping oval sets shape 3 and leaves only the oval drawn selected. An id
     * matching no case leaves the shape unchanged and draws all three unselected.
     */
    View.OnClickListener radio = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            boolean isRectangleSelected = false;
            boolean isRoundedSelected = false;
            boolean isOvalSelected = false;

            switch(view.getId()){
                case R.id.rectangle:
                    ((ShapeChangeable)parent.button).setShape(1);
                    isRectangleSelected = true;
                    break;
                case R.id.oval:
                    ((ShapeChangeable)parent.button).setShape(3);
                    isOvalSelected = true;
                    break;
                case R.id.rounded:
                    ((ShapeChangeable)parent.button).setShape(2);
                    isRoundedSelected = true;
                    break;
            }

            rectangle.setBackground(Helper.shapeSelected(getResources(), isRectangleSelected, 1));
            rounded.setBackground(Helper.shapeSelected(getResources(), isRoundedSelected, 2));
            oval.setBackground(Helper.shapeSelected(getResources(), isOvalSelected, 3));

        }
    };
}
