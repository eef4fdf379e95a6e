package androidx.core.content.pm

object j_2 {
    @JvmStatic
    fun a() {}
}
