/*
 * 代替品: Playストアの課金サービス。ストアも決済もここにはないため、所有アイテムを自分で持つ。
 * 最初は何も所有しておらず(未払い)、所有アイテムを加えられるのはテスト自身のaddPurchaseだけ。
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有アイテムを自分で持つ課金サービスの代替品。
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    /** 購入画面を開くアクション。 */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    /** 結果コード: 成功。 */
    private static final int RESULT_OK = 0;
    /** 結果コード: 開発者の誤り。 */
    private static final int RESULT_DEVELOPER_ERROR = 5;
    /** 結果コード: 所有済み。 */
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    /** 結果コード: 所有していない。 */
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    /** 購入画面のPendingIntentを作るコンテキスト。 */
    private final Context context;
    /** 購入トークンごとの所有アイテム。 */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    /** これまでに発行した購入トークンの数。 */
    private int issuedTokens = 0;

    /**
     * コンストラクタ。
     *
     * @param context
     *            購入画面のPendingIntentを作るコンテキスト
     */
    public StandInBillingService(final Context context) {
        super();
        this.context = context;
    }

    /**
     * 所有アイテムを加える。テストだけが呼ぶ。
     *
     * @param productId
     *            アイテムID
     * @param purchaseState
     *            購入状態(0:購入済み 1:キャンセル 2:返金)
     * @return 発行した購入トークン
     * @throws JSONException
     *             購入データを作れない場合
     */
    public String addPurchase(final String productId, final int purchaseState) throws JSONException {
        issuedTokens++;
        String token = "token-" + issuedTokens;
        purchases.put(token, new JSONObject().put("productId", productId).put("purchaseToken", token)
                .put("purchaseState", purchaseState));
        return token;
    }

    /**
     * アイテムを所有しているかを返す。
     *
     * @param productId
     *            アイテムID
     * @return True:所有している
     */
    public boolean holds(final String productId) {
        for (JSONObject purchase : purchases.values()) {
            if (productId.equals(purchase.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    /** 空のIDには5、所有済みには7、それ以外には0と購入画面を返す。 */
    @Override
    public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type,
            final String developerPayload) {
        // Ignores developerPayload, which the Play service carries into the purchase data.
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        } else if (holds(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("productId", sku);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    /** 所有アイテムすべての購入データを一度に返す。 */
    @Override
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type,
            final String continuationToken) {
        // Ignores type and continuationToken and returns every held item at once, with no
        // INAPP_DATA_SIGNATURE_LIST. The Play service, by contrast, filters by type, may page with
        // a continuation token and sends a signature for each item.
        ArrayList<String> dataList = new ArrayList<>();
        for (JSONObject purchase : purchases.values()) {
            dataList.add(purchase.toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        return bundle;
    }

    /** トークンのアイテムを手放して0を返す。所有していなければ8を返す。 */
    @Override
    public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken) {
        if (purchases.remove(purchaseToken) == null) {
            return RESULT_ITEM_NOT_OWNED;
        }
        return RESULT_OK;
    }
}
