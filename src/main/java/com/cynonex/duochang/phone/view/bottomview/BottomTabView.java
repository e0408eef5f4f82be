/*
 * A bottom-bar tab made of an icon, a title, a dot tip and a number badge, all inflated from one
 * layout by each constructor. The two icon resources are only stored by setIconsAndTitle and are
 * shown when setSelectedState runs, which also switches the title colour. That means
 * setIconsAndTitle must come before the first setSelectedState, or image resource 0 is applied.
 * showTip and setNumber each hide the other marker, so at most one of the tip and the badge is
 * visible after either call. The tab index is only stored for callers to read back.
 */
package com.cynonex.duochang.phone.view.bottomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.duochang.phone.R;

public class BottomTabView extends FrameLayout {
    private boolean  selected        = false;
    private int      tabIndex        = 0;
    private ImageView centerImageView = null ;
    /**
     * Resource ids for the two icon states, 0 until setIconsAndTitle stores them; setSelectedState
     * chooses between them.
     */
    private int      normalIconRes   = 0;
    private int      selectedIconRes = 0;
    private View     tipView         = null;
    private TextView numView         = null ;
    private TextView tabTextView     = null;


    public BottomTabView( Context context ) {
        super(context);
        initViews(context);
    }

    /**
     * Empties and hides the badge but leaves the tip's visibility unchanged.
     */
    public void clearNum() {
        numView.setText("");
        numView.setVisibility(View.INVISIBLE);
    }

    public void hideTip() {
        tipView.setVisibility(View.INVISIBLE);
    }


    /**
     * Inflates with this view as the root, so the layout's children attach directly to the tab.
     * All four view fields are assigned here and the other methods use them without null checks,
     * so the layout must contain every id looked up below.
     */
    protected void initViews( Context context ) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.bottom_tab_layout,
                         this);
        centerImageView = (ImageView) findViewById(R.id.center_imageview);
        tabTextView = (TextView) findViewById(R.id.tab_text);
        tipView = findViewById(R.id.tip_view);
        numView = (TextView) findViewById(R.id.num_view);
    }

    public void setIconsAndTitle( int normalIconRes , int selectedIconRes , int titleRes ) {
        this.normalIconRes = normalIconRes;
        this.selectedIconRes = selectedIconRes;
        tabTextView.setText(titleRes);
    }

    /**
     * Hides the tip before deciding on the badge. For example, 5 shows the badge with
     * StringUtils.formatNumber(5). Zero or a negative number hides the badge but keeps its old
     * text.
     */
    public void setNumber( int num ) {
        tipView.setVisibility(View.INVISIBLE);
        if (num > 0) {
            numView.setVisibility(View.VISIBLE);
            numView.setText(StringUtils.formatNumber(num));
        }
        else {
            numView.setVisibility(View.INVISIBLE);
        }
    }

    public void showTip() {
        tipView.setVisibility(View.VISIBLE);
        numView.setVisibility(View.INVISIBLE);
    }


    public boolean getSelectedState() {
        return selected ;
    }


    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Sets both the icon and the title colour from the stored flag, so calling it again with the
     * same value reapplies the state.
     */
    public void setSelectedState( boolean selected ) {
        this.selected = selected ;
        if (selected) {
            centerImageView.setImageResource(selectedIconRes);
            tabTextView.setTextColor(getResources().getColor(R.color.color_highlight));
        }
        else {
            centerImageView.setImageResource(normalIconRes);
            tabTextView.setTextColor(getResources().getColor(R.color.white_secondly));
        }
    }


    public void setTabIndex( int index ) {
        tabIndex = index;
    }

    public BottomTabView( Context context , AttributeSet attrs ) {
        super(context, attrs);
        initViews(context);
    }

    public BottomTabView( Context context , AttributeSet attrs , int defStyle ) {
        super(context, attrs, defStyle);
        initViews(context);
    }
}
