/*
 * Starts OOMainActivity under Robolectric and drives the InputDialog that the page sees, checking
 * its labels, its length limit, the escaping of the text sent back to the page, and that closing
 * it sends nothing. One test also checks LogUtil's caller name. Each test gets a fresh activity
 * and WebView from setUp, and UI-thread work is flushed with idleMainLooper before the WebView's
 * last loaded URL is read.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import net.mivofen.common.jsinterface.InputDialog;
import net.mivofen.common.utils.LogUtil;
import net.mivofen.mivofen_native_2d_lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * 起動とコメント入力ダイアログのテスト。
 */
@RunWith(RobolectricTestRunner.class)
public class OOMainActivityTest {
    /** 起動したActivity。 */
    private OOMainActivity activity;
    /** Activityが表示するWebView。 */
    private WebView webView;
    /** ページから見たダイアログ。 */
    private InputDialog dialog;

    /**
     * OOMainActivityを起動し、ページと同じくInputDialogを取り出す。
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(OOMainActivity.class).setup().get();
        webView = (WebView) Shadows.shadowOf(activity).getContentView();
        // Taken from the WebView's registered JavaScript interfaces under the same name the page
        // uses, so the test works on the very object the page would call.
        dialog = (InputDialog) Shadows.shadowOf(webView).getJavascriptInterface("InputDialog");
    }

    /**
     * ダイアログ内のTextViewの文字列を取得する。
     *
     * @param id
     *            ビューのID
     * @return 表示している文字列
     */
    private String textOf(final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * OKボタンを押し、UIスレッドの処理を終える。
     */
    private void clickOk() {
        dialog.findViewById(R.id.positive_button).performClick();
        // The text may be sent to the page from a task posted to the UI thread, so the queue is
        // run before callers read the last loaded URL.
        ShadowLooper.idleMainLooper();
    }

    /**
     * 起動するとWebViewを表示し、InputDialogを登録し、課金サービスへの接続を求める。
     */
    @Test
    public void startShowsWebViewWithInputDialogAndBindsBilling() {
        assertSame(activity, OOMainActivity.getActivity());
        assertSame(webView, OOWebView.getInstance().getView());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(dialog);
        // The bind request that onCreate makes shows up as the next started service, carrying the
        // Play billing service's action and package.
        Intent bind = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
        assertEquals("com.android.vending", bind.getPackage());
    }

    /**
     * 文字数を指定すると残り文字数、ヒント、入力制限が働き、OKでエスケープした文字列を指定のメソッドに渡す。
     */
    @Test
    public void commentWithCountShowsRestAndSendsEscapedText() {
        dialog.show("ひとこと", 20, "Send", "onComment");
        assertTrue(dialog.isShowing());
        assertEquals("ひとこと", textOf(R.id.title));
        assertEquals("20", textOf(R.id.number));
        assertEquals("Send", textOf(R.id.positive_button));
        EditText editText = dialog.findViewById(R.id.edittext);
        assertEquals(activity.getString(R.string.input_dialog_hint_post) + 20
                + activity.getString(R.string.input_dialog_hint_char_within), editText.getHint().toString());

        // 25 letters are set but only 20 remain, so a count of 20 also caps the text length.
        editText.setText("abcdefghijklmnopqrstuvwxy");
        assertEquals(20, editText.length());

        editText.setText("a\\b'");
        editText.append("\n\rc");
        // The text is a, backslash, b, quote, newline, carriage return and c, which is 7
        // characters, so 20 - 7 = 13 remain.
        assertEquals("13", textOf(R.id.number));

        clickOk();
        // Without the Java escapes, the URL is javascript:onComment('a\\b\'\n\rc'); in which the
        // backslash, quote, newline and carriage return each became a two-character escape inside
        // the single-quoted argument.
        assertEquals("javascript:onComment('a\\\\b\\'\\n\\rc');", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    /**
     * 文字数0では残り文字数を隠し、ヒントも制限もなく、既定のボタン名でgetCommentに渡す。
     */
    @Test
    public void commentWithoutCountUsesDefaults() {
        dialog.show("ひとこと", 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.rest).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.number).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.character).getVisibility());
        assertEquals(activity.getString(R.string.input_dialog_ok), textOf(R.id.positive_button));
        EditText editText = dialog.findViewById(R.id.edittext);
        assertNull(editText.getHint());

        // With no count, the 25-letter text is not cut, and the page method falls back to
        // getComment.
        editText.setText("abcdefghijklmnopqrstuvwxy");
        clickOk();
        assertEquals("javascript:getComment('abcdefghijklmnopqrstuvwxy');",
                Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * 閉じるボタンと戻るキーはダイアログを閉じ、ページに何も渡さない。
     */
    @Test
    public void closeButtonAndBackKeyDismissWithoutSending() {
        dialog.show("ひとこと", 20);
        dialog.findViewById(R.id.close_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        dialog.show("ひとこと", 20);
        // Only an ACTION_DOWN back key is sent, and the test expects that alone to close the
        // dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Still null, because nothing has been loaded since setUp built this WebView, so neither
        // way of closing sent any text.
        assertNull(Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * ログに出すメソッド名は呼び出し元のものになる。
     */
    @Test
    public void logUtilNamesTheCallingMethod() {
        // Index 1 of the stack trace is the caller, so the name is this test method's.
        assertEquals("logUtilNamesTheCallingMethod", LogUtil.getMethodName());
    }
}
