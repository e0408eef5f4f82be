/*
 * Shows one emoticon package: it loads the package detail from the server, fills a header above a
 * grid of preview images, and lets the user buy or download the package. onCreate builds the views
 * and wires the listeners, and the first onResume calls requestLoadData; onLoadData then runs
 * loadDetail. The result is stored in detailInfo, which refreshViews, the grid adapter, the click
 * handlers and isFreeBrow all read. To buy, a guest first logs in. A free package goes straight to
 * buyBrow; a paid one goes through startPurchase, which fetches the coin balance first and asks
 * for confirmation. A successful buy starts the package download, and its progress callbacks drive
 * the progress bar and the three-page status flipper.
 */
package com.cynonex.duochang.phone.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowBuyOperation;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailInfo;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailOperation;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowPreviewItem;
import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.EvImageView;
import com.cynonex.CommonUI.view.ImagePreviewDialog;
import com.cynonex.CommonUI.view.ResizableDraweeView;
import com.cynonex.CommonUI.view.gridview.HeaderGridView;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import androidx.annotation.Nullable;

import image.cache.file.util.ResourceUri;

/**
 * 魔图详情页
 */
public class MagicBrowDetailActivity extends PhoneBaseActivity {

    private static final String TAG = MagicBrowDetailActivity.class.getSimpleName();

    /**
     * Request code for the login screen; onActivityResult matches it and reloads the detail so the
     * owned state reflects the signed-in user.
     */
    private static final int REQUEST_LOGIN = 0;

    /**
     * Intent extra keys read in onCreate: the name only titles the page until the detail arrives,
     * while the id identifies the package for the detail, buy and EmoticonManager calls.
     */
    public static final String PACKAGE_NAME_KEY = "KEY_PACKAGE_NAME";

    public static final String PACKAGE_ID_KEY = "KEY_PACKAGE_ID";

    // 未拥有
    public static final int STATUS_UNOWNED = 0;

    // 下载中
    public static final int STATUS_DOWNLOADING = 1;

    // 已拥有
    public static final int STATUS_OWNED = 2;

    /**
     * The three STATUS_ values are used directly as child indexes of ownedStatusFlipper, so their
     * order must match the flipper's children in the header layout.
     */
    private HeaderGridView gridView;

    private MagicBrowDetailAdapter adapter;

    /**
     * Inflated separately and added as the grid header, so all the header widgets below are looked
     * up in this view rather than in the activity.
     */
    private View headerView;

    private SimpleDraweeView iconView;

    private TextView nameText;

    private ImageView animationMark;

    private TextView discountMsgText;

    private ViewFlipper ownedStatusFlipper;

    private Button buyButton;

    private TextView introductionText;

    private ProgressBar progressBar;

    private TextView progressText;

    private String packageName;

    private String packageId;

    /**
     * Set only by a successful loadDetail; until then the adapter's getCount reports zero
     * previews.
     */
    private MagicBrowDetailInfo detailInfo;

    /**
     * Coin balance as text from the balance reply; while empty, startPurchase sends a balance
     * request instead of showing the confirmation dialog, and once filled it is reused for later
     * purchases on this screen.
     */
    private String points;

    /**
     * Holds the id returned by EvNetProxy.send while a balance request is pending, and is -1
     * otherwise.
     */
    private long netRequestId = -1;

    /**
     * Makes onResume start loading only on the first resume, not every time the user comes back to
     * this screen.
     */
    private boolean pendingLoad = true;

