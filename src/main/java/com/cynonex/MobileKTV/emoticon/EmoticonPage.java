/*
 * Shows emoticon categories as a horizontal tab strip above a paged grid, loads the category and
 * emoticon data from the EmoticonManager singleton in a LoadTask, and sends a tapped emoticon to
 * the box's big screen. onCreate sets the layout, registers the manager listeners, builds the
 * fly-away animation and finds the views; onStart sizes the grid and creates the adapters before
 * it requests a load. Refresh requests go through currentTask and waitingTask, so a request that
 * arrives during a load is queued once instead of starting a parallel load. A tap must pass a bind
 * check and a one-second throttle, then takes one of three routes: a magic-face operation, a
 * picture interaction on the internal network, or an HTTP upload followed by a load interaction on
 * the external network. If no route applies, a dialog is shown instead; on success each route
 * passes the icon to sendPicToBigScreen, which uploads it and posts a dynamic message when the
 * user is logged in.
 */
package com.cynonex.MobileKTV.emoticon;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.analytics.AnalyticsHelper;
import com.cynonex.Common.emoticon.EmoticonCategory;
import com.cynonex.Common.emoticon.EmoticonInfo;
import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.track.TrackHelper;
import com.cynonex.Common.utils.AppRuntime;
import com.cynonex.Common.utils.FileUtils;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.HorizontalListView;
import com.cynonex.CommonUI.view.pagerindicator.ImagePageIndicator;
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
import com.cynonex.EvUIKit.core.AnimationState;
import com.cynonex.EvUIKit.core.AnimatorController;
import com.cynonex.EvUIKit.core.PageEvents;
import com.cynonex.EvUIKit.core.ToastUtil;
import com.cynonex.EvUIKit.core.animation.AnimationBuilder;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.OperationCallbacks;
import com.cynonex.EvUtils.TrackParams;
import com.cynonex.MobileKTV.Stb.Interaction.transfer.LoadInteraction;
import com.cynonex.MobileKTV.Stb.Interaction.transfer.PicInteraction;
import com.cynonex.MobileKTV.Stb.StbManager;
import com.cynonex.MobileKTV.emoticon.EmoticonView.EmoticonPagerAdapter;
import com.cynonex.MobileKTV.emoticon.EmoticonView.EmoticonTabAdapter;
import com.cynonex.MobileKTV.utils.Navigator;
import com.cynonex.duochang.phone.R;
import com.cynonex.image.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

public class EmoticonPage extends BasePage {
    private static final String TAG = EmoticonPage.class.getSimpleName();
    /**
     * Returned by getTitle for the title bar.
     */
    private static final String TITLE = "魔法表情";
    /**
     * Monitor for tab switching in itemClickListener; a string literal is interned, so every use
     * of this literal locks the same object.
     */
    private static final String LOCK_TOKEN = "LOCK";
    private static final boolean DEBUG_ENABLED = false;

    private View emoticonLayout = null;
    private ViewPager viewPager = null;
    private View indicatorLayout = null;
    private ImagePageIndicator pagerIndicator = null;
    private HorizontalListView horizontalListView = null;
    /**
     * Tab strip adapter; it owns the selected position and category, and the pager adapter reads
     * the selection from it through setTabAdapter.
     */
    private EmoticonTabAdapter emoticonAdapter = null;
    /**
     * Both adapters stay null until initAdapters runs in onStart and become null again in
     * onDestroy; LoadTask checks them to find out whether the page is still live.
     */
    private EmoticonPagerAdapter magicPagerAdapter = null;

    /**
     * Grid height in pixels, passed to the pager adapter's constructor; a value of 0 or less means
     * it has not been computed yet.
     */
    private int listHeight = 0;
    /**
     * onDestroy removes refreshRunnable from this handler and then sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * Overlay that holds the flying copy of a tapped emoticon; it is shown when a send animation
     * starts and hidden when the animation ends.
     */
    private FrameLayout animationLayout = null;
    private EvDraweeView animationView = null;
    private View touchBlocker = null;
    /**
     * Three-step pulse, hold and fly-up sequence, built once in initAnimation and restarted for
     * each send.
     */
    private AnimatorController animatorSet = null;
    private PicInteraction picInteraction;
    /**
     * Recycled and set to null at the start of each send animation, and recycled again when the
     * animation ends.
     */
    private Bitmap cachedBitmap = null;
    private LoadInteraction loadInteraction;
    /**
     * Passed to EvNetProxy.cancel when the page stops.
     */
    private long requestId = -1;

