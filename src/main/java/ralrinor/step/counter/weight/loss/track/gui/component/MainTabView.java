/*
 * Colours a tab from two inputs, the skin index and the selected flag, and recomputes every colour
 * whenever either setter changes one of them.
 */
package ralrinor.step.counter.weight.loss.track.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ralrinor.step.counter.weight.loss.track.R;

/**
 * One of the Day, Week and Month tabs. The selected tab is filled; skin 12 (the light skin) draws
 * in blue where the others draw in white.
 */
public class MainTabView extends AppCompatTextView {

    private int skinIndex;
    private boolean tabSelected;

    public MainTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The fields are still 0 and false here, so a new tab starts unselected with the non-12
        // colours.
        applyColors();
    }

    public void setSkin(int skinIndex) {
        this.skinIndex = skinIndex;
        applyColors();
    }

    public void setTabSelected(boolean selected) {
        this.tabSelected = selected;
        // Also sets the view's own selected state, which drawable state lists and accessibility
        // read.
        setSelected(selected);
        applyColors();
    }

    private void applyColors() {
        int themeColor = ContextCompat.getColor(getContext(), skinIndex == 12 ? R.color.blue : R.color.white);
        if (tabSelected) {
            // When selected under skin 12, the tab inverts to a blue fill with white text. Other
            // skins use the screen_tab_selected colour pair.
            setBackgroundColor(skinIndex == 12 ? themeColor
                    : ContextCompat.getColor(getContext(), R.color.screen_tab_selected));
            setTextColor(skinIndex == 12 ? ContextCompat.getColor(getContext(), R.color.white)
                    : ContextCompat.getColor(getContext(), R.color.screen_tab_selected_text));
        } else {
            // Unselected tabs share one background on all skins; only the text takes the skin
            // colour.
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.screen_tab_unselected));
            setTextColor(themeColor);
        }
    }
}
