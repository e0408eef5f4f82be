/*
 * Stacks two panels in one column: the list of games, and a play panel that starts hidden.
 * onCreate makes the controller, registers the page as its listener and asks for the list, and
 * each reply comes back through one of the listener methods. A tap on a game sends a join. A
 * successful join stores gameId and playerId and swaps the list for the play panel, where the move
 * and leave buttons send those ids. Any exit reply clears the ids and swaps back.
 */
package com.cynonex.duochang.phone.module.remote;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.game.EvGameRemoteController;
import com.cynonex.Common.game.model.GameListItem;
import com.cynonex.Common.game.operation.EvGameCtrlOperation.EvGameCtrlResult;
import com.cynonex.Common.game.operation.EvGameExitOperation.EvGameExitResult;
import com.cynonex.Common.game.operation.EvGameJoinOperation.EvGameJoinResult;
import com.cynonex.Common.game.operation.EvGameListOperation.EvGameListResult;
import com.cynonex.Common.game.operation.EvGameStatusOperation.EvGameStatusResult;
import com.cynonex.Common.game.operation.EvGameStopOperation.EvGameStopResult;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.EvUIKit.DisplayUtils;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;

/**
 * The phone as the remote of a game on the big screen (the dice of the remote screen): the box's
 * games are listed, a tap joins one, then the player's button sends the game its move until the
 * player leaves.
 */
public class RemoteControlPage extends BasePage implements EvGameRemoteController.EvGameRemoteListener {

    /** The control code of a player's move (a throw of the dice, a buzz). */
    static final int CONTROL_MOVE = 1;

    /**
     * Assigned at the end of onCreate; the button listeners only read it when clicked, and by then
     * it is set.
     */
    private EvGameRemoteController controller;
    private LinearLayout gameList;
    private LinearLayout playPanel;
    private TextView playTitle;
    /**
     * Set together by a successful onJoin and cleared together by onExit; a non-null playerId is
     * how onDestroy tells that the page is in a game.
     */
    private String gameId = null;
    private String playerId = null;

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        Context context = getContext();
        int pad = (int) (16 * DisplayUtils.getDensity());
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        gameList = new LinearLayout(context);
        gameList.setOrientation(LinearLayout.VERTICAL);
        root.addView(gameList);

        playPanel = new LinearLayout(context);
        playPanel.setOrientation(LinearLayout.VERTICAL);
        playPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        playTitle = new TextView(context);
        playTitle.setTextSize(18);
        playTitle.setGravity(Gravity.CENTER);
        playPanel.addView(playTitle);
        Button move = new Button(context);
        move.setId(R.id.room_game_move);
        move.setText(R.string.room_game_move);
        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the ids from the last successful join, so it relies on the play panel
                // being visible only after onJoin.
                controller.sendCtrl(gameId, playerId, CONTROL_MOVE);
            }
        });
        playPanel.addView(move);
        Button exit = new Button(context);
        exit.setText(R.string.room_game_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.sendExit(gameId, playerId);
            }
        });
        playPanel.addView(exit);
        playPanel.setVisibility(View.GONE);
        root.addView(playPanel);
        setContentView(root);

        // The listener is registered before requestList, so the list reply reaches onList.
        controller = new EvGameRemoteController();
        controller.setListener(this);
        controller.requestList();
    }

    @Override
    protected String getPageTitle() {
        return getContext().getString(R.string.room_game_title);
    }

    @Override
    protected void onDestroy() {
        // A page closed while still in a game sends its exit before it unregisters.
        if (playerId != null) {
            controller.sendExit(gameId, playerId);
        }
        controller.setListener(null);
        super.onDestroy();
    }

    /**
     * Returns true and shows a toast for any result type other than Success, using the given
     * message or, when that is null, the generic network-error text; callers stop on true.
     */
    private boolean failed(EvSDKRequest.OperationResult result, String message) {
        if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
            EvToast.show(getContext(), message == null ? getContext().getString(R.string.em_network_error) : message);
            return true;
        }
        return false;
    }

    @Override
    public void onList(EvGameListResult result) {
        // A successful reply with no items keeps the buttons already shown.
        if (failed(result, result.errorMsg) || result.gameItems == null) {
            return;
        }
        // Cleared before refilling so a repeated list reply does not add duplicate buttons.
        gameList.removeAllViews();
        for (final GameListItem item : result.gameItems) {
            Button game = new Button(getContext());
            game.setText(item.gameName);
            game.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title is set at tap time, before the join reply arrives; if the join
                    // fails, the list stays up and the title sits on the hidden panel.
                    playTitle.setText(item.gameName);
                    // Joins by the item's gameType; the game and player ids arrive in onJoin.
                    controller.sendJoin(item.gameType);
                }
            });
            gameList.addView(game);
        }
    }

    @Override
    public void onJoin(EvGameJoinResult result) {
        if (failed(result, result.errorMsg)) {
            return;
        }
        gameId = result.gameId;
        playerId = result.playerId;
        gameList.setVisibility(View.GONE);
        playPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Status and stop replies change nothing; only join and exit switch the panels.
     */
    @Override
    public void onStatus(EvGameStatusResult result) {
    }

    @Override
    public void onStop(EvGameStopResult result) {
    }

    /**
     * A failed move only shows the toast, and the page stays in the game.
     */
    @Override
    public void onCtrl(EvGameCtrlResult result) {
        failed(result, result.errorMsg);
    }

    @Override
    public void onExit(EvGameExitResult result) {
        // The result is not checked, so any exit reply, failed or not, returns the page to the
        // list.
        gameId = null;
        playerId = null;
        playPanel.setVisibility(View.GONE);
        gameList.setVisibility(View.VISIBLE);
    }
}