    /**
     * Tapping the selected tab only logs. Tapping another tab resets the indicator to page 0,
     * moves the selection and points the pager at the new category. For example, with tab 2
     * selected, a tap on tab 5 calls updateSelection(2, 5), and the pager then loads tab 5's
     * category id and category.
     */
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            synchronized (LOCK_TOKEN) {
                int oldPosition = emoticonAdapter.getSelectedPosition();
                if (oldPosition == position) {
                    Logger.debug(TAG, "click the same tab");
                } else {
                    System.out.println("onItemClick -- " + position);
                    // Resetting the indicator first makes the new category open on its first page
                    // rather than on the old page index.
                    pagerIndicator.setCurrentItem(0);
                    emoticonAdapter.setSelectedPosition(position);
                    emoticonAdapter.updateSelection(oldPosition, position);
                    // Must come after setSelectedPosition, because the category id and category
                    // are read from the new selection.
                    magicPagerAdapter.setCategoryId(emoticonAdapter.getSelectedCategoryId());
                    magicPagerAdapter.setCategory(emoticonAdapter.getSelectedCategory());
                    magicPagerAdapter.refresh();
                    // The indicator is notified after the pager refresh so that its page count
                    // matches the new category.
                    pagerIndicator.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Only a completed load redraws the tab strip, and only once the adapter exists; an error
     * status does nothing.
     */
    private EmoticonManager.Listener dataListener = new EmoticonManager.Listener() {

        @Override
        public void onStatusChanged(LoadStatus status) {

            if (LoadStatus.LoadStatus_Complete == status) {
                if (emoticonAdapter != null) {
                    emoticonAdapter.notifyDataSetChanged();
                }
            } else if (LoadStatus.LoadStatus_Error == status) {

            }
        }

    };
    /**
     * At most one load task runs and at most one waits behind it; finishTask moves the waiting
     * task to current when the running one ends.
     */
    private LoadTask currentTask = null;
    private LoadTask waitingTask = null;
    /**
     * Example: the first call starts task A; a second call while A runs queues task B; a third
     * call while both exist is dropped, because B will load the latest data anyway; when A
     * finishes, finishTask starts B.
     */
    private EmoticonManager.RefreshListener refreshListener = new EmoticonManager.RefreshListener() {
        @Override
        public void onRefresh() {
            if (currentTask == null) {
                Logger.debug(TAG, "no fresh task,new task ---- currentTask");
                currentTask = new LoadTask();
                // A brand-new current task never inherits a stale waiting task.
                waitingTask = null;
                // Parameters are unused, because doInBackground reads everything from
                // EmoticonManager.
                currentTask.executeParallely((Void[]) null);
            } else if (waitingTask == null
                    && currentTask != null
                    && currentTask.getStatus() != AsyncTaskCompat.Status.FINISHED) {
                Logger.debug(TAG, "currentTask is running now,new wait task");
                waitingTask = new LoadTask();
            } else if (currentTask != null && waitingTask != null) {
                Logger.debug(TAG, "currentTask is running now,wait task is waiting");
            }
        }

    };
    /**
     * Runs a refresh request through the same queueing as refreshListener; onDestroy removes any
     * pending post of it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshListener.onRefresh();
        }
    };

    /**
     * Set by LoadTask.doInBackground and handed to the adapters in onPostExecute.
     */
    private List<EmoticonCategory> categories = null;
    private Map<String, List<EmoticonInfo>> emoticonMap = null;
    /**
     * Only one unsupported dialog is kept; a new one dismisses the previous one.
     */
    private CommonDialog dialog = null;
    /**
     * Blocks a second upload-route send until the first one reports a result or an error; the
     * magic-face route does not use it.
     */
    private boolean sending = false;

    /**
     * onDestroy undoes these with clearListeners and disableRefresh.
     */
    private void registerListeners() {
        EmoticonManager.getInstance().enableRefresh();
        EmoticonManager.getInstance().setListener(dataListener);
        EmoticonManager.getInstance().setRefreshListener(refreshListener);
    }

    /**
     * Called from onCreate; these views must exist before onStart runs calculateListHeight and
     * initAdapters.
     */
    private void findViews() {
        emoticonLayout = findView(R.id.emoticon_layout);
        viewPager = (ViewPager) findView(R.id.view_pager);
        indicatorLayout = findView(R.id.indicator_layout);
        pagerIndicator = (ImagePageIndicator) findView(R.id.pager_indicator);
        horizontalListView = (HorizontalListView) findView(R.id.horizontal_listview);
    }

    /**
     * Builds the adapters only when both are null, so a repeated onStart reuses them. The pager
     * adapter receives listHeight at construction, so calculateListHeight must run first, and a
     * height computed on a later start is never applied.
     */
    private void initAdapters() {

        if (emoticonAdapter == null && magicPagerAdapter == null) {
            viewPager.setVerticalScrollBarEnabled(false);
            // The indicator is bound to the pager before the pager gets its adapter.
            pagerIndicator.setViewPager(viewPager);
            emoticonAdapter = new EmoticonTabAdapter(getContext());
            horizontalListView.setAdapter(emoticonAdapter);
            horizontalListView.setOnItemClickListener(itemClickListener);
            magicPagerAdapter = new EmoticonPagerAdapter(getContext(), listHeight);
            // Links the pager to the tab strip so that the pager can read which category is
            // selected.
            magicPagerAdapter.setTabAdapter(emoticonAdapter);

            magicPagerAdapter
                    .setOnMagicItemClickListener(new EmoticonPagerAdapter.OnMagicItemClickListener() {
                        @Override
                        public void onMagicItemClick(View view,
                                                     EmoticonInfo magicInfo, int position, boolean isMagicFace) {
                            // Forwards grid taps to the page's own send logic.
                            EmoticonPage.this.onMagicItemClick(view, magicInfo, position, isMagicFace);
                        }
                    });
            viewPager.setAdapter(magicPagerAdapter);

        }
    }

    /**
     * Builds the send overlay and its animation. The touch and long-click listeners return true,
     * so they consume every event on the blocker and the flying view, and taps cannot reach the
     * grid under the overlay while it is visible. The empty click listeners make both views
     * clickable.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initAnimation() {

        animationLayout = (FrameLayout) findView(R.id.animation_layout);
        animationView = (EvDraweeView) findView(R.id.animation_view);

        touchBlocker = findView(R.id.view);
        touchBlocker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        touchBlocker.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do nothing，拦截touch事件
                return true;
            }
        });
        touchBlocker.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // do nothing，拦截长按事件
                return true;
            }
        });

        animationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        animationView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do nothing，拦截touch事件
                return true;
            }
        });
        animationView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // do nothing，拦截长按事件
                return true;
            }
        });

        animatorSet = new AnimatorController();

        // Pulse step: animates toward alpha 0.5 and scale 1.2 over half the default duration,
        // reversing on each of its 3 repeats.
        AnimationBuilder builder = new AnimationBuilder();
        builder.alpha = 0.5f;
        builder.scaleX = 1.2f;
        builder.scaleY = 1.2f;

        builder.setRepeatMode(AnimationState.RepeatMode.Reverse);
        builder.setRepeatCount(3);
        builder.setInterpolator(AnimationState.Interpolator.EaseOut);
        builder.setDuration(AnimationBuilder.DEFAULT_DURATION / 2);
        builder.setTarget(animationView);

        // Hold step: keeps the view still for another half of the default duration before it flies
        // away.
        AnimationBuilder holdBuilder = new AnimationBuilder();
        holdBuilder.setHold(true);
        holdBuilder.setDuration(AnimationBuilder.DEFAULT_DURATION / 2);
        holdBuilder.setTarget(animationView);

        // Fly step: the y target is the negative activity height, for example -1920 for an
        // activity 1920 pixels high, which places the view above the top edge.
        AnimationBuilder builder2 = new AnimationBuilder();
        builder2.y = 0 - DisplayUtils.getActivityRect()
                .height();
        Logger.debug(TAG, "Activity height = " + DisplayUtils.getActivityRect().height());

        builder2.setInterpolator(AnimationState.Interpolator.EaseIn);
        builder2.setDuration(AnimationBuilder.DEFAULT_DURATION);
        builder2.setTarget(animationView);

        animatorSet.setFillBefore(false);
        animatorSet.setFillAfter(false);
        animatorSet.addAnimation(builder);
        animatorSet.addAnimation(holdBuilder);
        animatorSet.addAnimation(builder2);
        // When the sequence ends, the overlay is hidden again so the grid can be used.
        animatorSet.setListener(new AnimationState.Listener() {
            @Override
            public void onAnimationEnd(AnimationState animation) {
                animationLayout.setVisibility(View.GONE);
                if (cachedBitmap != null) {
                    cachedBitmap.recycle();
                }
            }
        });
    }

    /**
     * Grid height is the window height minus the title bar, indicator and tab strip; a negative
     * indicator height counts as 0. Example: 1920 - 144 - 60 - 200 = 1516. The value is kept once
     * it is positive; a result of 0 or less is computed again on the next start.
     */
    private void calculateListHeight() {

        if (listHeight <= 0) { // 高度只计算一次
            listHeight = DisplayUtils.getWindowRect(getContext()).height()
                    - titleBar.getHeight()
                    - (indicatorLayout.getHeight() < 0 ? 0 : indicatorLayout.getHeight())
                    - horizontalListView.getHeight();
        }

    }

    /**
     * Order matters: the manager callbacks are detached and the tasks cancelled before the
     * adapters are destroyed. Setting the adapters to null also makes any LoadTask that is still
     * running return early, or cancel, when it checks them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops manager callbacks from reaching adapters that are about to be destroyed.
        EmoticonManager.getInstance().clearListeners();
        EmoticonManager.getInstance().disableRefresh();

        cancelTasks();
        if (magicPagerAdapter != null) {
            // The cast selects the EmoticonTabAdapter overload when passing null, which unlinks
            // the pager from the tab strip.
            magicPagerAdapter.setTabAdapter((EmoticonTabAdapter) null);
            if (viewPager != null) {
                Logger.e(TAG, "destroyAllView");
                magicPagerAdapter.destroyAllViews(viewPager);
            }
            magicPagerAdapter = null;
        }
        // 注意，先destroyAllView，再destroy
        if (emoticonAdapter != null) {
            emoticonAdapter.destroy();
            emoticonAdapter = null;
        }

        // With the handler set to null, nothing is left that could run refreshRunnable after
        // destroy.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }

    }

    /**
     * Redraws tabs, pager pages and indicator dots, in that order, skipping any that do not exist
     * yet.
     */
    private void refreshViews() {
        Logger.debug(TAG, "notifyDataSetChanged");

        if (emoticonAdapter != null) {
            emoticonAdapter.notifyDataSetChanged();
        }
        if (magicPagerAdapter != null) {
            magicPagerAdapter.refresh();
        }
        if (pagerIndicator != null) {
            pagerIndicator.notifyDataSetChanged();
        }
    }

    /**
     * Cancels with interruption and clears both slots, so the next onRefresh starts a fresh task
     * instead of queueing behind a cancelled one.
     */
    private void cancelTasks() {
        if (waitingTask != null) {
            waitingTask.cancel(true);
            waitingTask = null;
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * doInBackground fetches the category list and the emoticon map from EmoticonManager.
     * onPostExecute installs them in the adapters, clamps the selection, redraws the views and
     * then starts any queued load.
     */
    private class LoadTask extends AsyncTaskCompat<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Returns false when the page has not created its adapters yet or has destroyed them.
            if (emoticonAdapter == null || magicPagerAdapter == null) {
                return result;
            }
            // Empties the lists from the previous load before the new ones are fetched.
            if (categories != null) {
                categories.clear();
            }

            if (emoticonMap != null) {
                emoticonMap.clear();
            }

            categories = EmoticonManager.getInstance().getCategories();
            emoticonMap = EmoticonManager.getInstance().getEmoticonMap();
            result = true;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.debug(TAG, "onPostExecute");
            // If the page was destroyed meanwhile, every task is cancelled and the queued one is
            // not started.
            if (emoticonAdapter == null || magicPagerAdapter == null) {
                cancelTasks();
                return;
            }

            if (result != null && result) {
                emoticonAdapter.setCategories(categories);
                magicPagerAdapter.setEmoticonMap(emoticonMap);

                // Clamps the selection to the new category count. Example: tab 4 selected and only
                // 3 categories loaded gives 0; tab 1 selected is set to 1 again, so the adapter
                // applies it to the new categories.
                if (emoticonAdapter.getSelectedPosition() >= emoticonAdapter.getCount()) {
                    emoticonAdapter.setSelectedPosition(0);
                } else {
                    emoticonAdapter.setSelectedPosition(emoticonAdapter.getSelectedPosition());
                }

                // The pager follows the clamped selection before all views are redrawn.
                magicPagerAdapter.setCategoryId(emoticonAdapter.getSelectedCategoryId());
                magicPagerAdapter.setCategory(emoticonAdapter.getSelectedCategory());
                refreshViews();
            }

            // Runs even when result is false, so a queued load still starts.
            finishTask();
        }

        /**
         * Releases the current slot and starts the queued task, if any.
         */
        private void finishTask() {
            Logger.debug(TAG, "current task is finish");
            currentTask = null;
            if (waitingTask != null) {
                Logger.debug(TAG, "has wait task ,run wait task");
                currentTask = waitingTask;
                waitingTask = null;
                currentTask.executeParallely((Void[]) null);
            }
        }
    }

    @Override
    protected String getTitle() {
        return TITLE;
    }

    /**
     * These helpers read the box state at call time, so each tap sees the current network mode and
     * flags.
     */
    private boolean isInternalNetwork() {
        return NetState.getInstance().getNetworkMode() == NetState.NetworkMode.IM_INTERNAL;
    }

    private boolean isAccountEnabled() {
        return AppRuntime.getInstance().getStbInfo().isAccountEnabled();
    }

    private boolean isExternalUploadEnabled() {
        return AppRuntime.getInstance().getStbInfo().isExternalUploadEnabled();
    }

    private boolean isPicUploadEnabled() {
        return AppRuntime.getInstance().getStbInfo().isPicUploadEnabled();
    }

    private void resetBindCode() {
        AppRuntime.getInstance().getStbInfo().resetBindCode();
    }

    /**
     * Both buttons have empty click handlers.
     */
    private void showUnsupportedDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new CommonDialog(getContext());
        dialog.setMessage("内个啥，当前KTV还不支持发送该魔法表情噢！");
        dialog.addButton("哎，好吧", new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.addButton("靠！我要吐槽", new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.show();
    }

    /**
     * Handles the outcome of one interaction operation. It keeps the emoticon to send to the big
     * screen on a magic-face success; tracking uses options.userData instead, which
     * onMagicItemClick sets to the same emoticon.
     */
    private class MagicOperationEventListener implements OperationCallbacks.Listener {

        private EmoticonInfo magicInfo = null;

        public MagicOperationEventListener(EmoticonInfo magicInfo) {
            this.magicInfo = magicInfo;
        }

        @Override
        public void onEvent(OperationCallbacks.Event event) {
            InteractionOperation.InteractionOperationResult interactionOperationResult;
            // Assumes the operation's result and param are the interaction types built in
            // onMagicItemClick.
            interactionOperationResult = (InteractionOperation.InteractionOperationResult) event.result;
            InteractionOperation.InteractionOperationParam param = (InteractionOperation.InteractionOperationParam) (event.param);

            if (interactionOperationResult.resultType != OperationCallbacks.ResultType.Code.Success) {

                // Error code 199 shows the bind-code error toast and resets the bind code, with no
                // failure track; any other failure of a magic-face operation is tracked as
                // unsuccessful.
                if (interactionOperationResult.errorCode == 199) {
                    ToastUtil.showWithDuration(
                            getContext(),
                            getContext().getResources().getText(
                                    R.string.em_error_bindcode), Toast.LENGTH_SHORT);
                    resetBindCode();
                } else if (param.type == InteractionOperation.InteractionOperationParam.Type.MagicFace) {
                    Logger.e(TAG, "魔法表情发送失败");
                    Object userData = event.options.userData;
                    if (userData != null && userData instanceof EmoticonInfo) {
                        // Shadows the field; this copy comes from the operation options.
                        EmoticonInfo magicInfo = (EmoticonInfo) event.options.userData;
                        uploadSendTrack(magicInfo, false);
                    }
                }

            } else {
                // Success of a skip-song operation is passed on to StbManager; success of a
                // magic-face operation sends the icon to the big screen and tracks the send as
                // successful.
                if (param.type == InteractionOperation.InteractionOperationParam.Type.SkipSong) {

                    StbManager.onSkipSong();

                } else if (param.type == InteractionOperation.InteractionOperationParam.Type.MagicFace) {
                    Logger.e(TAG, "魔法表情发送成功");
                    sendPicToBigScreen(magicInfo);
                    Object userData = event.options.userData;
                    if (userData != null && userData instanceof EmoticonInfo) {
                        EmoticonInfo magicInfo = (EmoticonInfo) event.options.userData;
                        uploadSendTrack(magicInfo, true);
                    }
                }
            }
        }

    }

    /**
     * Each call replaces the previous picture interaction; the listener is attached right after
     * construction.
     */
    private void startPicInteraction(Bitmap bmp, boolean needUpload,
                                     PicInteraction.Listener l) {
        picInteraction = new PicInteraction(getContext(), bmp, needUpload, "1");
        picInteraction.setListener(l);
    }

    /**
     * Goes through the bind check, the throttle, an analytics record and a capability check, then
     * picks a send route. The magic-face route needs a magic-face item and box support. The
     * internal route needs an enabled account on the internal network. The external route also
     * needs both upload flags. Every route starts the fly-away animation from the tapped cell.
     */
    private void onMagicItemClick(View view, EmoticonInfo magicInfo,
                                  int position, boolean isMagicFace) {

        Logger.e(TAG, "magicInfo = " + magicInfo.toString() + "-" + position);
        if (!checkBindOrPrompt(true)) {
            return;
        }
        /* 设置发送间隔 */
        long currentTime = System.currentTimeMillis();
        // Example: a tap at 10,000 ms followed by one at 10,600 ms is dropped (600 < 1000), and
        // lastSendTime stays at 10,000; a tap at 11,050 ms passes. The time is recorded before the
        // route is chosen, so a tap that ends in the unsupported dialog also starts a new
        // interval.
        if ((currentTime - lastSendTime) < 1000) {
            Logger.debug(TAG, "发送表情时间间隔小于1秒，等待上一个表情发送完成");
            return;
        } else {
            lastSendTime = currentTime;
        }

        // Recorded for every tap that passes the throttle, whether or not a route can send it.
        showPicture(magicInfo.getName(), magicInfo.getId());
        // Final copy for use inside the anonymous upload listeners.
        final EmoticonInfo magicInfoFinal = magicInfo;

        // 判断是否满足魔法表情、互动文件发送条件
        boolean isInternal = isInternalNetwork();
        boolean isMagicSupported = AppRuntime.getInstance().getStbInfo().isMagicFaceSupported();
        boolean isAccountEnabled = isAccountEnabled();
        boolean isPicUploadEnabled = isPicUploadEnabled();
        boolean isExternalUploadEnabled = isExternalUploadEnabled();

        // The animation starts at once, without waiting for the operation's result, and
        // MagicOperationEventListener handles the outcome.
        if (isMagicFace && isMagicSupported) {
            /* 动画播放 */
            startSendAnimation(view, EmoticonManager.getInstance().getFilePath(magicInfo.getId(),
                    magicInfo.getIconName()));

            Logger.debug(TAG, "magic face supported");
            InteractionOperation.InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(
                    InteractionOperation.InteractionOperationParam.Type.MagicFace);
            param.magicFaceData = new InteractionOperation.InteractionOperationParam.MagicFaceData();
            // The grid position is sent as a string.
            param.magicFaceData.position = String.valueOf(position);
            param.magicFaceData.zipFolder = magicInfo.getZipFolder();
            param.magicFaceData.iconName = magicInfo.getIconName();
            param.magicFaceData.magicType = magicInfo.getMagicType();
            param.magicFaceData.magicVersion = magicInfo.getMagicVersion();
            param.magicFaceData.name = magicInfo.getName();
            OperationCallbacks.Options options = new OperationCallbacks.Options();
            // userData carries the emoticon so the finish listener can track it.
            options.userData = magicInfo;
            options.onFinishListener = new MagicOperationEventListener(
                    magicInfo);
            InteractionOperation.getInstance().start(param, options);

        } else {
            if (isAccountEnabled && isInternal) {
                // While an upload-route send is in progress, further taps only show a toast.
                if (sending) {
                    Logger.debug(TAG, "isloding, please wait...");
                    ToastUtil.show(getContext(), "正在发送表情，请稍候...");
                    return;
                }
                sending = true;
                /* 动画播放 */
                startSendAnimation(view, EmoticonManager.getInstance().getFilePath(magicInfo.getId(),
                        magicInfo.getIconName()));
                Logger.debug(TAG,
                        "magicface is not supported, but pic supported -- internal network");
                String filePath = EmoticonManager.getInstance().getFilePath(magicInfo.getId(),
                        magicInfo.getPicName());

                // The upload uses the emoticon's picture file, while the animation and the
                // big-screen step use its icon file.
                final Bitmap bmp = BitmapFactory.decodeFile(filePath);
                startPicInteraction(bmp, true, new PicInteraction.Listener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(long now, long max) {
                    }

                    @Override
                    public void onResult(boolean isSuccess, String msg) {
                        Logger.debug(
                                TAG,
                                "magicface is not supported, but pic supported -- internal network. upload result="
                                        + isSuccess);

                        // The send is tracked whether or not it succeeded, and sending is cleared
                        // afterwards.
                        if (isSuccess) {
                            sendPicToBigScreen(magicInfoFinal);
                        }
                        uploadSendTrack(magicInfoFinal, isSuccess);
                        sending = false;
                    }

                    @Override
                    public void onError() {
                        // An error clears sending without tracking the send.
                        sending = false;
                    }

                });
            } else if (isAccountEnabled && !isInternal && isPicUploadEnabled
                    && isExternalUploadEnabled) {
                if (sending) {
                    Logger.debug(TAG, "isloding, please wait...");
                    ToastUtil.show(getContext(), "正在发送表情，请稍候...");
                    return;
                }
                sending = true;
                /* 动画播放 */
                startSendAnimation(view, EmoticonManager.getInstance().getFilePath(magicInfo.getId(),
                        magicInfo.getIconName()));
                Logger.debug(TAG,
                        "magicface is not supported, but pic supported -- external network");

                BaseUploadParam param = new BaseUploadParam();
                String filePath = EmoticonManager.getInstance().getFilePath(magicInfo.getId(),
                        magicInfo.getPicName());
                param.fileType = "201";
                param.filePath = filePath;
                param.listener = new IOnLoadListener() {

                    @Override
                    public void onLoad(BaseLoadResult result) {
                        // Ready only logs; Complete hands the upload result to a load interaction,
                        // whose result does the big-screen and tracking steps; Error clears
                        // sending. Any other status leaves sending set.
                        if (result.status == LoadStatus.LoadStatus_Ready) {
                            Logger.e(TAG, "图片开始上传");
                        } else if (result.status == LoadStatus.LoadStatus_Complete) {
                            Logger.e(TAG, "图片成功上传到数据中心");
                            startLoadInteraction(result,
                                    new LoadInteraction.Listener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onProgress(long now,
                                                               long max) {
                                        }

                                        @Override
                                        public void onResult(
                                                boolean isSuccess, String msg) {
                                            Logger.debug(
                                                    TAG,
                                                    "magicface is not supported, but pic supported -- external network. upload result="
                                                            + isSuccess);
                                            if (isSuccess) {
                                                sendPicToBigScreen(magicInfoFinal);
                                            }

                                            uploadSendTrack(magicInfoFinal,
                                                    isSuccess);
                                            sending = false;

                                        }

                                        @Override
                                        public void onError() {
                                            sending = false;
                                        }

                                    });
                        } else if (result.status == LoadStatus.LoadStatus_Error) {
                            sending = false;
                            Logger.e(TAG, "图片上传失败");
                        }
                    }
                };
                HttpUploadManager.getInstance().upload(param);

            } else {
                Logger.e(
                        TAG,
                        "magicface is not supported, and pic is not supported. Do nothing");
                showUnsupportedDialog();
            }
        }

    }

    /**
     * Stops any running sequence and hides the overlay, loads the icon into the flying view and
     * places it over the tapped cell, then shows the overlay and starts the sequence. Example: a
     * cell at window y 620, with a window top of 72 and a 144-pixel title bar, gets a topMargin of
     * 620 - 72 - 144 = 404.
     */
    private void startSendAnimation(View view, String filePath) {
        if (animatorSet.isRunning()) {
            animatorSet.stop();
        }

        animationLayout.setVisibility(View.GONE);
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        Logger.debug(TAG, "startSendAnimation --- filePath = " + filePath);
        animationView.setImageURI(ImageUtils.getFileUri(filePath));

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) animationView
                .getLayoutParams();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The flying copy takes the tapped cell's size and its x position in the window.
        params.width = view.getWidth();
        params.height = view.getHeight();
        params.leftMargin = location[0];
        params.topMargin = location[1]
                - DisplayUtils.getWindowRect(getContext()).top - titleBar.getHeight();
        animationLayout.setVisibility(View.VISIBLE);
        animatorSet.start();
    }

