/*
 * Text-entry dialog that page JavaScript opens through the show overloads, which fill in missing
 * arguments with null and end in the four-argument form. That form builds the layout on the UI
 * thread, applies the asset font, sets an optional character limit and stores the JavaScript
 * callback name. The dialog listens to its own OK and close buttons, the back key and the text
 * box; OK escapes the typed text and calls the callback in the shared WebView as
 * javascript:name('text'). When a limit is set, the text watcher keeps the remaining-count label
 * current. Each UI change is posted through the main activity's runOnUiThread.
 */
package net.mivofen.common.jsinterface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;
import net.mivofen.mivofen_native_2d_lib.R;

/**
 * JS指定のテキストを表示するテキストボックス付きのダイアログ。
 *
 */
public class InputDialog extends Dialog
        implements DialogInterface.OnKeyListener, TextWatcher, View.OnClickListener {
    /** フォントのファイル名。 */
    private static final String FONT_NAME = "fonts/DFKyoGeki-W7-90pv-RKSJ-H.ttf";
    /** 表示する文字数。 */
    private int displayNumber = 0;
    /** デフォルト時のコールバックのメソッド名。 */
    private static final String DEFAULT_METHOD_NAME = "getComment";
    /** メソッド名を保持。 */
    private String methodName;

    /**
     * コンストラクタ。
     *
     * @param context
     *            コンテキスト
     */
    public InputDialog(final Context context) {
        super(context);
    }

    /**
     * ダイアログの表示を行う。
     *
     * @param title
     *            JS側から指定されたタイトル
     * @param count
     *            JS側から指定された表示する文字数。０を指定すると文字数等の情報はダイアログに表示しない。
     */
    @JavascriptInterface
    public void show(final String title, final int count) {
        // Passes null for the button title, which the four-argument form treats as keeping the
        // layout's label.
        this.show(title, count, null);
    }

    /**
     * ダイアログの表示を行う。
     *
     * @param title
     *            JS側から指定されたタイトル
     * @param count
     *            JS側から指定された表示する文字数。０を指定すると文字数等の情報はダイアログに表示しない。
     * @param positiveButtonTitle
     *            ダイアログに表示するボタンのタイトル。nullを指定するとレイアウトの既定のタイトルのままとなる。
     */
    @JavascriptInterface
    public void show(final String title, final int count, final String positiveButtonTitle) {
        // A null jsMethodName makes the callback fall back to getComment.
        this.show(title, count, positiveButtonTitle, null);
    }

    /**
     * ダイアログの表示を行う。
     *
     * @param title
     *            JS側から指定されたタイトル
     * @param count
     *            JS側から指定された表示する文字数。０を指定すると文字数等の情報はダイアログに表示しない。
     * @param positiveButtonTitle
     *            ダイアログに表示するボタンのタイトル。nullを指定するとレイアウトの既定のタイトルのままとなる。
     * @param jsMethodName
     *            コールバックのメソッド名を指定できる。 nullを指定すると「getComment」が利用される。
     */
    @JavascriptInterface
    public void show(final String title, final int count, final String positiveButtonTitle,
            final String jsMethodName) {

        // Methods marked @JavascriptInterface are called off the UI thread, so all view work is
        // posted to the activity's UI thread.
        OOMainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set inside the posted block, so the text watchers see the new limit only after
                // this block has run; 0 means no limit and no counter.
                displayNumber = count;

                Window window = getWindow();
                // Asks for the soft keyboard to be shown when the dialog window gets focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // キーボードを表示する。
                // Runs on every show call and replaces the views, so the listeners and filters
                // below are attached to fresh views each time.
                setContentView(R.layout.input_dialog);

                // A transparent window background leaves only the layout's own drawing visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Context context = getContext();
                // The font is loaded from the assets on every show; createFromAsset throws if the
                // asset cannot be found.
                Typeface tf = Typeface.createFromAsset(context.getAssets(), FONT_NAME);

                TextView titleView = findViewById(R.id.title);
                titleView.setTypeface(tf);
                titleView.setText(title);

                TextView restView = findViewById(R.id.rest);
                TextView numberView = findViewById(R.id.number);
                TextView characterView = findViewById(R.id.character);
                // With no limit, the three counter labels are hidden; otherwise the number label
                // starts at the full limit, for example 20 when count is 20.
                if (displayNumber == 0) {
                    restView.setVisibility(View.GONE);
                    numberView.setVisibility(View.GONE);
                    characterView.setVisibility(View.GONE);
                } else {
                    restView.setTypeface(tf);

                    numberView.setTypeface(tf);
                    numberView.setText(String.valueOf(displayNumber));

                    characterView.setTypeface(tf);
                }

                EditText editText = findViewById(R.id.edittext);
                editText.addTextChangedListener(InputDialog.this);
                if (displayNumber != 0) {
                    // The hint joins the two string resources around the limit, giving the prefix,
                    // then 20, then the suffix for a limit of 20.
                    editText.setHint(context.getString(R.string.input_dialog_hint_post) + displayNumber
                            + context.getString(R.string.input_dialog_hint_char_within));
                }
                // 入力文字数を制限する。
                if (displayNumber != 0) {
                    // LengthFilter cuts off input beyond displayNumber characters, pasted text
                    // included.
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(displayNumber) });
                }

                Button okButton = findViewById(R.id.positive_button);
                okButton.setOnClickListener(InputDialog.this);
                okButton.setTypeface(tf);
                // isEmpty treats both null and an empty string as keeping the layout's button
                // label.
                if (!TextUtils.isEmpty(positiveButtonTitle)) {
                    okButton.setText(positiveButtonTitle);
                }

                Button closeButton = findViewById(R.id.close_button);
                closeButton.setOnClickListener(InputDialog.this);

                setOnKeyListener(InputDialog.this);

                // Outside touches and the default back handling do not cancel the dialog; the back
                // key is handled in onKey instead.
                setCancelable(false);

                // メソッド名を保持。
                if (TextUtils.isEmpty(jsMethodName)) {
                    // Used when jsMethodName is null or empty; any other name goes into the
                    // javascript: URL exactly as given.
                    methodName = DEFAULT_METHOD_NAME;
                } else {
                    methodName = jsMethodName;
                }

                // Avoids calling show() on a dialog that is already visible when JavaScript calls
                // show twice; the views are rebuilt either way.
                if (!isShowing()) {
                    show();
                }
            }
        });
    }

    /**
     * 戻るボタン押下時にダイアログを終了する。
     */
    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Only the key-down event closes the dialog, so one press does not close it twice;
        // returning false leaves the dialog's own key handling to continue.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.close();
            }
        }
        return false;
    }

    /**
     * ボタンが押下された場合の処理。
     *
     * @param v
     *            押下されたボタン。
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.positive_button) {
            OOMainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The text is read inside the posted block, so it is the box's content at the
                    // time of the click.
                    EditText input = findViewById(R.id.edittext);
                    String text = input.getText().toString();
                    // JSの文字列リテラルとして埋め込めるようにエスケープする。
                    String escapedText = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                            .replace("\r", "\\r");

                    // Backslashes are escaped first, so the backslashes added for quotes and line
                    // breaks are not doubled; for example, it's becomes it\'s, and the URL becomes
                    // javascript:getComment('it\'s');.
                    StringBuilder method = new StringBuilder();
                    method.append("javascript:");
                    method.append(methodName);
                    method.append("('");
                    method.append(escapedText);
                    method.append("');");
                    // The callback is skipped when the shared WebView has no view.
                    WebView webView = OOWebView.getInstance().getView();
                    if (webView != null) {
                        webView.loadUrl(method.toString());
                    }

                }
            });

            // onClick runs on the UI thread, where runOnUiThread runs a block at once, so the
            // callback URL is loaded before dismiss runs.
            this.close();

        } else if (v.getId() == R.id.close_button) {
            this.close();
        }
    }

    /**
     * ダイアログを破棄する。
     */
    public void close() {
        OOMainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dismiss is posted, so close can be called both from the JavaScript thread and
                // from listeners.
                dismiss();
            }
        });
    }

    /**
     * テキストボックス内のテキストが変更された場合の処理。
     *
     * @param editable
     *            テキストボックス内のテキスト。
     */
    @Override
    public void afterTextChanged(final Editable editable) {
        // Remaining count is the limit minus the full text length; for example, a limit of 20 with
        // 5 characters shows 15. Nothing happens when no limit is set.
        if (displayNumber != 0) {
            OOMainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    TextView numberView = findViewById(R.id.number);

                    int count = editable.toString().length();
                    int restCount = displayNumber - count;

                    numberView.setText(String.valueOf(restCount));
                }
            });
        }

    }

    /**
     * テキスト文字変更前の処理。
     *
     * @param s
     *            テキストボックス内の文字列
     * @param start
     *            文字変更開始位置
     * @param count
     *            置き換えられる文字数
     * @param after
     *            置き換え後の文字数
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    /**
     * テキストボックス内のテキストが変更された場合の処理。
     *
     * @param s
     *            テキストボックス内のテキスト。
     * @param start
     *            変更開始位置
     * @param before
     *            置き換えられた文字数
     * @param count
     *            新たに入力された文字数
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Here count is the number of characters inserted by this change, so a limit of 20 and a
        // 3-character paste shows 17; TextWatcher then calls afterTextChanged, which writes the
        // value based on the full length.
        if (displayNumber != 0) {
            OOMainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    TextView numberView = findViewById(R.id.number);

                    int restCount = displayNumber - count;

                    numberView.setText(String.valueOf(restCount));
                }
            });
        }
    }
}
