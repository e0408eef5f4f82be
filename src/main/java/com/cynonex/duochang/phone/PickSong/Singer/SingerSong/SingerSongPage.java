/*
 * Shows a singer's songs under a header with the singer's picture, name, fan count and a follow
 * button. createModel makes a SingerSongModel keyed by the singer id and wires three callbacks:
 * the fan count, whether the user already follows, and the outcome of a follow or unfollow; each
 * updates the page's fields and calls showFollow. A click disables the button until the follow
 * callback answers.
 */
package com.cynonex.duochang.phone.PickSong.Singer.SingerSong;

import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.CommonUI.view.EvDraweeView;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.duochang.phone.PickSong.CommonSongModel;
import com.cynonex.duochang.phone.PickSong.HotSongData;
import com.cynonex.duochang.phone.PickSong.SongListPage;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.LoginChecker;
import com.cynonex.duochang.phone.utils.ThemeUtils;

/**
 * A singer's songs (id the singer), under the singer's picture, fans and the follow button.
 */
public class SingerSongPage extends SongListPage {
    private TextView fansView = null;
    private Button followButton = null;
    /**
     * Whether the user follows the singer, as last reported by the check or toggled by a
     * successful follow call.
     */
    private boolean following = false;
    /**
     * Set on the first follow click and never cleared, so a later fan-check reply no longer
     * overwrites following.
     */
    private boolean followChanged = false;
    private int fansCount = 0;

    @Override
    protected HotSongData createData(SongListParams params) {
        HotSongData data = new HotSongData();
        // The singer id is the query key of the songs request.
        data.queryKey = params.id;
        return data;
    }

    @Override
    protected CommonSongModel createModel(HotSongData data) {
        SingerSongModel singerModel = new SingerSongModel(data);
        singerModel.setFansCallback(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                if (resultCode == ListCallbacks.ResultCode.Result_Success) {
                    fansCount = ((FanInfo) result).fansCount;
                    showFollow();
                }
            }
        });
        singerModel.setFanCheckCallback(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                // A check answered after the user's own follow or unfollow is stale.
                if (resultCode == ListCallbacks.ResultCode.Result_Success && !followChanged) {
                    following = (Boolean) result;
                    showFollow();
                }
            }
        });
        singerModel.setFollowCallback(new ListCallbacks.ResultListener() {
            @Override
            public void onResult(ListCallbacks.ResultCode resultCode, Object result) {
                followButton.setEnabled(true);
                if (resultCode == ListCallbacks.ResultCode.Result_Success) {
                    following = !following;
                    // The count is adjusted locally, not reloaded; e.g. 5 fans and a follow gives
                    // 6, while 0 and an unfollow stays 0.
                    fansCount = Math.max(0, fansCount + (following ? 1 : -1));
                    showFollow();
                    EvToast.show(getContext(), following ? "关注成功" : "已取消关注");
                } else {
                    // The reply's text is shown when there is one, otherwise a generic failure
                    // message.
                    EvToast.show(getContext(), null == result ? "操作失败！" : result.toString());
                }
            }
        });
        singerModel.requestFansInfo(params.id);
        // The fan check needs a logged-in user; logged out, following stays false and the button
        // reads "+ 关注".
        if (LoginChecker.isLoggedIn()) {
            singerModel.requestFanCheck(params.id);
        }
        return singerModel;
    }

    @Override
    protected View createHeaderView() {
        float density = DisplayUtils.getDensity();
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xFF201D25);
        int pad = (int) (12 * density);
        header.setPadding(pad, pad, pad, pad);
        EvDraweeView picture = EvDraweeView.createWithPlaceholder(getContext(), R.drawable.member_avatar_80);
        // Without a picture address the placeholder avatar stays.
        if (null != params.fileUrl) {
            picture.setImageURI(Uri.parse(params.fileUrl));
        }
        header.addView(picture, new LinearLayout.LayoutParams((int) (64 * density), (int) (64 * density)));
        fansView = new TextView(getContext());
        fansView.setTextColor(Color.WHITE);
        fansView.setPadding(pad, 0, pad, 0);
        // Weight 1 lets the text take whatever width the picture and button leave.
        header.addView(fansView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        followButton = new Button(getContext());
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out click opens login instead of toggling.
                if (!LoginChecker.isLoggedIn()) {
                    ThemeUtils.gotoLogin(getContext(), SingerSongPage.this);
                    return;
                }
                // Disabled until the follow callback re-enables it, so only one request runs at a
                // time; following flips only on success.
                followButton.setEnabled(false);
                followChanged = true;
                ((SingerSongModel) model).followSinger(params.id, !following);
            }
        });
        header.addView(followButton);
        showFollow();
        return header;
    }

    private void showFollow() {
        // Callbacks may answer before the header exists; the values are kept in the fields and
        // shown when createHeaderView calls this at its end.
        if (null != fansView) {
            fansView.setText(params.name + "\n粉丝 " + fansCount);
            followButton.setText(following ? "已关注" : "+ 关注");
        }
    }
}
