/*
 * Shows a user's photo album as a three-column grid, loading the list through
 * MyKmeAlbumListOperation on resume and appending it after any photos still waiting in
 * MyKmeAlbumManager's upload queue. For the user's own album outside pick mode, the grid gets an
 * extra "+" cell that opens ImagePickerActivity. A picked file is put at the front of the list and
 * queued for upload, and its progress comes back through uploadListener to progressHandler, which
 * updates the adapter's progress view. Edit mode swaps the title buttons and shows a delete bar;
 * selection lives in each DynamicItem's selected flag, uploaded items are deleted through
 * MyKmeAlbumDeleteOperation and the others are removed locally. In pick mode, selecting a photo
 * passes it to the caller's listener and closes the page.
 */
package com.cynonex.duochang.phone.MyKme.KmeAlbum;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumDeleteOperation;
import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumListOperation;
import com.cynonex.Common.model.DynamicItem;
import com.cynonex.Common.statistics.ClickEventLogger;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.PathUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.CommonUI.view.FixedGridView;
import com.cynonex.CommonUI.view.CommonDialog;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUIKit.page.PageLifecycle;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.view.EmptyStateView;
import image.cache.file.util.ResourceUri;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The photos list is shared by reference with the adapter, so changes to it only show after
 * updatePageCount recomputes gridOption.rows and notifyDataSetChanged is called.
 */
public class MyKmeAlbumPage extends BasePage {
   private static final String TAG = MyKmeAlbumPage.class.getSimpleName();

   /** 主界面列表控件 */
   private ScrollView scrollView = null;

   private FixedGridView photoGrid = null;
   /**
    * Visible only in edit mode; onBackPressed uses this visibility as its test for whether edit
    * mode is active.
    */
   private RelativeLayout deleteLayout = null;
   private CheckBox selectAllBox = null;
   private TextView selectCountView = null;
   private Button deleteButton = null;
   /** 列表参数配置 */
   private FixedGridView.GridOption gridOption = null;

   /** 相片列表数据适配器 */
   private KmeAlbumAdapter photoAdapter = null;

   /** 相册列表 */
   private List<DynamicItem> photos = null;
   /** 选中的相片列表 */
   private List<DynamicItem> selectedPhotos = null;
   /** 新增并有变化的 */
   private List<DynamicItem> newLocalPhotos = null;

   /** 相册所有者ID，空，则表示自己 */
   private String albumOwnerId = null;

   /** 选择模式：即选择照片后直接退出本页 */
   public boolean pickMode = false;
   /**
    * Taken from AlbumPageArgs; it receives true after an upload completes or a delete succeeds,
    * and the chosen DynamicItem in pick mode. It can be null outside pick mode.
    */
   private IOnEventListener pickListener = null;

   /** 当前相册列表是否非自己的相册 */
   private boolean isOtherAlbum = false;

   /** 列表是否加载过；避免进入本页多次加载 */
   private boolean listLoaded = false;

   /** 空白提示 */
   private RelativeLayout emptyLayout = null;
   private EmptyStateView emptyView = null;

   /** 相片选取请求代码 */
   private static final int REQUEST_CODE_PICK = 1000;
   /** 相片文件名前缀 */
   private static final String PHOTO_FILE_PREFIX = "myalbumphoto_";
   /** 相片文件后缀 */
   private static final String PHOTO_FILE_SUFFIX = ".jpg";

   /** 页面标题 */
   private static final String TITLE_ALBUM = "相册";
   private static final String EDIT_LABEL = "编辑";


