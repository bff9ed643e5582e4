/*
 * Carries one fixed text message and can be serialized; CmsDataLoadStatusListener adds nothing but
 * a distinct type for CMS load-status messages.
 */
package com.brilanex.app_sdk.model;

import java.io.Serializable;

public class MessageEvents implements Serializable {

    public final String message;

    public MessageEvents(String message) {
        this.message = message;
    }


    public static class CmsDataLoadStatusListener extends MessageEvents{

        public CmsDataLoadStatusListener(String message) {
            super(message);
        }
    }
}