    /**
     * Time in milliseconds of the last tap that passed the throttle; starting at 0 lets the first
     * tap through.
     */
    private long lastSendTime = 0;

    /**
     * A null emoticon is ignored; otherwise the icon file is uploaded with a description that
     * names the emoticon.
     */
    private void sendPicToBigScreen(EmoticonInfo magicInfo) {
        if (magicInfo != null) {
            String filePath = EmoticonManager.getInstance().getFilePath(magicInfo.getId(),
                    magicInfo.getIconName());
            releasePicture(filePath, "往大屏幕发送了魔法表情 : " + magicInfo.getName());
        }
    }

    /**
     * Records the emoticon id, zip folder, name and outcome ("1" or "0"); a null emoticon is only
     * logged.
     */
    private void uploadSendTrack(EmoticonInfo magicInfo, boolean isSuccess) {
        if (magicInfo == null) {
            Logger.e(TAG, "magicInfo is null");
        } else {
            Logger.e(TAG, "upload user track send emoticon");
            TrackParams params = new TrackParams();
            params.put("pid", magicInfo.getId());
            params.put("zipfolder", magicInfo.getZipFolder());
            params.put("name", magicInfo.getName());
            params.put("issuccess", isSuccess ? "1" : "0");
            TrackHelper.upload(TrackHelper.createTrack("2",
                    params, "发送魔法表情", null));
        }
    }

