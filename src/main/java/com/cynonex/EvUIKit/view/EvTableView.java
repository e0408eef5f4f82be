/*
 * Shows sectioned rows from a DataSource inside a FrameLayout that wraps a ListView. The nested
 * CellAdapter flattens the section model (SectionList, Section and Row, each holding a config
 * object) into a list of IndexPath entries. In that list, non-negative pairs are real cells and
 * negative row codes mark table and section headers, footers and spacers. Loading is lazy:
 * reloadData or a model edit only marks the adapter dirty, and the rebuild runs on the ListView's
 * next getCount call. Selection lives in each CellConfig.selected and is copied into selectedCells
 * on every row rebuild, while visibleCells is recomputed on scroll and rebuild.
 */
package com.cynonex.EvUIKit.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.res.style.DefaultTableStyle;
import com.cynonex.EvUIKit.res.style.EvStyleTableView;
import com.cynonex.EvUIKit.res.style.GroupedTableStyle;
import com.cynonex.EvUIKit.view.TableCellView.EditState;
import com.cynonex.EvUIKit.view.TableCellView.OnCellClickListener;
import com.cynonex.EvUIKit.view.TableCellView.OnCellLongPressListener;
import com.cynonex.EvUIKit.view.TableCellView.OnCellSelectionChangedListener;
import com.cynonex.EvUIKit.view.TableCellView.OnDeleteButtonListener;
import com.cynonex.EvUtils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>功能描述</b>：列表视图<br>
 * <b>使用场景</b>：iOS-UITableView<br>
 */
public class EvTableView extends FrameLayout {

    /**
     * Section value for table-level entries in the flat list: top and bottom spacers, table header
     * and table footer. deselectAllRows also passes it as the pair to exclude, which excludes
     * nothing because selected entries always have a section of 0 or more.
     */
    public static final int PSEUDO_SECTION = -1;

    /**
     * Row codes -1 to -4 mark non-cell entries. They are public so callers can recognise header
     * and footer entries in getVisibleItem.
     */
    public final static int HEADER_ROW = -1;
    /**
     * Each spacer code is its view code times 65536, here -1 * 65536 = -65536. It can never equal
     * -1..-4 or a real row index, so getView can switch on the row value alone.
     */
    private static final int TOP_SPACER_TYPE = (HEADER_ROW * 65536);

    public final static int SECTION_HEADER_VIEW = -2;
    /**
     * -2 * 65536 = -131072, the spacer above a section's header view; present only when the
     * section gap is at least 2.
     */
    private final static int SECTION_HEADER_SPACER = (SECTION_HEADER_VIEW * 65536);

    public final static int SECTION_FOOTER_VIEW = -3;
    /**
     * -3 * 65536 = -196608, the spacer below a section's footer view.
     */
    private final static int SECTION_FOOTER_SPACER = (SECTION_FOOTER_VIEW * 65536);

    public final static int FOOTER_ROW = -4;

    /**
     * -4 * 65536 = -262144; always the last entry of the flat list, which scrollToBottom targets.
     */
    private static final int BOTTOM_SPACER_TYPE = (FOOTER_ROW * 65536);

    /**
     * Height passed to the top and bottom SpacerViews; SpacerView reports it directly as its
     * measured height.
     */
    protected final static int DIVIDER_HEIGHT = 1;

    /**
     * setupWithType maps Plain to DefaultTableStyle and Grouped to GroupedTableStyle.
     */
    public enum EvTableViewType {
        Plain, Grouped
    }

    /**
     * Pulled, not pushed. Section and row counts and header/footer views are read when sections
     * are built or inserted, and again by isDataEmpty; cells are requested on every bind in
     * getView.
     */
    public interface DataSource {
        int numberOfSections(EvTableView tableView);

        int numberOfRows(EvTableView tableView, int section);

        /**
         * Called each time a cell entry is bound, using model indices. An implementation can take
         * a pooled cell from dequeueReusableCell; returning null makes getView log a warning and
         * return null.
         */
        TableCellView cellForRow2(EvTableView tableView, int section, int row);

        /**
         * A non-null result is stored in the Section and gets its own entry in the flat list; it
         * also makes the section count as content in isDataEmpty.
         */
        View viewForHeader(EvTableView tableView, int section);

        View viewForFooter(EvTableView tableView, int section);
    }

    /**
     * Delete makes configureCell put each bound cell into a delete edit state, limited by
     * EditModeDeleteProtocol.canDeleteRow when a protocol is set.
     */
    public enum EditMode {
        None, Delete
    }

    /**
     * canDeleteRow is asked per cell in configureCell while in Delete mode. onDeleteConfirmed only
     * receives the cell's delete-button press; removing the row is left to the implementation, for
     * example through deleteRow.
     */
    public interface EditModeDeleteProtocol {
        boolean canDeleteRow(EvTableView tableView, int section, int row);

        void onDeleteConfirmed(EvTableView tableView, int section, int row);
    }

    /**
     * Per-row state held in the Row, so it survives scrolling and cell reuse. visible = false
     * drops the row from the flat list but keeps it in the section, so model indices do not shift.
     * selected is what the row rebuild copies into selectedCells, and the expand flags drive
     * updateCellAppearance.
     */
    public static class CellConfig {
        public boolean visible = true;
        public boolean clickable = true;
        public boolean selected = false;
        public boolean leftExpandVisible = false;
        public boolean topExpandVisible = false;
        public boolean rightExpandVisible = false;
        public boolean bottomExpandVisible = false;
        /**
         * Never read by the table; it reaches callers through the select, deselect and long-press
         * callbacks.
         */
        public Object userInfo = null;
    }

    /**
     * visible = false skips the whole section in the flat list, including its spacers and header
     * and footer views.
     */
    public static class SectionConfig {
        public boolean visible = true;
        public Object userInfo = null;
    }

    /**
     * equals is not overridden, so List.remove(Object) and contains match by identity. That is why
     * lookups here compare section and row fields (indexOfRow, indexOfSelectedCell,
     * containsIndexPath).
     */
    public static class IndexPath {
        public int section = 0;

        public int row = 0;

        public IndexPath() {
        }

        public IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
        }

