/*
 * A single-line search box: a horizontal layout that hosts an inflated row with an edit field and
 * a clear button. Typing shows or hides the clear button by text length and forwards each edit to
 * an optional external TextWatcher. Pressing the keyboard's search action hands the current text
 * to an optional OnSearchListener. The XML constructor reads the hint and initial text from styled
 * attributes after the child views exist, so initViews must run first. release detaches the
 * listeners and removes the children.
 */
package com.cynonex.duochang.phone.Company.widget;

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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.duochang.phone.R;

public class SearchView extends LinearLayout {
    public interface OnSearchListener {
        public void onSearch(Editable editable);
    }

    private EditText         editText;
    private Button           clearButton;

    private OnSearchListener searchListener;
    /**
     * Optional outer watcher. The internal watcher always runs and delegates to it when set, so
     * replacing it never loses the clear-button logic.
     */
    private TextWatcher      textWatcher;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        applyAttributes(context, attrs);
    }

    /**
     * Code-created instances skip attribute parsing, so the hint and text start empty until the
     * setters fill them.
     */
    public SearchView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row is inflated with no parent, so the layout params declared on its root are
        // ignored and replaced by the match-parent width and wrap-content height given to addView.
        View root = LayoutInflater.from(context).inflate(R.layout.search_view, null);
        addView(root, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        clearButton = (Button)root.findViewById(R.id.clear);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, whose onTextChanged sees length zero and
                // hides this button again.
                editText.setText("");

            }
        });

        editText = (EditText)root.findViewById(R.id.edit_text);
        editText.setSingleLine();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled, and only when a listener is set;
                // setOnSearchListener also switches the keyboard to offer that action.
                if(actionId == EditorInfo.IME_ACTION_SEARCH && searchListener != null) {
                    searchListener.onSearch(editText.getText());
                }
                // Returning false leaves the event unconsumed, so the editor's default action
                // still runs.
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
                // Example: deleting the last character gives length 0 and hides the button; typing
                // one character shows it.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }
        });
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchView);

        TypedValue value;
        value = new TypedValue();
        // hint
        if (a.getValue(12, value)) {
            final int type = value.type;
            // The value is kept only if it is a string or a string resource reference; any other
            // type leaves the field unchanged.
            if (type == TypedValue.TYPE_STRING) {
                editText.setHint(value.string);
            } else if (type == TypedValue.TYPE_REFERENCE) {
                editText.setHint(value.resourceId);
            }
        }

        value = new TypedValue();
        // text
        if (a.getValue(15, value)) {
            final int type = value.type;
            if (type == TypedValue.TYPE_STRING) {
                editText.setText(value.string);
            } else if (type == TypedValue.TYPE_REFERENCE) {
                editText.setText(value.resourceId);
            }
        }

        a.recycle();

        if (editText.getText().length() != 0) {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    public void setTextWatcher(TextWatcher watcher) {
        this.textWatcher = watcher;
    }

    /**
     * Drops the outer watcher and the click and editor listeners, then removes the inflated row;
     * the internal text watcher stays on the edit field.
     */
    public void release() {
        this.textWatcher = null;
        clearButton.setOnClickListener(null);
        editText.setOnEditorActionListener(null);
        this.removeAllViews();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public CharSequence getSearchHint() {
        return editText.getHint();
    }

    public Editable getSearchText() {
        return editText.getText();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.requestFocus();
        imm.showSoftInput(editText, 1);
    }

    public void setEditable(boolean edit) {
        // TYPE_NULL turns off keyboard input for the field, and the clear button is hidden
        // whatever the content. Turning editing back on restores the button only when there is
        // text.
        if (!edit) {
            editText.setInputType(InputType.TYPE_NULL);
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            if (TextUtils.isEmpty(editText.getText())) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clicks are routed to the edit field, so a listener set on this view fires when the field is
     * tapped, not when the surrounding layout is tapped.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        editText.setOnClickListener(l);
    }

    public void setOnSearchListener(OnSearchListener searchListener) {
        // The keyboard shows a search action only while a listener exists. Passing null returns it
        // to unspecified and stops search callbacks.
        if (searchListener != null) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
        }
        this.searchListener = searchListener;
    }

    public void setSearchHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setSearchText(CharSequence text) {
        editText.setText(text);
    }
}
