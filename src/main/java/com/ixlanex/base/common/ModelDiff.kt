/*
 * Holds an old and a new value, serialized by Jackson under the keys "old" and "new".
 */
package com.ixlanex.base.common

import com.fasterxml.jackson.annotation.JsonProperty

class ModelDiff {
    @JsonProperty("old")
    var old: Any? = null
    @JsonProperty("new")
    var new: Any? = null

    constructor(old: Any?, new: Any?) {
        this.old = old
        this.new = new
    }
}
