/*
 * Tests OOAppBilling against StandInBillingService, an in-process billing service that Robolectric
 * hands to the bindService call OOMainActivity makes in onCreate. The service starts out owning
 * nothing. Each test adds owned items with addPurchase, calls billing, and then checks the
 * service's holdings, the purchase-screen request the activity recorded, and the last javascript:
 * URL the page got.
 */
package net.mivofen.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;
import net.mivofen.common.billing.util.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * 課金サービスの代替品に接続した課金処理のテスト。
 */
@RunWith(RobolectricTestRunner.class)
public class OOAppBillingTest {
    /** 課金サービスの代替品。 */
    private StandInBillingService store;
    /** 起動したActivityのコントローラ。 */
    private ActivityController<OOMainActivity> controller;
    /** テスト対象。 */
    private final OOAppBilling billing = OOAppBilling.getInstance();

    /**
     * 代替品をbindServiceのインテントに登録してからOOMainActivityを起動する。
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        store = new StandInBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // Registered before the activity is built, because onCreate binds at once. The intent
        // matches the bind request in action and package, so Robolectric returns this service for
        // it.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        controller = Robolectric.buildActivity(OOMainActivity.class).setup();
        // Lets queued main-thread work run, such as delivery of the service connection, before a
        // test calls billing.
        ShadowLooper.idleMainLooper();
    }

    /**
     * ページに最後に渡したURLを取得する。
     *
     * @return 最後に読み込んだURL
     */
    private String lastUrl() {
        // Reads the WebView held by OOWebView, which the latest onCreate replaced, so it is this
        // test's page. Null means nothing was loaded.
        return Shadows.shadowOf(OOWebView.getInstance().getView()).getLastLoadedUrl();
    }

    /**
     * 最後に開いた購入画面の要求を取得する。
     *
     * @return 購入画面の要求。開いていなければnull。
     */
    private ShadowActivity.IntentSenderRequest lastPurchaseScreen() {
        return Shadows.shadowOf(controller.get()).getLastIntentSenderRequest();
    }

    /**
     * 起動すると代替品に接続し、破棄するとその接続を切る。
     *
     * @throws Exception
     *             購入データを作れない場合
     */
    @Test
    public void connectsOnStartAndUnbindsOnDestroy() throws Exception {
        // The first token issued is token-1, so getPurchases returns JSON with productId gem100,
        // purchaseToken token-1 and purchaseState 0. purchaseDataSendandJudge must consume it
        // through the bound service for holds to turn false.
        store.addPurchase("gem100", 0);
        assertTrue(billing.purchaseDataSendandJudge(
                store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)));
        assertFalse(store.holds("gem100"));

