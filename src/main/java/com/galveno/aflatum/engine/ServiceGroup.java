/*
 * Holds one group of services parsed from JSON. Text fields default to empty strings, and the
 * services are built from the JSON array and then sorted by billing period.
 */
package com.galveno.aflatum.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String description;
    public String iconSmall;
    public String iconBig;
    /**
     * Stays null when the services array is missing or empty.
     */
    public List<ServiceInfo> services;

    public ServiceGroup(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        iconSmall = json.optString("iconSmall");
        iconBig = json.optString("iconBig");

        JSONArray serviceArray = json.optJSONArray("services");

        if (serviceArray != null && serviceArray.length() > 0) {
            int length = serviceArray.length();
            services = new ArrayList<ServiceInfo>(length);

            for (int i = 0; i < length; i++) {
                services.add(new ServiceInfo(serviceArray.optJSONObject(i)));
            }

            // Sorts ascending by period value: a service without a period first, then month,
            // quarter and year. Collections.sort is stable, so services with equal periods keep
            // the server order.
            Collections.sort(services, new Comparator<ServiceInfo>() {
                @Override
                public int compare(ServiceInfo lhs, ServiceInfo rhs) {
                    // A null period counts as 0, below MONTH's 30, so periods null, 360 and 30
                    // sort to null, 30, 360.
                    Integer lhsValue = Integer.valueOf(lhs.period == null ? 0 : lhs.period.value);
                    return lhsValue.compareTo(rhs.period == null ? 0 : rhs.period.value);
                }
            });
        }
    }
}
