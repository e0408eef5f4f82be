/*
 * A bottom navigation tab that inflates its own icon, label, dot marker and count badge, and
 * switches icon and label colour when its selection state changes. setIconsAndText must run before
 * setSelectedState, because selection only applies the resource ids stored earlier.
 */
package com.cynonex.MobileKTV.view.bottomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.Common.utils.NumberFormatUtils;
import com.cynonex.duochang.phone.R;

public class BottomTabView extends FrameLayout{
	
	/**
	 * Mirrors the last value passed to setSelectedState; tabIndex is only stored here for callers
	 * to read back.
	 */
	private boolean selected = false;
	private int tabIndex = 0;
	private ImageView centerImageView = null;
	/**
	 * Both resource ids stay 0 until setIconsAndText sets them.
	 */
	private int unselectedImageRes = 0;
	private int selectedImageRes = 0;
	private View tipView = null;
	private TextView numView = null;
	private TextView tabTextView = null;

	public BottomTabView( Context context ) {
		super( context );
		initView( context );
	}

	public BottomTabView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initView( context );
	}

	public BottomTabView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		initView( context );
	}
	
	/**
	 * The dot and the count badge are never shown together: showing the dot hides the badge.
	 */
	public void showTip() {
		tipView.setVisibility( View.VISIBLE );
		numView.setVisibility( View.INVISIBLE );
	}
	
	/**
	 * Any count of zero or below hides the badge; a positive count is shown as text from
	 * NumberFormatUtils.formatCount.
	 */
	public void showNum( int num ) {
		tipView.setVisibility( View.INVISIBLE );
		
		if ( num > 0 ) {
			numView.setVisibility( View.VISIBLE );
			
			String numStr = NumberFormatUtils.formatCount( num );
			numView.setText( numStr );
		} else {
			numView.setVisibility( View.INVISIBLE );
		}
	}
	
	public void setIconsAndText( int unselectedImgRes, int selectedImgRes, int textRes ) {
		this.unselectedImageRes = unselectedImgRes;
		this.selectedImageRes = selectedImgRes;
		tabTextView.setText( textRes );
	}
	
	/**
	 * Each constructor calls this. Inflating with this view as root attaches the layout's children
	 * here, so the lookups below find them, and every other method depends on these fields being
	 * set.
	 */
	protected void initView( Context context ) {
		LayoutInflater.from( context ).inflate( R.layout.bottom_tab_layout, this );
		
		centerImageView = ( ImageView )findViewById( R.id.center_imageview );
		tabTextView = ( TextView )findViewById( R.id.tab_text );
		tipView = findViewById( R.id.tip_view );
		numView = ( TextView )findViewById( R.id.num_view );
	}
	
	/**
	 * Leaves the count badge as it is.
	 */
	public void hideTip() {
		tipView.setVisibility( View.INVISIBLE );
	}
	
	public void clearNum() {
		numView.setText( "" );
		numView.setVisibility( View.INVISIBLE );
	}
	
	public boolean getSelectedState() {
		return selected;
	}
	
	public int getTabIndex() {
		return tabIndex;
	}
	
	/**
	 * Picks both the icon and the label colour from the new state, so calling it again refreshes
	 * the tab.
	 */
	public void setSelectedState( boolean select ) {
		selected = select;
		if ( selected ) {
			centerImageView.setImageResource( selectedImageRes );
			this.tabTextView.setTextColor( this.getResources().getColor( R.color.color_highlight ) );
		} else {
			centerImageView.setImageResource( unselectedImageRes );
			this.tabTextView.setTextColor( this.getResources().getColor( R.color.white_secondly ) );
		}
	}
	
	public void setTabIndex( int tabIndex ) {
		this.tabIndex = tabIndex;
	}

}
