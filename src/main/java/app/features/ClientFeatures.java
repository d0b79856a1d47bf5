/*
 * Defines shared Feature constants, each built from a name string and a long, and groups them into
 * arrays that hold the same instances as the single fields.
 */
package app.features;

import common.Feature;

public abstract class ClientFeatures {
    public static final Feature clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature clientNotificationTelemetry = new Feature("CLIENT_NOTIFICATION_TELEMETRY", 1L);
    /**
     * Only the array reference is final, so its elements can still be reassigned by any caller.
     */
    public static final Feature[] telemetryFeatures = {clientTelemetry, clientNotificationTelemetry};

    public static final Feature moduleInstall = new Feature("moduleinstall", 7L);
    public static final Feature[] moduleInstallFeatures = {moduleInstall};
}
