/*
 * Holds the look of table cells: background drawables for the normal, highlighted, selected and
 * disabled states, the cell height, cell margin, left indent, and the delete and delete-confirm
 * icons. A shared instance is built on first use of getInstance from the context in ContextHolder,
 * and the constructor fills in a default height and the two delete icons. Setters ending in Res
 * load a resource through loadDrawable, and the other drawable setters pass the object through
 * resolveDrawable. The background and icon getters also run the stored value through
 * resolveDrawable before returning it. copyFrom lets one style take over another's values.
 */
package com.cynonex.EvUIKit.res.style;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.R;
import com.cynonex.EvUtils.ContextHolder;

public class EvStyleTableView extends BaseStyle {
	
	/**
	 * Created lazily by getInstance and reused by every later call.
	 */
	private static EvStyleTableView instance = null;
	
	private Drawable normalBackground = null;
	private Drawable highlightedBackground = null;
	private Drawable selectedBackground = null;
	
	private Drawable disabledBackground = null;
	
	private int cellHeight = 0;
	private Margins cellMargin = Margins.ZERO;
	private Drawable deleteIcon = null;
	private Drawable deleteConfirmIcon = null;
	
	private int indent = 0;
	
	public EvStyleTableView(Context context) {
		super(context);
		// 48 dp converted to pixels and truncated, e.g. density 1.5 gives 72 and density 2.0 gives
		// 96.
		setCellHeight((int) (DisplayUtils.getDensity() * 48.0F));
		setDeleteIconRes(R.drawable.ev_style_tableview_cell_editmode_delete);
		setDeleteConfirmIconRes(R.drawable.ev_style_tableview_cell_editmode_delete_confirm);
	}
	
	/**
	 * The first call fixes the context used for the shared style, so ContextHolder must already
	 * hold one.
	 */
	public static EvStyleTableView getInstance() {
		if (instance == null) {
			instance = new EvStyleTableView(ContextHolder.getContext());
		}
		return instance;
	}
	
	public void setDeleteIcon(Drawable icon) {
		deleteIcon = resolveDrawable(icon);
	}
	
	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}
	
	/**
	 * Negative indents clamp to zero, e.g. -10 is stored as 0 and 16 stays 16.
	 */
	public void setIndent(int leftindent) {
		if (leftindent < 0) {
			this.indent = 0;
		} else {
			this.indent = leftindent;
		}
	}
	
	@Override
	public void copyFrom(BaseStyle srcStyle) {
		super.copyFrom(srcStyle);
		// When the source is some other BaseStyle, only the base fields from super.copyFrom are
		// taken, and the table fields here keep their values.
		if (!(srcStyle instanceof EvStyleTableView)) {
			return;
		}
		EvStyleTableView src = (EvStyleTableView) srcStyle;
		// Plain reference assignment, so both styles end up sharing the same Drawable and Margins
		// objects.
		this.normalBackground = src.normalBackground;
		this.highlightedBackground = src.highlightedBackground;
		this.selectedBackground = src.selectedBackground;
		this.disabledBackground = src.disabledBackground;
		this.deleteIcon = src.deleteIcon;
		this.deleteConfirmIcon = src.deleteConfirmIcon;
		this.cellHeight = src.cellHeight;
		this.cellMargin = src.cellMargin;
		this.indent = src.indent;
	}
	
	public Margins getCellMargin() {
		return cellMargin;
	}
	
	public Drawable getSelectedBackground() {
		return resolveDrawable(this.selectedBackground);
	}

	public Drawable getHighlightedBackground() {
		return resolveDrawable(this.highlightedBackground);
	}
	
	public Drawable getDisabledBackground() {
		return resolveDrawable(this.disabledBackground);
	}	

	public Drawable getNormalBackground() {
		return resolveDrawable(this.normalBackground);
	}

	public Drawable getDeleteConfirmIcon() {
		return resolveDrawable(this.deleteConfirmIcon);
	}

	public Drawable getDeleteIcon() {
		return resolveDrawable(this.deleteIcon);
	}

	public int getCellHeight() {
		return cellHeight;
	}
	
	public int getIndent() {
		return indent;
	}
	
	public void setCellMargin(Margins cellMargin) {
		// A null argument is replaced by a new Margins, so this setter never stores null.
		if (cellMargin == null) {
			this.cellMargin = new Margins();
		} else {
			this.cellMargin = cellMargin;
		}
	}
	
	public void setSelectedBackgroundRes(int selectedBg) { 
		this.selectedBackground = loadDrawable(selectedBg); 
	}
	
	public void setSelectedBackground(Drawable selectedBg) { 
		this.selectedBackground = resolveDrawable(selectedBg); 
	}

	public void setHighlightedBackgroundRes(int highlightedBg) { 
		this.highlightedBackground = loadDrawable(highlightedBg); 
	}
	
	public void setHighlightedBackground(Drawable highlightedBg) { 
		this.highlightedBackground = resolveDrawable(highlightedBg); 
	}
	
	public void setDisabledBackgroundRes(int disabledBg) { 
		this.disabledBackground = loadDrawable(disabledBg);
	}
	
	public void setDisabledBackground(Drawable disabledBg) { 
		this.disabledBackground = resolveDrawable(disabledBg);
	}
	

	public void setNormalBackgroundRes(int normalBg) { 
		this.normalBackground = loadDrawable(normalBg); 
	}
	
	public void setNormalBackground(Drawable normalBg) { 
		this.normalBackground = resolveDrawable(normalBg); 
	}

	public void setDeleteConfirmIconRes(int deleteConfirmIcon) { 
		this.deleteConfirmIcon =  loadDrawable(deleteConfirmIcon);
	}
	
	public void setDeleteConfirmIcon(Drawable deleteConfirmIcon) { 
		this.deleteConfirmIcon =  resolveDrawable(deleteConfirmIcon);
	}

	public void setDeleteIconRes(int deleteIcon) { 
		this.deleteIcon =  loadDrawable(deleteIcon);
	}
}
