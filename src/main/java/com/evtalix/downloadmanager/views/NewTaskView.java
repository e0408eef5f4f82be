/*
 * Overlay panel where the user enters a link and starts either a direct download or a parse
 * followed by result selection. The text watcher sets state to PARSE or DOWNLOAD from the link,
 * and StartClickListener reads it to choose the request. ParseTaskCallback moves state to PARSING
 * and QueryResultCallback moves it to RESULT. Those callbacks write the package-private fields
 * directly: taskId, retryCount and pollTimer drive result polling. When results arrive, resultView
 * replaces mainView and later hands control back through onVisibilityChanged.
 */
package com.evtalix.downloadmanager.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evtalix.downloadmanager.R;
import com.evtalix.downloadmanager.net.DownloadApi;
import com.evtalix.downloadmanager.util.ValidationUtil;

import java.util.Timer;

public class NewTaskView extends ConstraintLayout implements ResultView.VisibilityListener {
    WebView webView;
    EditText urlEditText;
    Button startButton;
    /**
     * Holds one of the STATE_ constants; StartClickListener reads it to pick a download or a parse
     * request.
     */
    int state;
    String taskId;
    String userId;
    String chipId;
    ResultView resultView;
    View mainView;
    private View closeView;
    private Button clearButton;
    /**
     * Replaced rather than reused after each cancel, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    Timer pollTimer;
    /**
     * Counts result answers for the current parse; ParseTaskCallback resets it to 0 when a parse
     * request succeeds.
     */
    int retryCount;
    private View backgroundView;

    static final int STATE_DOWNLOAD = 0;
    static final int STATE_PARSE = 1;
    static final int STATE_PARSING = 2;
    static final int STATE_RESULT = 3;
    static final int STATE_CREATING = 4;

    public NewTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pollTimer = new Timer();
        this.retryCount = 0;
        // Inflates the layout into this view, so the findViewById calls below search its children.
        LayoutInflater.from(context).inflate(R.layout.view_new_task, this);
        this.backgroundView = this.findViewById(R.id.backgroundView);
        this.closeView = this.findViewById(R.id.closeView);
        this.urlEditText = (EditText) this.findViewById(R.id.urlEditText);
        this.startButton = (Button) this.findViewById(R.id.startButton);
        this.state = STATE_DOWNLOAD;
        this.mainView = this.findViewById(R.id.main);
        this.resultView = (ResultView) this.findViewById(R.id.resultView);
        // A click listener makes the backdrop clickable, so taps on it are consumed here instead
        // of reaching views behind the panel.
        this.backgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("click backgroundView", "123");
            }
        });
        final NewTaskView self = this;
        this.closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                self.setVisibility(View.GONE);
            }
        });
        this.urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-derives the state, even while parsing, including setText calls
                // from setUrl, the clear button and the callbacks.
                refreshStartButton();
            }
        });
        // The same view is passed as taskView and owner, so callbacks writing through either one
        // update this panel.
        this.startButton.setOnClickListener(new StartClickListener(this, context, this));
        this.resultView.setListener(this);
        this.clearButton = (Button) this.findViewById(R.id.clearButton);
        this.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                urlEditText.setText("");
            }
        });
    }

    /**
     * Each call sends a new query with a new QueryResultCallback, which may schedule the next
     * call.
     */
    final void queryTaskInfo(Context context) {
        DownloadApi.queryTask(context, this.taskId, this.chipId, new QueryResultCallback(this, context));
    }

    public void setIds(String userId, String chipId) {
        this.userId = userId;
        this.chipId = chipId;
    }

    public void refreshStartButton() {
        if(ValidationUtil.needsParsing(this.urlEditText.getText().toString())) {
            this.startButton.setText("开始解析");
            this.state = STATE_PARSE;
        }
        else {
            this.startButton.setText("开始下载");
            this.state = STATE_DOWNLOAD;
        }
    }

    /**
     * Called by ResultView when its list closes; cancel also clears the entered link.
     */
    @Override
    public void onVisibilityChanged(boolean cancel) {
        this.setVisibility(View.GONE);
        this.mainView.setVisibility(View.VISIBLE);
        this.refreshStartButton();
        if(cancel) {
            this.urlEditText.setText("");
        }
    }

    public void setUrl(String url) {
        this.urlEditText.setText(url);
    }
    public void setWebView(WebView view) {
        this.webView = view;
    }
}
