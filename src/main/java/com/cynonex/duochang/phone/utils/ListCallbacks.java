package com.cynonex.duochang.phone.utils;

import com.cynonex.EvUIKit.page.PageItem;
import com.cynonex.EvUIKit.page.PageLifecycle;

/**
 * The callback types the lists, their models and the home screen hand each other.
 */
public final class ListCallbacks {

    /** How a request ended. */
    public enum ResultCode {
        Result_Success, Result_Fail
    }

    /** Which page of a list a model is asked for. */
    public enum UpdateType {
        Update_FirstRequest, Update_NextPage, Update_PrevPage, Update_RefreshCurrentPage, Update_FirstPageNewest
    }

    /** A model's answer: the result and what came with it (the model's own data, or null). */
    public interface ResultListener {
        void onResult(ResultCode resultCode, Object data);
    }

    /** An operation's answer on a list item (top, delete, collect…). */
    public interface OptResultListener {
        void onOptResult(ResultCode resultCode, Object data);
    }

    /** Opens a page from a view that is not a page itself. */
    public interface Navigator {
        void navigate(Class<? extends PageItem> pageClass, PageLifecycle.PageEnterParams params);
    }

    /** An action sent through MessageCenter to the listener registered under tag. */
    public interface ActionListener {
        void onAction(String tag, int action);
    }

    /** Gives a view the padding its host keeps free (an Integer, in pixels). */
    public interface PaddingProvider {
        Object getPadding();
    }

    /** A view's loading state changed; the message shows while it loads. */
    public interface LoadingListener {
        void onLoadingChanged(boolean loading, String message);
    }

    private ListCallbacks() {
    }
}
