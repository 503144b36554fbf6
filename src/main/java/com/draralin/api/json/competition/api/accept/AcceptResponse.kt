/*
 * Holds the accept record that Gson reads from the response's "data" field.
 */
package com.draralin.api.json.competition.api.accept

import com.google.gson.annotations.SerializedName

class AcceptResponse {

    @SerializedName("data")
    var accept: AcceptJson = AcceptJson()

}
