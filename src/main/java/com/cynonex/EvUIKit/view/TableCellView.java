/*
 * Builds a table row as a FrameLayout holding a vertical rootLayout: top expand slot, the
 * horizontal row, then the bottom expand slot, with optional background and foreground views
 * stacked around it. The table writes the public position, size and margin fields directly, then
 * binds content through the slot setters, which swap default views for custom ones via replaceSlot
 * and detach. onMeasure re-applies margins and icon visibility and lays out the labels in one or
 * two lines on every pass, so field changes take effect on the next layout. Clicks, long presses,
 * selection changes and delete taps go to listeners with the current section and row.
 */
package com.cynonex.EvUIKit.view;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.res.style.StyleManager;

import java.lang.ref.WeakReference;

/**
 * A row of an EvTableView, laid out like an iOS table cell:
 * <pre>
 *              [ expand view top                                            ]
 * [expand left][icon][ main label / sub label (centre)][accessory][delete][expand right]
 *              [ expand view bottom                                         ]
 * </pre>
 * Any slot can be replaced by a custom view. The table sets its position (section, row), its
 * size, margin and the background for its place in the section, and listens to its clicks, long
 * presses and the delete button of the edit mode.
 */
public class TableCellView extends FrameLayout {

    /**
     * None hides the delete button; Delete shows it enabled; DeleteDisabled shows it but disabled,
     * and onDeleteClicked ignores it too.
     */
    public enum EditState {
        None, Delete, DeleteDisabled
    }

    public interface OnCellClickListener {
        void onCellClick(TableCellView cell, int section, int row);
    }

    public interface OnCellLongPressListener {
        void onCellLongPress(TableCellView cell, int section, int row);
    }

    /**
     * Called only when the selected state actually flips through setSelected; reset clears
     * selection without calling it.
     */
    public interface OnCellSelectionChangedListener {
        void onCellSelectionChanged(TableCellView cell, int section, int row);
    }

    /**
     * Called on the second tap when a confirm icon is set, otherwise on the first tap, and only in
     * the Delete state.
     */
    public interface OnDeleteButtonListener {
        void onDeleteButtonClick(TableCellView cell, int section, int row);
    }

    // Set by the table for every bind.
    public int section = -1;
    public int row = -1;
    public int width = 0;
    /**
     * Applied as the minimum height in onMeasure; 0 sets no minimum and the content decides the
     * height.
     */
    public int rowHeight = 0;
    /**
     * Margin around rootLayout taken from the table style; cellMarginOverride wins over it, and a
     * null value counts as zero in applyMargins.
     */
    public Margins cellMargin = Margins.ZERO;
    /**
     * The one- and two-argument constructors leave it at -1.
     */
    public int reuseKey = -1;
    /**
     * Weak, so the cell does not keep its table reachable; getTableView gives null when it is
     * unset or the table was collected.
     */
    public WeakReference<EvTableView> tableViewRef = null;

    private OnCellClickListener onCellClickListener = null;
    private OnCellLongPressListener onCellLongPressListener = null;
    private OnCellSelectionChangedListener onCellSelectionChangedListener = null;
    private OnDeleteButtonListener onDeleteButtonListener = null;

    /**
     * cellBackgroundImage wins over tableBackgroundImage in refreshSelection; with both null the
     * cell has no background.
     */
    private Drawable cellBackgroundImage = null;
    private Drawable tableBackgroundImage = null;
    /**
     * Gates both the click and long-press listeners; setCellClickable also sets the View's own
     * clickable flags to match.
     */
    private boolean cellClickable = true;
    /**
     * Read only in setPressed, which drops the pressed state while it is false.
     */
    private boolean highlightable = true;

    private EditState editState = EditState.None;
    private Drawable deleteIcon = null;
    private Drawable deleteConfirmIcon = null;
    /**
     * Set by the first delete tap when a confirm icon exists; cleared by the second tap, by
     * setEditState and by reset.
     */
    private boolean deleteConfirming = false;

    /**
     * Becomes the padding of rowLayout, so it insets the icon-to-expand-right row but not the top
     * and bottom expand views; defaults to 10 dp left and right.
     */
    private Margins contentMargin;
    private Margins expandViewMargin = Margins.ZERO;
    /**
     * Null means cellMargin is used.
     */
    private Margins cellMarginOverride = null;
    /**
     * Width and height of the square iconContainer; defaults to 36 dp.
     */
    private int iconSize;
    private boolean iconViewReserveSpace = false;
    private boolean iconViewAutoHide = true;
    private boolean iconMaskWithRoundedRect = false;

