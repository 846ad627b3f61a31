package net.mivofen.common.utils;

import android.util.Log;

/**
 * メソッド名付きでログを出力するクラス。
 */
public final class LogUtil {

    /**
     * インスタンス生成不可。
     */
    private LogUtil() {
    }

    /**
     * 呼び出し元のメソッド名を取得する。
     *
     * @return 呼び出し元のメソッド名
     */
    public static String getMethodName() {
        // 0番目はこのメソッド自身、1番目が呼び出し元。
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    /**
     * デバッグログを出力する。
     *
     * @param tag
     *            ログ出力タグ
     * @param methodName
     *            メソッド名
     * @param message
     *            メッセージ
     */
    public static void d(final String tag, final String methodName, final String message) {
        Log.d(tag, methodName + ": " + message);
    }

    /**
     * 例外をデバッグログに出力する。
     *
     * @param tag
     *            ログ出力タグ
     * @param methodName
     *            メソッド名
     * @param tr
     *            例外
     */
    public static void d(final String tag, final String methodName, final Throwable tr) {
        Log.d(tag, methodName, tr);
    }

    /**
     * 例外をエラーログに出力する。
     *
     * @param tag
     *            ログ出力タグ
     * @param methodName
     *            メソッド名
     * @param tr
     *            例外
     */
    public static void e(final String tag, final String methodName, final Throwable tr) {
        Log.e(tag, methodName, tr);
    }
}
