/*
 * Holds the one WebView that OOMainActivity creates, so billing code can send JavaScript to the
 * page. setView is package-private, so only code in this package can replace the view, and getView
 * returns null until it is set.
 */
package net.mivofen.common;

import android.webkit.WebView;

/**
 * ゲーム画面を表示するWebViewを保持するクラス。
 */
public final class OOWebView {
    /** シングルトンのインスタンス。 */
    private static final OOWebView instance = new OOWebView();
    /** 保持しているWebView。 */
    private WebView view = null;

    /**
     * インスタンス生成不可。
     */
    private OOWebView() {
    }

    /**
     * インスタンスを取得する。
     *
     * @return シングルトンのインスタンス
     */
    public static OOWebView getInstance() {
        return instance;
    }

    /**
     * WebViewを取得する。
     *
     * @return OOMainActivityから渡されたWebView。渡される前はnull。
     */
    public WebView getView() {
        return view;
    }

    /**
     * WebViewを設定する。
     *
     * @param view
     *            ゲーム画面を表示するWebView
     */
    void setView(final WebView view) {
        this.view = view;
    }
}
