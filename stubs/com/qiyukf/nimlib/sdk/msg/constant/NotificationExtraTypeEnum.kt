// Stand-in for the customer-service SDK's notification extra type (see Unicorn).
package com.qiyukf.nimlib.sdk.msg.constant

enum class NotificationExtraTypeEnum { MESSAGE }