        ServiceConnection connection = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getBoundServiceConnections().get(0);
        // Destroying the activity runs onDestroy's unbindService, so the connection bound in setUp
        // must appear among the unbound ones.
        controller.destroy();
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(connection));
    }

    /**
     * 購入要求は代替品の購入画面をリクエストコード1001で開き、アイテムIDが空なら3を返して開かない。
     */
    @Test
    public void requestPurchaseOpensPurchaseScreen() {
        // Given an empty sku the stub would answer 5. The test expects the page to get
        // purchaseResult(3) and no screen to open.
        billing.requestPurchase("", 120, "player1");
        assertEquals("javascript:purchaseResult(3);", lastUrl());
        assertNull(lastPurchaseScreen());

        billing.requestPurchase("gem100", 120, "player1");
        ShadowActivity.IntentSenderRequest request = lastPurchaseScreen();
        assertEquals(OOAppBilling.REQUEST_CODE, request.requestCode);
        // The PendingIntent from the stub's BUY_INTENT is unwrapped to the Intent it saved, so the
        // test can check that the screen is for gem100.
        Intent screen = Shadows.shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent())
                .getSavedIntent();
        assertEquals(StandInBillingService.ACTION_PURCHASE, screen.getAction());
        assertEquals("gem100", screen.getStringExtra("productId"));
    }

    /**
     * 所有済みのアイテムは先に消費してから購入画面を開く。
     *
     * @throws Exception
     *             購入データを作れない場合
     */
    @Test
    public void alreadyOwnedItemIsConsumedBeforePurchase() throws Exception {
        store.addPurchase("gem100", 0);
        // The stub answers 7 to getBuyIntent while gem100 is held, so an opened screen shows the
        // item was consumed before the buy intent that opened it was fetched.
        billing.requestPurchase("gem100", 120, "player1");
        assertFalse(store.holds("gem100"));
        assertEquals(OOAppBilling.REQUEST_CODE, lastPurchaseScreen().requestCode);
    }

    /**
     * 購入画面のキャンセルと検証できない購入データは3を返し、購入情報を保存しない。
     */
    @Test
    public void purchaseScreenResultWithoutValidSignatureFails() {
        billing.requestPurchase("gem100", 120, "player1");
        ShadowActivity.IntentSenderRequest request = lastPurchaseScreen();
        Intent screen = Shadows.shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent())
                .getSavedIntent();
        Shadows.shadowOf(controller.get()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:purchaseResult(3);", lastUrl());

        // Seeds the stored purchase JSON so the test can see that it is not overwritten, and loads
        // about:blank so the next check sees a new purchaseResult URL rather than the one left by
        // the cancel.
        OOMainActivity.setPurchaseJson("earlier");
        OOWebView.getInstance().getView().loadUrl("about:blank");
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem100\"}")
                .putExtra(OOAppBilling.RESPONSE_INAPP_SIGNATURE, "c2lnbmF0dXJl");
        // The test treats this signature as one that fails verification, so billing must answer 3
        // and leave the stored JSON and signature alone.
        Shadows.shadowOf(controller.get()).receiveResult(screen, Activity.RESULT_OK, data);
        assertEquals("javascript:purchaseResult(3);", lastUrl());
        assertEquals("earlier", OOMainActivity.getPurchaseJson());
        assertNull(OOMainActivity.getPurchaseSignature());
    }

    /**
     * 自分の鍵の署名だけが検証に通り、改変、別の鍵、Base64でない鍵、空の入力は通らない。
     *
     * @throws Exception
     *             鍵や署名を作れない場合
     */
    @Test
    public void verifyPurchaseAcceptsOnlyItsOwnSignature() throws Exception {
        // A 1024-bit RSA pair is made on the spot so the test can sign data itself with the
        // private half. A second pair gives a well-formed key that did not sign.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gem100\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        // Replacing every 0 turns purchaseState 0 into 1, so the signed bytes differ.
        assertFalse(Security.verifyPurchase(publicKey, data.replace('0', '1'), signature));
        assertFalse(Security.verifyPurchase(otherKey, data, signature));
        // This string fails either Base64 decoding or X.509 key parsing, and Security catches
        // both, giving false.
        assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature));
        // Empty data and a null signature are turned away by the isEmpty check before any
        // decoding.
        assertFalse(Security.verifyPurchase(publicKey, "", signature));
        assertFalse(Security.verifyPurchase(publicKey, data, null));
    }

    /**
     * 結果を返さない消費は購入状態0のアイテムだけを消費し、ページに何も渡さない。
     *
     * @throws Exception
     *             購入データを作れない場合
     */
    @Test
    public void leftoversAreConsumedSilently() throws Exception {
        store.addPurchase("gem100", 0);
        store.addPurchase("gem500", 0);
        store.addPurchase("gem300", 1);
        // Only purchaseState 0 items are consumed: token-1 (gem100) and token-2 (gem500) go, while
        // token-3 (gem300, state 1) stays. A null lastUrl shows nothing was sent to the page.
        billing.consumePurchaseWithoutReturnResult();
        assertFalse(store.holds("gem100"));
        assertFalse(store.holds("gem500"));
        assertTrue(store.holds("gem300"));
        assertNull(lastUrl());
    }

    /**
     * 読めない購入データ、キー不足、所有していないトークンの消費は失敗を返す。
     */
    @Test
    public void purchaseDataSendandJudgeRejectsBadData() {
        // Covers three failure paths: text that is not JSON, JSON without purchaseToken, and a
        // token the stub does not hold, for which consumePurchase returns 8.
        assertFalse(billing.purchaseDataSendandJudge("not json"));
        assertFalse(billing.purchaseDataSendandJudge("{\"purchaseState\":0}"));
        assertFalse(billing.purchaseDataSendandJudge("{\"purchaseToken\":\"unknown\",\"purchaseState\":0}"));
    }

    /**
     * レシートは購入データをBase64で符号化してアプリ専用領域に保存する。
     *
     * @throws Exception
     *             レシートを読めない場合
     */
    @Test
    public void receiptIsSavedBase64Encoded() throws Exception {
        billing.writeBase64Receipt("{\"productId\":\"gem100\"}");
        // openFileInput reads the private file that writeBase64Receipt wrote under
        // RECEIPT_FILE_NAME. Base64.DEFAULT also decodes the NO_WRAP output.
        try (InputStream in = controller.get().openFileInput(OOBillingBase.RECEIPT_FILE_NAME)) {
            assertEquals("{\"productId\":\"gem100\"}",
                    new String(Base64.decode(in.readAllBytes(), Base64.DEFAULT), StandardCharsets.UTF_8));
        }
    }
}
