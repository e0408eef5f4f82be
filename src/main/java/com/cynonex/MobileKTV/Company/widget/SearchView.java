/*
 * A search box widget: it inflates a layout holding a text field and a clear button, and keeps the
 * button visible only while the field has text. Edits are relayed to an optional TextWatcher, and
 * the keyboard's search action is relayed to an optional SearchListener. initView wires both inner
 * views and must run before initAttrs, which reads the hint and text from XML and sets the
 * button's starting visibility. Callers set the listeners, hint and text through setters, toggle
 * editing with setEditable, and call release to detach the inner listeners and child views.
 */
package com.cynonex.MobileKTV.Company.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.duochang.phone.R;

public class SearchView extends LinearLayout {
    private EditText editText;
    private Button clearButton;
    /**
     * Optional outside watcher; the internal watcher relays all three callbacks to it, so
     * replacing it with setTextWatcher takes effect on the next edit without registering anything
     * again.
     */
    private TextWatcher textWatcher;

    /**
     * Receives the field's own Editable from getText when the keyboard reports the search action.
     */
    public static interface SearchListener {
        public void onSearch(Editable text);
    }

    private SearchListener searchListener;

    public SearchView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Only this XML constructor reads attributes; the single-argument constructor leaves the hint
     * and text empty.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        initAttrs(context, attrs);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflated with a null parent, so the layout's root params are not applied; addView
        // supplies match_parent by wrap_content instead.
        View searchView = LayoutInflater.from(context).inflate(R.layout.search_view, null);
        addView(searchView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        clearButton = (Button) searchView.findViewById(R.id.clear);
        // Starts hidden because the field starts empty; onTextChanged keeps it in step afterwards.
        clearButton.setVisibility(INVISIBLE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with length 0, which hides the button
                // again.
                editText.setText("");
            }
        });

        editText = (EditText) searchView.findViewById(R.id.edit_text);
        editText.setSingleLine();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action reaches the listener, and the keyboard offers that action
                // only after setOnSearchListener has set IME_ACTION_SEARCH.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchListener != null) {
                    searchListener.onSearch(editText.getText());
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the listener.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility is updated before relaying, so the outside watcher already sees the
                // button matching the new text.
                if (s.length() == 0) {
                    clearButton.setVisibility(INVISIBLE);
                } else {
                    clearButton.setVisibility(VISIBLE);
                }
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }
        });
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, com.cynonex.MobileKTV.R.styleable.SearchView);
        TypedValue typedValue = new TypedValue();
        // hint attribute
        if (a.getValue(17, typedValue)) {
            // A reference is passed as a resource id so the string resource gets resolved, a
            // literal string is used as is, and any other value type is ignored.
            if (typedValue.type == TypedValue.TYPE_REFERENCE) {
                editText.setHint(typedValue.resourceId);
            } else if (typedValue.type == TypedValue.TYPE_STRING) {
                editText.setHint(typedValue.string);
            }
        }
        typedValue = new TypedValue();
        // text attribute
        if (a.getValue(18, typedValue)) {
            if (typedValue.type == TypedValue.TYPE_REFERENCE) {
                editText.setText(typedValue.resourceId);
            } else if (typedValue.type == TypedValue.TYPE_STRING) {
                editText.setText(typedValue.string);
            }
        }
        a.recycle();
        if (editText.getText().length() != 0) {
            clearButton.setVisibility(VISIBLE);
        }
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because showSoftInput acts on a focused view; SHOW_IMPLICIT is
        // the non-forced request.
        editText.requestFocus();
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The fields still point at the inner views after they are removed, so later calls on this
     * widget touch detached views.
     */
    public void release() {
        textWatcher = null;
        clearButton.setOnClickListener(null);
        editText.setOnEditorActionListener(null);
        removeAllViews();
    }

    public CharSequence getSearchHint() {
        return editText.getHint();
    }

    public Editable getSearchText() {
        return editText.getText();
    }

    public void setEditable(boolean editable) {
        if (!editable) {
            // TYPE_NULL stops keyboard editing, and the button is hidden so the text cannot be
            // cleared either.
            editText.setInputType(InputType.TYPE_NULL);
            clearButton.setVisibility(INVISIBLE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Recomputes the button's visibility from the current text, using the same empty check
            // as onTextChanged.
            if (TextUtils.isEmpty(editText.getText())) {
                clearButton.setVisibility(INVISIBLE);
            } else {
                clearButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Registers the listener on the inner field, not on this layout, so the layout itself gets no
     * click listener.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        editText.setOnClickListener(l);
    }

    public void setOnSearchListener(SearchListener searchListener) {
        // A null listener restores IME_ACTION_UNSPECIFIED, so the keyboard stops offering a search
        // action.
        if (searchListener != null)
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        else
            editText.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
        this.searchListener = searchListener;
    }

    public void setSearchHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setSearchText(CharSequence text) {
        editText.setText(text);
    }
}
