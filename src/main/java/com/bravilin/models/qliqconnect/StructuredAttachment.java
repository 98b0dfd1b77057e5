/*
 * Pairs a type string with a JSON data object; it has no logic.
 */
package com.bravilin.models.qliqconnect;

import org.json.JSONObject;

public class StructuredAttachment {

    public String type;
    public JSONObject data;
}
