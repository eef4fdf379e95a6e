// Stand-in for the customer-service SDK's event hooks (see Unicorn).
package com.qiyukf.unicorn.api.event

import android.content.Context

class SDKEvents {
    var eventProcessFactory: EventProcessFactory? = null
}

interface EventProcessFactory {
    fun eventOf(eventType: Int): UnicornEventBase<*>?
}

interface UnicornEventBase<T> {
    fun onEvent(event: T, context: Context, callback: EventCallback<T>)
}

interface EventCallback<T> {
    fun onProcessEventSuccess(result: T)
}
