// Stand-in for the one-key login SDK's listeners (see OneKeyLoginManager).
package com.chuanglan.shanyan_sdk.listener

fun interface InitListener {
    fun getInitStatus(code: Int, msg: String?)
}

fun interface GetPhoneInfoListener {
    fun getPhoneInfoStatus(code: Int, result: String?)
}

fun interface OneKeyLoginListener {
    fun getOneKeyLoginStatus(code: Int, msg: String?)
}