    private View customBackgroundView = null;
    private View customForegroundView = null;
    private View customContentView = null;

    /**
     * rootLayout stacks expand top, the row and expand bottom; a custom content view goes right
     * after the row; its layout margins carry the cell margin.
     */
    private final LinearLayout rootLayout;
    private final FrameLayout expandTopContainer;
    private final FrameLayout expandBottomContainer;
    /**
     * Children in screen order: expand left, icon, centre, accessory, delete button, expand right,
     * because of the order they are added in the constructor.
     */
    private final LinearLayout rowLayout;
    private final FrameLayout expandLeftContainer;
    private final FrameLayout iconContainer;
    private final FrameLayout centerContainer;
    private final FrameLayout accessoryContainer;
    private final FrameLayout expandRightContainer;

    /**
     * An EvButton used only to show an icon: no background, no padding and not clickable.
     */
    private final EvButton iconView;
    private final TextView centerMainLabel;
    private final TextView centerSubLabel;
    private final EvButton accessoryView;
    private final EvButton deleteButton;

    /**
     * Each custom slot view is null while the slot shows its default view.
     */
    private View customIconView = null;
    private View customCenterMainLabel = null;
    private View customCenterSubLabel = null;
    private View customAccessoryView = null;

    public TableCellView(Context context) {
        this(context, -1);
    }

    /**
     * The attributes are not read; this goes to the main constructor with reuseKey -1 like the
     * one-argument form.
     */
    public TableCellView(Context context, AttributeSet attrs) {
        this(context, -1);
    }

