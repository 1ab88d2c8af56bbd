/*
 * Opens screens inside the app by mapping each DecisionPage constant to an Activity class and
 * starting it with an explicit Intent. The short toPage and toPageForResult overloads pass a null
 * Bundle to the full versions. The full versions attach extras only when they are non-null. The
 * for-result variants take an Activity because only an Activity receives the result tagged with
 * requestCode. Adding a screen means adding an enum constant with its Activity class, and every
 * caller can then reach it.
 */
package com.cyvanex.tinydecisions.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.cyvanex.tinydecisions.activity.DecisionDetailActivity;
import com.cyvanex.tinydecisions.activity.DecisionListActivity;
import com.cyvanex.tinydecisions.activity.DecisionTemplateActivity;
import com.cyvanex.tinydecisions.activity.InAppBillActivity;
import com.cyvanex.tinydecisions.activity.MainActivity;
import com.cyvanex.tinydecisions.activity.SettingsActivity;

/**
 * 决定，Decision的缩写，现有页面有：
 * {@link DecisionPage#HOME}，{@link DecisionPage#LIST}，{@link DecisionPage#DETAIL}，{@link DecisionPage#PURCHASE}，{@link DecisionPage#SETTINGS}，{@link DecisionPage#TEMPLATES}
 * <p>
 * 如有新增页面，在{@link DecisionPage}中添加枚举，指定对应的Activity
 */
public class DecisionRouter {

    /**
     * @param context 启动Activity的Context实例
     * @param page    跳转的{@link DecisionPage}（要跳转的Activity）
     */
    public static void toPage(@NonNull Context context, DecisionPage page) {
        toPage(context, page, null);
    }


    /**
     * @param context 启动Activity的Context实例
     * @param page    跳转的{@link DecisionPage}（要跳转的Activity）
     * @param extras  跳转时需要传递的参数
     */
    public static void toPage(@NonNull Context context, DecisionPage page, Bundle extras) {
        Intent intent = new Intent(context, page.getActivity());
        // Limits the Intent to the caller's own package, on top of the explicit Activity class
        // already set.
        intent.setPackage(context.getPackageName());

        // A null Bundle is skipped, so callers with nothing to pass may hand in null, as the short
        // overload does.
        if (extras != null) {
            intent.putExtras(extras);
        }

        context.startActivity(intent);
    }

    /**
     * @param context     启动Activity的实例
     * @param page        跳转的{@link DecisionPage}（要跳转的Activity）
     * @param requestCode 回调时的标识
     */
    public static void toPageForResult(@NonNull Activity context, DecisionPage page, int requestCode) {
        toPageForResult(context, page, requestCode, null);
    }

    /**
     * @param context     启动Activity的实例
     * @param page        要跳转的{@link DecisionPage}（要跳转的界面）
     * @param requestCode 调用startActivityForResult时用于标识不同请求
     * @param extras      跳转时需要传递的参数
     */
    public static void toPageForResult(@NonNull Activity context, DecisionPage page, int requestCode, Bundle extras) {
        Intent intent = new Intent(context, page.getActivity());
        intent.setPackage(context.getPackageName());

        if (extras != null) {
            intent.putExtras(extras);
        }

        // The result comes back to this Activity's onActivityResult, tagged with the same
        // requestCode, so each request needs a distinct code.
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 可跳转的页面，每个枚举值对应一个Activity
     */
    public enum DecisionPage {
        HOME(MainActivity.class),
        LIST(DecisionListActivity.class),
        DETAIL(DecisionDetailActivity.class),
        PURCHASE(InAppBillActivity.class),
        SETTINGS(SettingsActivity.class),
        TEMPLATES(DecisionTemplateActivity.class);

        /**
         * Activity class for this constant; it is set once by the constructor and read through
         * getActivity() when the Intent is built.
         */
        Class activityClass;

        DecisionPage(Class activityClass) {
            this.activityClass = activityClass;
        }

        public Class getActivity() {
            return activityClass;
        }
    }

}
