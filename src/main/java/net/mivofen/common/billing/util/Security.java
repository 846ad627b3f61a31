/*
 * Checks that purchase data was signed with the private key matching a Base64 X.509 RSA public
 * key, using SHA1withRSA over the data's UTF-8 bytes. Every failure, from empty input to an
 * unreadable key or signature, gives false instead of an exception.
 */
package net.mivofen.common.billing.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import net.mivofen.common.utils.LogUtil;

/**
 * 購入データの署名を検証するクラス。
 */
public final class Security {
    /** ログ出力タグ。 */
    private static final String TAG = Security.class.getSimpleName();
    /** 公開鍵の方式。 */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /** 署名の方式。 */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * インスタンス生成不可。
     */
    private Security() {
    }

    /**
     * 購入データが公開鍵に対応する秘密鍵で署名されているかを検証する。
     *
     * @param base64PublicKey
     *            Base64で符号化されたX.509形式の公開鍵
     * @param signedData
     *            署名された購入データ
     * @param signature
     *            Base64で符号化された署名
     * @return True:署名が一致 False:入力が空、鍵や署名が復号できない、または署名が一致しない
     */
    public static boolean verifyPurchase(final String base64PublicKey, final String signedData,
            final String signature) {
        // TextUtils.isEmpty is true for null as well as for "", so a null or empty key, data or
        // signature gives false before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature must cover exactly these UTF-8 bytes. Changing one character, as the
            // test's switch of purchaseState 0 to 1 does, makes verify return false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            LogUtil.e(TAG, LogUtil.getMethodName(), e);
            return false;
        }
    }
}
