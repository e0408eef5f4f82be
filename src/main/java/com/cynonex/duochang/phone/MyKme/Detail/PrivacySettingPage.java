/*
 * Shows the signed-in user's privacy switches as checkbox rows in a grouped table, with a tip
 * footer under them. onCreate creates both entry lists and then builds the views. Each resume that
 * still needs data calls loadPrivacy, whose SDK listener turns the result into JsonParams children
 * keyed t, n and v, appends them through addEntries and reloads the table. Tapping a row calls
 * toggleItem, which submits the whole list with that row inverted. The local value and icon flip
 * only after privacySetListener reports success for the row stored in pendingIndex. showLoading
 * and hideLoading also lock and unlock table interaction while a request runs.
 */
package com.cynonex.duochang.phone.MyKme.Detail;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.data.User.EvSDKUserPrivacyInfo;
import com.cynonex.EvSDK.operation.User.EvSDKUserPrivacyGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserPrivacySetter;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.Margins;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.res.style.DefaultTableStyle;
import com.cynonex.EvUIKit.res.style.EvStyleTableView;
import com.cynonex.EvUIKit.res.style.StyleManager;
import com.cynonex.EvUIKit.view.EvTableView;
import com.cynonex.EvUIKit.view.TableCellView;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettingPage extends BasePage {
    private static final String TAG = "PrivacySettingPage";

    /**
     * Section 0 holds one row per entry. Section 1 has no rows and exists only to carry the footer
     * tip, so SECTION_COUNT is 2.
     */
    private static final int SECTION_LIST = 0;
    private static final int SECTION_FOOTER = SECTION_LIST + 1;

    private static final int SECTION_COUNT = SECTION_FOOTER + 1;

    private static final String TIP_TEXT = "关闭后，其他用户将无法看到您的最新动态。";

    private Context context = null;
    private EvTableView listView = null;
    private LinearLayout footerView = null;
    /**
     * Stays -1 until onCreate sets it, and cells read it when they are first built.
     */
    private int minCellHeight = -1;

    /**
     * needsLoad turns false only after a successful load, so a failed load is tried again on the
     * next resume. loadInFlight stops a resume from starting a second load while one is pending.
     */
    private boolean needsLoad = true;
    private String userId = null;
    private PrivacyEntryList fetchedEntries = null;
    private PrivacyEntryList entries = null;

    private long pendingToggleTaskId = -1;
    private long pendingLoadTaskId = -1;
    private boolean loadInFlight = false;

    private EvTableView.DataSource dataSourceImpl = new EvTableView.DataSource() {
        @Override
        public int numberOfSections(EvTableView tableView) {
            // With no entries the table reports no sections, so neither the rows nor the footer
            // tip appear until a load adds data.
            if (entries.size() > 0) {
                return SECTION_COUNT;
            }
            return 0;
        }

        @Override
        public int numberOfRows(EvTableView tableView, int section) {
            // Out-of-range sections and the footer section get no rows. Every list row maps to one
            // entry by index.
            if (section < 0 || section >= SECTION_COUNT) {
                return 0;
            }
            if (section == SECTION_FOOTER) {
                return 0;
            }
            return entries.size();
        }

        @Override
        public TableCellView cellForRow2(EvTableView tableView, int section, int row) {
            int reuseId = flatIndex(section, row);

            // flatIndex gives every cell the same id, so any cached cell may come back. The
            // one-time setup below runs only for new cells, while bindCell runs on every call to
            // replace the label and icon.
            TableCellView cell = tableView.dequeueReusableCell(reuseId);
            if (cell == null) {
                cell = new TableCellView(context, reuseId);

                cell.setMinimumHeight(minCellHeight);

                cell.setExpandViewLeft(null);
                cell.setExpandViewTop(null);
                cell.setExpandViewRight(null);
                cell.setExpandViewBottom(null);
                cell.setHighlightable(false);

                cell.setExpandViewMargin(Margins.DEFAULT);

                cell.setIconViewReserveSpace(false);
                cell.getIconView().setVisibility(View.GONE);

                cell.getCenterSubLabel().setVisibility(View.GONE);
                cell.getCenterMainLabel().setTextSize(StyleManager.getInstance().mainTextSize);
                cell.getAccessoryView().setVisibility(View.VISIBLE);
            }

            bindCell(cell, section, row);

            return cell;
        }

        @Override
        public View viewForFooter(EvTableView tableView, int section) {
            if (section == SECTION_FOOTER) {
                return footerView;
            }
            return null;
        }

        @Override
        public View viewForHeader(EvTableView tableView, int section) {
            return null;
        }
    };

    private EvTableView.OnSelectCellListener selectListener = new EvTableView.OnSelectCellListener() {

        @Override
        public void onSelectCell(EvTableView tableView, int section, int row, EvTableView.CellConfig config) {
            // A selection is dropped when the table has no cell at that position.
            if (tableView.getCellAt(section, row) == null) {
                Logger.warn(TAG, "cell null!!!");
                return;
            }

            // The footer section has no rows, so only list rows can start a toggle.
            if (section == SECTION_LIST) {
                toggleItem(row);
            }
        }

    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    private IOnNetRecvListener toggleRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket netPacket) {
            pendingToggleTaskId = -1;

            if (netPacket.extraData == null) {
                return;
            }

            if (!(netPacket.extraData instanceof Integer)) {
                return;
            }

            hideLoading();

            if (netPacket.errorCode != 0) {
                if (netPacket.errorMsg != null) {
                    EvToast.show(context, netPacket.errorMsg, 0);
                }
                return;
            }

            int index = (Integer) netPacket.extraData;

            TableCellView cell = listView.getCellAt(SECTION_LIST, index);
            if (cell == null) {
                Logger.warn(TAG, "cell error!!!");
                return;
            }

            refreshCheckbox(cell, index);
        }
    };

    // Flips the stored value of the entry and updates the checkbox icon to match.
    private void refreshCheckbox(TableCellView cell, int index) {
        // Uses isChecked, so an empty value counts as on. For example, value "" becomes "0" with
        // the unchecked icon, and "0" becomes "1" with the checked icon.
        if (!isChecked(index)) {
            entries.items.get(index).value = "1";
            cell.getAccessoryView().setIcon(context.getResources().getDrawable(R.drawable.checkbox_checked));

        } else {
            entries.items.get(index).value = "0";
            cell.getAccessoryView().setIcon(context.getResources().getDrawable(R.drawable.checkbox_unchecked));
        }
    }

    private IOnNetRecvListener loadRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket netPacket) {
            pendingLoadTaskId = -1;

            hideLoading();

            if (netPacket.errorCode != 0) {
                if (netPacket.errorMsg != null) {
                    EvToast.show(context, netPacket.errorMsg, 0);
                }
                return;
            }

            needsLoad = false;

            JsonParams params = netPacket.recvAllDatas.findChild("st").findChild("s");
            addEntries(params);
            listView.reloadData();
        }
    };

    /**
     * Reshapes the SDK result into the t/n/v JsonParams layout that addEntries reads. A true
     * privacyValue is stored as "1" and a false one as "0".
     */
    private OperationListener privacyGetListener =
            new OperationListener() {
                @Override
                public void onEvent(OperationEvent event) {
                    EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterResult result =
                            (EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterResult) event.data;
                    // loadInFlight is cleared before the result is checked, so after a failure the
                    // next onResume can call loadPrivacy again.
                    loadInFlight = false;
                    hideLoading();

                    if (result.resultType == OperationResult.ResultType.Success) {
                        needsLoad = false;
                        JsonParams params = new JsonParams();
                        for (EvSDKUserPrivacyInfo userPrivacyInfo : result.userPrivacyList) {
                            JsonParams p = new JsonParams();
                            Logger.debug(TAG, "privacyId:" + userPrivacyInfo.privacyId);
                            Logger.debug(TAG, "privacyName:" + userPrivacyInfo.privacyName);
                            Logger.debug(TAG, "privacyValue:" + userPrivacyInfo.privacyValue);
                            p.put("t", userPrivacyInfo.privacyId);
                            p.put("n", userPrivacyInfo.privacyName);
                            String value = "";
                            if (userPrivacyInfo.privacyValue) {
                                value = "1";
                            } else {
                                value = "0";
                            }
                            p.put("v", value);
                            params.addChild(p);
                        }
                        // addEntries appends to the lists and never clears them. Setting needsLoad
                        // to false above keeps a later resume from appending the same entries a
                        // second time.
                        addEntries(params);
                        listView.reloadData();
                    } else {
                        // Falls back to a fixed failure text when the SDK gives no logic error
                        // message.
                        EvToast.show(
                                PrivacySettingPage.this.context, result.logicErrorMessage == null
                                        ? "获取隐私失败"
                                        : result.logicErrorMessage,
                                0);
                    }

                }
            };

    /**
     * Row index of the last submitted toggle. toggleItem writes it before starting the setter, and
     * privacySetListener reads it to find the row to flip.
     */
    private int pendingIndex = 0;

    private OperationListener privacySetListener =
            new OperationListener() {
                @Override
                public void onEvent(OperationEvent event) {
                    // Runs before the result check, so table interaction comes back on both
                    // success and failure.
                    hideLoading();
                    EvSDKUserPrivacySetter.EvSDKUserPrivacySetterResult result =
                            (EvSDKUserPrivacySetter.EvSDKUserPrivacySetterResult) event.data;
                    if (result.resultType == OperationResult.ResultType.Success) {

                        // Local state changes only after the server accepts the change. If the
                        // cell can't be found, the stored value is left as it was.
                        TableCellView cell = listView.getCellAt(SECTION_LIST, pendingIndex);
                        if (cell == null) {
                            Logger.warn(TAG, "cell error!!!");
                            return;
                        }

                        refreshCheckbox(cell, pendingIndex);
                    } else {
                        EvToast.show(
                                PrivacySettingPage.this.context, result.logicErrorMessage == null
                                        ? "修改失败"
                                        : result.logicErrorMessage,
                                0);
                    }

                }
            };

    private void goBack() {
        finish();
    }

    // All cells share the same reuse id.
    private int flatIndex(int section, int row) {
        // The value depends only on the page instance and ignores section and row.
        return this.hashCode();
    }

    /**
     * Applies the entry's name and on/off icon to a row that may be reused. For an out-of-range
     * row the cell keeps whatever it last showed.
     */
    private void bindCell(TableCellView cell, int section, int row) {
        if (section == SECTION_LIST) {
            if (entries.size() <= row || row < 0) {
                Logger.warn(TAG, "no data, or invalid index!!!");
                return;
            }
            boolean status = isChecked(row);

            cell.getCenterMainLabel().setText(entries.items.get(row).name);

            if (status) {
                cell.getAccessoryView().setIcon(context.getResources().getDrawable(R.drawable.checkbox_checked));
            } else {
                cell.getAccessoryView().setIcon(context.getResources().getDrawable(R.drawable.checkbox_unchecked));
            }
            return;
        }
    }

    /**
     * Requires entries to exist already, because setDataSource lets the table query
     * numberOfSections, which reads entries.size().
     */
    private void initViews() {
        context = this.getActivity();

        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(ThemeUtils.getPageBackgroundColor());
        this.setContentView(contentView);

        footerView = new LinearLayout(context);
        footerView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = null;

        TextView tip = new TextView(context);
        tip.setText(TIP_TEXT);
        tip.setGravity(Gravity.CENTER_HORIZONTAL);
        tip.setTextSize(StyleManager.getInstance().mainTextSize);
        footerView.addView(tip);
        // addView without params gives the tip LinearLayout's default LayoutParams, so the cast
        // holds and the margins set next take effect. At density 2.0 each side margin is 20 px.
        layoutParams = (LinearLayout.LayoutParams) tip.getLayoutParams();
        int margin = (int) (DisplayUtils.getDensity() * 10);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;

        // A grouped table with weight 1 and MATCH_PARENT fills the rest of the vertical content
        // view.
        listView = new EvTableView(context, EvTableView.EvTableViewType.Grouped);
        EvStyleTableView style =
                new DefaultTableStyle(context);
        style.setIndent((int) (DisplayUtils.getDensity() * 20));
        listView.setupWithStyle(style);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        contentView.addView(listView, layoutParams);
        listView.setDataSource(dataSourceImpl);
        listView.setOnSelectCellListener(selectListener);

        // The page shows no bottom bar. Its top bar keeps only the left button, which goes back.
        this.setBottomBarVisible(false);

        this.getTopView().getLeftButton().setOnClickListener(backClickListener);

        this.getTopView().getRightButton().setVisibility(View.GONE);
    }

    // An empty or non-"0" value counts as checked; an invalid index too.
    private boolean isChecked(int index) {
        if (index < 0 || index >= entries.size()) {
            Logger.debug(TAG, "index error!!!");
            return true;
        }

        String value = entries.items.get(index).value;
        if (StringUtils.isEmpty(value)) {
            return true;
        }

        if (!value.equals("0")) {
            return true;
        }
        return false;

    }

    private void parseResponse(String jsonString) {
        if (jsonString == null) {
            return;
        }

        if (jsonString.length() == 0) {
            return;
        }

        JSONObject root = null;
        try {
            root = new JSONObject(jsonString);
        } catch (JSONException e) {
            return;
        }

        String key = null;
        Iterator iterator = root.keys();

        while (iterator.hasNext()) {
            key = (String) iterator.next();
            if (key == null) {
                continue;
            }
            if (key.length() == 0) {
                continue;
            }

            if (key.equals("s")) {
                try {
                    JSONArray array = root.getJSONArray(key);
                    addEntriesFromArray(array);
                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Sends every entry, not only the tapped one. The tapped entry gets the inverse of isChecked,
     * and any other entry is sent as true only when its value is exactly "1". For example, values
     * ["1","0"] with row 1 tapped send [true, true].
     */
    private void toggleItem(int index) {
        this.showLoading("正在提交修改...");
        EvSDKUserPrivacySetter.EvSDKUserPrivacySetterParam param = new EvSDKUserPrivacySetter.EvSDKUserPrivacySetterParam();
        param.userId = this.userId;
        for (int i = 0; i < entries.size(); i++) {
            EvSDKUserPrivacyInfo userPrivacyInfo = new EvSDKUserPrivacyInfo();
            Logger.debug(TAG, "send name = " + entries.items.get(i).name + ",type = " + entries.items.get(i).type + ",value = " + entries.items.get(i).value);
            userPrivacyInfo.privacyId = entries.items.get(i).type;
            userPrivacyInfo.privacyName = entries.items.get(i).name;
            if (i == index) {
                if (isChecked(index)) {
                    userPrivacyInfo.privacyValue = false;
                } else {
                    userPrivacyInfo.privacyValue = true;
                }
            } else {
                userPrivacyInfo.privacyValue = "1".equals(entries.items.get(i).value) ? true : false;
            }
            param.userPrivacyList.add(userPrivacyInfo);
        }

        // Stored before start so the finish listener can find which row to flip.
        pendingIndex = index;

        final OperationObserver observer = new OperationObserver();
        // The page is set as the observer's owner before the SDK call starts.
        observer.setOwner(this);
        observer.onFinishListener = privacySetListener;
        EvSDKUserPrivacySetter.getInstance().start(param, observer);
    }

    private void loadPrivacy() {
        // Set before the request starts, so an onResume during the load does not call loadPrivacy
        // again.
        loadInFlight = true;
        this.showLoading("正在加载");
        EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterParam param = new EvSDKUserPrivacyGetter.EvSDKUserPrivacyGetterParam();
        param.userId = this.userId;

        final OperationObserver observer = new OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = privacyGetListener;
        EvSDKUserPrivacyGetter.getInstance().start(param, observer);
    }

    /**
     * Wraps the list so the data source and helpers can ask for size().
     */
    private static class PrivacyEntryList {
        public ArrayList<PrivacyEntry> items = null;

        public PrivacyEntryList() {
            this.items = new ArrayList<PrivacyEntry>();
        }

        public int size() {
            return items.size();
        }
    }

    /**
     * type holds the privacy id (key t), name the label (key n), and value the state as "1" or "0"
     * (key v).
     */
    private static class PrivacyEntry {
        public String type = null;
        public String name = null;
        public String value = null;
    }

    /**
     * Each child's n, t and v fields fill one entry. The same PrivacyEntry object goes into both
     * fetchedEntries and entries, so a later flip through entries also shows in fetchedEntries.
     */
    private void addEntries(JsonParams jp) {
        int size = jp.size();

        for (int i = 0; i < size; i++) {
            JsonParams item = jp.getChild(i);
            PrivacyEntry entry = new PrivacyEntry();
            entry.name = item.getString("n");
            entry.type = item.getString("t");
            entry.value = item.getString("v");
            Logger.debug(TAG, "name = " + entry.name + ",type = " + entry.type + ",value = " + entry.value);
            this.fetchedEntries.items.add(entry);
            this.entries.items.add(entry);
        }
    }

    private void addEntriesFromArray(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                String temp = array.get(i).toString();
                JSONObject jsonObject = new JSONObject(temp);
                Iterator iterator = jsonObject.keys();
                String key = null;
                Object value = null;
                PrivacyEntry entry = new PrivacyEntry();
                while (iterator.hasNext()) {
                    key = iterator.next() + "";
                    value = jsonObject.get(key);
                    if (StringUtils.isEqual(key, "n", false)) {
                        entry.name = (String) value;
                    } else if (StringUtils.isEqual(key, "t", false)) {
                        entry.type = (String) value;
                    } else if (StringUtils.isEqual(key, "v", false)) {
                        entry.value = (String) value;
                    }
                }
                Logger.debug(TAG, "name = " + entry.name + ",type = " + entry.type + ",value = " + entry.value);
                this.fetchedEntries.items.add(entry);
                this.entries.items.add(entry);
            }
        } catch (JSONException e) {

        }
    }

    @Override
    protected boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    protected void onCreate(PageLifecycle.PageEnterParams params) {
        super.onCreate(params);
        // 50 dp minimum row height; at density 3.0 that is 150 px. It must be set before
        // initViews, because cellForRow2 reads it.
        minCellHeight = (int) (DisplayUtils.getDensity() * 50);

        // Both lists must exist before initViews attaches the data source, since numberOfSections
        // calls entries.size() right away.
        fetchedEntries = new PrivacyEntryList();
        entries = new PrivacyEntryList();
        userId = EvAppState.getInstance().getProfile().getUserId();

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam param) {
        // Cancels the network task ids held in the two pending fields before the page exits.
        EvNetProxy.getInstance().cancel(pendingToggleTaskId);

        EvNetProxy.getInstance().cancel(pendingLoadTaskId);

        super.onExit(param);
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam param) {
        super.onResume(param);

        // Loads only while data is still missing and no load is running, so returning to the page
        // after a success does not fetch again.
        if (needsLoad && !loadInFlight) {
            loadPrivacy();
        }
    }

    /**
     * Always turns table interaction back on, and calls the base hideLoading only when a loader is
     * actually showing.
     */
    public void hideLoading() {
        this.listView.setAllowUserInteraction(true);
        if (!isLoading()) {
        } else {
            super.hideLoading();
        }
    }

    public void showLoading(String title) {
        // On an inactive page this returns early, so no loader shows and the table stays
        // interactive. Otherwise the empty view is cleared and taps are blocked until hideLoading.
        if (!isActive()) {
            return;
        }

        this.listView.setEmptyView(null);
        this.listView.setAllowUserInteraction(false);
        super.showLoading(title);
    }

    @Override
    protected String getPageTitle() {
        // The top bar title, meaning "Privacy settings".
        return "隐私设置";
    }
}
