/*
 * 代替品: Playストアの課金サービス(In-app Billing v3)のインタフェース。
 * ここでは手に入らないため、OOAppBillingが呼ぶメソッドだけを持つ。
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 課金サービスのインタフェース。
 */
public interface IInAppBillingService extends IInterface {

    /**
     * アイテム購入画面を取得する。
     *
     * @param apiVersion
     *            APIバージョン
     * @param packageName
     *            呼び出し元のパッケージ名
     * @param sku
     *            アイテムID
     * @param type
     *            アイテムの種類
     * @param developerPayload
     *            購入データに添える文字列
     * @return RESPONSE_CODEとBUY_INTENTを持つBundle
     * @throws RemoteException
     *             サービスとの通信に失敗した場合
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * 所有しているアイテムの一覧を取得する。
     *
     * @param apiVersion
     *            APIバージョン
     * @param packageName
     *            呼び出し元のパッケージ名
     * @param type
     *            アイテムの種類
     * @param continuationToken
     *            継続トークン。最初はnull。
     * @return RESPONSE_CODEとINAPP_PURCHASE_DATA_LISTを持つBundle
     * @throws RemoteException
     *             サービスとの通信に失敗した場合
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * 購入済みアイテムを消費する。
     *
     * @param apiVersion
     *            APIバージョン
     * @param packageName
     *            呼び出し元のパッケージ名
     * @param purchaseToken
     *            購入トークン
     * @return 結果コード
     * @throws RemoteException
     *             サービスとの通信に失敗した場合
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * サービス側の実装の基底クラス。
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        /** インタフェースの識別子。 */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * このBinderをインタフェースとして登録する。
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Binderからインタフェースを取得する。
         *
         * @param obj
         *            接続したサービスのBinder
         * @return 同じプロセスのサービス。nullの場合やインタフェースを持たない場合はnull。
         */
        public static IInAppBillingService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        /**
         * Binderを返す。
         *
         * @return このBinder
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
