/*
 * Shows emoticon groups as tabs in a horizontal list and the selected group's emoticons in a paged
 * grid, and sends a tapped emoticon to the bound room. Data comes from the EmoticonManager
 * singleton: each tab-data change goes through refreshListener, which keeps at most one running
 * EmoticonLoadTask and one waiting, and each finished task hands the group list and map to the two
 * adapters. A tap must pass the bind check and a one-second throttle, then takes one of three
 * routes: a magic-face operation, an internal-network picture send, or an HTTP upload followed by
 * a result send. The two picture routes share the sending flag, which their callbacks clear. A
 * successful send uploads the thumbnail again and posts it with a caption through EvNetProxy,
 * while a scale, fade and fly-up animation plays over an overlay that swallows touches.
 */
package com.cynonex.duochang.phone.emoticon;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.emoticon.EmoticonGroup;
import com.cynonex.Common.emoticon.EmoticonInfo;
import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.HorizontalListView;
import com.cynonex.CommonUI.view.pagerindicator.ImagePageIndicator;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadParam;
import com.cynonex.EvSDK.common.Load.HttpUpload.HttpUploadManager;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.animation.BaseAnimation;
import com.cynonex.EvUIKit.animation.AnimationGroup;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.animation.transform.TransformAnimation;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.utils.ThemeUtils;

import com.cynonex.duochang.phone.emoticon.EmoticonView.EmoticonPagerAdapter;
import com.cynonex.duochang.phone.emoticon.EmoticonView.EmoticonTabAdapter;

import image.cache.file.util.ResourceUri;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

// 魔法表情Panel
public class EmoticonPage extends BasePage {

    /**
     * Monitor for tab clicks; only tabClickListener synchronizes on it in this file.
     */
    private static final String lockKey = "LOCK";

    /**
     * Package-visible so PictureUploadListener and ResultSendCallback log under the same tag.
     */
    static final String TAG = "EmoticonPage";
    private static final boolean debugFlag = false;

    // ============= Data Start =============
    private static final String titleText = "魔法表情";
    // ============= Data End ===============

    // ============= Controls Start =============
    private View emoticonLayout = null;
    private ViewPager viewPager = null;
    private View indicatorLayout = null;
    private ImagePageIndicator pagerIndicator = null;
    private HorizontalListView tabListView = null;

    private EmoticonTabAdapter tabAdapter = null;
    private EmoticonPagerAdapter pagerAdapter = null;
    /**
     * Zero means not yet computed; computeContentHeight fills it once and the pager adapter
     * receives it at construction, so a later change does not reach an existing adapter.
     */
    private int contentHeight = 0;

    /**
     * onDestroy removes refreshRunnable from this handler and then sets it to null.
     */
    private Handler handler = new Handler();

    private FrameLayout animationLayout = null;
    private EvDraweeView animationView  = null;
    /**
     * Covers the page while the animation layout is visible and consumes every touch on it.
     */
    private View blockerView            = null;

    /**
     * Built once in initAnimationViews and reused for every send; startSendAnimation stops a
     * running run before starting again.
     */
    private AnimationGroup animator = null;
    /**
     * Recycled when the animation finishes and recycled and cleared before each new animation.
     */
    private Bitmap sendBitmap = null;
    // ============= Controls End ===============

    // ===========Listeners===========

