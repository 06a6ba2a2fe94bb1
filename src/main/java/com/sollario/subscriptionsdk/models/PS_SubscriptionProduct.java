package com.sollario.subscriptionsdk.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the app as the subscription API lists it; item_type is worked out from the flags.
 */
public class PS_SubscriptionProduct {

    public String BundleID;
    public String Guid;
    public String Name;
    public String platform_name;
    public String product_id;
    public String publication_name;
    public String display_price;
    public String item_type;
    public int application_id;
    public int id;
    public int platform_id;
    public int publication_id;
    public boolean is_parent;
    /**
     * There is one boolean per billing period. Nothing here stops several of them from being true
     * at once.
     */
    public boolean weekly;
    public boolean bi_weekly;
    public boolean monthly;
    public boolean bi_monthly;
    public boolean quarterly;
    public boolean semi_annually;
    public boolean annually;
    public boolean singlepayment;
    public boolean entitlement;
    public boolean specialpayment;
    /**
     * The list starts empty, so it is never null unless it is replaced.
     */
    public List<String> dayOfWeek = new ArrayList<String>();

}
