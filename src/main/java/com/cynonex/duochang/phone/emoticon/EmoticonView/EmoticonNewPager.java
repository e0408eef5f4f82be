/*
 * Shows one emoticon packet as a page: cover image, name, discount text, introduction and a detail
 * button. Construction inflates the layout, loads the cover from the packet's local list image and
 * starts an asynchronous detail request keyed by the packet path. When that request finishes, the
 * discount and intro texts are filled in. The owner sets the name, the button label and the click
 * handler, and may call refreshDetail to retry until both texts have arrived.
 */
package com.cynonex.duochang.phone.emoticon.EmoticonView;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailInfo;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailOperation;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailOperation.MagicBrowDetailParam;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowDetailOperation.MagicBrowDetailResult;
import com.cynonex.Common.emoticon.EmoticonManager;
import com.cynonex.Common.innererror.InnerErrorReporter;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.innererror.InnerErrorCode;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.facebook.drawee.controller.BaseControllerListener;

import image.cache.file.util.ResourceUri;

public class EmoticonNewPager extends RelativeLayout{
    private static final boolean DEBUG = false;

    private static final String DEFAULT_BUTTON_TEXT = "查看详情";
    private static final String ACTIVE_BUTTON_TEXT = "更新表情";
    private static final String EMPTY_INTRO_TEXT = "暂无简介";
    private static final String EMPTY_COUPON_TEXT = "暂无优惠信息";
    private static final String TAG = EmoticonNewPager.class.getSimpleName();

    private EvDraweeView coverImage = null;
    private TextView nameView = null;
    private TextView limitView = null;
    private TextView introView = null;
    private Button detailButton = null;
    /**
     * Packet id used both to find the cover image and as the pid of the detail request. Only the
     * packetPath constructor sets it, so it stays null for the other three.
     */
    private String packetPath = null;
    private MagicBrowDetailInfo detail = null;
    /**
     * True from the moment a detail request is sent until its result is shown, so repeated
     * loadDetail calls do not stack up requests.
     */
    private boolean loading = false;

    public EmoticonNewPager(Context context) {
        super(context);
        initView(context);
    }

    public EmoticonNewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EmoticonNewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public EmoticonNewPager(Context context, String packetPath) {
        super(context);
        this.packetPath = packetPath;
        // The field is assigned before initView because initView immediately uses it for the cover
        // image and the detail request.
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.emoticon_intro_view_item, this);
        coverImage = (EvDraweeView) findViewById(R.id.brow_list);
        nameView = (TextView) findViewById(R.id.brow_name);
        limitView = (TextView) findViewById(R.id.brow_limit);
        introView = (TextView) findViewById(R.id.brow_intro);
        detailButton = (Button) findViewById(R.id.brow_detail);
        setImageFilePath(EmoticonManager.getInstance().getListImagePath(packetPath));
        loadDetail();
    }

    private void loadDetail() {
        if (loading) {
            return;
        }

        loading = true;
        MagicBrowDetailParam param = new MagicBrowDetailOperation.MagicBrowDetailParam();
        param.pid = packetPath;

        // The finish listener casts event.data to the detail result and keeps its detail object.
        // showDetail then clears loading even when that detail is null, so a later refreshDetail
        // can send a new request.
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();;
        observer.onFinishListener = new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                MagicBrowDetailResult result = (MagicBrowDetailResult)event.data;
                detail = result.detail;
                showDetail();
            }
        };
        MagicBrowDetailOperation.getInstance().start(param, observer);
    }

    private void showDetail() {
        if (detail != null) {
            // When detail is null, the views keep the text the layout gave them. Otherwise each
            // missing field is replaced by its placeholder text.
            limitView.setText(detail.discountMsg == null ? EMPTY_COUPON_TEXT : detail.discountMsg);
            introView.setText(detail.intro == null ? EMPTY_INTRO_TEXT : detail.intro);
        }
        loading = false;
    }

    private void setImageFilePath(String path) {
        // An empty path leaves the cover untouched. Otherwise the local path is turned into a
        // resource URI for the image view, and a load failure is reported through
        // InnerErrorReporter.
        if (StringUtils.isEmpty(path)) {
            return;
        }
        coverImage.setImageUri(Uri.parse(ResourceUri.fromPath(path)), new BaseControllerListener<Object>() {
            @Override
            public void onFailure(String id, Throwable throwable) {
                InnerErrorReporter.report(InnerErrorCode.addLocalErrNetworkType("0008A3"));
            }
        });
    }

    public void destroyView(){
        Logger.print("EmoticonNewPager", "destory view");
    }

    public void refreshDetail() {
        // Reloads when no detail has arrived yet or when either text is still missing. loadDetail
        // itself drops the call if a request is already in flight.
        if(detail == null || detail.discountMsg == null || detail.intro == null) {
            loadDetail();
        }
    }

    public void setLinkDetailBtnClickListener(OnClickListener listener) {
        detailButton.setOnClickListener(listener);
    }

    public void setPacketName(String packetName) { nameView.setText(packetName); }

    public void setPacketState(boolean isActive) {
        // Active packets get the update label and all others get the view-details label.
        String buttonText = DEFAULT_BUTTON_TEXT;
        if(isActive){
            buttonText = ACTIVE_BUTTON_TEXT;
        }else{
            buttonText = DEFAULT_BUTTON_TEXT;
        }
        detailButton.setText(buttonText);
    }
}
