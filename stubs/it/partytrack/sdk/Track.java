/*
 * 代替品: Partytrack広告計測SDK。どのレジストリにもないため、計測を送らずに記録だけする。
 */
package it.partytrack.sdk;

import android.util.Log;

/**
 * 計測イベントを記録するクラス。
 */
public final class Track {
    /** ログ出力タグ。 */
    private static final String TAG = "Partytrack";

    /**
     * インスタンス生成不可。
     */
    private Track() {
    }

    /**
     * 課金イベントを記録する。
     *
     * @param itemName
     *            アイテム名
     * @param itemPrice
     *            料金
     * @param currency
     *            通貨コード
     * @param itemNum
     *            個数
     */
    public static void payment(final String itemName, final int itemPrice, final String currency,
            final int itemNum) {
        Log.i(TAG, "payment: " + itemName + " " + itemPrice + " " + currency + " x" + itemNum);
    }
}
