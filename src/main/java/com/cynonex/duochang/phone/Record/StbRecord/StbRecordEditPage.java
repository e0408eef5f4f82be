/*
 * Lets the user edit a recorded song's cover, description, source credit and visibility, then
 * submits the changes. The arriving EditParam fills the fields. The Done button then picks the
 * submit path: with no remote cover URL, a locally picked bitmap is uploaded first, and after that
 * either saveRecord runs (no recordId) or submitEdit runs (recordId present). When the session is
 * bound to a room, saveRecord first sends a share-code packet and calls submitEdit only after that
 * packet succeeds. coverUrl and coverBitmap hold the cover state between them: a remote pick sets
 * coverUrl, while a local pick clears it and keeps a decoded bitmap.
 */
package com.cynonex.duochang.phone.Record.StbRecord;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumListOperation;
import com.cynonex.Common.Operation.StbRecordOperation.StbRecordEditOperation;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.model.DynamicItem;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.PathUtils;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.CommonUI.view.GenderPopupView;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadParam;
import com.cynonex.EvSDK.common.Load.HttpUpload.HttpUploadManager;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.MyKme.KmeAlbum.MyKmeAlbumPage;
import com.cynonex.duochang.phone.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class StbRecordEditPage extends BasePage {

    /**
     * Also sent as the share-code packet's extraData, besides serving as the page tag.
     */
    private static final String TAG = "StbRecordEditPage";
    private static final String TITLE = "作品编辑";
    private static final String CANCEL_TEXT = "取消";
    private static final String DONE_TEXT = "完成";
    /**
     * Caps the description length: the LengthFilter set in initViews enforces it, and countWatcher
     * turns the counter red when it is reached.
     */
    private static final int MAX_TITLE_LENGTH = 20;
    /**
     * One shared cache file. Each camera or gallery pick asks the picker to save its clipped image
     * here, overwriting the last one, and onResult decodes it back from this path.
     */
    private static final String COVER_FILE_PATH =
            PathUtils.getCacheDir() + "cover" + ".jpg";

    /**
     * Input for one record. onCreate closes the page unless its params are an EditParam.
     * recordType is parsed as an integer, fileType is compared as text, and both visibility flags
     * default to true.
     */
    public static class EditParam extends com.cynonex.CommonUI.view.BasePage.BasePageParams {
        public String recordId = null;
        public String songId = null;
        public String shareCode = null;
        public String recordType = null;
        public String coverUrl = null;
        public String source = null;
        public boolean isSourcePublic = true;
        public String score = null;
        public boolean isPublic = true;
        public String desc = null;
        public String fileType = null;

        public EditParam(int tabIndex) {
            super(tabIndex);
        }
    }


    private EvDraweeView coverImage = null;
    private EditText descInput = null;
    private TextView numLimitText = null;
    private LinearLayout companyLayout = null;
    private TextView companyText = null;
    private CheckBox companyCheck = null;
    private LinearLayout slideLayout = null;
    private TextView slideNumText = null;
    private LinearLayout publicLayout = null;
    private CheckBox publicCheck = null;
    private LinearLayout downloadLocalLayout = null;
    private TextView downloadLocalText = null;

    private EditParam editParam = null;
    /**
     * Remote cover address. When it is non-empty, Done skips the upload. Any local pick sets it to
     * null so that the bitmap is uploaded instead.
     */
    private String coverUrl = null;
    /**
     * Holds the msg from a completed cover upload and is sent as coverFileId. It is set to null
     * when the upload ends in error or cancel.
     */
    private String uploadedCoverUrl = null;
    /**
     * Set in onDestroy. The upload callback checks it because cancelRequests does not stop the
     * HTTP upload.
     */
    private boolean pageDestroyed = false;
    private int slideCount = 0;
    /**
     * Decoded local cover. Every replacement path recycles it first so the old pixels are freed
     * before the field is reassigned.
     */
    private Bitmap coverBitmap = null;
    /**
     * Cleared in initViews when fileType is "1", "2" or "3". It then hides the slide row and
     * blocks slide-count reloads.
     */
    private boolean slideEnabled = true;
    /**
     * True when recordType parses to one of the six listed values. While it is set, the public
     * checkbox can't stay changed.
     */
    private boolean contestSong = false;

    /**
     * Keeps the counter in step with the text, for example "7/20" in grey. It only tests equality,
     * since the LengthFilter never lets the length go past MAX_TITLE_LENGTH.
     */
    private final TextWatcher countWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            numLimitText.setText(s.length() + "/" + MAX_TITLE_LENGTH);
            // At 20 characters the counter reads "20/20" in red. Deleting one character turns it
            // grey again.
            if (s.length() == MAX_TITLE_LENGTH) {
                numLimitText.setTextColor(Color.parseColor("#DC2828"));
            } else {
                numLimitText.setTextColor(Color.parseColor("#BEBEBE"));
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * One listener for the cover, company, slide, public and download views, dispatched on the
     * view id. Any id without a case, such as the download text, falls through to default and does
     * nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cover:
                    showCoverPicker();
                    break;
                case R.id.layout_company:
                    companyCheck.setChecked(!companyCheck.isChecked());
                    break;
                // Opens the album page. Its result listener expects a Boolean and reloads the
                // slide count only when it is true and slides are enabled. Any other sender type
                // is ignored.
                case R.id.layout_slide: {
                    MyKmeAlbumPage.AlbumPageArgs args = new MyKmeAlbumPage.AlbumPageArgs(getTabIndex());
                    args.userId = com.cynonex.Common.utils.EvAppState.getInstance().getProfile().getCustomerId();
                    args.resultListener = new com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener() {
                        @Override
                        public void onEvent(Object sender) {
                            if (sender != null && sender instanceof Boolean) {
                                boolean hasChanged = (boolean) ((Boolean) sender);
                                if (hasChanged && slideEnabled) {
                                    loadSlideCount();
                                }
                            }
                        }
                    };
                    getActivity().startPage(MyKmeAlbumPage.class, args);
                }
                break;
                // Tapping the whole row toggles the checkbox, except for contest songs, which get
                // a toast and no change.
                case R.id.layout_public:
                    if (contestSong) {
                        EvToast.show(StbRecordEditPage.this.getActivity(), "参赛歌曲无法改为仅自己可见噢");
                    } else {
                        publicCheck.setChecked(!publicCheck.isChecked());
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private GenderPopupView actionSheet = null;
    private IOnEventListener chooseListener = null;

    /**
     * Serves both picker request codes (1000 camera, 1001 gallery) and ignores the code itself. In
     * both cases the image is read from COVER_FILE_PATH.
     */
    private final ActivityResultHelper.ResultCallback activityResultListener =
            new ActivityResultHelper.ResultCallback() {

        @Override
        public void onResult(int iRequestCode, int resultCode, Intent data) {
            // A cancelled or failed pick leaves the current cover and both cover fields untouched.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            if (coverBitmap != null) {
                coverBitmap.recycle();
                coverBitmap = null;
            }

            // Clearing coverUrl makes Done upload the new bitmap. If decodeFile returns null, no
            // bitmap remains, and Done submits with no cover upload.
            coverUrl = null;

            coverBitmap = BitmapFactory.decodeFile(COVER_FILE_PATH);
            coverImage.setImageBitmap(coverBitmap);

        }
    };

    /**
     * Handles the edit-operation result and always hides the spinner first. On failure the page
     * stays open, so the user can press Done again.
     */
    private final EvSDKRequest.OperationListener publishListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            hideLoading();
            StbRecordEditOperation.StbRecordEditOperationResult result =
                    (StbRecordEditOperation.StbRecordEditOperationResult) event.data;
            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                String msg = "提交成功";
                // For a record with no recordId, the toast shows the server's errorMsg text even
                // on success.
                if (TextUtils.isEmpty(editParam.recordId)) {
                    msg = result.errorMsg;
                }
                EvToast.show(StbRecordEditPage.this.getActivity(), msg);
                close();
            } else {
                EvToast.show(StbRecordEditPage.this.getActivity(), result.errorMsg);
            }
        }
    };


    @Override
    protected void onCreate(PageLifecycle.PageEnterParams pageParams) {
        super.onCreate(pageParams);
        // A null or wrongly typed param leaves editParam null, and the page then closes at once.
        if (pageParams != null && pageParams instanceof EditParam) {
            editParam = (EditParam) pageParams;
        }

        if (editParam == null) {
            EvToast.show(getActivity(), "param error");
            close();
            return;
        }

        // A null or non-numeric recordType throws NumberFormatException. The exception is
        // swallowed, so contestSong stays false.
        try {
            int recordType = Integer.parseInt(editParam.recordType);
            if (recordType == 9 || recordType == 10 || recordType == 11 ||
                    recordType == 16 || recordType == 17 || recordType == 18) {
                contestSong = true;
            }
        } catch (NumberFormatException e) {

        }

        // Copied so that later picks can change the cover without touching editParam.
        coverUrl = editParam.coverUrl;

        setSwipeBackEnabled(false);

        setContentView(R.layout.page_stb_record_edit);

        initTitleBar();

        initViews();
    }

    /**
     * Binds the views and wires the listeners. It runs after setContentView and initTitleBar, and
     * it must come before fillFields because fillFields writes into these views.
     */
    private void initViews() {
        coverImage = (EvDraweeView) findViewById(R.id.cover);
        descInput = (EditText) findViewById(R.id.desc);
        numLimitText = (TextView) findViewById(R.id.num_limit);
        companyLayout = (LinearLayout) findViewById(R.id.layout_company);
        companyText = (TextView) findViewById(R.id.company);
        companyCheck = (CheckBox) findViewById(R.id.company_check);
        slideLayout = (LinearLayout) findViewById(R.id.layout_slide);
        slideNumText = (TextView) findViewById(R.id.slide_num);
        publicLayout = (LinearLayout) findViewById(R.id.layout_public);
        publicCheck = (CheckBox) findViewById(R.id.public_check);
        // Backs up the row-click guard for direct checkbox taps. For a contest song it shows the
        // toast and flips the box straight back.
        publicCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contestSong) {
                    EvToast.show(StbRecordEditPage.this.getActivity(), "参赛歌曲无法改为仅自己可见噢");
                    buttonView.setChecked(!buttonView.isChecked());
                }
            }
        });
        downloadLocalLayout = (LinearLayout) findViewById(R.id.layout_download_local);
        downloadLocalText = (TextView) findViewById(R.id.download_local);
        downloadLocalText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The download link gets an underline and a listener but is always hidden.
        downloadLocalLayout.setVisibility(View.GONE);

        // LengthFilter cuts typed or pasted text at MAX_TITLE_LENGTH, so a 25-character paste
        // keeps only its first 20.
        descInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TITLE_LENGTH)});
        descInput.addTextChangedListener(countWatcher);

        coverImage.setOnClickListener(clickListener);
        companyLayout.setOnClickListener(clickListener);
        slideLayout.setOnClickListener(clickListener);
        publicLayout.setOnClickListener(clickListener);
        downloadLocalText.setOnClickListener(clickListener);

        // Any of these three fileType values turns slides off. A null or any other value leaves
        // them on.
        if ((TextUtils.equals(editParam.fileType, "2"))
                || (TextUtils.equals(editParam.fileType, "1"))
                || TextUtils.equals(editParam.fileType, "3")) {
            slideEnabled = false;
        }

        if (slideEnabled) {
            slideLayout.setVisibility(View.VISIBLE);
            loadSlideCount();
        } else {
            slideLayout.setVisibility(View.GONE);
        }

        fillFields();
    }

    /**
     * Copies the incoming values into the views. A null source shows the same default label that
     * submitEdit sends.
     */
    private void fillFields() {
        if (!TextUtils.isEmpty(coverUrl)) {
            coverImage.setImageURI(Uri.parse(coverUrl));
        }
        companyText.setText(TextUtils.isEmpty(editParam.source) ? "K米APP" : editParam.source);
        companyCheck.setChecked(editParam.isSourcePublic);
        // The checkbox is inverted: checked means not public. So isPublic true leaves it
        // unchecked.
        publicCheck.setChecked(!editParam.isPublic);
        descInput.setText(editParam.desc);
        // Moves the cursor to the end of the text. A null desc gives empty text and position 0.
        descInput.setSelection(descInput.getEditableText().toString().length());
    }

    /**
     * Turns both title buttons into text buttons. Cancel closes without saving, and Done runs the
     * three-way submit choice.
     */
    private void initTitleBar() {
        getTopView().getLeftButton().setIcon(null);
        getTopView().getLeftButton().setText(CANCEL_TEXT);
        getTopView().getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        getTopView().getRightButton().setIcon(null);
        getTopView().getRightButton().setText(DONE_TEXT);
        getTopView().getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty coverUrl means the cover is local or absent, so it goes through the
                // upload path. Otherwise the remote URL is sent as it is.
                if (TextUtils.isEmpty(coverUrl)) {
                    uploadCoverAndSubmit();
                } else {
                    if (TextUtils.isEmpty(editParam.recordId)) {
                        saveRecord(editParam.songId, editParam.shareCode);
                    } else {
                        submitEdit();
                    }
                }
            }
        });
    }

    @Override
    protected String getPageTitle() {
        return TITLE;
    }

    /**
     * Requests the user's album list from index 0, with rangeCount -1 as given. The shown slide
     * count is the number of items returned.
     */
    private void loadSlideCount() {
        MyKmeAlbumListOperation.MyKmeAlbumListOperationParam param = new MyKmeAlbumListOperation
                .MyKmeAlbumListOperationParam();
        param.userId = EvAppState.getInstance().getProfile().getCustomerId();
        param.rangeIndex = 0;
        param.rangeCount = -1;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = albumListListener;
        MyKmeAlbumListOperation.getInstance().start(param, observer);
    }

    /**
     * A successful result shows items.size(), and a failure blanks the number. It also hides the
     * loading spinner whenever it arrives.
     */
    private EvSDKRequest.OperationListener albumListListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            hideLoading();
            MyKmeAlbumListOperation.MyKmeAlbumListOperationResult result =
                    (MyKmeAlbumListOperation.MyKmeAlbumListOperationResult) event.data;
            if (result.resultType == EvSDKRequest.OperationResult.ResultType.Success) {
                slideCount = result.items.size();
                slideNumText.setText(String.valueOf(slideCount));
            } else {
                slideNumText.setText(null);
            }
        }
    };

    /**
     * Id of the in-flight share-code packet, with -1 meaning none. It is reset when a reply
     * arrives and after a cancel.
     */
    private long netRequestId = -1;

    /**
     * Sends the share code along with the customer id and room binding code. A reply with
     * errorCode 0 goes on to submitEdit.
     */
    private void sendShareCodeRequest(String shareCode) {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "E428";
        packet.retMsgId = "E429";
        packet.extraData = TAG;
        packet.sendBodyAttrs.put("customerid", EvAppState.getInstance().getProfile().getCustomerId());
        packet.sendBodyAttrs.put("sharecode", shareCode);
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("compatible", "0");
        packet.listener = new IOnNetRecvListener() {
            @Override
            public void onRecv(EvNetPacket packet) {
                netRequestId = -1;
                if (packet.errorCode == 0) {
                    // On success the spinner stays up, because submitEdit keeps it while the edit
                    // request runs. Only an error hides it here.
                    submitEdit();
                } else {
                    hideLoading();
                    EvToast.show(StbRecordEditPage.this.getActivity(), packet.errorMsg);
                }
            }
        };
        netRequestId = EvNetProxy.getInstance().send(packet);
    }

    /**
     * Builds the edit request from the current view state. The spinner is shown only if it is not
     * already up, so chained calls from upload or share-code don't stack it.
     */
    private void submitEdit() {
        if (!isLoading()) {
            showLoading("正在发布...");
        }
        StbRecordEditOperation.StbRecordEditOperationParam param =
                new StbRecordEditOperation.StbRecordEditOperationParam();
        param.recordId = editParam.recordId;
        param.songId = editParam.songId;
        param.shareCode = editParam.shareCode;
        // Inverted back from the checkbox: checked (private) gives isPublic false.
        param.isPublic = !publicCheck.isChecked();
        // Both cover fields are sent. After a local upload, coverUrl is null and coverFileId holds
        // the upload result. After a remote pick, coverUrl is set and coverFileId may be null.
        param.coverUrl = coverUrl;
        param.coverFileId = uploadedCoverUrl;
        String descContent = descInput.getEditableText().toString();
        // An empty description is replaced by a fixed default sentence, so the request always
        // carries text.
        param.desc = TextUtils.isEmpty(descContent) ? "我唱了首歌还不错，快来听听！" : descContent;
        param.recordType = editParam.recordType;
        param.fileType = editParam.fileType;
        param.source = TextUtils.isEmpty(editParam.source) ? "K米APP" : editParam.source;
        param.isSourcePublic = companyCheck.isChecked();
        param.score = editParam.score;
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = publishListener;
        StbRecordEditOperation.getInstance().start(param, observer);
    }

    /**
     * Used when there is no recordId. If a room is bound, the share-code packet has to succeed
     * before submitEdit; otherwise submitEdit runs at once. Both click events are logged right
     * away, whatever the outcome.
     */
    private void saveRecord(String songId, String shareCode) {
        if (!isLoading()) {
            showLoading("正在发布...");
        }
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            sendShareCodeRequest(shareCode);
        } else {
            submitEdit();
        }
        ClickEventLogger.logSongEvent(getActivity(), songId, "保存录音",
                EvAppState.getInstance().getProfile().getCustomerId());
        ClickEventLogger.logEvent(getActivity(), "保存录音", EvAppState.getInstance().getProfile().getCustomerId());
    }

    /**
     * Builds a fresh three-item action sheet on each call and stores it in actionSheet. Each
     * item's listener closes the sheet before starting its own picker.
     */
    private void showCoverPicker() {
        GenderPopupView.GenderPopupParams popupParam = new GenderPopupView.GenderPopupParams();
        popupParam.highlightTextColor = com.cynonex.CommonUI.ImagePicker.singlephoto.PickerTheme.getHighlightColor();
        popupParam.textColor = -1;
        popupParam.backgroundRes = R.drawable.ev_style_tableview_grouped_cell_bg_one;
        popupParam.showTitle = false;
        popupParam.showCancel = true;
        popupParam.showHeader = false;
        popupParam.showFooter = false;
        popupParam.eventListener = chooseListener;
        popupParam.itemSpacing = (int) (DisplayUtils.getDensity() * 8.0F);

        GenderPopupView.GenderOptionParams CommonItem = new GenderPopupView.GenderOptionParams();
        GenderPopupView.GenderOptionParams CommonItem2 = new GenderPopupView.GenderOptionParams();
        GenderPopupView.GenderOptionParams CommonItem3 = new GenderPopupView.GenderOptionParams();

        CommonItem.text = "相机";
        CommonItem.textColor = -1;
        CommonItem.showIcon = false;
        CommonItem.showArrow = false;
        CommonItem.highlightTextColor = com.cynonex.CommonUI.ImagePicker.singlephoto.PickerTheme.getHighlightColor();
        CommonItem.backgroundResId = R.drawable.ev_style_tableview_grouped_cell_bg_top;

        CommonItem2.text = "从手机照片选择";
        CommonItem2.textColor = -1;
        CommonItem2.showIcon = false;
        CommonItem2.showArrow = false;
        CommonItem2.showBottomDivider = false;
        CommonItem2.highlightTextColor = com.cynonex.CommonUI.ImagePicker.singlephoto.PickerTheme.getHighlightColor();
        CommonItem2.backgroundResId = R.drawable.ev_style_tableview_grouped_cell_bg_center;

        CommonItem3.text = "我的K米相册";
        CommonItem3.textColor = -1;
        CommonItem3.showIcon = false;
        CommonItem3.showArrow = false;
        CommonItem3.showBottomDivider = false;
        CommonItem3.highlightTextColor = com.cynonex.CommonUI.ImagePicker.singlephoto.PickerTheme.getHighlightColor();
        CommonItem3.backgroundResId = R.drawable.ev_style_tableview_grouped_cell_bg_bottom;

        CommonItem.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener is cleared before dismiss, so closing the sheet by choosing
                // an item doesn't also fire its dismiss callback.
                actionSheet.setOnDismissListener(null);
                actionSheet.dismiss();
                // 此处执行拍摄操作
                Intent clipCamera = new Intent(StbRecordEditPage.this.getActivity(), ImagePickerActivity.class);
                // Camera and gallery send the same clip settings: save to COVER_FILE_PATH, with
                // clip minimums of 640 by 600. They differ in typeSelection, and the gallery also
                // passes resultFilePath.
                clipCamera.putExtra("needClip", true);
                clipCamera.putExtra("needFilter", false);
                clipCamera.putExtra("needClipSave", true);
                clipCamera.putExtra("ClipSaveFile", COVER_FILE_PATH);
                clipCamera.putExtra("clipMiniWidth", 640);
                clipCamera.putExtra("clipMiniHeight", 600);
                clipCamera.putExtra("typeSelection", 1);
                startActivityForResult(clipCamera, 1000, activityResultListener);
            }
        };

        CommonItem2.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSheet.setOnDismissListener(null);
                actionSheet.dismiss();

                Intent intent = new Intent(StbRecordEditPage.this.getActivity(), ImagePickerActivity.class);

                intent.putExtra("needClip", true);
                intent.putExtra("needFilter", false);
                intent.putExtra("needClipSave", true);
                intent.putExtra("ClipSaveFile", COVER_FILE_PATH);
                intent.putExtra("clipMiniWidth", 640);
                intent.putExtra("clipMiniHeight", 600);
                intent.putExtra("resultFilePath", COVER_FILE_PATH);
                intent.putExtra("typeSelection", 2);
                startActivityForResult(intent, 1001, activityResultListener);
            }
        };
        CommonItem3.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSheet.setOnDismissListener(null);
                actionSheet.dismiss();
                MyKmeAlbumPage.AlbumPageArgs args = new MyKmeAlbumPage.AlbumPageArgs(getTabIndex());
                args.userId = com.cynonex.Common.utils.EvAppState.getInstance().getProfile().getCustomerId();
                // selectMode makes the album page hand back a chosen item rather than the Boolean
                // change flag used by the slide row.
                args.selectMode = true;
                args.resultListener = new com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener() {
                    @Override
                    public void onEvent(Object sender) {
                        // A remote picUrl wins over a local filePath. A URL sets coverUrl and
                        // frees the bitmap, while a file path clears coverUrl and decodes a new
                        // bitmap for upload.
                        if (sender != null && sender instanceof DynamicItem) {
                            DynamicItem selectedItem = (DynamicItem) sender;
                            if (coverBitmap != null) {
                                coverBitmap.recycle();
                                coverBitmap = null;
                            }

                            if (!TextUtils.isEmpty(selectedItem.picUrl)) {
                                coverUrl = selectedItem.picUrl;
                                coverImage.setImageURI(Uri.parse(coverUrl));
                            } else if (!TextUtils.isEmpty(selectedItem.filePath)) {
                                coverUrl = null;
                                coverBitmap = BitmapFactory.decodeFile(selectedItem.filePath);
                                coverImage.setImageBitmap(coverBitmap);
                            }
                        }
                    }
                };
                getActivity().startPage(MyKmeAlbumPage.class, args);
            }
        };

        popupParam.items = new ArrayList<GenderPopupView.GenderOptionParams>();
        popupParam.items.add(CommonItem);
        popupParam.items.add(CommonItem2);
        popupParam.items.add(CommonItem3);
        actionSheet = new GenderPopupView(getActivity(), popupParam);
        actionSheet.show();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before anything else, so upload callbacks arriving during or after
        // teardown return early.
        pageDestroyed = true;
        cancelRequests();
        super.onDestroy();
    }

    /**
     * Cancels the share-code packet only when an id is held (0 or more), then resets it so a
     * second call does nothing.
     */
    private void cancelRequests() {
        StbRecordEditOperation.getInstance().stop(netRequestId);
        if (netRequestId >= 0) {
            EvNetProxy.getInstance().cancel(netRequestId);
            netRequestId = -1;
        }
    }

    /**
     * Shows the spinner without checking it, because this is the first step of the upload path. A
     * bitmap is uploaded before submitting, and without one it goes straight to saveRecord or
     * submitEdit.
     */
    private void uploadCoverAndSubmit() {
        showLoading("正在发布...");
        if (coverBitmap != null) {
            BaseUploadParam param = new BaseUploadParam();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is compressed to JPEG at quality 100 in memory and sent as bytes, not as
            // a file path, with a ".jpg" suffix.
            coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            param.usingFilePath = false;
            param.srcBytes = baos.toByteArray();
            param.suffixName = ".jpg";
            param.listener = new IOnLoadListener() {
                @Override
                public void onLoad(BaseLoadResult loadResult) {
                    if (pageDestroyed) {
                        return;
                    }
                    LoadStatus status = loadResult.status;
                    // Complete stores loadResult.msg as the uploaded cover. Error or Cancel clears
                    // it but still goes on to submit, just without an uploaded cover.
                    if (status == LoadStatus.LoadStatus_Complete) {
                        uploadedCoverUrl = loadResult.msg;
                    } else if (status == LoadStatus.LoadStatus_Error ||
                            status == LoadStatus.LoadStatus_Cancel) {
                        uploadedCoverUrl = null;
                    } else {
                        // Every other status is an intermediate report and is ignored. Submission
                        // waits for a final status.
                        return;
                    }

                    if (TextUtils.isEmpty(editParam.recordId)) {
                        saveRecord(editParam.songId, editParam.shareCode);
                    } else {
                        submitEdit();
                    }
                }
            };
            HttpUploadManager.getInstance().upload(param);
        } else {
            if (TextUtils.isEmpty(editParam.recordId)) {
                saveRecord(editParam.songId, editParam.shareCode);
            } else {
                submitEdit();
            }
        }
    }
}
