/*
 * Serializable action on a web ad page. It holds an ID, a frame rectangle, a free-form parameter
 * map, a type, a status, a usage and a destination.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.Map;

public class WebAdAction implements Serializable {
    public String id;
    public FrameShape frameShape;
    public Map<String, Object> params;
    public String actionType;
    public int status;
    public String usage;
    public String destination;
}
