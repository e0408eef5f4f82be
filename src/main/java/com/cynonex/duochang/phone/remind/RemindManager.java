/*
 * Polls the cloud for the count of waiting friend requests on a main-thread Handler. start posts
 * checkTask at once, and after each check the task reposts itself every INTERVAL_MS. Each check
 * that finds a logged-in session starts NewAddFriendCountOperation, and countListener writes the
 * answer through PreferenceUtils. The running flag does two jobs: it keeps start from posting a
 * second chain, and it drops answers that arrive after stop.
 */
package com.cynonex.duochang.phone.remind;

import android.os.Handler;
import android.os.Looper;

import com.cynonex.Common.Operation.UserInfoOperation.NewAddFriendCountOperation;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.utils.notice.PreferenceUtils;

/**
 * Keeps the user's reminders fresh while the home screen lives: every few minutes, when logged in,
 * it asks the cloud how many friend requests wait (P106) and puts the count in the notice store,
 * which the unread badge follows.
 */
public class RemindManager {

    /**
     * 5 × 60 × 1000 = 300000 ms, so one check every five minutes.
     */
    static final long INTERVAL_MS = 5 * 60 * 1000;

    private static RemindManager instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            check();
            // The repost comes after check, so the chain goes on even when check returns early
            // because nobody is logged in.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    private final EvSDKRequest.OperationListener countListener = new EvSDKRequest.OperationListener() {
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            // Ignores answers that arrive after stop, answers of another result type, and failed
            // requests; in each case the stored notice keeps its old value.
            if (!running || !(event.result instanceof NewAddFriendCountOperation.NewAddFriendCountResult)
                    || event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                return;
            }
            String total = ((NewAddFriendCountOperation.NewAddFriendCountResult) event.result).total;
            // A missing total or "0" stores null, which clears the notice; any other total, such
            // as "3", is stored as given.
            PreferenceUtils.setNewFriendNotice(ContextHolder.getContext(),
                    total == null || "0".equals(total) ? null : total);
        }
    };

    /**
     * Lazily creates one shared instance; the method is synchronized so two threads cannot each
     * create one.
     */
    public static synchronized RemindManager getInstance() {
        if (instance == null) {
            instance = new RemindManager();
        }
        return instance;
    }

    public void start() {
        // Without this guard a second start would post another checkTask, and the checks would run
        // twice as often.
        if (running) {
            return;
        }
        running = true;
        handler.post(checkTask);
    }

    public void stop() {
        running = false;
        // Removes only the pending repost; a request already started still answers, and the
        // running check in countListener drops it.
        handler.removeCallbacks(checkTask);
    }

    private void check() {
        if (!EvAppState.getInstance().getSession().isLoggedIn()) {
            return;
        }
        NewAddFriendCountOperation.NewAddFriendCountParam param = new NewAddFriendCountOperation.NewAddFriendCountParam();
        // The login test above reads the session, but the id sent here comes from the profile.
        param.customerId = EvAppState.getInstance().getProfile().getUserId();
        EvSDKRequest.OperationObserver observer = new EvSDKRequest.OperationObserver();
        observer.setOwner(this);
        observer.onFinishListener = countListener;
        NewAddFriendCountOperation.getInstance().start(param, observer);
    }
}
