/*
 * Search box built from an inflated layout: an AutoCompleteTextView, a clear button, and a search
 * icon that replaces the type button and type image. Text changes drive the clear button's
 * visibility and the SearchDataListener callbacks. The keyboard's Enter key hides the keyboard and
 * calls the search click listener when there is text. Taps on the field drop its focus and go to
 * the input event listener. setEnabled and setEditEnable switch the field, the touch listener and
 * the clear button on or off together.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.Common.R;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvUIKit.view.EvButton;
import com.cynonex.EvUtils.Logger;

public class EvSearchView extends LinearLayout {
	
	public static final int MAX_HISTORY_SIZE = 10;
	public static final int DEFAULT_MIN_LENGTH = 5;

	private AutoCompleteTextView searchEdit = null;
	private Button clearButton = null;
	/**
	 * When false, the clear button stays hidden whatever the text.
	 */
	private boolean clearButtonEnabled = true;
	protected EvButton typeButton = null;
	protected ImageView searchIcon = null;
	protected ImageView typeImage = null;
	private SearchDataListener dataListener = null;
	private OnClickListener searchClickListener = null;
	private IOnEventListener inputEventListener = null;
	protected Context context = null;

	public void clearEditFocus() {
		searchEdit.clearFocus();
	}

	protected int getMainLayoutBgResId() {
		return R.drawable.evsearchview_bg;
	}

	public String getSearchText() {
		if (searchEdit == null) {
			return null;
		}
		// Returns null only when called before init has found the field.
		return searchEdit.getText().toString();
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	protected void showSearchIcon() {
		searchIcon.setVisibility(VISIBLE);
		searchIcon.setImageResource(R.drawable.searchview_icon);
		typeButton.setVisibility(GONE);
		typeImage.setVisibility(GONE);
	}

	public void requestEditFocus() {
		searchEdit.requestFocus();
	}

	public void setDataListener(SearchDataListener l) {
		dataListener = l;
	}

	/**
	 * A repeated value returns at once. On enabling, the button shows only if there is text
	 * already.
	 */
	public void setDelAllBtnEnable(boolean isEnable) {
		if (clearButtonEnabled == isEnable) {
			return;
		}
		clearButtonEnabled = isEnable;
		if (isEnable) {
			if (searchEdit.getEditableText() != null && searchEdit.getEditableText().length() > 0) {
				clearButton.setVisibility(VISIBLE);
			} else {
				clearButton.setVisibility(GONE);
			}
		} else {
			clearButton.setVisibility(GONE);
		}
	}

	/**
	 * Enabling also installs the touch listener, which init does not install. Disabling removes
	 * the clear action and hides the button.
	 */
	public void setEditEnable(boolean isenable) {
		if (isenable) {
			searchEdit.setEnabled(true);
			searchEdit.setClickable(true);
			searchEdit.setFocusable(true);
			searchEdit.setOnTouchListener(editTouchListener);
			clearButton.setOnClickListener(clearTextListener);
		} else {
			searchEdit.setFocusable(false);
			searchEdit.setClickable(false);
			searchEdit.setEnabled(false);
			clearButton.setOnClickListener(null);
			clearButton.setVisibility(GONE);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setEditEnable(enabled);
	}

	public void setHintText(String hint) {
		searchEdit.setHint(hint);
	}

	public void setOnClickInputViewEventListener(IOnEventListener l) {
		inputEventListener = l;
	}

	public void setOnClickSearchBtnListener(OnClickListener l) {
		searchClickListener = l;
	}

	public void setSearchBackgroundResource(int resid) {
		findViewById(R.id.main_layout).setBackgroundResource(resid);
	}

	/**
	 * Null becomes an empty string. Other text puts the cursor at the end.
	 */
	public void setSearchText(String text) {
		if (text == null) {
			searchEdit.setText("");
		} else {
			searchEdit.setText(text);
			Editable etext = searchEdit.getText();
			if (etext instanceof Spannable) {
				Selection.setSelection(etext, etext.length());
			}
		}
	}

	public interface SearchDataListener {
		public void onSearchTextChanged();
		public void onSearchTextCleared();
	}

	public EvSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EvSearchView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		// The layout must give these ids the cast types (EvImageView, EvButton,
		// AutoCompleteTextView, Button), or the casts below throw.
		View.inflate(getContext(), R.layout.evsearchview, this);

		findViewById(R.id.main_layout).setBackgroundResource(getMainLayoutBgResId());

		searchIcon = (EvImageView) findViewById(R.id.search_icon);
		typeButton = (EvButton) findViewById(R.id.btn_type);
		typeImage = (EvImageView) findViewById(R.id.image_type);

		searchEdit = (AutoCompleteTextView) findViewById(R.id.searchview_edit);
		searchEdit.setHintTextColor(context.getResources().getColor(R.color.editview_hint_textcolor));
		showSearchIcon();

		searchEdit.setOnClickListener(editClickListener);
		searchEdit.setSingleLine(true);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int arg1, KeyEvent arg2) {

				Logger.debug("arg1 = " + arg1 + ",arg2=" + arg2 + ","
						+ ((arg2 != null) ? arg2.getKeyCode() : "=="));

				// Only a non-null Enter key-down event is handled. It returns true only when a
				// search listener exists and the field has text, so every other case goes on to
				// default handling.
				if (arg2 != null) {
					if (arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER && arg2.getAction() == KeyEvent.ACTION_DOWN) {
						Logger.info("你点了软键盘'搜索'按钮");
						if (searchClickListener != null && searchEdit.getText().length() > 0) {
							hideKeyboard();//收起软键盘
							// The listener gets null, not a view.
							searchClickListener.onClick(null);
							return true;
						}
					}
				}
				return false;
			}
		});

		// 下面是input框内文字修改的监听，激活和关闭清空按钮的显示状态
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text uses INVISIBLE, which keeps the button's space, while
				// setDelAllBtnEnable and setEditEnable use GONE. On empty text onSearchTextCleared
				// fires before onSearchTextChanged.
				if (s != null && s.length() > 0) {
					if (clearButtonEnabled) {
						clearButton.setVisibility(VISIBLE);
					}
				} else {
					if (clearButtonEnabled) {
						clearButton.setVisibility(INVISIBLE);
					}
					if (dataListener != null) {
						dataListener.onSearchTextCleared();
					}
				}

				if (dataListener != null) {
					dataListener.onSearchTextChanged();
				}

			}
		});

		// 初始化清空按钮显示状态
		searchEdit.setThreshold(1);

		// clearButton is looked up only after the watcher is added, which works only because the
		// watcher runs on later text changes.
		clearButton = (Button) findViewById(R.id.searchview_clear_btn);
		clearButton.setOnClickListener(clearTextListener);
		clearButton.setVisibility(INVISIBLE);
	}

	/**处理点击input输入框事件*/
	private OnClickListener editClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The focus is dropped before the listener is called. When a listener exists, the
			// return skips nothing, since it is the last statement.
			searchEdit.clearFocus();//点击即取消Edit得到焦点
			if (inputEventListener != null) {
				inputEventListener.onEvent(arg0);
				return;
			}
		}
	};

	/**处理点击input输入框事件*/
	private OnTouchListener editTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			searchEdit.clearFocus();//点击即取消Edit得到焦点
			if (inputEventListener != null) {
				inputEventListener.onEvent(arg0);
			}
			// Returning false leaves the touch unconsumed, so the field still handles it normally.
			return false;
		}
	};

	/**
	 * 点击清空按钮的监听器，把searchEdit框中的文字清空
	 */
	private OnClickListener clearTextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// An already empty field is left as it is, so no change callbacks fire.
			if (searchEdit.getText().length() > 0) {
				searchEdit.setText("");
			}
		}
	};
}
