/*
 * Gives billing classes two shared steps: telling the page a purchase result by loading a
 * javascript: URL on the UI thread, and saving purchase data as Base64 in a private file named
 * "receipt". Both reach the running activity through OOMainActivity.getActivity, so onCreate must
 * have run first.
 */
package net.mivofen.common.billing;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;
import net.mivofen.common.utils.LogUtil;

/**
 * 課金処理の共通部分を持つ基底クラス。
 */
public abstract class OOBillingBase {
    /** ログ出力タグ。 */
    private static final String TAG = OOBillingBase.class.getSimpleName();
    /** レシートを保存するファイル名。 */
    static final String RECEIPT_FILE_NAME = "receipt";
    /** 決済可能かどうか(1:可能 0:不可)。 */
    private int canPayment = 0;

    /**
     * 決済可能かどうかを設定する。
     *
     * @param canPayment
     *            1:決済可能 0:決済不可
     */
    protected void setCanPayment(final int canPayment) {
        this.canPayment = canPayment;
    }

    /**
     * 購入結果をJS側に通知する。
     *
     * @param result
     *            結果コード(0:成功 1:通信エラー 3:購入失敗)
     */
    protected void purchaseResult(final int result) {
        // WebView calls belong on the UI thread, so the call is posted there. If no WebView has
        // been set yet, the result is dropped; for result 3 the page runs purchaseResult(3);.
        OOMainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = OOWebView.getInstance().getView();
                if (webView != null) {
                    webView.loadUrl("javascript:purchaseResult(" + result + ");");
                }
            }
        });
    }

    /**
     * 購入データをBase64で符号化してアプリ専用領域に保存する。
     *
     * @param purchaseData
     *            PurchaseData(JSON文字列)
     */
    protected void writeBase64Receipt(final String purchaseData) {
        try (FileOutputStream out = OOMainActivity.getActivity().openFileOutput(RECEIPT_FILE_NAME,
                Context.MODE_PRIVATE)) {
            // MODE_PRIVATE replaces any earlier receipt, and NO_WRAP keeps the Base64 on one line.
            // An IOException is only logged, so the caller is not told that saving failed.
            out.write(Base64.encode(purchaseData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        } catch (IOException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }
    }
}