    /**
     * Builds the whole view tree once; reuse changes content and fields, not structure.
     */
    public TableCellView(Context context, int reuseKey) {
        super(context);
        this.reuseKey = reuseKey;

        float density = DisplayUtils.getDensity();
        // 10 dp in pixels, e.g. density 2 gives 20 px; used for the content margin's sides and the
        // gap left of the labels.
        int padding = (int) (10 * density);
        contentMargin = new Margins(padding, 0, padding, 0);
        // 36 dp, e.g. density 3 gives 108 px.
        iconSize = (int) (36 * density);

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        addView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        expandTopContainer = new FrameLayout(context);
        rootLayout.addView(expandTopContainer, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Vertically centres icon, labels, accessory and delete button within the row's height.
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.addView(rowLayout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        expandBottomContainer = new FrameLayout(context);
        rootLayout.addView(expandBottomContainer, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        expandLeftContainer = new FrameLayout(context);
        rowLayout.addView(expandLeftContainer, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        iconContainer = new FrameLayout(context);
        rowLayout.addView(iconContainer, new LinearLayout.LayoutParams(iconSize, iconSize));
        iconView = new EvButton(context);
        // With no background, updateIconVisibility treats the slot as empty until an icon or
        // background is set on it.
        iconView.setBackgroundDrawable(null);
        iconView.setPadding(0, 0, 0, 0);
        // Not clickable, so a tap on the icon is not consumed by it and reaches the cell's own
        // click handling.
        iconView.setClickable(false);
        iconContainer.addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        centerContainer = new FrameLayout(context);
        // Width 0 with weight 1 gives the centre all width the other slots leave, so long text
        // ellipsizes instead of pushing the accessory out.
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        centerParams.leftMargin = padding;
        rowLayout.addView(centerContainer, centerParams);
        centerMainLabel = new TextView(context);
        centerMainLabel.setSingleLine(true);
        centerMainLabel.setEllipsize(TextUtils.TruncateAt.END);
        // setTextSize(float) takes sp, matching StyleManager's text sizes.
        centerMainLabel.setTextSize(StyleManager.getInstance().mainTextSize);
        centerMainLabel.setTextColor(0xFF333333);
        // Centre gravity is only the start value; onMeasure sets it on every pass.
        centerContainer.addView(centerMainLabel, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        centerSubLabel = new TextView(context);
        centerSubLabel.setSingleLine(true);
        centerSubLabel.setEllipsize(TextUtils.TruncateAt.END);
        centerSubLabel.setTextSize(StyleManager.getInstance().defaultTextSize);
        centerSubLabel.setTextColor(0xFF999999);
        // Hidden by default, which makes onMeasure use the one-line layout.
        centerSubLabel.setVisibility(GONE);
        centerContainer.addView(centerSubLabel, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        accessoryContainer = new FrameLayout(context);
        rowLayout.addView(accessoryContainer, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        accessoryView = new EvButton(context);
        accessoryView.setBackgroundDrawable(null);
        // Hidden until the caller shows it; setCustomAccessoryView restores this visibility.
        accessoryView.setVisibility(GONE);
        accessoryContainer.addView(accessoryView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        deleteButton = new EvButton(context);
        deleteButton.setBackgroundDrawable(null);
        deleteButton.setVisibility(GONE);
        // Every tap goes through onDeleteClicked, which applies the edit state and the two-tap
        // confirm.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });
        rowLayout.addView(deleteButton, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        expandRightContainer = new FrameLayout(context);
        rowLayout.addView(expandRightContainer, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Reads section and row when the click happens, so a reused cell reports its current
        // position; nothing is reported while cellClickable is false or no listener is set.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cellClickable && null != onCellClickListener) {
                    onCellClickListener.onCellClick(TableCellView.this, section, row);
                }
            }
        });
        // Returning false when no listener took the long press lets Android still deliver the
        // normal click when the finger lifts.
        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (cellClickable && null != onCellLongPressListener) {
                    onCellLongPressListener.onCellLongPress(TableCellView.this, section, row);
                    return true;
                }
                return false;
            }
        });

        // Applies the start state before the first measure; with no icon, no reserved space and
        // auto-hide on, the icon slot starts out GONE.
        applyMargins();
        updateIconVisibility();
    }

    // MARK: position and table

    public int getSection() {
        return section;
    }

    public int getRow() {
        return row;
    }

    public EvTableView getTableView() {
        // Null when the table never set the reference or the table was collected.
        return tableViewRef == null ? null : tableViewRef.get();
    }

    /** Clears what belongs to the row the cell showed, before the table reuses it. */
    public void reset() {
        section = -1;
        row = -1;
        deleteConfirming = false;
        // Calls super, skipping the override, so clearing selection during reuse fires no
        // selection callback for a row the cell no longer shows.
        super.setSelected(false);
        // Goes through the override, though false passes unchanged.
        setPressed(false);
        refreshSelection();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set here rather than in the table so rowHeight changes written to the field apply at the
        // next measure.
        setMinimumHeight(rowHeight);
        // Re-run on every measure so fields the table writes directly, such as cellMargin, which
        // has no setter, reach the layout params before super measures.
        applyMargins();
        updateIconVisibility();
        // With a sub label (the cell's or a custom one) the main label moves to the top and the sub
        // label goes below it.
        View main = null != customCenterMainLabel ? customCenterMainLabel : centerMainLabel;
        View sub = null != customCenterSubLabel ? customCenterSubLabel : centerSubLabel;
        // These casts hold because the defaults were added with FrameLayout params and replaceSlot
        // gives custom views FrameLayout params.
        LayoutParams mainParams = (LayoutParams) main.getLayoutParams();
        LayoutParams subParams = (LayoutParams) sub.getLayoutParams();
        // Only a VISIBLE sub label counts; INVISIBLE or GONE gives the one-line layout.
        boolean twoLines = sub.getVisibility() == VISIBLE;
        if (twoLines) {
            // Pre-measures the main label, at most the cell's width and any height, to learn its
            // height before super lays out the centre.
            main.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // Two lines: main at the top; one line: main centred in the row.
        mainParams.gravity = twoLines ? Gravity.TOP : Gravity.CENTER_VERTICAL;
        subParams.gravity = Gravity.TOP;
        // Puts the sub label right under the main label, e.g. a 40 px tall main label gives the
        // sub label a 40 px top margin; one line resets it to 0.
        subParams.topMargin = twoLines ? main.getMeasuredHeight() : 0;
        // Measures the children with the gravities and margins just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // MARK: listeners

    public void setOnCellClickListener(OnCellClickListener listener) {
        this.onCellClickListener = listener;
    }

    public void setOnCellLongPressListener(OnCellLongPressListener listener) {
        this.onCellLongPressListener = listener;
    }

    public void setOnCellSelectionChangedListener(OnCellSelectionChangedListener listener) {
        this.onCellSelectionChangedListener = listener;
    }

    public void setOnDeleteButtonListener(OnDeleteButtonListener listener) {
        this.onDeleteButtonListener = listener;
    }

    // MARK: selection and clicks

    public void setCellClickable(boolean clickable) {
        this.cellClickable = clickable;
        // Keeps View's own flags in step with cellClickable, so an unclickable cell gets no press
        // feedback from touches.
        setClickable(clickable);
        setLongClickable(clickable);
    }

    public boolean isCellClickable() {
        return cellClickable;
    }

    /** With highlighting off, a press does not change the cell's look. */
    public void setHighlightable(boolean highlightable) {
        this.highlightable = highlightable;
    }

    @Override
    public void setPressed(boolean pressed) {
        // With highlighting off, setPressed(true) stores false, so a state-list background keeps
        // showing its normal state.
        super.setPressed(pressed && highlightable);
    }

    @Override
    public void setSelected(boolean selected) {
        // Worked out before super changes the state, so setting the same value twice calls the
        // listener once.
        boolean changed = selected != isSelected();
        super.setSelected(selected);
        // Refreshes the background so a state-list drawable shows the selected state.
        refreshSelection();
        if (changed && null != onCellSelectionChangedListener) {
            onCellSelectionChangedListener.onCellSelectionChanged(this, section, row);
        }
    }

    /** Re-applies the background for the current selection state. */
    public void refreshSelection() {
        Drawable bg = null != cellBackgroundImage ? cellBackgroundImage : tableBackgroundImage;
        // Sets the background only when it changes, so a refresh with the same drawable does not
        // replace it.
        if (getBackground() != bg) {
            setBackgroundDrawable(bg);
        }
        // Pushes the current pressed and selected states into the background drawable.
        refreshDrawableState();
        invalidate();
    }

    // MARK: background

    public Drawable getCellBackgroundImage() {
        return cellBackgroundImage;
    }

    /** The cell's own background; it wins over the one the table gives. */
    public void setCellBackgroundImage(Drawable drawable) {
        this.cellBackgroundImage = drawable;
        refreshSelection();
    }

    /** The background the table gives for the cell's place in its section. */
    public void setCellBackgroundImageForTableView(Drawable drawable) {
        this.tableBackgroundImage = drawable;
        refreshSelection();
    }

    // MARK: edit mode

    public void setDeleteIcons(Drawable deleteIcon, Drawable deleteConfirmIcon) {
        this.deleteIcon = deleteIcon;
        this.deleteConfirmIcon = deleteConfirmIcon;
        updateDeleteButton();
    }

    public EditState getEditState() {
        return editState;
    }

    public void setEditState(EditState state) {
        // Null means None; each change drops a pending confirm, so the button starts on its normal
        // icon.
        this.editState = state == null ? EditState.None : state;
        deleteConfirming = false;
        updateDeleteButton();
    }

    /** The first tap arms the delete button (confirm icon), the second one reports it. */
    private void onDeleteClicked() {
        // Only the Delete state reacts; DeleteDisabled also disables the button itself in
        // updateDeleteButton.
        if (editState != EditState.Delete) {
            return;
        }
        // With a confirm icon, tap one only sets deleteConfirming and shows the confirm icon; tap
        // two clears it, shows the normal icon and calls the listener. Without a confirm icon, one
        // tap calls it.
        if (!deleteConfirming && null != deleteConfirmIcon) {
            deleteConfirming = true;
            updateDeleteButton();
            return;
        }
        // Cleared before the listener runs, so a cell the listener rebinds or removes is already
        // back on its normal icon.
        deleteConfirming = false;
        updateDeleteButton();
        if (null != onDeleteButtonListener) {
            onDeleteButtonListener.onDeleteButtonClick(this, section, row);
        }
    }

    private void updateDeleteButton() {
        // Visible for Delete and DeleteDisabled, enabled only for Delete.
        deleteButton.setVisibility(editState == EditState.None ? GONE : VISIBLE);
        deleteButton.setEnabled(editState == EditState.Delete);
        deleteButton.setIcon(deleteConfirming ? deleteConfirmIcon : deleteIcon);
    }

    // MARK: margins

    public Margins getContentMargin() {
        return new Margins(contentMargin);
    }

    public void setContentMargin(Margins margin) {
        // Null becomes a default-constructed Margins.
        this.contentMargin = margin == null ? new Margins() : new Margins(margin);
        applyMargins();
    }

    /** A cell margin that wins over the table style's. */
    public void setCellMarginOverride(Margins margin) {
        this.cellMarginOverride = margin;
        applyMargins();
    }

    public void setExpandViewMargin(Margins margin) {
        // Null becomes Margins.ZERO.
        this.expandViewMargin = margin == null ? Margins.ZERO : margin;
        applyMargins();
    }

    private void applyMargins() {
        // Precedence: the cell's override, then the table's cellMargin, then zero.
        Margins cm = null != cellMarginOverride ? cellMarginOverride
                : (null != cellMargin ? cellMargin : Margins.ZERO);
        // rootLayout was added with FrameLayout params, so its margins are set on them in place.
        LayoutParams rootParams = (LayoutParams) rootLayout.getLayoutParams();
        rootParams.setMargins(cm.left, cm.top, cm.right, cm.bottom);
        rowLayout.setPadding(contentMargin.left, contentMargin.top, contentMargin.right,
                contentMargin.bottom);
        // All four expand containers get the same padding from expandViewMargin.
        for (FrameLayout c : new FrameLayout[]{expandTopContainer, expandBottomContainer,
                expandLeftContainer, expandRightContainer}) {
            c.setPadding(expandViewMargin.left, expandViewMargin.top, expandViewMargin.right,
                    expandViewMargin.bottom);
        }
    }

    // MARK: icon

    public EvButton getIconView() {
        return iconView;
    }

    public void setIconSize(int size) {
        this.iconSize = size;
        // Reassigns the params so the new size triggers a layout pass.
        ViewGroup.LayoutParams p = iconContainer.getLayoutParams();
        p.width = size;
        p.height = size;
        iconContainer.setLayoutParams(p);
    }

    /** Keeps the icon's space in the row even when there is no icon. */
    public void setIconViewReserveSpace(boolean reserve) {
        this.iconViewReserveSpace = reserve;
        updateIconVisibility();
    }

    /** Hides the icon's slot while it shows no icon (unless its space is reserved). */
    public void setIconViewAutoHide(boolean autoHide) {
        this.iconViewAutoHide = autoHide;
        updateIconVisibility();
    }

    /** Clips the icon slot to a rounded rectangle. */
    public void setIconMaskWithRoundedRect(boolean mask) {
        this.iconMaskWithRoundedRect = mask;
        // Clips the icon slot's children to its outline; turning it off goes back to the
        // background outline provider.
        iconContainer.setClipToOutline(mask);
        iconContainer.setOutlineProvider(mask ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the slot's size at the time the outline is asked for, so it follows
                // setIconSize; the radius is 6 dp, e.g. 12 px at density 2.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        6 * DisplayUtils.getDensity());
            }
        } : ViewOutlineProvider.BACKGROUND);
    }

    public View getCustomIconView() {
        return customIconView;
    }

    /** Shows the given view in the icon slot instead of the icon (filling it, unless the view has its own layout); null brings the icon back. */
    public void setCustomIconView(View view) {
        // A view without FrameLayout params is given params that fill the slot; one with
        // FrameLayout params keeps them.
        if (null != view && !(view.getLayoutParams() instanceof LayoutParams)) {
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        customIconView = replaceSlot(iconContainer, customIconView, view, iconView);
        updateIconVisibility();
    }

    private void updateIconVisibility() {
        // Counts a custom icon view, an icon drawable, or a background set on iconView as an icon.
        boolean hasIcon = null != customIconView || null != iconView.getIcon()
                || iconView.getBackground() != null;
        // Shown if any of: an icon, reserved space, auto-hide off. E.g. no icon, reserve false,
        // auto-hide on gives GONE; reserve true keeps an empty iconSize square.
        if (hasIcon || iconViewReserveSpace || !iconViewAutoHide) {
            iconContainer.setVisibility(VISIBLE);
        } else {
            iconContainer.setVisibility(GONE);
        }
    }

    // MARK: labels

    public TextView getCenterMainLabel() {
        return centerMainLabel;
    }

    public TextView getCenterSubLabel() {
        return centerSubLabel;
    }

    public View getCustomCenterMainLabel() {
        return customCenterMainLabel;
    }

    public void setCustomCenterMainLabel(View view) {
        // The default main label is hidden while a custom one is shown; null shows it again.
        customCenterMainLabel = replaceSlot(centerContainer, customCenterMainLabel, view, centerMainLabel);
    }

    public View getCustomCenterSubLabel() {
        return customCenterSubLabel;
    }

    public void setCustomCenterSubLabel(View view) {
        // Saves the visibility to restore: the default label's own while no custom view is set,
        // else GONE, since replaceSlot had hidden it. So clearing a custom sub label never leaves
        // an empty default visible that would force the two-line layout.
        int shown = null == customCenterSubLabel ? centerSubLabel.getVisibility() : GONE;
        customCenterSubLabel = replaceSlot(centerContainer, customCenterSubLabel, view, centerSubLabel);
        if (null == view) {
            // Overrides the VISIBLE that replaceSlot gave the default label when view is null.
            centerSubLabel.setVisibility(shown);
        }
    }

    // MARK: accessory

    public EvButton getAccessoryView() {
        return accessoryView;
    }

    public View getCustomAccessoryView() {
        return customAccessoryView;
    }

    public void setCustomAccessoryView(View view) {
        // Same saving as for the sub label, so clearing a custom accessory leaves the default
        // hidden unless it was shown before.
        int shown = null == customAccessoryView ? accessoryView.getVisibility() : GONE;
        customAccessoryView = replaceSlot(accessoryContainer, customAccessoryView, view, accessoryView);
        if (null == view) {
            accessoryView.setVisibility(shown);
        }
    }

    // MARK: expand views

    public View getExpandViewLeft() {
        // setExpandView clears the container first, so each expand slot holds at most one child.
        return expandLeftContainer.getChildCount() > 0 ? expandLeftContainer.getChildAt(0) : null;
    }

    public View getExpandViewTop() {
        return expandTopContainer.getChildCount() > 0 ? expandTopContainer.getChildAt(0) : null;
    }

    public View getExpandViewRight() {
        return expandRightContainer.getChildCount() > 0 ? expandRightContainer.getChildAt(0) : null;
    }

    public View getExpandViewBottom() {
        return expandBottomContainer.getChildCount() > 0 ? expandBottomContainer.getChildAt(0) : null;
    }

    public void setExpandViewLeft(View view) {
        setExpandView(expandLeftContainer, view);
    }

    public void setExpandViewTop(View view) {
        setExpandView(expandTopContainer, view);
    }

    public void setExpandViewRight(View view) {
        setExpandView(expandRightContainer, view);
    }

    public void setExpandViewBottom(View view) {
        setExpandView(expandBottomContainer, view);
    }

    private static void setExpandView(FrameLayout container, View view) {
        // Drops the previous expand view before adding the new one.
        container.removeAllViews();
        if (null != view) {
            // A View can have only one parent; addView throws if it is still attached elsewhere.
            detach(view);
            container.addView(view);
        }
        // An empty slot is GONE, so its expandViewMargin padding takes no space.
        container.setVisibility(null == view ? GONE : VISIBLE);
    }

    // MARK: whole-cell custom views

    public View getCustomBackgroundView() {
        return customBackgroundView;
    }

    /** A view drawn behind the whole cell. */
    public void setCustomBackgroundView(View view) {
        if (null != customBackgroundView) {
            removeView(customBackgroundView);
        }
        customBackgroundView = view;
        if (null != view) {
            detach(view);
            // Index 0 puts it behind rootLayout; it fills the whole cell.
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** A view drawn over the whole cell. */
    public void setCustomForegroundView(View view) {
        if (null != customForegroundView) {
            removeView(customForegroundView);
        }
        customForegroundView = view;
        if (null != view) {
            detach(view);
            // Added last, so it is drawn over rootLayout and any background view.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public View getCustomContentView() {
        return customContentView;
    }

    /** Replaces the whole row (icon, labels, accessory) with the given view; null restores it. */
    public void setCustomContentView(View view) {
        if (null != customContentView) {
            rootLayout.removeView(customContentView);
        }
        customContentView = view;
        // The row is hidden while custom content is shown and visible again when it is cleared;
        // the expand top and bottom slots stay.
        rowLayout.setVisibility(null == view ? VISIBLE : GONE);
        if (null != view) {
            detach(view);
            // Right after the row, so the custom content sits between expand top and expand
            // bottom.
            rootLayout.addView(view, rootLayout.indexOfChild(rowLayout) + 1,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Puts a custom view in a slot in place of its default view (or the previous custom one),
     * and returns the new custom view. Null shows the default view again.
     */
    private static View replaceSlot(ViewGroup slot, View oldCustom, View newCustom, View defaultView) {
        if (null != oldCustom) {
            slot.removeView(oldCustom);
        }
        // The default view is hidden while a custom view fills the slot and shown again for null.
        defaultView.setVisibility(null == newCustom ? VISIBLE : GONE);
        if (null != newCustom) {
            detach(newCustom);
            ViewGroup.LayoutParams lp = newCustom.getLayoutParams();
            // A view with FrameLayout params keeps them; any other is wrapped to its content and
            // vertically centred in the slot.
            if (lp instanceof LayoutParams) {
                slot.addView(newCustom);
            } else {
                slot.addView(newCustom, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            }
        }
        return newCustom;
    }

    private static void detach(View view) {
        // Removes the view from any current parent, as addView needs a view without one.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
