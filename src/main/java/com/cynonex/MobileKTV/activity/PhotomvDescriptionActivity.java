/*
 * Final step of making a photo MV. It shows the song name, the user name and the first chosen
 * photo as the cover, and lets the user edit a blessing text before asking ImageManager to make
 * the MV. The photos come from the ImageManager singleton, which the previous page filled. When
 * creation finishes, the callback empties that photo list, resets InteractionManager and returns
 * to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.cynonex.MobileKTV.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynonex.Common.utils.AppRuntime;
import com.cynonex.EvUIKit.widget.ToastUtil;
import com.cynonex.MobileKTV.interaction.InteractionManager;
import com.cynonex.MobileKTV.interaction.mv.MvCreateCallback;
import com.cynonex.MobileKTV.webview.manager.ImageManager;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;
import java.util.List;

public class PhotomvDescriptionActivity extends Activity implements TextWatcher {

    private TextView currentNumText;
    private EditText descriptionEdit;

    /**
     * Passed to makeMv as its completion callback. Emptying the shared photo list here means the
     * next MV starts with no photos.
     */
    private MvCreateCallback createCallback = new MvCreateCallback() {
        @Override
        public void onCreated() {
            Intent intent = new Intent(PhotomvDescriptionActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ImageManager.getInstance().setPhotos(new ArrayList<String>());    //清空已有的照片
            InteractionManager.getInstance().reset();

            startActivity(intent);
        }
    };

    /**
     * Both checks must pass, and the first failure shows its toast and returns false. The function
     * mask string is parsed as a decimal integer and bit 0x100 is tested: "256" gives 256 & 0x100
     * = 256 and passes, while "255" gives 0 and fails. A mask that is not a number makes parseInt
     * throw.
     */
    private Boolean checkSupported() {
        if (!AppRuntime.getInstance().getRoomInfo().isBound()) {
            ToastUtil.show(this, getResources().getString(R.string.mv_not_wifi_unsupported));
            return false;
        }

        if ((Integer.parseInt(AppRuntime.getInstance().getRoomInfo().getFunctionMask()) & 0x100) == 0) {
            ToastUtil.show(this, getResources().getString(R.string.Common_User_Page_Supported));
            return false;
        }


        return true;
    }

    private void initViews(Intent intent) {

        currentNumText = (TextView) findViewById(R.id.current_text_num);
        descriptionEdit = (EditText) findViewById(R.id.mv_description);
        // The listener is added before the text is prefilled below, so the counter already shows
        // the length of the prefilled text.
        descriptionEdit.addTextChangedListener(this);

        TextView songName = (TextView) findViewById(R.id.mv_songName);
        TextView userName = (TextView) findViewById(R.id.mv_user_name);
        songName.setText(intent.getStringExtra("songname"));

        String name = AppRuntime.getInstance().getUserInfo().getUserName();
        userName.setText(name);
        descriptionEdit.setText(name + getResources().getString(R.string.mv_bless_placeholder));


        List<String> photos = ImageManager.getInstance().getPhotos();
        ImageView postImageView = (ImageView) findViewById(R.id.mv_select_cover);

        // The first path is used as the cover, so ImageManager must hold at least one photo here
        // or get(0) throws.
        postImageView.setImageBitmap(BitmapFactory.decodeFile(photos.get(0)));

    }

    public void backBtnClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photomv_description);

        initViews(getIntent());
    }

    /**
     * Empty text is rejected before the room checks run, so it never causes their toasts.
     */
    public void startMakeMV(View v) {
        String blessword = descriptionEdit.getText().toString();
        if (blessword.isEmpty()) {
            ToastUtil.show(this, getResources().getString(R.string.mv_no_blessword_info));
        } else if (checkSupported()) {
            ImageManager.getInstance().makeMv(this, blessword, createCallback);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The counter shows the length of the whole text, including the prefilled user name.
        currentNumText.setText(s.length() + "");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
