/*
 * Connects to the Play in-app billing service (API version 3) through one shared instance and runs
 * purchases through it. bindService must run first, because its connection callback fills
 * billingService, which requestPurchase, both consume loops and purchaseDataSendandJudge call.
 * requestPurchase opens the purchase screen under REQUEST_CODE; when the service says the item is
 * already owned, it consumes owned items and asks again. The screen's outcome comes back through
 * handleActivityResult, which verifies the signature, stores the receipt and purchase data on the
 * main activity and reports through purchaseResult. The price given to requestPurchase stays in a
 * field until that result arrives.
 */
package net.mivofen.common.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import it.partytrack.sdk.Track;

import java.util.List;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.billing.util.Security;
import net.mivofen.common.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BillingServiceへの接続を制御するクラス。
 */
public class OOAppBilling extends OOBillingBase {
    /** ログ出力タグ。 */
    private static final String TAG = OOAppBilling.class.getSimpleName();
    /** APIバージョン。 */
    private static final int API_VERSION = 3;
    /** in-appBillingバインド時インテント。 */
    private static final String INTENT_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /** 購入画面呼び出し時のリクエストコード。 */
    public static final int REQUEST_CODE = 1001;
    /** 署名検証用の公開鍵。 */
    private static final String BASE64_ENCODED_PUBLICKEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /** 購入結果取得のパラメータのキー。 */
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /** シングルトンのインスタンス。 */
    private static final OOAppBilling instance = new OOAppBilling();
    /** アイテム購入画面取得のパラメータ。 */
    private static final String KEY_BUY_INTENT = "BUY_INTENT";
    /** すべてのアイテム取得のパラメータ。 */
    private static final String KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /** 購入データ取得のパラメータ。 */
    private static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /** アイテム一覧取得の継続トークンのパラメータ。 */
    private static final String KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /** 接続中の課金サービス。 */
    private IInAppBillingService billingService = null;
    /** サービスとのコネクション。 */
    private ServiceConnection serviceConnection = null;
    /** 現在購入しようとしているアイテムの料金。 */
    private int price;

    /**
     * インスタンス生成不可。
     */
    private OOAppBilling() {
        super();
    }

    /**
     * インスタンスを取得する。
     *
     * @return シングルトンのインスタンス
     */
    public static OOAppBilling getInstance() {
        return instance;
    }

    /**
     * サービス接続メソッド。
     */
    public void bindService() {
        // A new connection object replaces the previous one on each call, so unbindService
        // releases only the connection made by the latest bindService.
        serviceConnection = new ServiceConnection() {

            /* サービスへの接続が確立したときの処理 */
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // This callback runs after bindService has returned, not during it, so
                // billingService stays null until the system delivers it.
                billingService = IInAppBillingService.Stub.asInterface(service);
            }

            /* サービスとの切断が起きたときの処理 */
            public void onServiceDisconnected(final ComponentName name) {
                // Cleared when the connection drops; it is set again only when the system calls
                // onServiceConnected once more.
                billingService = null;
            }
        };

