/*
 * Builds the phone-song page in code as one centred column: a turning icon, a hint line and a
 * button that starts LocalSongListActivity. The icon's animation is made in onCreate, started in
 * onResume, stopped in onPause and released in onDestroy, so those three callbacks rely on
 * onCreate having run first.
 */
package com.cynonex.duochang.phone.PickSong.LocalSong;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.fullsong.LocalSongListActivity;

/**
 * 手机传歌: the phone's own songs sung in the room. The page says what it does and opens the list
 * of the songs found on the phone (LocalSongListActivity).
 */
public class LocalSongPage extends BasePage {

    public static class LocalSongParams extends BasePage.BasePageParams {
        public LocalSongParams(int tabIndex) {
            super(tabIndex);
        }
    }

    /**
     * Made in onCreate; null until then, so any lifecycle call before onCreate would fail on it.
     */
    private CycleAniView animation = null;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        // 16dp in pixels, truncated: at density 3 this is 48, and the column's top padding doubles
        // it to 96.
        int pad = (int) (16 * DisplayUtils.getDensity());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad * 2, pad, pad);
        animation = new CycleAniView(getContext(), null);
        animation.setImgRes(R.drawable.picksong_icon);
        root.addView(animation);
        TextView hint = new TextView(getContext());
        hint.setText("把手机里的歌曲传到包厢的点歌机上演唱");
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, pad, 0, pad);
        root.addView(hint);
        Button open = new Button(getContext());
        open.setText("选择手机里的歌曲");
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list of songs found on the phone as its own activity, on top of the
                // page's activity.
                getActivity().startActivity(new Intent(getActivity(), LocalSongListActivity.class));
            }
        });
        root.addView(open);
        setContentView(root);
    }

    @Override
    protected void onResume(PageResumeParam param) {
        super.onResume(param);
        // Started each time the page comes back, after the base page has resumed.
        animation.start();
    }

    @Override
    protected void onPause() {
        // Stopped before the base page pauses, so the animation does not run while the page is
        // hidden.
        animation.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the animation before the base page is torn down; it is not started again after
        // this.
        animation.release();
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return "手机传歌";
    }
}
