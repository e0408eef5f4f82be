/*
 * Shows one emoticon package: a header with icon, name, price label, ownership state and
 * introduction, above a grid of item icons that open a preview when tapped. onCreate wires the
 * views, the first onResume calls loadInitialData, and loadDetail fetches the package into
 * detailInfo and binds it. Buying requires login. Free packages call buyItem directly, while paid
 * ones first fetch the points balance and show a confirm dialog. A successful buy starts an
 * EmoticonManager download whose status updates drive downloadListener and the statusFlipper
 * pages. detailInfo is shared by most handlers and stays null until a load succeeds.
 */
package com.cynonex.MobileKTV.activity;

import android.annotation.SuppressLint;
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
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailOperation;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowInfo;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowItem;
import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.utils.StringUtil;
import com.cynonex.CommonUI.view.ConfirmDialog;
import com.cynonex.CommonUI.view.DraweeItemView;
import com.cynonex.CommonUI.view.EvImageView;
import com.cynonex.CommonUI.view.PreviewDialog;
import com.cynonex.CommonUI.view.gridview.HeaderGridView;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvUIKit.widget.ToastUtil;
import com.cynonex.EvUtils.Logger;
import com.cynonex.EvUtils.Task;
import com.cynonex.duochang.phone.R;
import com.cynonex.image.util.UriHelper;
import com.facebook.drawee.c.q;
import com.facebook.drawee.view.SimpleDraweeView;

import javax.annotation.Nullable;

public class MagicBrowDetailActivity extends BaseDetailActivity {

    /**
     * Request code for UserLoginActivity; onActivityResult reloads the detail when it comes back
     * with RESULT_OK.
     */
    private static final int REQUEST_LOGIN = 0;
    public static final String EXTRA_PACKAGE_NAME = "KEY_PACKAGE_NAME";
    public static final String EXTRA_PACKAGE_ID = "KEY_PACKAGE_ID";

    /**
     * Child indices passed to statusFlipper.setDisplayedChild, so they must follow the order of
     * the flipper's children in the header layout.
     */
    public static final int PAGE_NOT_DOWNLOADED = 0;
    public static final int PAGE_DOWNLOADING = 1;
    public static final int PAGE_DOWNLOADED = 2;

    private static final String TAG = MagicBrowDetailActivity.class.getSimpleName();

    private HeaderGridView gridView;
    private DetailAdapter detailAdapter;

    private View headerView;
    private SimpleDraweeView iconView;
    private TextView nameView;
    private ImageView animationMarkView;
    private ProgressBar downloadProgressBar;
    private TextView progressText;

    private TextView discountMsgView;
    private ViewFlipper statusFlipper;
    private Button buyButton;
    private TextView introView;
    private String packageName;
    private String packageId;
    private MagicBrowInfo detailInfo;
    /**
     * Balance read from the points reply. Once it is non-empty, later purchase taps reuse it
     * instead of asking again.
     */
    private String userPoints;
    /**
     * -1 means no points request is pending; it is set from EvNetProxy.send and reset when the
     * reply arrives.
     */
    private long pointsRequestId = -1;

    /**
     * Makes onResume call loadInitialData only once, not on every return to this screen.
     */
    private boolean firstResume = true;

