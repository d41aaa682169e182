/*
 * Describes one purchasable service from server JSON. Text fields default to empty strings, the
 * flags are true only for the value 1, and the numeric period is mapped to an EPeriod constant, or
 * to null when nothing matches.
 */
package com.galveno.aflatum.engine;

import com.galveno.aflatum.R;

import java.io.Serializable;

import org.json.JSONObject;

public class ServiceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Values the type field is compared against; the constructor stores any number as received.
     */
    public static final int TYPE_ACCOUNT = 1;
    public static final int TYPE_SERVICE = 2;
    public static final int TYPE_AD = 3;

    /**
     * value is the number the JSON carries under period, and ServiceGroup sorts services by it;
     * nameResId is the label resource.
     */
    public enum EPeriod {
        MONTH(30, R.string.month_label),
        QUARTER(90, R.string.quarter_label),
        YEAR(360, R.string.year_label);

        EPeriod(int value, int nameResId) {
            this.value = value;
            this.nameResId = nameResId;
        }

        int value;
        int nameResId;

        public int getNameResId() {
            return nameResId;
        }

        /**
         * Returns the first constant with an equal value, or null: 90 gives QUARTER, while 0 or 60
         * give null.
         */
        public static EPeriod get(int value) {
            for (EPeriod period : EPeriod.values()) {
                if (period.value == value)
                    return period;
            }

            return null;
        }
    }

    public String id;
    public String groupId;
    public String name;
    public String shortDescription;
    public String description;
    public String price;
    public String discount;
    /**
     * Null when the JSON has no period or an unknown number.
     */
    public EPeriod period;
    public int type;
    public String dependence;
    public String method;
    public int payType;
    public boolean visible;
    public String diskQuota;
    public String extId;
    public String extPeriod;
    public boolean active;
    public String dateStart;
    public String dateEnd;
    public String boughtPrice;

    /**
     * Leaves all fields at their defaults for the caller to set.
     */
    public ServiceInfo() { }

    public ServiceInfo(JSONObject json) {
        id = json.optString("id");
        groupId = json.optString("groupId");
        name = json.optString("name");
        shortDescription = json.optString("shortDescription");
        description = json.optString("description");
        price = json.optString("price");
        discount = json.optString("discount");
        // A missing key reads as 0, which no constant has, so period becomes null.
        period = EPeriod.get(json.optInt("period"));
        type = json.optInt("type");
        dependence = json.optString("dependence");
        method = json.optString("method");
        payType = json.optInt("payType");
        // visible and active are true only for 1; a missing key gives false.
        visible = json.optInt("visible") == 1;
        diskQuota = json.optString("diskQuota");
        extId = json.optString("extId");
        extPeriod = json.optString("extPeriod");
        active = json.optInt("active") == 1;
        dateStart = json.optString("dateStart");
        dateEnd = json.optString("dateEnd");
        boughtPrice = json.optString("boughtPrice");
    }
}
