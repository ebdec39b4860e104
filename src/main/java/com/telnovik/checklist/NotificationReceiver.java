/*
 * Handles two kinds of broadcasts. For the app's show-notification action, it reads the extras and
 * passes them to NotificationHelper.showNotification. For device boot actions, it makes
 * NotificationHelper reschedule all reminders. A broadcast with no action, or with any other
 * action, does nothing.
 */
package com.telnovik.checklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 本地通知广播接收器 - 处理通知触发
 */
public final class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";
    public static final String ACTION_SHOW_NOTIFICATION = "com.telnovik.checklist.SHOW_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received broadcast: " + intent.getAction());

        String action = intent.getAction();
        // Returns early on a null action, because a switch on a null String throws a
        // NullPointerException.
        if (action == null) return;

        switch (action) {
            case ACTION_SHOW_NOTIFICATION:
                // 接收准备时间提醒参数
                long checklistId = intent.getLongExtra("checklistId", -1);
                int slot = intent.getIntExtra("slot", 0);
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");

                // A missing title or message is replaced by a fixed default text, so
                // showNotification never receives null text.
                if (title == null) title = "行动准备提醒";
                if (message == null) message = "请检查您的行动准备事项";

                Log.i(TAG, "Showing notification for checklist: " + checklistId 
                        + ", slot: " + slot + ", title: " + title);

                NotificationHelper.INSTANCE.showNotification(
                        context, title, message, checklistId, slot
                );
                break;

            // The standard boot action and two quick-boot variants share this branch by falling
            // through.
            case Intent.ACTION_BOOT_COMPLETED:
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
                // 设备重启后重新调度所有提醒
                Log.i(TAG, "Device boot completed, rescheduling notifications");
                NotificationHelper.INSTANCE.rescheduleAllNotifications(context);
                break;
        }
    }
}
