/*
 * Overlay layout that repositions its window after a configuration change such as rotation. It
 * copies x and y from the clipboard controller's screen size into its window parameters, then
 * pushes them to the window manager.
 */
package com.cylerex.translate.dictionary.ui.clipboard

import app.tap.clipboard.TapClipboardController
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout

class TapOverlayView : ConstraintLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle)

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val screenSize = TapClipboardController.getScreenSize()
        // The cast only holds when the view was added through a WindowManager.
        val layoutParams = layoutParams as WindowManager.LayoutParams
        layoutParams.x = screenSize.x
        layoutParams.y = screenSize.y
        // A failed layout update is printed and ignored.
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(this, layoutParams)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
