/*
 * Gson model for the server's reply envelope. Its response object carries a status string, a
 * message and a data element that is kept as raw JSON for each caller to read.
 */
package com.telnerix.ess.zongtrack.n;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    public static class Body
    {
        @SerializedName("status")
        @Expose
        public String status;
        @SerializedName("message")
        @Expose
        public String message;
        @SerializedName("data")
        @Expose
        public JsonElement data;
    }
    @SerializedName("response")
    @Expose
    public Body response;
}
