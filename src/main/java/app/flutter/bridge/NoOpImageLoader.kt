/*
 * Image loader handed to the customer-service SDK that loads nothing: async requests never call
 * their listener and sync requests always return null.
 */
package app.flutter.bridge

import android.graphics.Bitmap
import com.qiyukf.unicorn.api.ImageLoaderListener
import com.qiyukf.unicorn.api.UnicornImageLoader

/**
 * 空图片加载器实现，不加载任何图片。
 */
class NoOpImageLoader : UnicornImageLoader {
    override fun loadImage(url: String?, width: Int, height: Int, listener: ImageLoaderListener?) {
        // 什么都不做
    }

    override fun loadImageSync(url: String?, width: Int, height: Int): Bitmap? {
        return null
    }
}