    /**
     * Each call replaces the previous load interaction, built from the HTTP upload result.
     */
    private void startLoadInteraction(BaseLoadResult result,
                                      LoadInteraction.Listener l) {
        loadInteraction = new LoadInteraction(getContext(), result, "1");
        loadInteraction.setListener(l);
    }

    /**
     * Always passes a file path and no bitmap, so the file branch of uploadPicToDc is used.
     */
    private void releasePicture(String filePath, final String desc) {
        Logger.e(TAG, "make sure release picture");
        uploadPicToDc(filePath, null, desc);
    }

    /**
     * Does nothing when the user is not logged in. A non-empty file path wins over the bitmap; a
     * bitmap is compressed to JPEG at quality 100 with a ".jpg" suffix; with neither, no upload
     * starts. On completion, result.msg is passed on as the picture id of the dynamic message.
     */
    private void uploadPicToDc(String filePath, Bitmap picBmp, final String desc) {
        if (!AppRuntime.getInstance().getUserInfo().isLogin()) {
            Logger.debug(TAG, "not login, do not need to upload pic to dc");
            return;
        }

        BaseUploadParam param = null;
        if (!FileUtils.isEmpty(filePath)) {
            param = new BaseUploadParam();
            param.filePath = filePath;
        } else if (picBmp != null) {
            param = new BaseUploadParam();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            picBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            param.srcBytes = stream.toByteArray();
            param.suffixName = ".jpg";
        }

        if (param != null) {
            param.listener = new IOnLoadListener() {

                @Override
                public void onLoad(BaseLoadResult result) {
                    if (result.status == LoadStatus.LoadStatus_Ready) {
                        Logger.debug(TAG, "图片开始上传");
                    } else if (result.status == LoadStatus.LoadStatus_Complete) {
                        Logger.debug(TAG, "图片成功上传到数据中心");
                        sendDynamicMessage(desc, result.msg);
                    } else if (result.status == LoadStatus.LoadStatus_Error) {
                        Logger.debug(TAG, "图片上传失败");
                    }
                }
            };
            HttpUploadManager.getInstance().upload(param);
        }
    }