    private void setupGrid() {
        detailAdapter = new DetailAdapter();
        gridView.addHeaderView(headerView);
        gridView.setAdapter(detailAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows take a full row of cells each, so they are subtracted first. With 4
                // columns and 1 header, grid position 5 becomes item 1, and positions 0–3
                // (negative after subtraction) are ignored.
                position = position - gridView.getNumColumnsCompat() * gridView.getHeaderViewCount();
                if (position >= 0) {
                    MagicBrowItem item = detailInfo.items.get(position);

                    PreviewDialog dialog = new PreviewDialog(MagicBrowDetailActivity.this);
                    // Animation type 1 is previewed with showAnimation; every other value uses
                    // showImage.
                    if(detailInfo.animationType == 1) {
                        dialog.showAnimation(item.previewUrl);
                    } else {
                        dialog.showImage(item.previewUrl);
                    }
                }
            }
        });
    }

    private void loadDetail() {
        // The loading state is cleared only on success. A nonzero errorCode switches to the error
        // view with the server message appended, and onRetry runs this method again.
        showLoading();

        MagicBrowDetailOperation.MagicBrowDetailParam param = new MagicBrowDetailOperation.MagicBrowDetailParam();
        param.packageId = packageId;

        Task.Request request = new Task.Request();
        request.onFinishListener = new Task.FinishListener() {
            @Override
            public void onEvent(Task.Event event) {
                MagicBrowDetailOperation.MagicBrowDetailResult result = (MagicBrowDetailOperation.MagicBrowDetailResult) event.result;
                if (result.errorCode != 0) {
                    showError(StringUtil.getErrorText(MagicBrowDetailActivity.this, R.string.load_data_failure, result.errorMessage));
                } else {
                    hideLoading();
                    detailInfo = result.info;
                    bindDetail();
                }
            }
        };
        MagicBrowDetailOperation.getInstance().start(param, request);
    }

    private void bindDetail() {
        if (detailInfo == null) {
            Logger.error(TAG, "magicbrowdetailinfo == null");
            return;
        }
        // The icon comes from EmoticonManager's local path for packageId, not from a URL in
        // detailInfo.
        iconView.setImageURI(UriHelper.toUri(EmoticonManager.getInstance().getLocalPath(packageId)));
        nameView.setText(detailInfo.name);
        // Replaces the provisional title that setupTitle set from the intent extra.
        titleBar.getCenterButton().setText(detailInfo.name);
        //0表示静态图片，1表示动态图片
        if (detailInfo.animationType == 1){
            animationMarkView.setVisibility(View.VISIBLE);
        }else {
            animationMarkView.setVisibility(View.GONE);
        }
        discountMsgView.setText(detailInfo.discountMsg);
        // Only the label depends on the price here; buyClickListener repeats the isFree check to
        // decide the flow.
        if(isFree()){
            buyButton.setText("下载");
        } else {
            buyButton.setText("购买");
        }
        // ownedState 0 shows the not-downloaded page. Otherwise EmoticonManager's status picks the
        // page: 2 shows the downloading page without a listener (a tap on the progress bar
        // restarts it), 0 registers downloadListener and shows downloading, and any other value
        // shows downloaded.
        if (detailInfo.ownedState == 0) {
            statusFlipper.setDisplayedChild(PAGE_NOT_DOWNLOADED);
        } else {
            int status = EmoticonManager.getInstance().getStatus(packageId);
            if (status == 2) {
                statusFlipper.setDisplayedChild(PAGE_DOWNLOADING);
            } else if (status == 0) {
                EmoticonManager.getInstance().addListener(packageId, downloadListener);
                statusFlipper.setDisplayedChild(PAGE_DOWNLOADING);
            } else {
                statusFlipper.setDisplayedChild(PAGE_DOWNLOADED);
            }
        }
        introView.setText(detailInfo.introduction);
        detailAdapter.notifyDataSetChanged();
    }

    private boolean isFree() {
        // Only the exact string "0" counts as free, so "0.00", an empty string or null are all
        // treated as paid.
        return "0".equals(detailInfo.price);
    }

    /**
     * An empty url leaves the view's current controller unchanged. Otherwise a controller is built
     * for the url, reusing the view's old controller, with a listener whose only active job is
     * resizing the view.
     */
    private void loadIcon(final DraweeItemView view, String url) {
        if (!StringUtil.isEmpty(url)) {
            com.facebook.imagepipeline.l.c_2 imageRequest = com.facebook.imagepipeline.l.d.a(Uri.parse(url))
                    .m();
            view.setController(com.facebook.drawee.backends.pipeline.a_2.b()
                    .b(imageRequest)
                    .a(view.getController())
                    .a(new com.facebook.drawee.b.d() {
                        public void a(String id, @Nullable com.facebook.imagepipeline.h.e imageInfo, @Nullable Animatable animatable) {
                            // Resizes the view only when both g() and h() of the reported info are
                            // positive; every other callback does nothing.
                            if (imageInfo != null && imageInfo.g() > 0 && imageInfo.h() > 0) {
                                view.setImageSize(imageInfo.g(), imageInfo.h());
                            }
                        }

                        public void a(String id, @Nullable com.facebook.imagepipeline.h.e imageInfo) {

                        }

                        @Override
                        public void a(String id, Throwable throwable) {

                        }

                        @Override
                        public void a(String id, Object extra) {

                        }

                        // These Object-typed overloads cast extra to the pipeline info type and
                        // forward to the typed variants above.
                        @Override
                        public void a(String id, @Nullable Object extra, @Nullable Animatable animatable) {
                            a(id, (com.facebook.imagepipeline.h.e) extra, animatable);
                        }

                        @Override
                        public void b(String id, @Nullable Object extra) {
                            a(id, (com.facebook.imagepipeline.h.e) extra);
                        }

                        @Override
                        public void b(String id, Throwable throwable) {

                        }

                        @Override
                        public void a(String id) {

                        }
                    })
                    .q());
        }
    }

    /**
     * Must run before setupTitle, bindBuyButton, bindDownloadClick and setupGrid, because they all
     * dereference these fields. The header is inflated without a parent, so it is detached until
     * setupGrid adds it to the grid.
     */
    private void findHeaderViews() {
        gridView = (HeaderGridView) findViewById(R.id.brow_grid_view);

        headerView = LayoutInflater.from(this).inflate(R.layout.page_magic_brow_detail_header, null);
        iconView = (SimpleDraweeView) headerView.findViewById(R.id.brow_icon);
        nameView = (TextView) headerView.findViewById(R.id.brow_name);
        animationMarkView = (EvImageView) headerView.findViewById(R.id.animation_mark);
        discountMsgView = (TextView) headerView.findViewById(R.id.discount_msg);
        statusFlipper = (ViewFlipper) headerView.findViewById(R.id.owned_status_view_flipper);
        buyButton = (Button) headerView.findViewById(R.id.buy_btn);
        introView = (TextView) headerView.findViewById(R.id.introduction);
        downloadProgressBar = (ProgressBar) headerView.findViewById(R.id.download_progress_bar);
        progressText = (TextView) headerView.findViewById(R.id.progress_text);
    }

    private void setupTitle() {
        titleBar.getLeftButton().setIcon(getResources().getDrawable(R.drawable.title_close_icon));
        titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Falls back to a fixed title when the intent carries no package name.
        String title = TextUtils.isEmpty(packageName) ? "表情详情" : packageName;
        titleBar.getCenterButton().setText(title);
    }

    /**
     * Handles the points reply. When the balance is empty, nothing further happens and the user
     * must tap again.
     */
    private IOnNetRecvListener pointsListener = new IOnNetRecvListener() {

        @Override
        public void onRecv(EvNetPacket pack) {
            pointsRequestId = -1;
            userPoints = pack.recvBodyAttrs.get("points");
            if (!TextUtils.isEmpty(userPoints)) {
                confirmPurchase();
            }
        }
    };

    /**
     * Works in two phases. Without a cached balance it only sends the points request, whose reply
     * calls back into this method; with a balance it shows the confirm dialog. For example, a
     * price of 30 and a balance of 120 fill the two amounts in the message.
     */
    private void confirmPurchase() {
        if (TextUtils.isEmpty(userPoints)) {
            EvNetPacket packet = new EvNetPacket();
            packet.msgId = "D818";
            packet.retMsgId = "D819";
            packet.listener = pointsListener;
            pointsRequestId = EvNetProxy.getInstance().send(packet);
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle("");
            confirmDialog.setMessage("购买将花费您" + detailInfo.price + "金币\n您的余额：" + userPoints + "金币");
            confirmDialog.setNegativeText("取消");
            confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyItem();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * On a nonzero errorCode the server message is toasted. On success the flipper shows
     * downloading and the download starts for detailInfo.downloadUrl.
     */
    private void buyItem() {
        MagicBrowBuyOperation.MagicBrowBuyParam param = new MagicBrowBuyOperation.MagicBrowBuyParam();
        param.packageId = packageId;

        Task.Request request = new Task.Request();
        request.onFinishListener = new Task.FinishListener() {
            @Override
            public void onEvent(Task.Event event) {
                MagicBrowBuyOperation.MagicBrowBuyResult result = (MagicBrowBuyOperation.MagicBrowBuyResult) event.result;
                if (result.errorCode != 0) {
                    ToastUtil.showMessage(MagicBrowDetailActivity.this, result.message);
                } else {
                    statusFlipper.setDisplayedChild(PAGE_DOWNLOADING);
                    // The listener is registered before download starts, so the earliest status
                    // updates are not missed.
                    EmoticonManager.getInstance().addListener(packageId, downloadListener);
                    EmoticonManager.getInstance().download(detailInfo.downloadUrl, packageId);
                }
            }
        };

        MagicBrowBuyOperation.getInstance().start(param, request);
    }

    private View.OnClickListener buyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A logged-out user is sent to login, and the purchase is not resumed afterwards; only
            // the detail is reloaded.
            if (!com.cynonex.Common.utils.AppRuntime.getInstance().getUser().isLoggedIn()) {
                Intent intent = new Intent(MagicBrowDetailActivity.this,
                        UserLoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
                return;
            }
            if(isFree()) {
                buyItem();
            } else {
                confirmPurchase();
            }
        }
    };

    private void bindBuyButton() {
        buyButton.setOnClickListener(buyClickListener);
    }

    /**
     * The bar's maximum is set to 100 to match the percent values. Tapping it restarts the
     * download only while EmoticonManager reports status 2 for this package.
     */
    private void bindDownloadClick() {
        downloadProgressBar.setMax(100);
        downloadProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(EmoticonManager.getInstance().getStatus(packageId) == 2) {
                    EmoticonManager.getInstance().addListener(packageId, downloadListener);
                    EmoticonManager.getInstance().download(detailInfo.downloadUrl, packageId);
                }
            }
        });
    }

    /**
     * Updates are ignored once the activity is finishing. Errors show their message, complete
     * switches to the downloaded page, and loading percentages only move the bar forward.
     */
    private EmoticonManager.EmoticonLoadListener downloadListener = new EmoticonManager.EmoticonLoadListener() {
        @SuppressLint("NewApi")
        @Override
        public void onStatusChanged(LoadStatus status, int percent, String errorMessage) {
            if (!isFinishing()) {
                if(status == LoadStatus.LoadStatus_Error) {
                    progressText.setText(errorMessage);
                } else if (status == LoadStatus.LoadStatus_Loading) {
                    // Progress never goes backwards: at 40, a later report of 35 is dropped, while
                    // 41 updates both the bar and the "41%" text.
                    if(percent > downloadProgressBar.getProgress()) {
                        downloadProgressBar.setProgress(percent);
                        progressText.setText(percent + "%");
                    }
                } else if(status == LoadStatus.LoadStatus_Complete) {
                    statusFlipper.setDisplayedChild(PAGE_DOWNLOADED);
                }
            }
        }
    };

    @Override
    public void onRetry() {
        loadDetail();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                loadDetail();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the slide-up entry animation applies; onBackPressed pairs
        // it with a slide-down exit.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        packageId = getIntent().getStringExtra(EXTRA_PACKAGE_ID);
        setContentLayout(R.layout.page_magic_brow_detail);
        // The loading view is hidden until loadDetail shows it again.
        hideLoading();
        findHeaderViews();
        setupTitle();
        bindBuyButton();
        bindDownloadClick();
        setupGrid();
    }

    @Override
    protected void onDestroy() {
        // Stops pending detail and buy operations and detaches downloadListener before the
        // activity is torn down.
        MagicBrowDetailOperation.getInstance().stopAll();
        MagicBrowBuyOperation.getInstance().stopAll();
        EmoticonManager.getInstance().removeListener(downloadListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            loadInitialData();
        }
    }

    /**
     * Grid rows are detailInfo.items. getItem and getItemId return placeholders, and the click
     * handler reads detailInfo.items directly instead.
     */
    class DetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 until a detail load succeeds, so only the header is shown before then.
            return detailInfo != null && detailInfo.items != null ? detailInfo.items.size() : 0;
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
            DraweeItemView view;
            // A new DraweeItemView with its own hierarchy is built only when there is no view to
            // recycle. Recycled views are cast back and given the new icon url.
            if (convertView == null) {
                com.facebook.drawee.d.a_2 hierarchy = new com.facebook.drawee.d.b_2(getResources())
                        .e(q.c_2.a)
                        .u();
                view = new DraweeItemView(MagicBrowDetailActivity.this, hierarchy);
            } else {
                view = (DraweeItemView) convertView;
            }
            MagicBrowItem item = detailInfo.items.get(position);
            loadIcon(view, item.iconUrl);
            return view;
        }

    }
}