    /**
     * A guest is sent to the login screen; when login returns OK, the detail is reloaded and the
     * user must tap again, rather than the purchase continuing by itself.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!EvAppState.getInstance().getProfile().isLoggedIn()) {
                Intent intent = new Intent(MagicBrowDetailActivity.this, UserLoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            } else {
                if (isFreeBrow()) {
                    buyBrow();
                } else {
                    startPurchase();
                }
            }

        }
    };

    /**
     * Handles the balance reply: it clears the pending request id and stores the points value; a
     * non-empty value re-enters startPurchase, which now shows the dialog, while an empty value
     * ends the flow without a message.
     */
    private IOnNetRecvListener pointsRecvListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket recv) {
            netRequestId = -1;
            points = recv.recvBodyAttrs.get("points");
            if (!TextUtils.isEmpty(points)) {
                startPurchase();
            }
        }
    };

    /**
     * 下载监听
     */
    private EmoticonManager.OnDownloadListener downloadListener = new EmoticonManager.OnDownloadListener() {

        // Ignores callbacks once the activity is finishing, since the views are going away.
        @SuppressLint("NewApi")
        @Override
        public void onProgress(LoadStatus status, int percent, String info) {
            if (isFinishing()) {
                return;
            }
            if (status == LoadStatus.LoadStatus_Error) {
                progressText.setText(info);
            } else if (status == LoadStatus.LoadStatus_Loading) {
                // The bar only moves forward: if it already shows 40 and a callback reports 35,
                // both bar and text stay at 40%.
                if (percent > progressBar.getProgress()) {
                    progressBar.setProgress(percent);
                    progressText.setText(percent + "%");
                } else {
                    return;
                }
            } else if (status == LoadStatus.LoadStatus_Complete) {
                ownedStatusFlipper.setDisplayedChild(STATUS_OWNED);
            }
        }
    };

    /**
     * Hook invoked through requestLoadData; every load goes through loadDetail.
     */
    @Override
    public void onLoadData() {
        loadDetail();
    }

    // ===========================
    // Override Methods
    // ===========================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request is handled here, and a cancelled login does nothing; every other
        // request code goes to the base class.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                loadDetail();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Pairs with the slide_up transition in onCreate, so the page slides back down when it closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the page enters by sliding up.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra(PACKAGE_NAME_KEY);
        packageId = getIntent().getStringExtra(PACKAGE_ID_KEY);
        setContentLayout(R.layout.page_magic_brow_detail);
        showContent();
        // Must run before bindBuyClick, bindDownloadClick and initGrid, which use the buttons,
        // progress bar, grid and header found here.
        initViews();
        initTitleBar();
        bindBuyClick();
        bindDownloadClick();
        initGrid();
    }

    @Override
    protected void onDestroy() {
        MagicBrowDetailOperation.getInstance().stopAll();
        MagicBrowBuyOperation.getInstance().stopAll();
        EmoticonManager.getInstance().removeDownloadListener(downloadListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingLoad) {
            pendingLoad = false;
            requestLoadData();
        }

    }

    // ===========================
    // Private Methods
    // ===========================
    private void initViews() {
        gridView = (HeaderGridView) findViewById(R.id.brow_grid_view);
        headerView = LayoutInflater.from(this).inflate(R.layout.page_magic_brow_detail_header, null);
        iconView = (SimpleDraweeView) headerView.findViewById(R.id.brow_icon);
        nameText = (TextView) headerView.findViewById(R.id.brow_name);
        // The widget is cast to EvImageView but kept as a plain ImageView, since only its
        // visibility is changed.
        animationMark = (EvImageView) headerView.findViewById(R.id.animation_mark);
        discountMsgText = (TextView) headerView.findViewById(R.id.discount_msg);
        ownedStatusFlipper = (ViewFlipper) headerView.findViewById(R.id.owned_status_view_flipper);
        buyButton = (Button) headerView.findViewById(R.id.buy_btn);
        introductionText = (TextView) headerView.findViewById(R.id.introduction);

        progressBar = (ProgressBar) headerView.findViewById(R.id.download_progress_bar);
        progressText = (TextView) headerView.findViewById(R.id.progress_text);
    }

    private void bindBuyClick() {
        buyButton.setOnClickListener(buyClickListener);
    }

    private void initGrid() {
        adapter = new MagicBrowDetailAdapter();
        gridView.addHeaderView(headerView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The header fills a whole row, so grid positions are shifted by columns ×
                // headers. For example, with 3 columns and one header, a tap at position 4 maps to
                // preview 1, and taps on the header row (0–2) become negative and are ignored.
                position -= gridView.getNumColumnsCompat() * gridView.getHeaderViewCount();
                if (position < 0) {
                    return;
                }

                MagicBrowPreviewItem previewItem = detailInfo.previews.get(position);
                ImagePreviewDialog dialog = new ImagePreviewDialog(MagicBrowDetailActivity.this);
                // Type 1 marks an animated package; the same check shows animationMark in
                // refreshViews.
                if (detailInfo.type == 1) {// 是动画
                    dialog.showAnimatedImage(previewItem.previewUrl);
                } else {
                    dialog.showImage(previewItem.previewUrl);
                }

            }
        });
    }

    private void bindDownloadClick() {
        // A maximum of 100 lets the percent from onProgress be applied to the bar unchanged.
        progressBar.setMax(100);
        progressBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 本地下载状态为 2 时，点击进度条重新下载
                if (EmoticonManager.getInstance().getPackageState(packageId) == 2) {
                    // The listener is registered before the download starts so that no progress
                    // update is missed; refreshViews also triggers this handler through
                    // callOnClick.
                    EmoticonManager.getInstance().addDownloadListener(packageId, downloadListener);
                    EmoticonManager.getInstance().downloadPackage(detailInfo.zipUrl, packageId);
                }
            }
        });
    }

    /**
     * The close icon routes through onBackPressed to get the slide-down exit. The title falls back
     * to a fixed text when no name was passed, and refreshViews later replaces it with the
     * server's name.
     */
    private void initTitleBar() {
        titleBar.getLeftButton().setIcon(getResources().getDrawable(R.drawable.title_close_icon));
        titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        String titleStr;
        if (TextUtils.isEmpty(packageName)) {
            titleStr = "表情详情";
        } else {
            titleStr = packageName;
        }
        titleBar.getCenterButton().setText(titleStr);
    }

    private boolean isFreeBrow() {
        // Only the exact string "0" counts as free; a null cost or "0.00" is treated as paid and
        // goes through the coin confirmation.
        return "0".equals(detailInfo.cost);
    }

    private void loadCoverImage(final ResizableDraweeView iconImage, String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        // Passing the view's current controller as the old one lets Fresco reuse it when the grid
        // recycles this cell.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();

        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(
                iconImage.getController());

        // 图片加载完成后按图片实际尺寸调整控件
        iconImage.setController(controller.setControllerListener(new BaseControllerListener<ImageInfo>() {

            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                // Only a decoded image with a positive width and height is passed on; a null info
                // or a zero dimension leaves the view's size unchanged.
                if (imageInfo != null && imageInfo.getWidth() > 0 && imageInfo.getHeight()>0) {
                    iconImage.setImageSize(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }


            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {

            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {

            }

            @Override
            public void onRelease(String id) {

            }

            @Override
            public void onSubmit(String id, Object callerContext) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {

            }
        }).build());
    }

    /**
     * Shows the loading state, requests the detail by packageId and, on the finish event, either
     * shows an error built from innerErrorCode or stores the detail and fills the views.
     */
    private void loadDetail() {
        showLoading();
        MagicBrowDetailOperation.MagicBrowDetailParam param = new MagicBrowDetailOperation.MagicBrowDetailParam();
        param.pid = packageId;

        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.onFinishListener = new EvSDKRequest.OperationListener() {

            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                MagicBrowDetailOperation.MagicBrowDetailResult result = (MagicBrowDetailOperation.MagicBrowDetailResult) event.result;
                if (result.errorCode != 0) {
                    showError(StringUtils.getErrorMessage(MagicBrowDetailActivity.this, R.string.load_data_failure, result.innerErrorCode));
                } else {
                    showContent();
                    detailInfo = result.detail;
                    refreshViews();
                }
            }
        };
        MagicBrowDetailOperation.getInstance().start(param, observer);
    }

    /**
     * Buys (or claims, when free) the package by id. A failure shows the server's errorMsg and
     * leaves the flipper as it was; success moves to the downloading page and starts the zip
     * download with the listener attached first.
     */
    private void buyBrow() {
        MagicBrowBuyOperation.MagicBrowBuyParam param = new MagicBrowBuyOperation.MagicBrowBuyParam();
        param.pid = this.packageId;

        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.onFinishListener = new EvSDKRequest.OperationListener() {

            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                MagicBrowBuyOperation.MagicBrowBuyResult result = (MagicBrowBuyOperation.MagicBrowBuyResult) event.result;
                if (result.errorCode != 0) {
                    EvToast.show(MagicBrowDetailActivity.this, result.errorMsg);
                } else {
                    ownedStatusFlipper.setDisplayedChild(STATUS_DOWNLOADING);
                    EmoticonManager.getInstance().addDownloadListener(packageId, downloadListener);
                    EmoticonManager.getInstance().downloadPackage(detailInfo.zipUrl, packageId);
                }
            }
        };
        MagicBrowBuyOperation.getInstance().start(param, observer);
    }

    private void refreshViews() {
        if (this.detailInfo == null) {
            Logger.warn(TAG, "magicbrowdetailinfo == null");
            return;
        }

        // The icon comes from the package's local color image path in EmoticonManager, not from a
        // URL in the server detail.
        String iconUrl = ResourceUri.fromPath(EmoticonManager.getInstance().getColorImagePath(packageId));
        iconView.setImageURI(iconUrl);
        nameText.setText(detailInfo.name);
        // Replaces the title set in initTitleBar with the name from the server.
        titleBar.getCenterButton().setText(detailInfo.name);

        if (detailInfo.type == 1) {
            animationMark.setVisibility(View.VISIBLE);
        } else {
            animationMark.setVisibility(View.GONE);
        }

        discountMsgText.setText(detailInfo.discountMsg);
        // The button text follows the same free check that buyClickListener uses to choose between
        // buying directly and confirming coins.
        if (isFreeBrow()) {
            buyButton.setText("下载");
        } else {
            buyButton.setText("购买");
        }

        // ownedStatus 0 means unowned. Otherwise local state decides. State 2 (owned, not
        // downloaded) shows the progress view and starts the download, as a tap on the bar
        // restarts it. State 0 only attaches the listener; it does not start a download here.
        // Any other state shows owned.
        if (detailInfo.owned == 0) {
            ownedStatusFlipper.setDisplayedChild(STATUS_UNOWNED);
        } else {
            int localStatus = EmoticonManager.getInstance().getPackageState(packageId);
            if (localStatus == 2) {
                ownedStatusFlipper.setDisplayedChild(STATUS_DOWNLOADING);
                // Goes through the progress bar's click handler, which checks state 2 again and
                // starts the download, so the start logic lives in one place.
                progressBar.callOnClick();
            } else if (localStatus == 0) {
                EmoticonManager.getInstance().addDownloadListener(packageId, downloadListener);
                ownedStatusFlipper.setDisplayedChild(STATUS_DOWNLOADING);
            } else {
                ownedStatusFlipper.setDisplayedChild(STATUS_OWNED);
            }
        }

        introductionText.setText(detailInfo.intro);

        // Tells the grid that detailInfo.previews may have changed, so getCount and getView read
        // the new list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs in two phases: with no balance known, it sends a balance request and returns, and
     * pointsRecvListener calls back in; with a balance, it shows the cost-and-balance dialog whose
     * confirm button calls buyBrow.
     */
    private void startPurchase() {
        if (TextUtils.isEmpty(points)) {
            EvNetPacket pack = new EvNetPacket();
            pack.msgId = "D818";
            pack.retMsgId = "D819";
            // The reply carrying retMsgId is delivered to pointsRecvListener.
            pack.listener = pointsRecvListener;

            netRequestId = EvNetProxy.getInstance().send(pack);
        } else {
            CommonDialog commonDialog = new CommonDialog(this);
            commonDialog.setTitleText("");
            // For example, cost "30" and points "120" give "购买将花费您30金币\n您的余额：120金币". The dialog
            // does not compare the two values; the result of buyBrow decides.
            String desc = "购买将花费您" + detailInfo.cost + "金币\n您的余额：" + points + "金币";
            commonDialog.setMessageText(desc);
            commonDialog.addButton("取消", null);
            commonDialog.addButton("确定", new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    buyBrow();
                }
            });
            commonDialog.showDialog();
        }
    }

    // ===========================
    // Inner Classes
    // ===========================

    class MagicBrowDetailAdapter extends BaseAdapter {

        /**
         * Reports zero items until a detail with a preview list exists, so the grid can be bound
         * before loading finishes.
         */
        @Override
        public int getCount() {
            if (detailInfo == null) {
                return 0;
            }
            if (detailInfo.previews == null) {
                return 0;
            }
            return detailInfo.previews.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is a ResizableDraweeView with a FIT_XY hierarchy; a recycled cell is
            // reused and only its image request is replaced.
            ResizableDraweeView iconView;
        	if (null == convertView) {
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY).build();

                iconView = new ResizableDraweeView(MagicBrowDetailActivity.this, hierarchy);
                convertView = iconView;
            } else {
                iconView = (ResizableDraweeView) convertView;
            }
            // The position indexes detailInfo.previews directly, and each cell shows the preview's
            // tidUrl, while a tap opens its previewUrl.
            MagicBrowPreviewItem previewItem = detailInfo.previews.get(position);
            loadCoverImage(iconView, previewItem.tidUrl);

            return convertView;
        }

    }
}