        @Override
        public String toString() {
            return String.format("<IndexPath: %d, %d>", section, row);
        }
    }

    /**
     * When set, and notification is requested, it is called instead of clearing
     * cellConfig.selected. The listener must set selected to false itself for the cell to be drawn
     * deselected; the selectedCells entry is removed either way.
     */
    public interface OnDeselectCellListener {
        void onDeselectCell(EvTableView tableView, int section, int row, CellConfig cellConfig);
    }

    /**
     * Receives long presses only for cells whose position still maps to a config in the model.
     */
    public interface OnLongPressCellListener {
        void onLongPressCell(EvTableView tableView, int section, int row, CellConfig cellConfig);
    }

    /**
     * Receives the scrollState value from AbsListView.OnScrollListener, after visibleCells has
     * been recomputed.
     */
    public interface OnScrollStateChangedListener {
        void onScrollStateChanged2(EvTableView tableView, int scrollState);
    }

    /**
     * Fires on every ListView onScroll callback, after visibleCells has been recomputed.
     */
    public interface OnScrollTableViewListener {
        void onScrolled(EvTableView tableView);
    }

    /**
     * When set, and notification is requested, it is called instead of setting cellConfig.selected
     * to true. selectRowNotifying adds the row to selectedCells only if the listener left selected
     * true, so a listener can refuse a selection.
     */
    public interface OnSelectCellListener {
        void onSelectCell(EvTableView tableView, int section, int row, CellConfig cellConfig);
    }

    /**
     * Fires at the end of every updateVisibleCells: on scroll callbacks, on rebuilds and after a
     * programmatic scroll.
     */
    public interface OnVisibleItemChangedListener {
        void onVisibleItemChanged(EvTableView tableView);
    }

    /**
     * Fires when a cell's container reaches the ListView scrap heap. This happens after the cell
     * loses its table reference and before onCellRecycled and cell.reset.
     */
    public interface OnPrepareCellListener {
        void onPrepareCell(EvTableView tableView, TableCellView cell);
    }

    /**
     * While null, getCount clears the model and reports 0 rows, and isDataEmpty reports empty.
     */
    private DataSource dataSource = null;

    private OnSelectCellListener onSelectCellListener = null;

    private OnDeselectCellListener onDeselectCellListener = null;

    private OnLongPressCellListener onLongPressCellListener = null;

    private EditModeDeleteProtocol editModeDeleteProtocol = null;

    /**
     * Sees every event that reaches dispatchTouchEvent while interaction is allowed. Its return
     * value is ignored, so it cannot stop the event from being dispatched.
     */
    private View.OnTouchListener onTouchTableListener = null;

    private OnVisibleItemChangedListener onVisibleItemChangedListener = null;

    private OnScrollStateChangedListener onScrollStateChangedListener = null;

    private OnScrollTableViewListener onScrollTableViewListener = null;

    private OnPrepareCellListener onPrepareCellForReuseListener = null;

    /**
     * 可见区域的cell
     */
    private final List<IndexPath> visibleCells = new ArrayList<IndexPath>();

    /**
     * 空视图
     */
    private View emptyView = null;

    /**
     * Takes precedence over forceHideEmpty in updateEmptyView.
     */
    private boolean forceShowEmpty = false;

    /**
     * Applied only when forceShowEmpty is false.
     */
    private boolean forceHideEmpty = false;

    /**
     * When non-null, the next row rebuild puts a HEADER_ROW entry right after the top spacer.
     */
    private View tableHeaderView = null;

    /**
     * When non-null, the next row rebuild puts a FOOTER_ROW entry right before the bottom spacer.
     */
    private View tableFooterView = null;

    /**
     * Copied into each cell by configureCell; setRowHeight ignores values of 0 or less.
     */
    private int rowHeight = 0;

    /**
     * Read when a section is built. With gap >= 2, each section gets a header and a footer spacer
     * of gap / 2, so a gap of 20 gives 10 + 10 between sections and a gap of 3 gives 1 + 1.
     * Changing it affects only sections built afterwards.
     */
    private int gap = 0;

    /**
     * Applied by configureCell, so cells bound later pick it up; setEditMode reconfigures the
     * cells already on screen.
     */
    private EditMode editMode = EditMode.None;

    /**
     * When false, scrollCellIntoView returns at once, so selecting a row never scrolls the list.
     */
    private boolean autoAdjustPositionWhenSelectRow = true;

    /**
     * Rebuilt on every row rebuild from the configs of displayed rows, sharing IndexPath objects
     * with adapter.rows. Rows hidden by a config are not listed even if selected;
     * selectRowNotifying appends new entries at the end.
     */
    private final List<IndexPath> selectedCells = new ArrayList<IndexPath>();

    /**
     * When false, dispatchTouchEvent consumes every event before the list or its cells see it.
     */
    private boolean allowUserInteraction = true;

    /**
     * When false, selecting a row first deselects all others, and selectAllRows does nothing.
     */
    private boolean allowMultiSelect = false;

    /**
     * Set by every constructor through setupWithStyle; configureCell reads margins, backgrounds
     * and delete icons from it.
     */
    private EvStyleTableView style = null;

    /**
     * Held weakly, but the ListView is also a child of this layout, which keeps it reachable while
     * attached.
     */
    private WeakReference<ListView> listViewRef = null;

    private CellAdapter adapter = null;

    /**
     * Pool of detached cells keyed by reuseKey. getView fills it from recycled containers,
     * dequeueReusableCell drains it, and clearReusableCells empties it.
     */
    private final SparseArray<List<TableCellView>> reusableCells = new SparseArray<List<TableCellView>>();

    /**
     * The section model. rebuildSections fills it; insert and delete calls edit it in place.
     */
    private SectionList sectionContainer = null;

    /**
     * Shared spacer views that always sit at the first and last positions of the flat list.
     */
    private SpacerView topSpacerView = null;

    private SpacerView bottomSpacerView = null;

    /**
     * Toggles selection on a tap, using the row's CellConfig.selected rather than selectedCells to
     * decide which way. Both directions notify listeners.
     */
    private OnCellClickListener cellClickListener = new OnCellClickListener() {

        @Override
        public void onCellClick(TableCellView cell, int section, int row) {
            // Returns null when the cell's position no longer maps to a row in the model.
            CellConfig cellConfig = getCellConfig(section, row);

            if (null == cellConfig) {
                return;
            }

            if (cellConfig.selected) {
                deselectRowNotifying(section, row, true);
            } else {
                selectRowNotifying(section, row, true);
            }

        }
    };

    /**
     * Forwards long presses together with the row's config; positions with no config are ignored.
     */
    private OnCellLongPressListener cellLongPressListener = new OnCellLongPressListener() {

        @Override
        public void onCellLongPress(TableCellView cell, int section, int row) {
            CellConfig cellConfig = getCellConfig(section, row);

            if (null == cellConfig) {
                return;
            }

            if (null != onLongPressCellListener) {
                onLongPressCellListener.onLongPressCell(EvTableView.this, section, row, cellConfig);
            }

        }
    };

    /**
     * Redraws the selection of every other visible cell after one cell's selection changes. The
     * reporting cell is skipped, and header or footer entries give no cell because getCellAt
     * rejects negative rows.
     */
    private OnCellSelectionChangedListener cellSelectionChangedListener = new OnCellSelectionChangedListener() {

        @Override
        public void onCellSelectionChanged(TableCellView cell, int section, int row) {

            for (int i = 0; i < visibleCells.size(); i++) {
                IndexPath indexPath = visibleCells.get(i);
                int sec = indexPath.section;
                int r = indexPath.row;

                if (sec != section || r != row) {
                    TableCellView cellView = getCellAt(sec, r);
                    if (null != cellView) {
                        cellView.refreshSelection();
                    }
                }
            }
        }
    };

    /**
     * Only forwards the confirmed delete; the row stays in the model until the protocol removes
     * it.
     */
    private OnDeleteButtonListener deleteButtonListener = new OnDeleteButtonListener() {

        @Override
        public void onDeleteButtonClick(TableCellView cell, int section, int row) {

            if (null != editModeDeleteProtocol) {
                editModeDeleteProtocol.onDeleteConfirmed(EvTableView.this, section, row);
            }
        }
    };

    /**
     * Wraps the ordered section list; cleared on reload and whenever getCount finds no data
     * source.
     */
    private static class SectionList {
        public final List<Section> sections = new ArrayList<Section>();

        public void clear() {
            sections.clear();
        }
    }

    /**
     * Spacers are null when the gap was under 2 at build time, and header and footer views are
     * null when the data source returned none.
     */
    private static class Section {
        public SectionConfig config = null;

        public SpacerView headerSpacer = null;

        public View headerView = null;

        public View footerView = null;

        public SpacerView footerSpacer = null;

        public final List<Row> rows = new ArrayList<Row>();
    }

    /**
     * One model row; its config is created by createCellConfig when the row is built or inserted.
     */
    private static class Row {
        public CellConfig config = null;
    }

    /**
     * Turns the section model into the ListView's item positions. It holds the table weakly and
     * rebuilds lazily, driven by two dirty flags.
     */
    private static class CellAdapter extends BaseAdapter {

        private WeakReference<EvTableView> tableViewRef = null;

        /**
         * Flat list whose index is the ListView position. Each entry is either a cell (section and
         * row both >= 0) or a negative-coded header, footer or spacer entry.
         */
        public final List<IndexPath> rows = new ArrayList<IndexPath>();

        /**
         * Set by notifyRowsChanged; only the flat list is rebuilt, while sections, their stored
         * views and configs are kept.
         */
        private boolean rowsDirty = true;

        /**
         * Set by reloadAll. Both flags start true, so the first getCount that finds a data source
         * builds everything.
         */
        private boolean sectionsDirty = true;

        public CellAdapter(EvTableView view) {
            tableViewRef = new WeakReference<EvTableView>(view);
        }

        /**
         * A section rebuild always implies a row rebuild, while a row rebuild alone leaves
         * sections untouched. updateVisibleCells reads the new flat list, so it must run after
         * rebuildRows; the subclass hooks run last, sections before rows.
         */
        private void rebuildIfNeeded() {
            if (sectionsDirty) {
                sectionsDirty = false;
                rebuildSections();

                rowsDirty = false;
                rebuildRows();

                tableViewRef.get().updateVisibleCells();

                tableViewRef.get().onSectionsRebuilt();

                tableViewRef.get().onRowsRebuilt();
            } else if (rowsDirty) {
                rowsDirty = false;
                rebuildRows();

                tableViewRef.get().updateVisibleCells();

                tableViewRef.get().onRowsRebuilt();
            }
        }

        /**
         * Creates one Section per numberOfSections, in order, each filled by initSectionConfig.
         * With no data source the count stays 0 and the model ends up empty.
         */
        private void rebuildSections() {
            tableViewRef.get().sectionContainer.sections.clear();

            int sectionCount = 0;
            if (null != tableViewRef.get().dataSource) {
                sectionCount = tableViewRef.get().dataSource
                        .numberOfSections(tableViewRef.get());
            }

            for (int i = 0; i < sectionCount; i++) {
                Section section = new Section();
                tableViewRef.get().sectionContainer.sections.add(section);

                initSectionConfig(section, i);
            }

        }

        /**
         * Lays out, in order: top spacer, table header, then for each visible section its header
         * spacer, header view, visible rows, footer view and footer spacer, then table footer and
         * bottom spacer. For example, one section with gap 20, a header view, two rows (row 1
         * hidden, row 0 selected) and a table header gives TOP, HEADER_ROW, (0, header spacer),
         * (0, header view), (0,0), (0, footer spacer), BOTTOM, with selectedCells = [(0,0)].
         */
        private void rebuildRows() {
            rows.clear();
            // Selection is re-read from configs below, so it survives any rebuild through
            // CellConfig.selected.
            tableViewRef.get().selectedCells.clear();

            // Present even when there are no sections, so any built list has at least two entries.
            rows.add(new IndexPath(-1, TOP_SPACER_TYPE));
            if (null != tableViewRef.get().tableHeaderView) {
                rows.add(new IndexPath(-1, HEADER_ROW));
            }
            for (int i = 0; i < tableViewRef.get().sectionContainer.sections.size(); i++) {
                Section section = tableViewRef.get().sectionContainer.sections
                        .get(i);
                if (!section.config.visible) {
                    continue;
                }
                if (null != section.headerSpacer) {
                    rows.add(new IndexPath(i, SECTION_HEADER_SPACER));
                }
                if (null != section.headerView) {
                    rows.add(new IndexPath(i, SECTION_HEADER_VIEW));
                }
                for (int j = 0; j < section.rows.size(); j++) {
                    Row row = section.rows.get(j);
                    if (!row.config.visible) {
                        continue;
                    }
                    IndexPath indexPath = new IndexPath(i, j);
                    rows.add(indexPath);
                    if (row.config.selected) {
                        tableViewRef.get().selectedCells.add(indexPath);
                    }
                }
                if (null != section.footerView) {
                    rows.add(new IndexPath(i, SECTION_FOOTER_VIEW));
                }
                if (null != section.footerSpacer) {
                    rows.add(new IndexPath(i, SECTION_FOOTER_SPACER));
                }
            }

            if (null != tableViewRef.get().tableFooterView) {
                rows.add(new IndexPath(-1, FOOTER_ROW));
            }

            rows.add(new IndexPath(-1, BOTTOM_SPACER_TYPE));
        }

        /**
         * Linear scan returning the flat-list position, or -1 for hidden rows, rows in hidden
         * sections, or entries not built yet.
         */
        public int indexOfRow(int section, int row) {
            for (int i = 0; i < rows.size(); i++) {
                IndexPath indexPath = rows.get(i);
                if (indexPath.section == section && indexPath.row == row) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Maps a flat-list position to an on-screen child by subtracting the first visible
         * position (less header views). For example, first visible 10 and index 12 gives child 2.
         * It returns the container's content, or null when the position is off screen.
         */
        public View getRowView(int index) {
            ListView listView = tableViewRef.get().listViewRef.get();

            int firstVisIndex = listView.getFirstVisiblePosition()
                    - listView.getHeaderViewsCount();
            int viewIndex = index - firstVisIndex;
            if (viewIndex < 0 || viewIndex >= listView.getChildCount()) {
                return null;
            }

            View rowView = listView.getChildAt(viewIndex);

            if (null != rowView && rowView instanceof CellContainer) {
                return ((CellContainer) rowView).content;
            }

            return null;
        }

        /**
         * The ListView calls this before laying out items, which makes it the trigger for the lazy
         * rebuild.
         */
        @Override
        public int getCount() {
            if (null == tableViewRef.get().dataSource) {
                tableViewRef.get().sectionContainer.clear();
                rows.clear();
                return 0;
            }

            rebuildIfNeeded();

            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * First releases the cell held by a recycled container into the reuse pool, then binds the
         * entry at this position. Cell entries get a fresh cell from the data source, configured
         * by configureCell. Section and table entries reuse the views stored in the model or in
         * the table.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellFrame = null;

            IndexPath indexPath = rows.get(position);

            CellContainer cellContainer = null;
            if (null != convertView && convertView instanceof CellContainer) {
                cellContainer = (CellContainer) convertView;

                View contentView = cellContainer.content;

                if (null != contentView && contentView instanceof TableCellView) {
                    TableCellView cell = (TableCellView) contentView;

                    // cells with a reuse key are put back into the reuse pool
                    if (cell.reuseKey != -1) {
                        List<TableCellView> arrayList = tableViewRef.get().reusableCells.get(cell.reuseKey);
                        if (null == arrayList) {
                            arrayList = new ArrayList<TableCellView>();
                            tableViewRef.get().reusableCells.put(cell.reuseKey, arrayList);
                        }

                        // A pooled cell no longer maps to any entry, so lookups by its position
                        // find nothing until configureCell assigns a new one.
                        cell.section = -1;
                        cell.row = -1;

                        arrayList.add(cell);

                        // Empties the container so the released cell has no parent and can be
                        // placed in another container.
                        cellContainer.setContent(null);
                    }
                }

            }

            // There is no usable convertView, or it is not a CellContainer, so a new container is
            // made.
            if (null == cellContainer) {
                cellContainer = new CellContainer(tableViewRef.get().getContext());
            }

            if (indexPath.section >= 0) {
                if (indexPath.row >= 0) {
                    // The data source usually dequeues from the pool just refilled above, so the
                    // cell released from this convertView can come straight back.
                    TableCellView cell = tableViewRef.get().dataSource.cellForRow2(tableViewRef.get(), indexPath.section, indexPath.row);
                    if (null == cell) {
                        Logger.warn(tableViewRef.get().getClass().getSimpleName(), String.format("dataSource's cellForRow(%d, %d) return null", indexPath.section, indexPath.row));
                        return null;
                    }
                    // Gives the cell its table reference; the recycler listener sets it back to
                    // null.
                    cell.tableViewRef = tableViewRef;
                    cellFrame = cell;

                    cellContainer.setContent(cellFrame);

                    tableViewRef.get().configureCell((TableCellView) cellFrame, indexPath.section, indexPath.row);

                    return cellContainer;
                } else {
                    // Section-level views are single instances held in Section, so setContent
                    // moves the same view into whichever container binds it. None of them is a
                    // TableCellView, so they never enter the reuse pool.
                    View spacerView = null;
                    boolean showSectionView = false;

                    switch (indexPath.row) {
                        case SECTION_HEADER_SPACER:
                            spacerView = tableViewRef.get().sectionContainer.sections.get(indexPath.section).headerSpacer;
                            break;
                        case SECTION_HEADER_VIEW:
                            spacerView = tableViewRef.get().sectionContainer.sections.get(indexPath.section).headerView;
                            showSectionView = true;
                            break;
                        case SECTION_FOOTER_VIEW:
                            spacerView = tableViewRef.get().sectionContainer.sections.get(indexPath.section).footerView;
                            showSectionView = true;
                            break;
                        case SECTION_FOOTER_SPACER:
                            spacerView = tableViewRef.get().sectionContainer.sections.get(indexPath.section).footerSpacer;
                            break;
                        default:
                            Logger.error(tableViewRef.get().getClass().getSimpleName());
                            break;
                    }

                    cellFrame = spacerView;

                    cellContainer.setContent(cellFrame);

                    // Fires each time a section header or footer view is bound, so scrolling can
                    // call it repeatedly; spacers do not trigger it.
                    if (showSectionView) {
                        tableViewRef.get().onSectionViewShown(indexPath.section, tableViewRef.get().sectionContainer.sections.get(indexPath.section).config);
                    }

                    return cellContainer;
                }
            } else {
                // Table-level entries always have section PSEUDO_SECTION, and their row code alone
                // picks the view.
                switch (indexPath.row) {
                    case TOP_SPACER_TYPE:
                        cellContainer.setContent(tableViewRef.get().topSpacerView);
                        break;
                    case HEADER_ROW:
                        cellContainer.setContent(tableViewRef.get().tableHeaderView);

                        // Fires on every bind of the table header entry, not only the first.
                        tableViewRef.get().onHeaderShown();
                        break;
                    case FOOTER_ROW:
                        cellContainer.setContent(tableViewRef.get().tableFooterView);

                        tableViewRef.get().onFooterShown();
                        break;
                    case BOTTOM_SPACER_TYPE:
                        cellContainer.setContent(tableViewRef.get().bottomSpacerView);
                        break;
                    default:
                        Logger.error(tableViewRef.get().getClass().getSimpleName());
                        break;
                }

                return cellContainer;

            }
        }

        /**
         * Null when the row has no flat-list entry (hidden, removed or negative) or is off screen;
         * no view is ever created here.
         */
        public View getViewAt(int section, int row) {
            int index = indexOfRow(section, row);
            if (index < 0) {
                return null;
            }

            View view = getRowView(index);

            return view;
        }

        /**
         * createCellConfig is the only source of a row's initial config, so a subclass override
         * sets defaults such as visible or selected.
         */
        public void initRowConfig(Row row, int section, int rowI) {
            row.config = tableViewRef.get().createCellConfig(section, rowI);
        }

        /**
         * The spacers depend on the gap at this moment, while the header and footer views and the
         * row count come from the data source for index i. The data source must therefore be
         * non-null and already describe the section at this index.
         */
        public void initSectionConfig(Section section, int i) {
            section.config = tableViewRef.get().createSectionConfig(i);

            if (tableViewRef.get().gap >= 2) {
                section.headerSpacer = new SpacerView(tableViewRef.get().getContext(),
                        tableViewRef.get().gap / 2);
                section.footerSpacer = new SpacerView(tableViewRef.get().getContext(),
                        tableViewRef.get().gap / 2);
            } else {
                section.headerSpacer = null;
                section.footerSpacer = null;
            }

            section.headerView = tableViewRef.get().dataSource
                    .viewForHeader(tableViewRef.get(), i);
            section.footerView = tableViewRef.get().dataSource
                    .viewForFooter(tableViewRef.get(), i);

            int rowCount = tableViewRef.get().dataSource.numberOfRows(tableViewRef.get(),
                    i);
            for (int j = 0; j < rowCount; j++) {
                Row row = new Row();
                section.rows.add(row);

                initRowConfig(row, i, j);
            }
        }

        /**
         * Clears the model right away, so lookups before the next getCount see no sections.
         * notifyDataSetChanged makes the ListView call getCount, which performs the full rebuild.
         */
        public void reloadAll() {
            rowsDirty = true;
            sectionsDirty = true;

            tableViewRef.get().sectionContainer.clear();
            rows.clear();

            notifyDataSetChanged();
        }

        /**
         * Used after the model is edited in place (rows or sections inserted or deleted) and after
         * the table header or footer changes; existing configs and stored views are reused.
         */
        public void notifyRowsChanged() {
            rowsDirty = true;

            notifyDataSetChanged();
        }
    }

    /**
     * Returning true with interaction disabled consumes the whole gesture, so the list does not
     * scroll and cells get no clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!allowUserInteraction) {
            return true;
        }

        if (null != onTouchTableListener) {
            onTouchTableListener.onTouch(this, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Measures as 1 px wide and exactly height px tall, whatever spec it is given, so a height of
     * 10 always measures 1 x 10.
     */
    private static class SpacerView extends View {
        public int height = 0;

        public SpacerView(Context context) {
            super(context);
        }

        public SpacerView(Context context, int height) {
            super(context);
            this.height = height;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(1, height);
        }
    }

    /**
     * Stable ListView item that hosts swappable content. The ListView recycles containers while
     * the table moves cells and section views between them.
     */
    private static class CellContainer extends FrameLayout {
        public View content = null;

        public CellContainer(Context context) {
            super(context);
        }

        /**
         * Does nothing when the view is already the content. Otherwise it detaches the view from
         * any old parent before adding it, because a View can have only one parent. Null just
         * empties the container.
         */
        public void setContent(View view) {
            if (this.content != view) {
                this.removeAllViews();
                this.content = view;
                if (null != view) {
                    if (null != view.getParent() && view.getParent() instanceof ViewGroup) {
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                    addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Forced visibility wins over data: forceShowEmpty first, then forceHideEmpty, then
     * isDataEmpty. It runs from reloadData, setEmptyView and the two force setters.
     */
    private void updateEmptyView() {
        boolean isEmpty = isDataEmpty();

        if (null != emptyView) {
            if (forceShowEmpty) {
                emptyView.setVisibility(View.VISIBLE);
            } else if (forceHideEmpty) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * Queries the data source directly rather than the model, so it reflects the data source even
     * before a rebuild. A section counts as content if it has rows or a header or footer view;
     * config visibility is not considered. For example, with two sections, section 0 having no
     * rows or views and section 1 having 3 rows, the loop stops at section 1 and returns false.
     */
    private boolean isDataEmpty() {
        boolean isEmpty = true;

        int sectionCount = 0;
        int rowCount = 0;

        if (null == dataSource) {
            return isEmpty;
        }

        sectionCount = dataSource.numberOfSections(this);
        if (sectionCount <= 0) {
            return isEmpty;
        }

        for (int section = 0; section < sectionCount; section++) {
            rowCount = dataSource.numberOfRows(this, section);
            if (rowCount > 0 || null != dataSource.viewForHeader(this, section) || null != dataSource.viewForFooter(this, section)) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Maps the ListView's on-screen window onto the flat list and keeps cells, the table header
     * and footer, and section header and footer views; spacers are left out.
     */
    private void updateVisibleCells() {
        visibleCells.clear();

        if (null == adapter || null == adapter) {
            return;
        }

        // Clamped at 0 below. For example, first visible position 3 and last visible 9 with 8 rows
        // gives firstIndex 3 and count 7, which is cut to 8 - 3 = 5, covering entries 3 to 7.
        int firstIndex = listViewRef.get().getFirstVisiblePosition() - listViewRef.get().getHeaderViewsCount();

        if (firstIndex < 0) {
            firstIndex = 0;
        }

        int lastIndex = listViewRef.get().getLastVisiblePosition() - listViewRef.get().getFirstVisiblePosition();
        int count = lastIndex + 1;

        if (firstIndex + count > adapter.rows.size()) {
            count = adapter.rows.size() - firstIndex;
        }

        for (int i = 0; i < count; i++) {
            IndexPath cellIndex = adapter.rows.get(firstIndex + i);

            int section = cellIndex.section;
            int row = cellIndex.row;

            // && binds tighter than ||, so this reads as five alternatives. The section header and
            // footer codes only occur with a real section, so they need no section test.
            if (section >= 0
                    && row >= 0
                    || section == PSEUDO_SECTION
                    && row == HEADER_ROW
                    || row == SECTION_HEADER_VIEW
                    || row == SECTION_FOOTER_VIEW
                    || (section == PSEUDO_SECTION && row == FOOTER_ROW)) {
                visibleCells.add(cellIndex);
            }

        }

        notifyVisibleItemChanged();
    }

    /**
     * 设置Cell属性
     *
     * @param cell
     * @param section
     * @param row
     */
    private void configureCell(TableCellView cell, int section, int row) {
        // Width is the table's current width, which is 0 before the first layout.
        cell.section = section;
        cell.row = row;
        cell.width = getWidth();
        cell.rowHeight = getRowHeight();
        cell.cellMargin = style.getCellMargin();

        // A background set on the cell itself is kept; otherwise the style background is picked by
        // position in the section, counting hidden rows. A one-row section gets the disabled
        // background. Otherwise row 0 gets normal, the last row selected, and the rest
        // highlighted, so a 3-row section gets normal, highlighted, selected.
        if (null == cell.getCellBackgroundImage()) {
            Section sectionStruct = sectionContainer.sections.get(section);
            if (sectionStruct.rows.size() == 1) { // only one row
                cell.setCellBackgroundImageForTableView(style
                        .getDisabledBackground());
            } else if (row == 0) { // first row
                cell.setCellBackgroundImageForTableView(style
                        .getNormalBackground());
            } else if (row == sectionStruct.rows.size() - 1) { // last row
                cell.setCellBackgroundImageForTableView(style
                        .getSelectedBackground());
            } else {
                cell.setCellBackgroundImageForTableView(style
                        .getHighlightedBackground());
            }
        }

        // Listeners are set on every bind because the same cell object can serve many positions
        // through the reuse pool.
        cell.setOnCellClickListener(cellClickListener);

        cell.setOnCellLongPressListener(cellLongPressListener);

        cell.setOnCellSelectionChangedListener(cellSelectionChangedListener);

        cell.setDeleteIcons(style.getDeleteIcon(), style.getDeleteConfirmIcon());

        cell.setOnDeleteButtonListener(deleteButtonListener);

        switch (editMode) {
            case None:
                cell.setEditState(EditState.None);
                break;
            // Without a protocol, every cell gets the Delete state; with one, rows it refuses get
            // DeleteDisabled.
            case Delete:
                if (null != editModeDeleteProtocol) {
                    if (!editModeDeleteProtocol.canDeleteRow(this, section, row)) {
                        cell.setEditState(EditState.DeleteDisabled);
                        break;
                    }
                }
                cell.setEditState(EditState.Delete);
                break;
            default:
                Logger.error(getClass().getSimpleName());
                break;
        }

        // Reads the config directly, so section and row must be valid model indices here.
        CellConfig config = sectionContainer.sections.get(section).rows
                .get(row).config;
        updateCellAppearance(section, row, cell, config);
    }

    /**
     * Brings a selected cell fully into the list's view when it is partly hidden.
     */
    private void scrollCellIntoView(TableCellView cell) {
        if (!autoAdjustPositionWhenSelectRow) {
            return;
        }

        // A cell waiting for layout is measured at the table width with unbounded height, so its
        // measured height is current.
        if (cell.isLayoutRequested()) {
            cell.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // A cell at least as tall as the table cannot fit, so no scroll is attempted.
        if (cell.getMeasuredHeight() >= getMeasuredHeight()) {
            return;
        }

        Rect cellRect = DisplayUtils.getViewRect(cell);
        Rect tableRect = DisplayUtils.getViewRect(this);

        // Compares the rects DisplayUtils.getViewRect reports for the cell and the table. A cell
        // cut at the top is scrolled to offset 0. A cell cut at the bottom is scrolled so its
        // bottom meets the table bottom: a table 800 high and a cell 120 high gives offset 680.
        if (cellRect.top <= tableRect.top) {
            scrollToRowWithOffset(cell.getSection(), cell.getRow(), 0);
        } else if (cellRect.top + cell.getMeasuredHeight() > tableRect.bottom) {
            scrollToRowWithOffset(cell.getSection(), cell.getRow(), getMeasuredHeight() - cell.getMeasuredHeight());
        }
    }

    /**
     * 取消选择
     *
     * @param notified
     */
    public void deselectAllRows(boolean notified) {
        // PSEUDO_SECTION as the excluded pair matches no selected entry, so every selection is
        // cleared.
        deselectAllExcept(PSEUDO_SECTION, PSEUDO_SECTION, notified);
    }

    /**
     * Copies the entries to clear first because selectedCells is changed inside the loop. Each
     * removal hits the exact object taken from selectedCells, which identity-based remove needs.
     */
    private void deselectAllExcept(int exceptSection, int exceptRow, boolean notified) {
        if (selectedCells.isEmpty()) {
            return;
        }
        List<IndexPath> arrayList = new ArrayList<IndexPath>(selectedCells.size());
        for (int i = 0; i < selectedCells.size(); i++) {
            IndexPath indexPath = selectedCells.get(i);
            if (indexPath.section != exceptSection || indexPath.row != exceptRow) {
                arrayList.add(indexPath);
            }
        }
        while (!arrayList.isEmpty()) {
            IndexPath indexPath = arrayList.get(arrayList.size() - 1);
            arrayList.remove(arrayList.size() - 1);
            selectedCells.remove(indexPath);
            CellConfig cellConfig = getCellConfig(indexPath.section, indexPath.row);
            // With notification and a listener, clearing the flag is left to the listener; the
            // appearance update below draws whatever the flag then holds.
            if (notified && null != onDeselectCellListener) {
                onDeselectCellListener.onDeselectCell(this, indexPath.section, indexPath.row, cellConfig);
            } else {
                cellConfig.selected = false;
            }
            TableCellView cellView = getCellAt(indexPath.section, indexPath.row);
            if (null != cellView) {
                updateCellAppearance(indexPath.section, indexPath.row, cellView, cellConfig);
            }

        }
    }

    private int indexOfSelectedCell(int section, int row) {
        for (int i = 0; i < selectedCells.size(); i++) {
            IndexPath indexPath = selectedCells.get(i);
            if (indexPath.section == section && indexPath.row == row) {
                return i;
            }
        }

        return -1;
    }

    public void deselectRow(int section, int row) {
        deselectRowNotifying(section, row, true);
    }

    /**
     * Does nothing when the row is not in selectedCells, even if its config says selected.
     */
    public void deselectRowNotifying(int section, int row, boolean notified) {
        int selectedIndex = indexOfSelectedCell(section, row);
        if (selectedIndex < 0) {
            return;
        }
        selectedCells.remove(selectedIndex);
        CellConfig cellConfig = getCellConfig(section, row);

        if (notified && null != onDeselectCellListener) {
            onDeselectCellListener.onDeselectCell(this, section, row, cellConfig);
        } else {
            cellConfig.selected = false;
        }

        TableCellView cell = getCellAt(section, row);
        if (null != cell) {
            updateCellAppearance(section, row, cell, cellConfig);
        }
    }

    /**
     * 获取Cell
     *
     * @param section
     * @param row
     * @return
     */
    public TableCellView getCellAt(int section, int row) {
        View cellView = null;

        if (section < 0 || row < 0) {
            return null;
        }

        cellView = getCellView(section, row);

        return cellView instanceof TableCellView ? (TableCellView) cellView
                : null;
    }

    /**
     * 获取Cell配置
     *
     * @param section
     * @param row
     * @return
     */
    public CellConfig getCellConfig(int section, int row) {
        // A row that is gone has none (a click from a cell that the table took back after a reload,
        // its row -1, is ignored). Hidden rows still have configs.
        if (section < 0 || section >= sectionContainer.sections.size() || row < 0
                || row >= sectionContainer.sections.get(section).rows.size()) {
            return null;
        }
        return sectionContainer.sections.get(section).rows.get(row).config;
    }

    /**
     * 获取Cell View
     *
     * @param section
     * @param row
     * @return
     */
    public View getCellView(int section, int row) {
        // Returns only views that are on screen right now; off-screen rows give null.
        return adapter.getViewAt(section, row);
    }

    /**
     * 获取Section配置
     *
     * @param section
     * @return
     */
    public SectionConfig getSectionConfig(int section) {
        // Unlike getCellConfig it checks no bounds, so an index outside the model throws
        // IndexOutOfBoundsException.
        return sectionContainer.sections.get(section).config;
    }

    /*****************************************************************************************
     * 主要操作
     ****************************************************************************************/
    public void insertRow(int section, int row) {
        // The row index may equal the current count, which appends. The new row's cell is later
        // fetched with cellForRow2 at model indices, so the data source must already include it.
        // Later rows in the section shift down by one together with their configs.
        if (section < 0
                || section >= sectionContainer.sections.size()) {
            Logger.warn(getClass().getSimpleName(), "wrong section: " + section);
            return;
        }
        Section sectionObj = sectionContainer.sections.get(section);

        if (row < 0 || row > sectionObj.rows.size()) {
            Logger.warn(getClass().getSimpleName(), "wrong row: " + row);
            return;
        }

        Row rowObj = new Row();
        sectionObj.rows.add(row, rowObj);

        adapter.initRowConfig(rowObj, section, row);

        adapter.notifyRowsChanged();
    }

    /**
     * initSectionConfig queries the data source at the new index, so the data source must already
     * contain the section. Existing sections keep their stored views and configs, and only the
     * flat list is rebuilt.
     */
    public void insertSection(int section) {
        if (section < 0
                || section > sectionContainer.sections.size()) {
            Logger.warn(getClass().getSimpleName(), "wrong section: " + section);
            return;
        }

        Section sectionObj = new Section();

        sectionContainer.sections.add(section, sectionObj);

        adapter.initSectionConfig(sectionObj, section);

        adapter.notifyRowsChanged();
    }

    /**
     * Negative margins make the child overhang by 1 px at top and bottom: in a table 800 px high
     * it is laid out 802 px high starting at y = -1.
     */
    protected final void addFullScreenView(View view) {
        addView(view, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = -1;

        ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin = -1;
    }

    /**
     * 是否允许多选
     *
     * @return
     */
    public boolean isAllowMultiSelect() {
        return allowMultiSelect;
    }

    /**
     * 是否允许操作
     *
     * @return
     */
    public boolean isAllowUserInteraction() {
        return allowUserInteraction;
    }

    /**
     * 是否自动调整位置，当选中行时
     *
     * @return
     */
    public boolean isAutoAdjustPositionWhenSelectRow() {
        return autoAdjustPositionWhenSelectRow;
    }

    /**
     * 是否强制隐藏空视图
     *
     * @return
     */
    public boolean isForceHideEmpty() {
        return forceHideEmpty;
    }

    /**
     * 是否强制显示空视图
     *
     * @return
     */
    public boolean isForceShowEmpty() {
        return forceShowEmpty;
    }

    /**
     * Only visibility changes; the list's data is untouched.
     */
    public void setForceHideEmpty(boolean forceHideEmpty) {
        this.forceHideEmpty = forceHideEmpty;

        updateEmptyView();
    }

    public void setForceShowEmpty(boolean forceShowEmpty) {
        this.forceShowEmpty = forceShowEmpty;

        updateEmptyView();
    }

    /**
     * False until the flat list has been built, for example while there is no data source.
     */
    protected boolean hasBottomSpacer() {
        return adapter.indexOfRow(PSEUDO_SECTION, BOTTOM_SPACER_TYPE) >= 0;
    }

    protected boolean hasTopSpacer() {
        return adapter.indexOfRow(PSEUDO_SECTION, TOP_SPACER_TYPE) >= 0;
    }

    private static boolean containsIndexPath(List<IndexPath> list, int section, int row) {
        for (int i = 0; i < list.size(); i++) {
            IndexPath indexPath = list.get(i);
            if (indexPath.section == section && indexPath.row == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cell配置
     *
     * @param section
     * @param row
     * @return
     */
    protected CellConfig createCellConfig(int section, int row) {
        return new CellConfig();
    }

    /**
     * Section配置
     *
     * @param section
     * @return
     */
    protected SectionConfig createSectionConfig(int section) {
        return new SectionConfig();
    }

    /**
     * listViewRef holds the result only weakly, so an override must attach its ListView to this
     * layout, as addFullScreenView does here.
     */
    protected ListView createListView(Context context) {
        ListView listView = new ListView(context);

        addFullScreenView(listView);

        return listView;
    }

    /**
     * 更新Cell外观
     *
     * @param section
     * @param row
     * @param cell
     * @param config
     */
    protected void updateCellAppearance(int section, int row, TableCellView cell, CellConfig config) {
        // Expand views are optional per cell; those the cell lacks are skipped.
        cell.setSelected(config.selected);
        cell.setCellClickable(config.clickable);

        if (null != cell.getExpandViewLeft()) {
            cell.getExpandViewLeft().setVisibility(config.leftExpandVisible ? View.VISIBLE : View.GONE);
        }
        if (null != cell.getExpandViewTop()) {
            cell.getExpandViewTop().setVisibility(config.topExpandVisible ? View.VISIBLE : View.GONE);
        }
        if (null != cell.getExpandViewRight()) {
            cell.getExpandViewRight().setVisibility(config.rightExpandVisible ? View.VISIBLE : View.GONE);
        }
        if (null != cell.getExpandViewBottom()) {
            cell.getExpandViewBottom().setVisibility(config.bottomExpandVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cell即将回收复用
     *
     * @param cell
     */
    protected void onCellRecycled(TableCellView cell) {

    }

    protected void notifyVisibleItemChanged() {
        if (null != onVisibleItemChangedListener) {
            onVisibleItemChangedListener.onVisibleItemChanged(this);
        }
    }

    protected void onFooterShown() {
    }

    protected void onHeaderShown() {
    }

    /**
     * Runs after every row rebuild, once the flat list and visibleCells are current.
     */
    protected void onRowsRebuilt() {
    }

    /**
     * Section即将显示
     *
     * @param section
     * @param config
     */
    protected void onSectionViewShown(int section, SectionConfig config) {
    }

    /**
     * Runs only after a full section rebuild, just before onRowsRebuilt.
     */
    protected void onSectionsRebuilt() {
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public EditMode getEditMode() {
        return editMode;
    }

    public EditModeDeleteProtocol getEditModeDeleteProtocol() {
        return editModeDeleteProtocol;
    }

    public View getEmptyView() {
        return emptyView;
    }

    protected ListView getInternalListView() {
        return listViewRef.get();
    }

    public OnDeselectCellListener getOnDeselectCellListener() {
        return onDeselectCellListener;
    }

    public OnLongPressCellListener getOnLongPressCellListener() {
        return onLongPressCellListener;
    }

    public OnPrepareCellListener getOnPrepareCellForReuseListener() {
        return onPrepareCellForReuseListener;
    }

    public OnScrollStateChangedListener getOnScrollStateChangedListener() {
        return onScrollStateChangedListener;
    }

    public OnScrollTableViewListener getOnScrollTableViewListener() {
        return onScrollTableViewListener;
    }

    public OnSelectCellListener getOnSelectCellListener() {
        return onSelectCellListener;
    }

    public View.OnTouchListener getOnTouchTableListener() {
        return onTouchTableListener;
    }

    public OnVisibleItemChangedListener getOnVisibleItemChangedListener() {
        return onVisibleItemChangedListener;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public int getSectionGap() {
        return gap;
    }

    /**
     * Returns the live list, so changing it changes the table's selection bookkeeping without
     * touching any CellConfig.
     */
    public List<IndexPath> getSelectedCell() {
        return selectedCells;
    }

    public View getTableFooterView() {
        return tableFooterView;
    }

    public View getTableHeaderView() {
        return tableHeaderView;
    }

    /**
     * Live list, replaced in place on every scroll or rebuild.
     */
    public List<IndexPath> getVisibleItem() {
        return visibleCells;
    }

    public void reloadData() {
        if (null == adapter) {
            return;
        }

        // Runs before the reload and asks the data source directly, so it does not depend on the
        // model being rebuilt yet.
        updateEmptyView();

        adapter.reloadAll();
    }

    /**
     * A row-only rebuild is enough to add or drop the table header and footer entries.
     */
    public void refreshHeaderFooter() {
        if (null != adapter && null != adapter) {
            adapter.notifyRowsChanged();
        }
    }

    /**
     * Removes the Row and its config; later rows shift up together with their configs. For
     * example, deleting row 1 of 4 makes the old row 2 become row 1, keeping its selection.
     * selectedCells is rebuilt on the next getCount.
     */
    public void deleteRow(int section, int row) {
        if (section < 0 || section >= sectionContainer.sections.size()) {
            Logger.warn(getClass().getSimpleName(), "wrong section: " + section);
            return;
        }
        Section sectionObj = sectionContainer.sections.get(section);

        if (row < 0 || row >= sectionObj.rows.size()) {
            Logger.warn(getClass().getSimpleName(), "wrong row: " + row);
            return;
        }

        sectionObj.rows.remove(row);

        adapter.notifyRowsChanged();
    }

    /**
     * Drops the section with its stored views and configs, and later sections shift down by one
     * index.
     */
    public void deleteSection(int section) {
        if (section < 0 || section >= sectionContainer.sections.size()) {
            Logger.warn(getClass().getSimpleName(), "wrong section: " + section);
            return;
        }

        sectionContainer.sections.remove(section);

        adapter.notifyRowsChanged();
    }

    /**
     * Skips scrolling when the row is already on screen with its top exactly at offset, as
     * measured by DisplayUtils.getRelativeRect against the list. Otherwise it positions the row
     * offset px below the list top and refreshes visibleCells at once rather than waiting for a
     * scroll callback.
     */
    public void scrollToRowWithOffset(int section, int row, int offset) {
        int index = adapter.indexOfRow(section, row);
        if (index < 0) {
            return;
        }

        boolean needsScroll = true;

        if (index >= listViewRef.get().getFirstVisiblePosition() && index <= listViewRef.get().getLastVisiblePosition()) {
            View child = listViewRef.get().getChildAt(index - listViewRef.get().getFirstVisiblePosition());

            Rect childRect = DisplayUtils.getRelativeRect(child, listViewRef.get());
            if (childRect.top == offset) {
                needsScroll = false;
            }

        }

        if (needsScroll) {
            listViewRef.get().setSelectionFromTop(index + listViewRef.get().getHeaderViewsCount(), offset);

            updateVisibleCells();
        }
    }

    /**
     * Targets the bottom spacer, which is always the last entry of a built list.
     */
    public void scrollToBottom() {
        scrollToRowWithOffset(PSEUDO_SECTION, BOTTOM_SPACER_TYPE, 0);
    }

    /**
     * Targets the top spacer, which is always the first entry, so the table header is also shown.
     */
    public void scrollToTopEdge() {
        scrollToRowWithOffset(PSEUDO_SECTION, TOP_SPACER_TYPE, 0);
    }

    public void selectAll() {
        selectAllRows(true);
    }

    /**
     * Any positive size is treated as exact, so under AT_MOST 600 the table still takes 600. A
     * zero size falls back to the normal FrameLayout measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getSize(widthMeasureSpec) <= 0 || MeasureSpec.getSize(heightMeasureSpec) <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Works only when multi-select is allowed. It rebuilds selectedCells from every displayed cell
     * entry, which excludes hidden rows. Listeners are notified, or flags set, only for rows not
     * selected before, found by comparing against the snapshot taken first.
     */
    public void selectAllRows(boolean notified) {
        if (!allowMultiSelect) {
            return;
        }

        List<IndexPath> history = new ArrayList<IndexPath>(selectedCells);
        selectedCells.clear();

        for (int i = 0; i < adapter.rows.size(); i++) {
            IndexPath indexPath = adapter.rows.get(i);
            int section = indexPath.section;
            int row = indexPath.row;

            if (section < 0 || row < 0) {
                continue;
            }

            selectedCells.add(indexPath);

            if (containsIndexPath(history, section, row)) {
                continue;
            }

            CellConfig cellConfig = getCellConfig(section, row);

            if (notified && null != onSelectCellListener) {
                onSelectCellListener.onSelectCell(this, section, row, cellConfig);
            } else {
                cellConfig.selected = true;
            }
        }
    }

    public void selectRow(int section, int row) {
        selectRowNotifying(section, row, true);
    }

    /**
     * With single select, every other selection is cleared first, with notification whether or not
     * notified is set, and before the indices are checked. The row joins selectedCells only if its
     * config ends up selected; it is redrawn and scrolled into view only when on screen.
     */
    public void selectRowNotifying(int section, int row, boolean notified) {
        if (!allowMultiSelect) {
            deselectAllExcept(section, row, true);
        }

        if (section < 0 || section >= sectionContainer.sections.size()) {
            return;
        }

        Section sectionObj = sectionContainer.sections.get(section);
        if (row < 0 || row >= sectionObj.rows.size()) {
            return;
        }

        CellConfig cellConfig = getCellConfig(section, row);

        if (notified && null != onSelectCellListener) {
            onSelectCellListener.onSelectCell(this, section, row, cellConfig);
        } else {
            cellConfig.selected = true;
        }

        if (cellConfig.selected && indexOfSelectedCell(section, row) < 0) {
            selectedCells.add(new IndexPath(section, row));
        }

        TableCellView cell = getCellAt(section, row);

        if (null == cell) {
            return;
        }

        updateCellAppearance(section, row, cell, cellConfig);

        scrollCellIntoView(cell);
    }

    public void smoothScrollToTop() {
        if (null == listViewRef || null == listViewRef.get()) {
            return;
        }
        // Position 0 is the top spacer, so this scrolls to the very top.
        listViewRef.get().smoothScrollToPosition(0);
    }

    /**
     * Existing selections stay as they are when multi-select is turned off.
     */
    public void setAllowMultiSelect(boolean allowMulti) {
        this.allowMultiSelect = allowMulti;
    }

    public void setAllowUserInteraction(boolean allow) {
        this.allowUserInteraction = allow;
    }

    public void setAutoAdjustPositionWhenSelectRow(boolean adjust) {
        this.autoAdjustPositionWhenSelectRow = adjust;
    }

    /**
     * Setting a source, even null, reloads everything and updates the empty view.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;

        reloadData();
    }

    /**
     * Only cells on screen are reconfigured here; others get the new mode when getView binds them
     * through configureCell.
     */
    public void setEditMode(EditMode editMode) {
        if (this.editMode == editMode) {
            return;
        }

        this.editMode = editMode;

        for (int i = 0; i < visibleCells.size(); i++) {
            IndexPath indexPath = visibleCells.get(i);

            TableCellView cell = getCellAt(indexPath.section, indexPath.row);

            if (null != cell) {
                configureCell(cell, indexPath.section, indexPath.row);
            }
        }
    }

    public void setEditModeDeleteProtocol(
            EditModeDeleteProtocol editModeDeleteProtocol) {
        this.editModeDeleteProtocol = editModeDeleteProtocol;
    }

    /**
     * Added after the ListView, so FrameLayout draws it on top and it covers the list while
     * visible.
     */
    public void setEmptyView(View emptyView) {
        if (null != this.emptyView) {
            this.removeView(this.emptyView);
        }
        this.emptyView = emptyView;
        if (null != emptyView) {
            this.addView(emptyView, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        updateEmptyView();
    }

    public void setOnDeselectCellListener(
            OnDeselectCellListener onDeselectCellListener) {
        this.onDeselectCellListener = onDeselectCellListener;
    }

    public void setOnLongPressCellListener(
            OnLongPressCellListener onLongPressCellListener) {
        this.onLongPressCellListener = onLongPressCellListener;
    }

    public void setOnPrepareCellForReuseListener(
            OnPrepareCellListener onPrepareCellForReuseListener) {
        this.onPrepareCellForReuseListener = onPrepareCellForReuseListener;
    }

    public void setOnScrollStateChangedListener(
            OnScrollStateChangedListener onScrollStateChangedListener) {
        this.onScrollStateChangedListener = onScrollStateChangedListener;
    }

    public void setOnScrollTableViewListener(
            OnScrollTableViewListener onScrollTableViewListener) {
        this.onScrollTableViewListener = onScrollTableViewListener;
    }

    public void setOnSelectCellListener(OnSelectCellListener onSelectCellListener) {
        this.onSelectCellListener = onSelectCellListener;
    }

    public void setOnTouchTableListener(
            View.OnTouchListener onTouchTableListener) {
        this.onTouchTableListener = onTouchTableListener;
    }

    public void setOnVisibleItemChangedListener(
            OnVisibleItemChangedListener onVisibleItemChangedListener) {
        this.onVisibleItemChangedListener = onVisibleItemChangedListener;
    }

    public void setRowHeight(int rowHeight) {
        if (rowHeight > 0) {
            this.rowHeight = rowHeight;
        }
    }

    /**
     * Takes effect only for sections built or inserted afterwards.
     */
    public void setSectionGap(int gap) {
        this.gap = gap;
    }

    /**
     * Identity check; passing the same view does not trigger a rebuild.
     */
    public void setTableFooterView(View footer) {
        if (tableFooterView == footer) {
            return;
        }
        tableFooterView = footer;

        refreshHeaderFooter();
    }

    public void setTableHeaderView(View header) {
        if (tableHeaderView == header) {
            return;
        }
        tableHeaderView = header;

        refreshHeaderFooter();
    }

    /**
     * Row height and section gap are copied from the style, while configureCell reads margins,
     * backgrounds and icons from it on each bind.
     */
    public void setupWithStyle(EvStyleTableView style) {
        if (null == style) {
            Logger.warn(getClass().getSimpleName(), "style should not be null");
        }

        this.style = style;

        setRowHeight(style.getCellHeight());

        setSectionGap(style.getIndent());
    }

    public void setupWithType(EvTableViewType type) {
        switch (type) {
            case Plain:
                setupWithStyle(DefaultTableStyle.getDefault());
                break;
            case Grouped:
                setupWithStyle(GroupedTableStyle.getDefault());
                break;
            default:
                break;
        }
    }

    public void clearReusableCells() {
        reusableCells.clear();
    }

    /**
     * -1 means a cell takes no part in reuse, so it always returns null. Otherwise the oldest
     * pooled cell for the key is removed and returned, or null when the pool is empty, in which
     * case the caller makes a new cell.
     */
    public TableCellView dequeueReusableCell(int reuseKey) {
        if (reuseKey == -1) {
            return null;
        }

        List<TableCellView> arrayList = reusableCells.get(reuseKey);
        if (null != arrayList && !arrayList.isEmpty()) {
            return arrayList.remove(0);
        }

        return null;
    }

    public void deselectAll() {
        deselectAllRows(true);
    }

    /**
     * Builds the spacers and model before the adapter, and the adapter before the ListView,
     * because getCount and getView read all of them. The list is set up with no dividers, a
     * transparent selector, no cache colour hint and no focus.
     */
    private void init(Context context) {
        topSpacerView = new SpacerView(context, DIVIDER_HEIGHT);
        bottomSpacerView = new SpacerView(context, DIVIDER_HEIGHT);

        sectionContainer = new SectionList();

        adapter = new CellAdapter(this);

        listViewRef = new WeakReference<ListView>(createListView(context));
        listViewRef.get().setAdapter(adapter);

        listViewRef.get().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (null == adapter) {
                    return;
                }

                updateVisibleCells();

                if (null != onScrollTableViewListener) {
                    onScrollTableViewListener.onScrolled(EvTableView.this);
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (null == adapter) {
                    return;
                }

                updateVisibleCells();

                if (null != onScrollStateChangedListener) {
                    onScrollStateChangedListener.onScrollStateChanged2(EvTableView.this, scrollState);
                }
            }
        });

        listViewRef.get().setFocusable(false);

        listViewRef.get().setFocusableInTouchMode(false);

        listViewRef.get().setCacheColorHint(0);

        listViewRef.get().setDivider(null);

        listViewRef.get().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // When a container is scrapped, its cell is detached from the table and reset, after the
        // reuse hooks run. The cell itself stays in the container until getView sends it to the
        // reuse pool.
        listViewRef.get().setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (null == adapter) {
                    return;
                }
                if (!(view instanceof CellContainer)) {
                    return;
                }

                CellContainer cellContainer = (CellContainer)view;
                View childView = cellContainer.content;
                if (null != childView && childView instanceof TableCellView) {
                    TableCellView cell = (TableCellView) childView;

                    cell.tableViewRef = null;

                    if (null != onPrepareCellForReuseListener) {
                        onPrepareCellForReuseListener.onPrepareCell(EvTableView.this, cell);
                    }

                    onCellRecycled(cell);

                    cell.reset();
                }

            }
        });

        // With no empty view yet this only resets the field; updateEmptyView has nothing to show.
        setEmptyView(null);

        setAllowUserInteraction(true);

        setAllowMultiSelect(false);
    }

    /**
     * Uses the grouped style by default; init must run first because setupWithStyle only stores
     * values that later binds read.
     */
    public EvTableView(Context context) {
        super(context);
        init(context);
        setupWithType(EvTableViewType.Grouped);
    }

    /**
     * The layout-inflation constructor also uses the grouped style; attrs are passed only to
     * FrameLayout.
     */
    public EvTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setupWithType(EvTableViewType.Grouped);
    }

    public EvTableView(Context context, EvTableViewType type) {
        super(context);
        init(context);
        setupWithType(type);
    }

    /**
     * Takes a caller-supplied style instead of a built-in default.
     */
    public EvTableView(Context context, EvStyleTableView style) {
        super(context);
        init(context);
        setupWithStyle(style);
    }

}
