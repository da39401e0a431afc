/*
 * Fixed notification ids for reminders; the activities pass reminderId to
 * NotificationManager.cancel.
 */
package com.zenrivio.android.familyprotection.policy.model;

/**
 * Identifiers for the Family Protection reminder notifications
 *
 */
public enum ReminderId {
    ACTIVATION_REMINDER_ID(1),
    EXPIRATION_REMINDER_ID(2),  
    FOREGROUND_SERVICE_REMINDER_ID(3),  
    ALL_ACCESS_PRODUCTS_REMINDER_ID(4);
    
    public int reminderId;
    ReminderId(int reminderId) {
        this.reminderId = reminderId;        
    }
}
