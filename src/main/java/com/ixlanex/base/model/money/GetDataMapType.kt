/*
 * Jackson type token that Pay.getData uses to decode the data JSON into a mutable string-keyed
 * map.
 */
package com.ixlanex.base.model.money

import com.fasterxml.jackson.core.type.TypeReference

class GetDataMapType : TypeReference<MutableMap<String, Any>>()