    /**
     * Initialises analytics before reporting the picture view.
     */
    private void showPicture(String picName, String pidPath) {
        AnalyticsHelper.init(getContext());
        AnalyticsHelper.onShowPicture(getContext(), picName, pidPath);
    }

    /**
     * Receives the dynamic-message response; error code 0 is logged as success, anything else as
     * failure, and a null packet is ignored.
     */
    private IOnNetRecvListener netListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket packet) {
            if (packet != null) {
                Logger.e(TAG, "nErrorCode = " + packet.errorCode
                        + ",mErrorMsg:" + packet.errorMsg);
                if (packet.errorCode == 0) {
                    Logger.e(TAG, "ReomteControlActivity:发送成功");
                } else {
                    Logger.e(TAG, "RemoteControlActivity:发送失败");
                }
            }
        }
    };

    /**
     * Skips the request when there is no picture id. Otherwise it sends the description, the
     * picture id, the box's company code and bind code, and a fixed dynamic type, and the response
     * goes to netListener.
     */
    private void sendDynamicMessage(String msgBugeBody, String msgBugeMessageId) {
        if (msgBugeMessageId == null || msgBugeMessageId.isEmpty()) {
            return;
        }
        EvNetPacket reqPacket = new EvNetPacket();
        reqPacket.msgId = "D854";
        reqPacket.retMsgId = "D855";
        reqPacket.sendBodyAttrs.put("content", msgBugeBody);
        reqPacket.sendBodyAttrs.put("picid", msgBugeMessageId);

        String companycode = AppRuntime.getInstance().getStbInfo().getCompanyCode();
        reqPacket.sendBodyAttrs.put("companycode", companycode);
        reqPacket.sendBodyAttrs.put("dynamictype", "9");

        String bindCode = AppRuntime.getInstance().getStbInfo().getBindCode();
        reqPacket.sendBodyAttrs.put("bindcode", bindCode);
        reqPacket.listener = netListener;

        EvNetProxy.getInstance().send(reqPacket);

    }

    /**
     * Returns true only when the box is bound. Otherwise it returns false and, when prompt is set,
     * shows a dialog without animations whose second button opens the navigator target for
     * scanning a code.
     */
    private boolean checkBindOrPrompt(boolean prompt) {
        boolean result = false;
        if (!AppRuntime.getInstance().getStbInfo().isBound()) {
            if (prompt) {
                CommonDialog dlg = new CommonDialog(getContext());
                dlg.setTitle("提示");
                dlg.setMessage("请先绑定包厢");
                dlg.addButton("取消", new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dlg.addButton("扫描二维码", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.open(getContext(), 511, null);
                    }
                });
                dlg.setShowAnimation((AnimationState) null);
                dlg.setHideAnimation((AnimationState) null);
                dlg.show();
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * The content layout must be set before initAnimation and findViews look up views. Listeners
     * are registered before the adapters exist, so a refresh that arrives before onStart yields a
     * LoadTask that returns false.
     */
    @Override
    protected void onCreate(PageEvents.CreateEvent event) {
        super.onCreate(event);
        setContentLayout(R.layout.page_emoticonl);
        setFullScreen(false);
        titleBar.getLeftButton().setIcon(getDrawable(R.drawable.title_close_icon));
        registerListeners();

        initAnimation();
        findViews();
        refreshTitleBar();
    }

    /**
     * The pending request is cancelled before the base class stops the page.
     */
    @Override
    protected void onStop(PageEvents.StopEvent event) {
        EvNetProxy.getInstance().cancel(requestId);
        super.onStop(event);

    }

    @Override
    protected void onStart(PageEvents.StartEvent event) {
        super.onStart(event);
        // The height must be known before initAdapters builds the pager adapter, which takes
        // listHeight only once, at construction.
        calculateListHeight();
        initAdapters();
        // Every start requests a fresh load of categories and emoticons.
        refreshListener.onRefresh();
    }

}
