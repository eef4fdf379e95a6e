/*
 * Builds a customer-service chat screen in code: a Toolbar above a FrameLayout that holds the chat
 * fragment from the Unicorn SDK. The window draws edge to edge with transparent bars, so inset
 * listeners add padding: the toolbar gets the status-bar height on top, and the fragment container
 * gets the larger of the keyboard or navigation-bar height at the bottom. An optional
 * "serviceGroup" string extra picks the group id. When the SDK returns no fragment, the activity
 * shows a toast and closes.
 */
package com.elvivan.flutter_bridge.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.elvivan.flutter_bridge.R
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn

import kotlin.math.max

class CSServiceIMActivity : AppCompatActivity() {
    companion object {
        /**
         * Used when the "serviceGroup" extra is missing, empty or not a valid long.
         */
        const val DEFAULT_GROUP_ID = 483193481L

        /** 与 [WindowCompat.setDecorFitsSystemWindows] 为 false 配合：仅避让键盘 / 底部导航条。 */
        private fun applyImeInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // For example, with the keyboard open (ime 800px, nav 48px) the bottom padding is 800;
            // with the keyboard closed (ime 0) it is 48.
            val bottom = max(ime.bottom, nav.bottom)
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            // The insets are returned unchanged rather than consumed.
            return insets
        }

        @JvmStatic
        fun closeActivity(activity: CSServiceIMActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        private fun applyStatusBarInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Only the top padding changes, so the toolbar's content sits below the status bar
            // while its white background extends behind it.
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            return insets
        }
    }

    private var serviceGroup: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With this set to false, content draws behind the system bars, and the inset listeners
        // below must supply the padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light bar appearance gives dark icons, so they stay readable on the white
            // background.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        serviceGroup = intent.getStringExtra("serviceGroup")

        // 1. 创建主容器 LinearLayout
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // 2. 使用 Toolbar
        val toolbar = Toolbar(this).apply {
            title = "在线客服"
            setBackgroundColor(Color.WHITE)
            setNavigationIcon(R.mipmap.cs_ic_black_finish)
            setNavigationOnClickListener { closeActivity(this@CSServiceIMActivity, it) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // 3. 创建 Fragment 容器（FrameLayout）
        val fragmentContainerId = R.id.cs_fragment_container
        val fragmentContainer = FrameLayout(this).apply {
            id = fragmentContainerId
            // A height of 0 with weight 1 makes the container fill all space below the toolbar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        // 4. 添加到容器
        container.addView(toolbar)
        container.addView(fragmentContainer)
        setContentView(container)

        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, insets -> applyStatusBarInsets(v, insets) }
        ViewCompat.setOnApplyWindowInsetsListener(fragmentContainer) { v, insets -> applyImeInsets(v, insets) }

        // After recreation the fragment manager restores the existing fragment, so loading only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) loadServiceFragment(fragmentContainerId)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun loadServiceFragment(containerId: Int) {
        // For example, "12345" gives 12345, while null, "" or "abc" give DEFAULT_GROUP_ID.
        val groupId = serviceGroup?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: DEFAULT_GROUP_ID

        val source = ConsultSource(null, "联系客服", null).apply {
            groupTmpId = groupId
        }

        val fragment = Unicorn.newServiceFragment("在线客服", source, null)
            ?: run {
                Toast.makeText(this, "暂时无法联系客服", Toast.LENGTH_SHORT).show()
                finish()
                return
            }

        supportFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .commitAllowingStateLoss()
    }
}