   /** 上传通知回调 */
   private MyKmeAlbumManager.UploadStatusListener uploadListener = new MyKmeAlbumManager.UploadStatusListener() {
      // The source string is the key into the adapter's progress-view map; the value is posted as
      // a message so views are only touched on progressHandler's thread.
      @Override
      public void onProgress(String source, int progress) {
         // UI回调切回主线程
         Message msg = progressHandler.obtainMessage(MSG_UPLOAD_PROGRESS, progress, 0, source);
         progressHandler.sendMessage(msg);
      }
   };
   private static final int MSG_UPLOAD_PROGRESS = 1000;
   /**
    * Handler(Callback) binds to the looper of the thread that constructs the page, which is where
    * UI updates are applied.
    */
   private Handler progressHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
         switch (msg.what) {
            case MSG_UPLOAD_PROGRESS:
               // Messages without a String source are ignored, since the source is needed to find
               // the matching progress view.
               if (msg.obj != null && msg.obj instanceof String) {
                  // 上传进度回调
                  ProcessImageView pv =
                        photoAdapter.getProgressViews().get(msg.obj.toString());
                  if (pv != null) {
                     pv.setProgress(msg.arg1);
                  }
                  // A progress of 101 is handled as completion: the progress view entry is dropped
                  // so the adapter stops tracking it, the grid redraws, and the caller's listener
                  // hears true.
                  if (msg.arg1 == 101) { // 上传成功
                     photoAdapter.getProgressViews().remove(msg.obj.toString());
                     photoAdapter.notifyDataSetChanged();

                     if (pickListener != null) {
                        pickListener.onEvent(true);
                     }
                  }
               }
               break;
            default:
               break;
         }
         // Returning true marks every message as handled, including unknown ones.
         return true;
      }
   });


   /**
    * Needs isOtherAlbum and pickMode to be set already, which is why onCreate calls it after
    * reading the page arguments.
    */
   private void initTitleBar() {
      // 返回
      getTopView().getLeftButton().setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            discardNewPhotos();

            close();
         }
      });
      /* 他人相册或选择模式不支持编辑 */
      if (isOtherAlbum || pickMode) {
         // Another user's album or pick mode never shows the edit button, so edit mode and
         // deletion are reachable only on the user's own album.
         getTopView().getRightButton().setVisibility(View.GONE);
      } else {
         getTopView().getRightButton().setIcon(null);
         getTopView().getRightButton().setText(EDIT_LABEL);
         getTopView().getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               enterEditMode();
            }
         });
      }

   }


   /***
    * 加载相册列表
    */
   private void loadAlbumList() {
      // 加载对话框
      showLoading("加载中...");

      // 获取模块数据
      MyKmeAlbumListOperation.MyKmeAlbumListOperationParam param = new MyKmeAlbumListOperation.MyKmeAlbumListOperationParam();
      // albumOwnerId has already been defaulted to the current user in onCreate when the arguments
      // gave none; the range starts at index 0.
      param.userId = albumOwnerId;
      param.rangeIndex = 0;
      param.rangeCount = -1;

      OperationObserver observer = new OperationObserver();
      observer.setOwner(this);
      // listCallback hides the loading dialog shown above and merges the result into photos.
      observer.onFinishListener = listCallback;
      MyKmeAlbumListOperation.getInstance().start(param, observer);
   }

   /**
    * Records that the current state came from a full selection; selectAllListener clears every
    * flag on uncheck only when this is true, so unchecking the box because one item was deselected
    * keeps the others selected.
    */
   private boolean allSelected = false;
   private final View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         switch (v.getId()) {
            case R.id.layout_delete:
               // 切换全选
               toggleSelectAll();

               break;
            // Selection is rebuilt from the per-item flags on each press, so it matches the grid;
            // with nothing selected only a toast is shown and no dialog opens.
            case R.id.delete:// 删除选中
               selectedPhotos.clear();
               for (DynamicItem item : photos) {

                  if (item.selected) {
                     selectedPhotos.add(item);
                  }
               }
               Logger.log(TAG, selectedPhotos.toString());
               if (selectedPhotos.size() == 0) {
                  EvToast.show(getContext(), "请先选择照片");
                  break;
               }
               showDeleteConfirm();
               break;
            default:
               break;
         }
      }
   };


   /** 切换全选或全不选 */
   private void toggleSelectAll() {
      // The choice is made from the box's current state, then the box is flipped at the end; that
      // setChecked also fires selectAllListener, which applies the same flag change a second time.
      if (selectAllBox.isChecked()) {
         for (DynamicItem item : photos) {
            item.selected = false;
         }
         updateSelectedText(0);
      } else {
         for (DynamicItem item : photos) {
            item.selected = true;
         }
         updateSelectedText(photos.size());
      }
      updatePageCount(true);
      photoAdapter.notifyDataSetChanged();
      selectAllBox.setChecked(!selectAllBox.isChecked());
   }

   /** 显示删除确认框 */
   private void showDeleteConfirm() {
      if (deleteDialog == null)
         createDeleteConfirmDialog();

      deleteDialog.show();
   }

   /* 计算网格行数 */
   private void updatePageCount(boolean editMode) {
      // Rows are a ceiling division. With 3 columns and 5 photos, edit mode gives 5/3 + 1 = 2
      // rows; the own album's normal mode counts the "+" cell, so 6/3 + 0 = 2. With 6 photos it is
      // 2 rows in edit mode and 7/3 + 1 = 3 rows normally.
      if (editMode || (isOtherAlbum || pickMode)) {
         gridOption.rows =
               photos.size() / gridOption.columns + (photos.size() % gridOption.columns != 0 ? 1 : 0);
      } else {
         /* 自己的相册 普通模式 需要多加一格显示"+"来添加照片 */
         gridOption.rows =
               (photos.size() + 1) / gridOption.columns
                     + ((1 + photos.size()) % gridOption.columns != 0 ? 1 : 0);
      }
   }

   /** 更新选中计数 */
   private void updateSelectedText(int count) {
      selectCountView.setText("已选择" + count + "张");
   }

   /**
    * 退出编辑模式
    */
   private void exitEditMode() {
      ClickEventLogger.logEvent(getContext(), "退出编辑K米相册事件");
      // Restores the back icon and a back handler matching the one initTitleBar installed,
      // replacing the close handler set by enterEditMode.
      getTopView().getLeftButton().setIcon(getContext().getResources().getDrawable(R.drawable.title_back_icon));
      getTopView().getLeftButton().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            discardNewPhotos();
            close();

         }
      });
      getTopView().getRightButton().setIcon(null);
      getTopView().getRightButton().setText(EDIT_LABEL);
      getTopView().getRightButton().setVisibility(View.VISIBLE);

      deleteLayout.setVisibility(View.GONE);
      // Selection flags are cleared so the next edit session starts with nothing selected.
      for (DynamicItem item : photos) {
         item.selected = false;
      }
      photoAdapter.setEditMode(false);
      // Passing false brings the "+" cell back into the row count for the own album.
      updatePageCount(false);
      photoAdapter.notifyDataSetChanged();
      // 避免滚动条位置停留在中下部
      scrollView.scrollTo(0, 0);
   }

   /**
    * 进入编辑模式
    */
   private void enterEditMode() {
      ClickEventLogger.logEvent(getContext(), "点击编辑K米相册事件");
      // While editing, the left button closes edit mode instead of the page, and the edit button
      // is hidden until exitEditMode shows it again.
      getTopView().getLeftButton().setIcon(getContext().getResources().getDrawable(R.drawable.title_close_icon));
      getTopView().getLeftButton().setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            exitEditMode();
         }
      });
      getTopView().getRightButton().setVisibility(View.GONE);

      deleteLayout.setVisibility(View.VISIBLE);
      // Unchecking the box fires selectAllListener only if it was checked; with allSelected set,
      // that also clears every item's flag.
      selectedPhotos.clear();
      selectAllBox.setChecked(false);
      photoAdapter.setEditMode(true);
      updatePageCount(true);
      photoAdapter.notifyDataSetChanged();
      // 避免滚动条位置停留在中下部
      scrollView.scrollTo(0, 0);
   }

   /* 新照片文件名序号 */
   private int photoCounter = 0;
   /* 位置0为添加照片的"+" */
   private KmeAlbumAdapter.ItemClickListener photoClickListener = new KmeAlbumAdapter.ItemClickListener() {
      @Override
      public void onItemClick(View v, int position) {
         // The "+" cell takes position 0, so the other positions are shifted down by one to index
         // into photos.
         if (position == 0) {
            addPhoto();
         } else {
            retryUpload(position - 1);
         }
      }
   };

   private CommonDialog limitDialog = null;

   /** 添加新照片 */
   private void addPhoto() {
      ClickEventLogger.logEvent(getContext(), "添加照片事件（选择完新增加照片的流程后，上传照片前触发）");
      // The limit of 20 counts every item in photos, including pending uploads and bitmap-only
      // items.
      if (photos.size() >= 20) {
         showPhotoLimitDialog();
         return;
      }
      // The file name is chosen before the picker starts because the picker saves the cropped
      // image to this path.
      String upFilePath = newPhotoFilePath();
      Intent intent = new Intent(getContext(), ImagePickerActivity.class);
      intent.putExtra("needClip", true);// 是否需要裁剪
      intent.putExtra("needFilter", false);// 是否需要滤镜
      intent.putExtra("needClipSave", true);// 是否需要保存裁剪后文件
      intent.putExtra("ClipSaveFile", upFilePath);// 裁剪保存的文件路径
      intent.putExtra("clipMiniWidth", 640);// 裁剪保存文件的最小宽度
      intent.putExtra("clipMiniHeight", 600);// 裁剪保存文件的最小高度
      intent.putExtra("typeSelection", 0);// 选取方式
      startActivityForResult(intent, REQUEST_CODE_PICK, new ActivityResultHelper.ResultCallback() {
         @SuppressWarnings("deprecation")
         @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
         @Override
         public void onResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE_PICK) {
               // A cancelled picker with no data leaves the list unchanged.
               if (data == null) {
                  return;
               }
               byte[] bitmap = data.getByteArrayExtra("resultOrNull");

               String resultFilePath = data.getStringExtra("resultFilePath");
               /* 选取的图片是个bitmap */
               if (bitmap != null) {
                  Bitmap photo = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
                  DynamicItem item = new DynamicItem();
                  item.bitmap = photo;
                  photos.add(0, item);
                  updatePageCount(false);
                  photoAdapter.notifyDataSetChanged();
               }
               /* 选取的图片是个文件，添加到上传队列上传图片文件 */
               else if (!TextUtils.isEmpty(resultFilePath)) {
                  DynamicItem item = new DynamicItem();
                  item.filePath = resultFilePath;
                  photos.add(0, item);
                  // Tracked so that leaving the page releases this file's cached resource through
                  // discardNewPhotos.
                  newLocalPhotos.add(item);
                  updatePageCount(false);
                  photoAdapter.notifyDataSetChanged();

                  MyKmeAlbumManager.getInstance().addUploadStatusListener(item, uploadListener);
                  MyKmeAlbumManager.getInstance().startNextUpload();
                  // Moves the counter past the name just used, so the next newPhotoFilePath call
                  // starts at a fresh index.
                  photoCounter++;
               }
            }
         }
      });
   }

   private void showPhotoLimitDialog() {
      if (limitDialog == null)
         createPhotoLimitDialog();

      limitDialog.show();
   }

   private void discardNewPhotos() {
      for (DynamicItem item : newLocalPhotos) {
         ResourceUri.release(Uri.parse("file://" + item.filePath), true, true);
      }
      newLocalPhotos.clear();
      // 清除上传监听
      MyKmeAlbumManager.getInstance().clearAllListeners();
   }

   /**
    * Each selected item is matched against the server results by picId. With results [p1 ok, p2
    * not ok] and selection A(p1), B(p2), C(no picId): A is removed, B matches but stays because it
    * failed, and C matches nothing, so it is dropped from the upload queue and the list. With null
    * results, every selected item takes that local path.
    */
   private void removeDeletedPhotos(List<DynamicItem> deletedItems) {
      boolean removed = false;
      for (DynamicItem oldItem : selectedPhotos) {
         removed = false;
         if (deletedItems != null) {
            for (Iterator<DynamicItem> itr = deletedItems.iterator(); itr.hasNext(); ) {
               DynamicItem item = itr.next();
               if (TextUtils.equals(oldItem.picId, item.picId)) {
                  removed = true;
                  // 删除有结果
                  if (item.isOk) {
                     photos.remove(oldItem);
                     // Removing the matched result from the passed list keeps it from matching
                     // another selected item.
                     itr.remove();
                     break;
                  }
               }
            }
         }
         if (!removed) {
            MyKmeAlbumManager.getInstance().removeUploadData(oldItem);
            photos.remove(oldItem);
         }
      }
      // The page stays in edit mode afterwards, so the row count is computed without the "+" cell.
      selectedPhotos.clear();
      selectAllBox.setChecked(false);
      updateSelectedText(0);
      updatePageCount(true);
      photoAdapter.notifyDataSetChanged();
      ClickEventLogger.logEvent(getContext(), "完成编辑K米相册事件");
      EvToast.show(getContext(), "删除成功");
   }

   /**
    * Only items with a picId exist on the server; the others are left to removeDeletedPhotos'
    * local branch once the result arrives.
    */
   private void deleteSelectedPhotos() {
      showLoading("正在删除...");
      MyKmeAlbumDeleteOperation.MyKmeAlbumDeleteOperationParam param = new MyKmeAlbumDeleteOperation.MyKmeAlbumDeleteOperationParam();
      for (DynamicItem item : selectedPhotos) {
         if (TextUtils.isEmpty(item.picId)) {
         } else {
            param.items.add(item);
         }
      }
      // When nothing selected has a picId, no request is sent and the loading dialog is hidden
      // right away.
      if (param.items.size() == 0) {
         Logger.log(TAG, "deleteLocalPhoto");
         // 没有已上传的照片，本地处理即可
         removeDeletedPhotos(null);
         hideLoading();
         return;
      }
      // Deletion uses the current profile's id, which matches albumOwnerId because edit mode is
      // only offered on the user's own album.
      param.userId = EvAppState.getInstance().getProfile().getUserId();

      Logger.log(TAG, "select size = " + param.items.size());

      OperationObserver observer = new OperationObserver();
      observer.setOwner(this);
      observer.onFinishListener = deleteCallback;
      MyKmeAlbumDeleteOperation.getInstance().start(param, observer);
   }

   /**
    * Only file-backed items whose upload failed are re-registered and the queue restarted; any
    * other item is a no-op.
    */
   private void retryUpload(int position) {
      CommonDialog dlg = new CommonDialog(getContext());
      /* 上传失败的照片由用户点击后重新上传 */
      DynamicItem item = photos.get(position);
      if (!TextUtils.isEmpty(item.filePath) && item.uploadStatus == DynamicItem.UploadStatus.Upload_Fail) {
         MyKmeAlbumManager.getInstance().addUploadStatusListener(item, uploadListener);
         MyKmeAlbumManager.getInstance().startNextUpload();
      }
   }

   /**
    * Probes indexes until a free name exists. With photoCounter 0 and myalbumphoto_0.jpg and
    * myalbumphoto_1.jpg present, it returns myalbumphoto_2.jpg and leaves the counter at 2.
    */
   private String newPhotoFilePath() {
      String path = PathUtils.getPhotoDir() + PHOTO_FILE_PREFIX + photoCounter
            + PHOTO_FILE_SUFFIX;
      while (new File(path).exists()) {
         photoCounter++;
         path = PathUtils.getPhotoDir() + PHOTO_FILE_PREFIX + photoCounter
               + PHOTO_FILE_SUFFIX;
      }
      return path;
   }

   /**
    * Must run before initViews, which hands this same list to the adapter.
    */
   private void initData() {
      photos = new ArrayList<>();
      selectedPhotos = new ArrayList<>();
      newLocalPhotos = new ArrayList<>();
      if (!isOtherAlbum) {
         /* 待上传和没上传成功的相册照片 */
         for (MyKmeAlbumManager.UploadData itr : MyKmeAlbumManager.getInstance().getUploadDatas()) {
            // Each pending upload is inserted at index 0, so they appear in the reverse of
            // getUploadDatas' order, and their listener is rebound to this page.
            photos.add(0, itr.item);
            itr.listener = uploadListener;
         }
      }
   }


   /**
    * Hides the loading dialog from deleteSelectedPhotos; on success the caller's listener hears
    * true.
    */
   private final OperationListener deleteCallback = new OperationListener() {
      @Override
      public void onEvent(OperationEvent event) {
         hideLoading();

         MyKmeAlbumDeleteOperation.MyKmeAlbumDeleteOperationResult deleteResult = (MyKmeAlbumDeleteOperation.MyKmeAlbumDeleteOperationResult) event.result;
         if (deleteResult.resultType == OperationResult.ResultType.Success) {
            removeDeletedPhotos(deleteResult.items);
            if (pickListener != null) {
               pickListener.onEvent(true);
            }
         } else {
            EvToast.show(getContext(), "删除失败");
         }
      }
   };
   private CommonDialog deleteDialog = null;

   /**
    * Built once on first use and reused by showDeleteConfirm; confirming dismisses the dialog
    * before the deletion starts.
    */
   private void createDeleteConfirmDialog() {
      deleteDialog = new CommonDialog(getContext());

      deleteDialog.setTitleText("是否删除选中图片？");
      deleteDialog.setMessageText("如果照片曾被设置为封面，删除后将使用默认封面");
      deleteDialog.addButton("取消", new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            deleteDialog.dismiss();
         }
      });
      deleteDialog.addButton("确定", new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            deleteDialog.dismiss();
            deleteSelectedPhotos();
         }
      });
   }

   /**
    * updatePageCount reads both gridOption and photos, so this runs after initData and creates
    * gridOption before computing rows.
    */
   private void initViews() {
      scrollView = (ScrollView) findViewById(R.id.scroll_view);
      photoGrid = (FixedGridView) findViewById(R.id.photo_view);
      emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);

      deleteLayout = (RelativeLayout) findViewById(R.id.layout_delete);
      selectAllBox = (CheckBox) findViewById(R.id.all_select);
      selectCountView = (TextView) findViewById(R.id.select_count);
      deleteButton = (Button) findViewById(R.id.delete);


      // 创建相片适配器
      photoAdapter = new KmeAlbumAdapter(getContext(), photos, isOtherAlbum, pickMode);
      photoAdapter.setItemClickListener(photoClickListener);
      photoAdapter.setItemActionListener(photoActionListener);

      gridOption = new FixedGridView.GridOption();
      gridOption.columns = 3;
      updatePageCount(false);
      // Spacing is 10dp converted to pixels; at a density of 3.0 that is 30px.
      gridOption.horizontalSpacing = (int) (10.0f * DisplayUtils.getDensity());
      gridOption.verticalSpacing = (int) (10.0f * DisplayUtils.getDensity());
      gridOption.adapter = photoAdapter;
      photoGrid.setOption(gridOption);

      // The delete bar stays hidden until enterEditMode shows it.
      deleteLayout.setVisibility(View.GONE);

      deleteLayout.setOnClickListener(clickListener);
      deleteButton.setOnClickListener(clickListener);

      emptyView = new EmptyStateView(getContext());
      RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      emptyLayout.addView(emptyView.getView(), params);
      emptyView.setRefreshListener(emptyViewListener);

      selectAllBox.setOnCheckedChangeListener(selectAllListener);
   }

   /**
    * Hides the empty layout and reloads; a successful load appends its items to photos.
    */
   private final EmptyStateView.RefreshListener emptyViewListener = new EmptyStateView.RefreshListener() {
      @Override
      public void onRefresh() {
         emptyLayout.setVisibility(View.GONE);
         loadAlbumList();
      }
   };

   /**
    * Built once on first use; its only button dismisses it.
    */
   private void createPhotoLimitDialog() {
      View view = View.inflate(getContext(), R.layout.photo_mv_make_dialog, null);
      TextView tipText = (TextView) view.findViewById(R.id.text_big);
      Button btConfirm = (Button) view.findViewById(R.id.cancel);

      tipText.setText(
            "最多只能上传20张照片，请先删除部分照片再继续操作");
      tipText.setSingleLine(false);
      btConfirm.setText("我知道了");
      btConfirm.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            limitDialog.dismiss();
         }
      });

      limitDialog = new CommonDialog(getContext());
      limitDialog.setContentView(view);
   }

   /**
    * Checking selects every item; unchecking clears them only after a full selection, because
    * photoActionListener unchecks the box when a single item is deselected.
    */
   private final CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         if (isChecked) {
            for (DynamicItem item : photos) {
               item.selected = true;
            }
            allSelected = true;
            updateSelectedText(photos.size());
            updatePageCount(true);
            photoAdapter.notifyDataSetChanged();
         } else if (allSelected) {
            for (DynamicItem item : photos) {
               item.selected = false;
            }
            allSelected = false;
            updateSelectedText(0);
            updatePageCount(true);
            photoAdapter.notifyDataSetChanged();
         }
      }
   };

   /**
    * In pick mode a selection hands the item to pickListener and closes the page, so pickListener
    * must be set in that mode.
    */
   private KmeAlbumAdapter.ItemActionListener photoActionListener = new KmeAlbumAdapter.ItemActionListener() {
      @Override
      public void onItemAction(boolean boldSelect, KmeAlbumAdapter.ActionType type, int position) {
         if (type == KmeAlbumAdapter.ActionType.Select) {
            if (pickMode) {
               pickListener.onEvent(photos.get(position));
               close();
            } else {
               // Recounts all flags rather than adjusting a running total, so the count stays
               // right after bulk changes.
               photos.get(position).selected = boldSelect;
               int selectCount = 0;
               for (DynamicItem item : photos) {
                  if (item.selected) {
                     selectCount++;
                  }
               }
               updateSelectedText(selectCount);

               // allSelected is set before setChecked so that selectAllListener, fired by the
               // change, sees the new value and keeps the other items' flags.
               if (selectCount == photos.size()) {
                  allSelected = true;
                  selectAllBox.setChecked(true);
               } else {
                  allSelected = false;
                  selectAllBox.setChecked(false);
               }
            }
         } else if (type == KmeAlbumAdapter.ActionType.Large) {
            // The Large action passes the position to retryUpload unshifted, unlike the "+"-offset
            // item clicks.
            retryUpload(position);
         }
      }
   };

   /**
    * Back in edit mode only leaves edit mode; otherwise new local photos are discarded before the
    * default back handling.
    */
   @Override
   protected boolean onBackPressed() {

      if (deleteLayout.getVisibility() == View.VISIBLE) {
         exitEditMode();
         return true;
      }
      discardNewPhotos();

      return super.onBackPressed();

   }

   /**
    * Reads the page arguments first because everything that follows depends on albumOwnerId,
    * pickMode and isOtherAlbum.
    */
   @Override
   protected void onCreate(PageLifecycle.PageEnterParams params) {
      super.onCreate(params);

      if (params != null && params instanceof AlbumPageArgs) {
         AlbumPageArgs args = (AlbumPageArgs) params;
         albumOwnerId = args.userId;
         pickMode = args.selectMode;
         pickListener = args.resultListener;
      }
      // An empty owner id means the current user's own album.
      if (TextUtils.isEmpty(albumOwnerId)) {
         albumOwnerId = EvAppState.getInstance().getProfile().getUserId();
      }
      isOtherAlbum =
            !TextUtils.equals(albumOwnerId, EvAppState.getInstance().getProfile().getUserId());

      // Order matters: initData fills photos, initTitleBar uses the mode flags, and initViews
      // builds the adapter and grid from both.
      setContentView(R.layout.page_my_kme_album);
      setRefreshEnabled(false);
      initData();
      initTitleBar();
      initViews();
   }

   @Override
   protected String getPageTitle() {
      return TITLE_ALBUM;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   /**
    * Passed to onCreate; an empty userId opens the current user's album, and selectMode with
    * resultListener enables pick mode.
    */
   public static class AlbumPageArgs extends BasePageParams {
      public String userId = null;
      public boolean selectMode = false;
      public IOnEventListener resultListener = null;
      public AlbumPageArgs(int from) {
         super(from);
      }

   }

   /**
    * Only delegates to the base page; upload listeners are cleared by discardNewPhotos on back,
    * not here.
    */
   @Override
   protected void onExit(PageLifecycle.PageExitParam param) {
      super.onExit(param);
   }

   /** 加载相册列表 */
   private OperationListener listCallback = new OperationListener() {
      @Override
      public void onEvent(OperationEvent event) {
         hideLoading();

         MyKmeAlbumListOperation.MyKmeAlbumListOperationResult listResult = (MyKmeAlbumListOperation.MyKmeAlbumListOperationResult) event.result;
         if (listResult.resultType == OperationResult.ResultType.Success) {
            // listLoaded stops onResume from reloading. After a failure it stays false, so the
            // next show retries.
            listLoaded = true;
            // The server items go after the pending uploads that initData placed first.
            photos.addAll(listResult.items);
            updatePageCount(false);
            photoAdapter.notifyDataSetChanged();
            // The empty state is used only for another user's album or pick mode; the own album
            // shows the "+" cell instead.
            if (isOtherAlbum || pickMode) {
               if (photos.size() == 0) {
                  emptyLayout.setVisibility(View.VISIBLE);
                  emptyView.setMessage("TA还没有任何照片", false);
               } else {
                  emptyLayout.setVisibility(View.GONE);
               }
            }
         } else {
            listLoaded = false;
            if (isOtherAlbum || pickMode) {
               emptyLayout.setVisibility(View.VISIBLE);
               emptyView.setVisible(true, false);
               emptyView.showError();
               emptyView.setMessage(StringUtils.getErrorMessage(getContext(),
                     R.string.load_data_failure, listResult.innerErrorCode), true);
            } else {
               // The own album reports a failed load with a toast rather than the error view.
               EvToast.show(getContext(), "加载失败", 0);
            }
         }
      }
   };


   /**
    * Loads on the first resume and on each later resume until a load succeeds.
    */
   @Override
   protected void onResume(PageLifecycle.PageResumeParam param) {
      super.onResume(param);
      if (!listLoaded) {
         loadAlbumList();
      }
   }


}
