/*
 * Reports whether a subscription is present in a static list of subscription strings, which is
 * filled from outside this class.
 */
package com.bravilin.models.common;

import java.util.List;

public class ApplicationSubscription {
    public static List<String> applicationSubscriptions;

    /**
     * Maps each enum value to one fixed string and checks list membership. The list must be set
     * before calling, and a null argument throws NullPointerException from the switch.
     */
    public static boolean subscriptionContains(ApplicationSubscriptionEnum subscription){
        switch (subscription){
            case QliqCharge:
                if(applicationSubscriptions.contains("qliq_charge"))
                    return true;
                break;
            case QliqCare:
                if(applicationSubscriptions.contains("qliq_care"))
                    return true;
                break;
            case QliqConnect:
                if(applicationSubscriptions.contains("qliq_connect"))
                    return true;
                break;
        }
        return false;
    }
    public enum ApplicationSubscriptionEnum{
        QliqCharge,
        QliqCare,
        QliqConnect
    }
}
