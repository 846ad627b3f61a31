/*
 * Shows the game page in a WebView with JavaScript on and an InputDialog exposed to it as
 * "InputDialog", gives that WebView to the OOWebView singleton, and ties the billing singleton's
 * service connection to this activity's life: it is bound in onCreate and unbound in onDestroy.
 * Results from the purchase screen come back through onActivityResult and reach billing only under
 * OOAppBilling.REQUEST_CODE. The current activity and the last purchase JSON and signature are
 * static, so other classes reach them through static methods, and they outlive an instance until
 * overwritten or cleared.
 */
package net.mivofen.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import net.mivofen.common.billing.OOAppBilling;
import net.mivofen.common.jsinterface.InputDialog;

/**
 * ゲーム画面のWebViewを表示する起動Activity。
 */
public class OOMainActivity extends Activity {
    /** 起動中のActivity。 */
    private static OOMainActivity activity = null;
    /** 最後に検証された購入データ(JSON文字列)。 */
    private static String purchaseJson = null;
    /** 最後に検証された購入データの署名。 */
    private static String purchaseSignature = null;

    /**
     * 起動中のActivityを取得する。
     *
     * @return 起動中のActivity
     */
    public static OOMainActivity getActivity() {
        return activity;
    }

    /**
     * WebViewを作成して表示し、課金サービスに接続する。
     *
     * @param savedInstanceState
     *            保存された状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because billing code reaches the activity through getActivity,
        // for example to post to the UI thread or to open files. Only onCreate assigns it and
        // nothing resets it to null, so after onDestroy it still points at the destroyed instance.
        activity = this;

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        OOWebView.getInstance().setView(webView);
        webView.addJavascriptInterface(new InputDialog(this), "InputDialog");
        setContentView(webView);

        OOAppBilling.getInstance().bindService();
    }

    /**
     * 購入画面の結果を課金処理に渡す。
     *
     * @param requestCode
     *            リクエストコード
     * @param resultCode
     *            結果コード
     * @param data
     *            購入データ等
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored here, so only the purchase screen's result reaches
        // billing.
        if (requestCode == OOAppBilling.REQUEST_CODE) {
            OOAppBilling.getInstance().handleActivityResult(resultCode, data);
        }
    }

    /**
     * 課金サービスとの接続を切る。
     */
    @Override
    protected void onDestroy() {
        OOAppBilling.getInstance().unbindService();
        super.onDestroy();
    }

    /**
     * 保持している購入情報を破棄する。
     */
    public static void clearPurchaseInfo() {
        purchaseJson = null;
        purchaseSignature = null;
    }

    /**
     * 購入データを取得する。
     *
     * @return 最後に検証された購入データ(JSON文字列)
     */
    public static String getPurchaseJson() {
        return purchaseJson;
    }

    /**
     * 購入データを保持する。
     *
     * @param json
     *            購入データ(JSON文字列)
     */
    public static void setPurchaseJson(final String json) {
        purchaseJson = json;
    }

    /**
     * 購入データの署名を取得する。
     *
     * @return 最後に検証された購入データの署名
     */
    public static String getPurchaseSignature() {
        return purchaseSignature;
    }

    /**
     * 購入データの署名を保持する。
     *
     * @param signature
     *            購入データの署名
     */
    public static void setPurchaseSignature(final String signature) {
        purchaseSignature = signature;
    }
}
