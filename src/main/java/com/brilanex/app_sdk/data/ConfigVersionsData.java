/*
 * Serializable holder for a list of file names, string account properties, an app config map and a
 * base URL, all starting empty or null.
 */
package com.brilanex.app_sdk.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConfigVersionsData implements Serializable {
    public String[] filesList = new String[0];
    public Map<String, String> accountProperties = new HashMap<>();
    public Map<String, Object> appConfig = new HashMap<>();
    public String base_url = null;
    private static final long serialVersionUID = -8006214310745235974L;
}