    private AdapterView.OnItemClickListener tabClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Serializes tab switches so the index, group and group name given to the pager
            // adapter come from the same click.
            synchronized (lockKey) {
                int lastPosition = tabAdapter.getSelectedIndex();
                // A click on the tab that is already selected only logs; the pager keeps its
                // current page.
                if (lastPosition != position) {
                    System.out.println("onItemClick -- " + position);
                    // Moves the indicator back to the first page so the new group starts at page
                    // 0.
                    pagerIndicator.setCurrentItem(0);

                    // The index must be set first, because getSelectedGroup and
                    // getSelectedGroupName read the group from it.
                    tabAdapter.setSelectedIndex(position);
                    tabAdapter.updateSelection(lastPosition, position);
                    pagerAdapter.setCurrentGroup(tabAdapter.getSelectedGroup());
                    pagerAdapter.setCurrentGroupName(tabAdapter.getSelectedGroupName());

                    // The pager is notified before the indicator refreshes, so the indicator
                    // counts the pages of the new group.
                    pagerAdapter.notifyDataSetChanged();
                    pagerIndicator.refresh();
                } else {
                    Logger.d(TAG, "click the same tab");
                }
            }
        }
    };

    private EmoticonManager.OnStatusListener dataListener = new EmoticonManager.OnStatusListener() {
        @Override
        public void onStatus(LoadStatus status) {
            // A completed load only redraws the tabs; pager content is replaced by
            // EmoticonLoadTask.
            if (status == LoadStatus.LoadStatus_Complete) {
                if (tabAdapter != null) {
                    tabAdapter.notifyDataSetChanged();
                }
            } else if (status == LoadStatus.LoadStatus_Error) {

            }
        }
    };

    /**
     * Running load; null means none. It is cleared in finishCurrentTask and cancelTasks.
     */
    private EmoticonLoadTask currentTask = null;
    /**
     * At most one waiting load; finishCurrentTask starts it when the running one posts its result.
     */
    private EmoticonLoadTask pendingTask = null;

    private EmoticonManager.OnTabDataChangeListener refreshListener = new EmoticonManager.OnTabDataChangeListener() {
        @Override
        public void onTabDataChange() {
            // With no running task a new one starts at once, and the waiting slot is emptied.
            if (currentTask == null) {
                Logger.d(TAG, "no fresh task,new task ---- currentTask");
                currentTask = new EmoticonLoadTask();
                pendingTask = null;
                currentTask.executeParallely(null);
            } else if (pendingTask == null &&
                    currentTask != null && currentTask.getStatus() != AsyncTaskCompat.Status.FINISHED) {
                Logger.d(TAG, "currentTask is running now,new wait task");
                pendingTask = new EmoticonLoadTask();
            } else if(currentTask != null && pendingTask != null) {
                // Both slots are taken, so the request is dropped; the queued task already covers
                // it.
                Logger.d(TAG, "currentTask is running now,wait task is waiting");
            }
        }
    };

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Routes a posted refresh through the same merging as direct change notices.
            refreshListener.onTabDataChange();
        }
    };

    // ===========Members=============
    private List<EmoticonGroup> emoticonGroups = null;
    /**
     * Filled in the background by EmoticonLoadTask and read in its onPostExecute before it goes to
     * the pager adapter.
     */
    private Map<String, List<EmoticonInfo>> emoticonsByGroup = null;
    private CommonDialog dialog = null;
    /**
     * Package-visible so the two upload callback classes can clear it; it blocks a second picture
     * send while one is in flight, and the magic-face route ignores it.
     */
    boolean sending = false;

    // 魔法表情发送结果回调
    private IOnNetRecvListener netRecvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            if (packet == null)
                return;

            Logger.i(TAG, "nErrorCode = " + packet.errorCode + ",mErrorMsg:"
                    + packet.errorMsg);

            // An errorCode of 0 counts as success; both outcomes are only logged.
            if (packet.errorCode == 0) {
                Logger.i(TAG, "ReomteControlActivity:发送成功");
            } else {
                Logger.i(TAG, "RemoteControlActivity:发送失败");
            }
        }
    };

    /**
     * Passed to EvNetProxy.cancel in onExit.
     */
    private long netRequestId = -1;
    /**
     * Holds the latest internal-network sender; each send replaces it.
     */
    private InteractionEvents.AsyncTaskHolder pictureSender;
    /**
     * Holds the latest result sender from the external route; each upload completion replaces it.
     */
    private InteractionEvents.ResultSender resultSender;

    private void showUnsupportedDialog() {
        // Dismisses the previous dialog so only one is on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new CommonDialog(getContext());
        dialog.setMessageText("内个啥，当前KTV还不支持发送该魔法表情噢！");
        // Neither button runs any action of its own.
        dialog.addButton("哎，好吧", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dialog.addButton("靠！我要吐槽", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dialog.show();
    }

    private void sendPictureInternal(Bitmap bmp, boolean showStatus, InteractionEvents.AsyncTaskHolder.PictureSendListener listener) {
        // A new holder per send, created with showStatus as given and the tag string "1".
        pictureSender = new InteractionEvents.AsyncTaskHolder(getContext(), bmp, showStatus, "1");
        pictureSender.start(listener);
    }

    /**
     * Package-visible for PictureUploadListener, which calls it once an upload completes.
     */
    final void sendUploadedResult(BaseLoadResult baseLoadResult, InteractionEvents.ResultSender.ResultSendListener listener) {
        resultSender = new InteractionEvents.ResultSender(getContext(), baseLoadResult, "1");
        resultSender.start(listener);
    }

    /**
     * Reports event "2" with the package id, zip folder, name and issuccess "1" or "0"; a null
     * info is logged and nothing is reported.
     */
    final void uploadSendTrack(EmoticonInfo info, boolean success) {
        if (info == null) {
            Logger.i(TAG, "magicInfo is null");
            return;
        }

        // 打点：上传发送魔法表情
        Logger.i(TAG, "upload user track send emoticon");
        JsonParams params = new JsonParams();
        params.put("pid", info.getEpId());
        params.put("zipfolder", info.getZipFolder());
        params.put("name", info.getName());
        params.put("issuccess", (success ? "1" : "0"));
        EventReporter.report(EventReporter.buildEvent("2", params, "发送魔法表情", null));
    }

    final void announceEmoticonSent(final EmoticonInfo info) {
        if (info == null) {
            return;
        }

        // Uses the thumbnail file of the emoticon package; releasePicture then uploads it and
        // posts it with the caption through sendEmoticonMessage.
        String filePath = EmoticonManager.getInstance().getPackagePath(info.getEpId(), info.getThumb());
        releasePicture(filePath, "往大屏幕发送了魔法表情 : " + info.getName());
    }

    /**
     * Returns true only when a room is bound. When not bound and showOnError is set, it also opens
     * a dialog whose second button starts a QR scan with request code 511.
     */
    private boolean checkBindCode(boolean showOnError) {
        // 检查是否绑定
        if (!EvAppState.getInstance().getSession().isRoomBound()) {
            if (showOnError) {
                CommonDialog commonDialog = new CommonDialog(getContext());
                commonDialog.setTitle("提示");
                commonDialog.setMessageText("请先绑定包厢");
                commonDialog.addButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                commonDialog.addButton("扫描二维码", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThemeUtils.startScanForResult(getContext(), 511, null);
                    }
                });
                // Clears both listeners so closing the dialog triggers nothing.
                commonDialog.setOnCancelListener(null);
                commonDialog.setOnDismissListener(null);
                commonDialog.show();
            }

            return false;
        }

        return true;
    }

    private void resetBindState() {
        EvAppState.getInstance().getSession().clearRoomBinding();
    }

    /**
     * Completion handler for one InteractionOperation; it casts the event's result and param to
     * the InteractionOperation types without checking.
     */
    private class MagicOperationEventListener implements EvSDKRequest.OperationListener {
        private EmoticonInfo magicInfo = null;

        public MagicOperationEventListener(EmoticonInfo info) {
            magicInfo = info;
        }

        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            InteractionOperation.InteractionOperationResult result = (InteractionOperation.InteractionOperationResult) event.result;
            InteractionOperation.InteractionOperationParam operationParam = (InteractionOperation.InteractionOperationParam) event.param;

            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                // Success for a skip-song operation calls StbSyncUtil.poll; only magic-face
                // success announces and tracks the emoticon.
                if (operationParam.type == InteractionOperation.InteractionOperationParam.InteractionType.SkipSong) {
                    StbSyncUtil.poll();
                } else if (operationParam.type == InteractionOperation.InteractionOperationParam.InteractionType.MagicFace) {
                    Logger.i(TAG, "魔法表情发送成功");

                    // The announcement uses the info captured at construction, while the track
                    // uses the observer's userData; onEmoticonClick sets both to the same
                    // EmoticonInfo.
                    announceEmoticonSent(magicInfo);

                    // 打点：上传发送魔法表情
                    Object userData = event.observer.userData;
                    if (userData != null && userData instanceof EmoticonInfo) {
                        uploadSendTrack((EmoticonInfo) userData, true);
                    }
                }
            } else {
                // A bind-code error shows a toast and clears the binding, so the next click is
                // stopped by checkBindCode; no failure track is sent in this case.
                if (result.errorCode == EvNetworkConst.ERROR_CODE_BINDCODE_ERROR) {
                    EvToast.show(getContext(), getContext().getResources().getText(R.string.em_error_bindcode), 0);
                    // 清空绑定标志
                    resetBindState();
                } else {
                    if (operationParam.type == InteractionOperation.InteractionOperationParam.InteractionType.MagicFace) {
                        Logger.i(TAG, "魔法表情发送失败");

                        Object userData = event.observer.userData;
                        if (userData != null && userData instanceof EmoticonInfo) {
                            uploadSendTrack((EmoticonInfo) userData, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(final PageLifecycle.PageEnterParams enterParams) {
        super.onCreate(enterParams);
        // The content view must be set before initAnimationViews and findViews look up their
        // views.
        setContentView(R.layout.page_emoticonl);

        setSwipeBackEnabled(false);
        // Replaces the icon of the title bar's left button with the close icon.
        getTopView().getLeftButton().setIcon(getContext().getResources().getDrawable(R.drawable.title_close_icon));

        // Subscribes before the adapters exist; both listeners and EmoticonLoadTask check the
        // adapters for null, and the adapters are only built in onResume.
        registerManagerListeners();

        initAnimationViews();

        // init views
        findViews();

        refreshTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribes first so no new load is requested while the page is torn down, then
        // releases the manager.
        EmoticonManager.getInstance().removeOnStatusListener(); EmoticonManager.getInstance().removeOnTabDataChangeListener();
        EmoticonManager.getInstance().release();

        // Cancels loads before the adapters are dropped; a task that still posts sees null
        // adapters and returns early.
        cancelTasks();

        if (pagerAdapter != null) {
            // Detaches the tab adapter from the pager adapter before the pager views are
            // destroyed.
            pagerAdapter.setTabAdapter(null);

            if (viewPager != null) {
                Logger.i(TAG, "destroyAllView");
                pagerAdapter.destroyAllViews(viewPager);
            }

            pagerAdapter = null;
        }

        if (tabAdapter != null) {
            tabAdapter.release();
            tabAdapter = null;
        }

        if (handler != null) {
            // Drops any queued refreshRunnable so it cannot fire after destroy.
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
    }

    @Override
    protected void onExit(PageLifecycle.PageExitParam stopParam) {
        // Cancels the request held in netRequestId before the base class handles the exit.
        EvNetProxy.getInstance().cancel(netRequestId);
        super.onExit(stopParam);
    }

    @Override
    protected void onResume(PageLifecycle.PageResumeParam resumeParam) {
        // Height must be known before initAdapters, because the pager adapter takes contentHeight
        // when it is built. Both steps only take effect once, so later resumes keep the first
        // height and adapters. Each resume then requests a load through the same merging as
        // refresh requests, so it queues behind a load that is still running.
        super.onResume(resumeParam);
        // 1. 计算高度
        computeContentHeight();

        // 2. 初始化adapter
        initAdapters();

        // 刷新views
        refreshListener.onTabDataChange();
    }

    private void cancelTasks() {
        // Empties both slots, so the next change notice starts a fresh task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    private void computeContentHeight() {
        // Only a non-positive value is recomputed. Example: window height 1920, title bar 150,
        // indicator 60 and tab list 120 give 1920 - 150 - 60 - 120 = 1590. A negative indicator
        // height counts as 0.
        if (contentHeight <= 0) {
            contentHeight = DisplayUtils.getWindowRect(getContext()).height() - getTopView().getHeight() - (indicatorLayout.getHeight() < 0 ? 0 : indicatorLayout.getHeight()) - tabListView.getHeight();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initAnimationViews() {
        // Needs the content view from onCreate.
        animationLayout  = (FrameLayout) findViewById(R.id.animation_layout);
        animationView    = (EvDraweeView) findViewById(R.id.animation_view);
        blockerView      = findViewById(R.id.view);

        // 响应点击事件
        blockerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        blockerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        blockerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The animated image swallows clicks, touches and long clicks in the same way.
        animationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        animationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        animationView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Sequence: scale from 0.5 toward 1.2 repeated three times in reverse with ease-out at
        // half the default duration, then fade to alpha 0 at half duration, then fly upward over
        // the full duration.
        animator = new AnimationGroup();

        TransformAnimation scaleAnim = new TransformAnimation();
        scaleAnim.startScale = 0.5f;
        scaleAnim.scaleX = 1.2f;
        scaleAnim.scaleY = 1.2f;
        scaleAnim.setRepeatMode(BaseAnimation.RepeatMode.Reverse);
        scaleAnim.setRepeatCount(3);
        scaleAnim.setInterpolation(BaseAnimation.Interpolation.EaseOut);
        scaleAnim.setDuration(BaseAnimation.DEFAULT_DURATION / 2);
        scaleAnim.setTargetView(animationView);

        TransformAnimation fadeAnim = new TransformAnimation();
        fadeAnim.alpha = 0f;
        fadeAnim.setDuration(BaseAnimation.DEFAULT_DURATION / 2);
        fadeAnim.setTargetView(animationView);

        TransformAnimation translateAnim = new TransformAnimation();
        // A negative offset of one screen height moves the image up by a full screen.
        translateAnim.translateY = 0 - DisplayUtils.getScreenRect().height();
        Logger.d(TAG, "Activity height = " + DisplayUtils.getScreenRect().height());
        translateAnim.setInterpolation(BaseAnimation.Interpolation.EaseIn);
        translateAnim.setDuration(BaseAnimation.DEFAULT_DURATION);
        translateAnim.setTargetView(animationView);

        animator.setSequential(true);
        // fillAfter is off, and the finish listener hides the layout, so the view is not left in
        // its last frame.
        animator.setFillAfter(false);
        animator.addAnimation(scaleAnim);
        animator.addAnimation(fadeAnim);
        animator.addAnimation(translateAnim);
        // Runs once the sequence ends; the layout is hidden and any held bitmap is recycled.
        animator.setOnFinishListener(new BaseAnimation.OnFinishListener() {
            @Override
            public void onFinish(BaseAnimation animation) {
                // 动画结束，隐藏图片
                animationLayout.setVisibility(View.GONE);
                if (sendBitmap != null) {
                    sendBitmap.recycle();
                }
            }
        });
    }

    private void initAdapters() {
        // Runs only while both adapters are null, so it builds them once per page life; it needs
        // findViews and computeContentHeight to have run.
        if (!(tabAdapter == null && pagerAdapter == null)) {
            return;
        }

        // disable scroll bar
        viewPager.setVerticalScrollBarEnabled(false);

        // init pager indicator
        pagerIndicator.setViewPager(viewPager);

        // init tab adapter
        tabAdapter = new EmoticonTabAdapter(getContext());
        tabListView.setAdapter(tabAdapter);
        tabListView.setOnItemClickListener(tabClickListener);

        // The pager adapter receives contentHeight here, once.
        pagerAdapter = new EmoticonPagerAdapter(getContext(), contentHeight);
        pagerAdapter.setTabAdapter(tabAdapter);
        // Grid clicks go to onEmoticonClick together with the item's magic-face flag.
        pagerAdapter.setOnEmoticonClickListener(new EmoticonPagerAdapter.OnEmoticonClickListener() {
            @Override
            public void onEmoticonClick(View v, EmoticonInfo info, int position, boolean magicFaceSupported) {
                EmoticonPage.this.onEmoticonClick(v, info, position, magicFaceSupported);
            }
        });

        viewPager.setAdapter(pagerAdapter);
    }

    private void registerManagerListeners() {
        // Requests data first, then sets the single status listener and adds the tab-data
        // listener.
        EmoticonManager.getInstance().requestData();
        EmoticonManager.getInstance().setOnStatusListener(dataListener);
        EmoticonManager.getInstance().addOnTabDataChangeListener(refreshListener);
    }

    private void findViews() {
        emoticonLayout = findViewById(R.id.emoticon_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        indicatorLayout = findViewById(R.id.indicator_layout);
        pagerIndicator = (ImagePageIndicator) findViewById(R.id.pager_indicator);
        tabListView = (HorizontalListView) findViewById(R.id.horizontal_listview);
    }

    private boolean isInternalNetwork() {
        // True only in IM_INTERNAL mode; this picks the internal picture route in onEmoticonClick.
        return NetState.getInstance().getNetworkMode() == NetState.NetworkMode.IM_INTERNAL;
    }

    private boolean isUploadEnabled() {
        return EvAppState.getInstance().getSession().isUploadEnabled();
    }

    private boolean isExternalPicSupported() {
        return EvAppState.getInstance().getSession().isExternalPicSupported();
    }

    private boolean isPicSupported() {
        return EvAppState.getInstance().getSession().isPicSupported();
    }

    @Override
    protected String getPageTitle() {
        return titleText;
    }

    private void refreshViews() {
        // Each part is checked for null, so the method does nothing for parts already released.
        Logger.d(TAG, "notifyDataSetChanged");
        if (tabAdapter != null) {
            tabAdapter.notifyDataSetChanged();
        }

        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        if (pagerIndicator != null) {
            pagerIndicator.refresh();
        }
    }

    private void trackEmoticon(String emoticonName, String emoticonId) {
        // Logs the click as the name and id joined by a space.
        ClickEventLogger.logClick(getContext(), emoticonName + " " + emoticonId);
    }

    /**
     * Reads manager data on a background thread and applies it on the main thread in
     * onPostExecute, then starts the waiting task if there is one.
     */
    private class EmoticonLoadTask extends AsyncTaskCompat<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false when the adapters are not yet built or already released, so nothing is
            // applied.
            if (tabAdapter == null || pagerAdapter == null) {
                return Boolean.FALSE;
            }
            if (emoticonGroups != null) {
                emoticonGroups.clear();
            }
            if (emoticonsByGroup != null) {
                emoticonsByGroup.clear();
            }
            emoticonGroups = EmoticonManager.getInstance().getTabDataList();
            emoticonsByGroup = EmoticonManager.getInstance().getBarDataMap();
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.d(TAG, "onPostExecute");
            // With no adapters (before the first resume or after destroy), cancelTasks empties
            // both slots and no waiting task is chained; the next change notice starts a new task.
            if (tabAdapter == null || pagerAdapter == null) {
                cancelTasks();
                return;
            }
            if (result != null && result) {
                tabAdapter.setGroups(emoticonGroups);
                pagerAdapter.setEmoticonMap(emoticonsByGroup);

                // Keeps the selection when it is still in range, otherwise falls back to the first
                // tab. Example: tab 4 of 5 selected, reload yields 3 tabs, 4 >= 3, so tab 0 is
                // selected.
                if (tabAdapter.getSelectedIndex() >= tabAdapter.getCount()) {
                    tabAdapter.setSelectedIndex(0);
                } else {
                    // Setting the same index again reapplies it to the groups just set.
                    tabAdapter.setSelectedIndex(tabAdapter.getSelectedIndex());
                }
                pagerAdapter.setCurrentGroup(tabAdapter.getSelectedGroup());
                pagerAdapter.setCurrentGroupName(tabAdapter.getSelectedGroupName());

                refreshViews();
            }

            // Runs whether or not data was applied, so a waiting task always gets its turn.
            finishCurrentTask();
        }

        private void finishCurrentTask() {
            Logger.d(TAG, "current task is finish");
            // Cleared before the waiter is promoted, so a change notice arriving with no waiter
            // starts a fresh task.
            currentTask = null;
            if (pendingTask != null) {
                Logger.d(TAG, "has wait task ,run wait task");
                currentTask = pendingTask;
                pendingTask = null;
                currentTask.executeParallely(null);
            }
        }
    }

    private void onEmoticonClick(View v, EmoticonInfo magicInfo, int position, boolean magicFaceSupported) {
        // magicInfo must not be null; toString is called on it here.
        Logger.i(TAG, "magicInfo = " + magicInfo.toString() + "-" + position);

        // An unbound room stops the click before the throttle, so lastSendTime is not updated.
        if (!checkBindCode(true)) {
            return;
        }

        // 防止快速点击
        long curTime = System.currentTimeMillis();
        // Example: last accepted click at 10000 ms, new click at 10600 ms, 600 < 1000, ignored; a
        // click at 11000 ms passes. A rejected click leaves lastSendTime as it was.
        if (curTime - lastSendTime < 1000) {
            // 未满1秒，等待上一个表情发送完成
            Logger.d(TAG, "发送表情时间间隔小于1秒，等待上一个表情发送完成");
            return;
        }

        // Updated for every click that passes the throttle, including one that ends in the
        // unsupported dialog.
        lastSendTime = curTime;

        // 打点：魔法表情点击
        trackEmoticon(magicInfo.getName(), magicInfo.getEpId());

        // --- 支持三种选项
        // 1. 外网上传图片
        // 2. 内网上传图片
        // 3. 魔法表情
        boolean internalNetwork = isInternalNetwork();

        boolean isMagicSupported = EvAppState.getInstance().getSession().isMagicFaceSupported();
        boolean isPicSupported = isPicSupported();

        boolean externalNetEnabled = isExternalPicSupported();
        boolean uploadEnabled = isUploadEnabled();

        // Routes are tried in order and the first match wins; magic face needs both the item's
        // flag and the session's support.
        if (magicFaceSupported && isMagicSupported) {
            // 魔法表情
            String srcPath = EmoticonManager.getInstance().getPackagePath(magicInfo.getEpId(), magicInfo.getThumb());
            startSendAnimation(v, srcPath);

            Logger.d(TAG, "magic face supported");
            InteractionOperation.InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(InteractionOperation.InteractionOperationParam.InteractionType.MagicFace);
            param.magicFace = new InteractionOperation.InteractionOperationParam.MagicFaceInfo();
            // The grid position is sent as the type, as a decimal string.
            param.magicFace.type = String.valueOf(position);
            param.magicFace.zipFolder = magicInfo.getZipFolder();
            param.magicFace.thumb = magicInfo.getThumb();
            param.magicFace.image = magicInfo.getImage();
            param.magicFace.sound = magicInfo.getSound();
            param.magicFace.name = magicInfo.getName();

            EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
            // The same info goes to userData and to the listener, which read it on success and
            // failure.
            observer.userData = magicInfo;
            observer.onFinishListener = new MagicOperationEventListener(magicInfo);
            InteractionOperation.getInstance().start(param, observer);
        } else if (isPicSupported && internalNetwork) {
            // Only one picture send at a time; a second click shows a toast and returns before any
            // animation.
            if (sending) {
                Logger.d(TAG, "isloding, please wait...");
                EvToast.show(getContext(), "正在发送表情，请稍候...");
                return;
            }

            sending = true;

            String srcPath = EmoticonManager.getInstance().getPackagePath(magicInfo.getEpId(), magicInfo.getThumb());
            startSendAnimation(v, srcPath);

            // 内网上传图片，
            Logger.d(TAG, "magicface is not supported, but pic supported -- internal network");
            // The full image file is decoded and sent, while the animation shows the thumbnail.
            sendPictureInternal(BitmapFactory.decodeFile(EmoticonManager.getInstance().getPackagePath(magicInfo.getEpId(), magicInfo.getImage())), true, new InteractionEvents.AsyncTaskHolder.PictureSendListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCanceled() {
                    // A cancelled send also clears the flag, so later clicks are accepted.
                    sending = false;
                }

                @Override
                public void onProgress(long progress, long total) {

                }

                @Override
                public void onFinish(boolean success, String ret) {
                    Logger.d(TAG,  "magicface is not supported, but pic supported -- internal network. upload result=" + success);

                    if (success) {
                        announceEmoticonSent(magicInfo);
                    }

                    // 打点：上传发送魔法表情
                    uploadSendTrack(magicInfo, success);
                    // Cleared after the track report, on success or failure.
                    sending = false;
                }
            });
        } else if (isPicSupported && !internalNetwork && externalNetEnabled && uploadEnabled) {
            if (sending) {
                Logger.d(TAG, "isloding, please wait...");
                EvToast.show(getContext(), "正在发送表情，请稍候...");
                return;
            }

            sending = true;

            String srcPath = EmoticonManager.getInstance().getPackagePath(magicInfo.getEpId(), magicInfo.getThumb());
            startSendAnimation(v, srcPath);

            // 外网上传图片
            Logger.d(TAG, "magicface is not supported, but pic supported -- external network");

            BaseUploadParam param = new BaseUploadParam();
            String filePath = EmoticonManager.getInstance().getPackagePath(magicInfo.getEpId(), magicInfo.getImage());
            param.fileType = "201";
            param.filePath = filePath;

            // The listener gets the page so it can clear sending on an upload error and pass the
            // result on; ResultSendCallback clears it after the result send.
            PictureUploadListener listener = new PictureUploadListener(this, magicInfo);
            param.listener = listener;

            HttpUploadManager.getInstance().upload(param);
        } else {
            Logger.i(TAG, "magicface is not supported, and pic is not supported. Do nothing");
            // No animation runs on this route; only the dialog is shown.
            showUnsupportedDialog();
        }
    }

    /**
     * Time in milliseconds of the last click that passed the throttle; 0 lets the first click
     * through.
     */
    private long lastSendTime = 0;
    // 发送魔法表情
    private void sendEmoticonMessage(String content, String picId) {
        // With no picture id nothing is sent.
        if (picId == null || picId.isEmpty()) {
            return;
        }

        // Posts message D854 and expects D855 back; the reply goes to netRecvListener, which only
        // logs it.
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D854";
        packet.retMsgId = "D855";
        packet.sendBodyAttrs.put("content", content);
        packet.sendBodyAttrs.put("picid", picId);

        String ktvToken = EvAppState.getInstance().getSession().getCompanyCode();
        // The session's company code and room binding code tie the message to the bound room.
        packet.sendBodyAttrs.put("companycode", ktvToken);

        packet.sendBodyAttrs.put("dynamictype", "9");

        String token = EvAppState.getInstance().getSession().getRoomBindingCode();
        packet.sendBodyAttrs.put("bindcode", token);

        packet.listener = netRecvListener;
        EvNetProxy.getInstance().send(packet);
    }

    private void uploadPicture(String filePath, final Bitmap bitmap, final String content) {
        // 登录检查
        if (!EvAppState.getInstance().getProfile().isLoggedIn()) {
            Logger.d(TAG, "not login, do not need to upload pic to dc");
            return;
        }

        BaseUploadParam param = null;
        // A non-empty filePath wins over the bitmap; when both are missing param stays null and
        // nothing is uploaded.
        if (!StringUtils.isEmpty(filePath)) {
            param = new BaseUploadParam();
            param.filePath = filePath;
        } else if (bitmap != null) {
            param = new BaseUploadParam();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is compressed in memory as JPEG at quality 100 and uploaded with a ".jpg"
            // suffix.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            param.srcBytes = baos.toByteArray();
            param.suffixName = ".jpg";
        }

        if (param != null) {
            param.listener = new IOnLoadListener() {
                @Override
                public void onLoad(BaseLoadResult baseResult) {
                    if (baseResult.status == LoadStatus.LoadStatus_Ready) {
                        Logger.d(TAG, "图片开始上传");
                    } else if (baseResult.status == LoadStatus.LoadStatus_Complete) {
                        Logger.d(TAG, "图片成功上传到数据中心");
                        // The upload result's msg is used as the picture id; sendEmoticonMessage
                        // drops the message when it is null or empty.
                        sendEmoticonMessage(content, baseResult.msg);
                    } else if (baseResult.status == LoadStatus.LoadStatus_Error) {
                        Logger.d(TAG, "图片上传失败");
                    }
                }
            };

            HttpUploadManager.getInstance().upload(param);
        }
    }

    // 上传图片
    private void releasePicture(String filePath, final String content) {
        Logger.i(TAG, "make sure release picture");
        // Always passes the file path and no bitmap.
        uploadPicture(filePath, null, content);
    }

    private void startSendAnimation(View viewAt, String srcPath) {
        // Stops any running animation and hides the layout so a new send restarts the sequence
        // from the start.
        if (animator.isRunning()) {
            animator.stop();
        }
        animationLayout.setVisibility(View.GONE);
        if (sendBitmap != null) {
            sendBitmap.recycle();
            sendBitmap = null;
        }

        Logger.d(TAG, "startSendAnimation --- filePath = " + srcPath);
        // Shows the emoticon's thumbnail file.
        animationView.setImageURI(ResourceUri.fromPath(srcPath));

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) animationView.getLayoutParams();
        int[] topLeft = new int[2];
        // Window coordinates of the clicked cell place the image over it at the same size.
        viewAt.getLocationInWindow(topLeft);
        params.width = viewAt.getWidth();
        params.height = viewAt.getHeight();
        params.leftMargin = topLeft[0];
        // Example: cell top at 600 in the window, window rect top 50 and title bar 150 give a top
        // margin of 600 - 50 - 150 = 400.
        params.topMargin = topLeft[1] - DisplayUtils.getWindowRect(getContext()).top - getTopView().getHeight();
        animationLayout.setVisibility(View.VISIBLE);
        animator.start();
    }
}
