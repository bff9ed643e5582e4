/*
 * Serializable web ad made of a version, an array of pages, an index page name and metadata. Each
 * nested Page holds a background and its own WebAdAction array. MetaData carries account,
 * organisation, campaign and content identifiers and names.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class WebAdPage implements Serializable {
    public String version;
    public Page pages[];
    /**
     * Stored as a plain string, and nothing here checks it against any Page id.
     */
    public String indexPage;
    public MetaData metadata;

    public static class Page implements Serializable {
        public String id;
        public String name;
        public String background;
        public WebAdAction actions[];
    }

    public static class MetaData implements Serializable {
        public String accountUuid;
        public String accountName;
        public String orgUuid;
        public String orgName;
        public String campaignGroupUuid;
        public String campaignGroupName;
        public String campaignUuid;
        public String campaignName;
        public String campaignExternalId;
        public String contentType;
        public String contentName;
        public String contentUuid;
    }
}
