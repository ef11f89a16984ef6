package com.elnovik.tasks;

/**
 * Holder of the notification data type kept by DataManager. Nothing in the app loads that data
 * (LocaleManager.getNotificationsURL has no caller), so there is no task body here.
 */
public class GetNotificationDataTask {

    /**
     * Notification data as kept by DataManager.storeNotificationData.
     */
    public static class NotificationsResponse {
    }
}
