/*
 * Lists the kinds of change passed to INotifiable.notify.
 */
package com.miroro.axon;

public enum NotificationType
{
    ERROR, RESET, FAIL_OVER, PARTIAL_FAILURE, PRIMARY
}