        try {
            Intent serviceIntent = new Intent(INTENT_ACTION);
            // Restricts the bind action to the Play Store package, so only that package's service
            // can answer the bind.
            serviceIntent.setPackage("com.android.vending");
            // A true result means the bind request was accepted; the service object itself arrives
            // later in onServiceConnected.
            boolean billingServiceIsBinded = OOMainActivity.getActivity().bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            // バインドに成功した場合のみ決済可能とする。
            if (billingServiceIsBinded) {
                setCanPayment(1);
                LogUtil.d(TAG, LogUtil.getMethodName(), "billingService bind success");
            } else {
                LogUtil.d(TAG, LogUtil.getMethodName(), "Could not bind to the MarketBillingService.");
            }
        } catch (SecurityException ex) {
            // A SecurityException from the bind is logged, and setCanPayment is not called.
            LogUtil.e(TAG, LogUtil.getMethodName(), ex);
        }
    }

    /**
     * サービスとの接続を切りたいときに呼び出せる。
     */
    public void unbindService() {
        if (serviceConnection != null) {
            // Unbinds only when bindService has built a connection; serviceConnection is not reset
            // afterwards and still refers to the same object.
            OOMainActivity.getActivity().unbindService(serviceConnection);
        }
    }

    /**
     * 指定のアイテムIDでプロダクトを購入する。
     *
     * @param productId
     *            アイテムID
     * @param price
     *            料金
     * @param playerId
     *            プレーヤID
     */
    public void requestPurchase(final String productId, final int price, final String playerId) {
        // Kept for handleActivityResult, which reports it once the purchase screen returns; each
        // later requestPurchase overwrites it.
        this.price = price;
        Bundle buyIntentBundle = null;
        // playerId is passed to getBuyIntent as the developer payload; a RemoteException ends the
        // call with purchaseResult(1).
        try {
            // アイテム購入画面を取得
            buyIntentBundle = billingService.getBuyIntent(API_VERSION, OOMainActivity.getActivity().getPackageName(),
                    productId, "inapp", playerId);
        } catch (RemoteException e) {
            purchaseResult(1);
            return;
        }

        // Code 0 means the buy intent is ready and 7 means the item is already owned; any other
        // code reports purchaseResult(3).
        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

        if (responseCode == 0) {
            // ユーザに購入画面を表示
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(KEY_BUY_INTENT);
            try {
                // The screen's result returns to the main activity under REQUEST_CODE;
                // handleActivityResult takes that result's resultCode and Intent.
                OOMainActivity.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE,
                        new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                purchaseResult(1);
            }
        } else if (responseCode == 7) {
            // 未消費のアイテムがあるため、まず消費する。
            consumeAlreadyOwnedItems();
            // 消費後処理を呼び出す。
            requestPurchase(productId, price, playerId);
        } else {
            // 購入画面の取得に失敗した場合。
            purchaseResult(3);
        }
    }

    /**
     * 未消費のアイテムを消費する。
     */
    private void consumeAlreadyOwnedItems() {
        try {
            // A null token asks for the first page, and each response's INAPP_CONTINUATION_TOKEN
            // asks for the next; the loop ends when a page comes back without a token.
            String continuationToken = null;
            do {
                // 消費すべきアイテム一覧を取得
                Bundle ownedItems = billingService.getPurchases(API_VERSION,
                        OOMainActivity.getActivity().getPackageName(), "inapp", continuationToken);
                int response = ownedItems.getInt("RESPONSE_CODE");

                // アイテム取得に成功した場合
                if (response == 0) {
                    // 消費するアイテムと最後のアイテムかどうかのキーを取得
                    List<String> purchaseDataList = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST);
                    continuationToken = ownedItems.getString(KEY_INAPP_CONTINUATION_TOKEN);

                    // 未消費アイテムを消費
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        String purchaseData = purchaseDataList.get(i);
                        // The boolean from purchaseDataSendandJudge is not checked, so a failed
                        // consume does not stop the remaining items.
                        purchaseDataSendandJudge(purchaseData);
                    }
                } else {
                    // 未消費アイテム取得に失敗
                    purchaseResult(1);
                }
            } while (continuationToken != null);
        } catch (RemoteException ex) {
            // A RemoteException on any page stops the paging and reports purchaseResult(1).
            purchaseResult(1);
        }
    }

    /**
     * 結果を返さず、未消費のアイテムを消費する。
     */
    public void consumePurchaseWithoutReturnResult() {
        try {
            // Pages in the same way as consumeAlreadyOwnedItems, but a failed page or a
            // RemoteException is ignored, and purchaseResult is not called anywhere on this path.
            String continuationToken = null;
            do {
                // 消費すべきアイテム一覧を取得
                Bundle ownedItems = billingService.getPurchases(API_VERSION,
                        OOMainActivity.getActivity().getPackageName(), "inapp", continuationToken);
                int response = ownedItems.getInt("RESPONSE_CODE");

                // アイテム取得に成功した場合
                if (response == 0) {
                    // 消費するアイテムと最後のアイテムかどうかのキーを取得
                    List<String> purchaseDataList = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST);
                    continuationToken = ownedItems.getString(KEY_INAPP_CONTINUATION_TOKEN);

                    // 未消費アイテムを消費
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        String purchaseData = purchaseDataList.get(i);
                        purchaseDataSendandJudge(purchaseData);
                    }
                }
            } while (continuationToken != null);
        } catch (RemoteException ex) {
        }
    }

    /**
     * 購入済みアイテムを消費する。
     *
     * @param purchaseData
     *            PurchaseData(JSON文字列)
     * @return True:消費に成功 False:消費に失敗（購入データが不正 or サービスとの通信に失敗した）
     */
    protected boolean purchaseDataSendandJudge(final String purchaseData) {
        // Returns true only when the data parses, purchaseState is 0 (purchased) and
        // consumePurchase answers 0; any other state, a missing field or a service error gives
        // false.
        boolean isSendandJudge = false;

        JSONObject jsonObject;
        try {
            jsonObject = purchaseDataToJson(purchaseData);
            if (jsonObject != null) {
                // getString and getInt throw JSONException when the key is absent, and the catch
                // below turns that into false.
                String token = jsonObject.getString("purchaseToken");
                int purchasestate = jsonObject.getInt("purchaseState");
                LogUtil.d(TAG, "purchaseDataSendandJudge:", "purchaseState");
                if (purchasestate == 0) {
                    // Consumption goes by purchase token, not by product id; once consumed, the
                    // item can be bought again.
                    int response = billingService.consumePurchase(API_VERSION,
                            OOMainActivity.getActivity().getPackageName(), token);
                    LogUtil.d(TAG, "consumePurchase", "response: " + response);
                    if (response == 0) {
                        isSendandJudge = true;
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        } catch (RemoteException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }

        return isSendandJudge;
    }

    /**
     * アイテム購入画面の結果を処理する。
     *
     * @param resultCode
     *            ユーザの購入処理の結果受け取り
     * @param data
     *            購入データ等
     */
    public void handleActivityResult(final int resultCode, final Intent data) {
        // Any result other than RESULT_OK, including the user backing out, reports
        // purchaseResult(3).
        if (resultCode == Activity.RESULT_OK) {
            // A missing RESPONSE_CODE extra defaults to 0 and counts as success; a non-zero code
            // returns without calling purchaseResult.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (responseCode == 0) {

                // 購入データ取得
                String purchaseData = data.getStringExtra(KEY_INAPP_PURCHASE_DATA);
                String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

                // 正当性検証
                boolean verified = Security.verifyPurchase(BASE64_ENCODED_PUBLICKEY, purchaseData, dataSignature);
                // verifyPurchase checks dataSignature against purchaseData with
                // BASE64_ENCODED_PUBLICKEY; a false result reports purchaseResult(3) and saves
                // nothing.
                if (!verified) {
                    // 署名が一致しない場合は無効(改竄されている)
                    purchaseResult(3);
                } else {
                    // 正常時、レシートを保存
                    writeBase64Receipt(purchaseData);
                    // productId is read from the verified JSON and sent to Track.payment with the
                    // price kept by requestPurchase, the currency code TWD and a quantity of 1; a
                    // parse failure is only logged, and the purchase still counts as successful.
                    try {
                        JSONObject purchaseJson = new JSONObject(purchaseData);
                        Track.payment(purchaseJson.getString("productId"), price, "TWD", 1);
                    } catch (JSONException ex) {
                        LogUtil.d(TAG, LogUtil.getMethodName(), ex);
                    }
                    // Earlier purchase info is cleared before the new JSON and signature are
                    // stored, and only then does purchaseResult(0) report success.
                    OOMainActivity.clearPurchaseInfo();
                    OOMainActivity.setPurchaseJson(purchaseData);
                    OOMainActivity.setPurchaseSignature(dataSignature);

                    purchaseResult(0);
                }

            }

        } else {
            purchaseResult(3);
        }

    }

    /**
     * 購入結果文字列をJSONObjectに変換する。
     *
     * @param purchaseData
     *            PurchaseData(JSON文字列)
     * @return JSONObjectに変換された購入結果。変換に失敗した場合はnull。
     */
    private JSONObject purchaseDataToJson(final String purchaseData) {
        // Returns null instead of throwing on malformed JSON, so callers test the result for null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(purchaseData);
        } catch (JSONException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
        }
        return jsonObject;
    }
}
