package androidx.core.content.pm

import android.content.Context
import android.content.pm.ShortcutInfo

object i_2 {
    @JvmStatic
    fun a(context: Context, id: String): ShortcutInfo.Builder = ShortcutInfo.Builder(context, id)
}
