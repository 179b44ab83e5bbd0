/*
 * Exposes one LPAPI label-printer object to web page script: every method carries the
 * @JavascriptInterface annotation, so page script can call it once an instance is added to a
 * WebView. Each method passes its arguments unchanged, in the same order, to one LPAPI method or
 * property and returns that result as is. The wrapper adds no checks, conversion or state of its
 * own. The only extra step is a debug log line in drawImage. Any ordering between opening a
 * printer, starting a job or page, drawing and committing is left to LPAPI and to the calling
 * script.
 */
package com.lormevio.android.devices.printer

import android.util.Log
import android.webkit.JavascriptInterface
import com.dothantech.lpapi.LPAPI

/**
 * Silences unused-symbol warnings for the class; script calls through the bridge are not seen as
 * uses from Kotlin.
 */
@Suppress("UNUSED")
class SLPrinter {

    companion object {
        /**
         * Holds the fully qualified class name. In this file it is used only as the log tag in
         * drawImage.
         */
        private val TAG: String = SLPrinter::class.java.name
    }

    /**
     * One LPAPI instance is created by its factory when the wrapper is built. Every bridge call on
     * the same wrapper goes to this one object, so whatever connection or job state LPAPI keeps
     * carries over from one script call to the next.
     */
    private val printer: LPAPI = LPAPI.Factory.createInstance()

    /**
     * Returns LPAPI's result string unchanged, with the names argument passed straight through.
     */
    @JavascriptInterface
    fun getAllPrinters(names: String): String = printer.getAllPrinters(names)

    @JavascriptInterface
    fun openPrinter(printerName: String): Boolean = printer.openPrinter(printerName)

    @JavascriptInterface
    fun openPrinterSync(printerName: String): Boolean = printer.openPrinterSync(printerName)

    /**
     * The Kotlin property read calls LPAPI's Java getter, so script sees a plain method returning
     * the current printer name.
     */
    @JavascriptInterface
    fun getPrinterName(): String = printer.printerName

    @JavascriptInterface
    fun isPrinterOpened(): Boolean = printer.isPrinterOpened

    @JavascriptInterface
    fun cancel() { printer.cancel() }

    @JavascriptInterface
    fun closePrinter() { printer.closePrinter() }

    @JavascriptInterface
    fun reopenPrinter(): Boolean = printer.reopenPrinter()

    @JavascriptInterface
    fun reopenPrinterSync(): Boolean = printer.reopenPrinterSync()

    /**
     * No return type is declared, so the type is inferred from LPAPI's startJob, and script gets
     * back whatever that method returns.
     */
    @JavascriptInterface
    fun startJob(width: kotlin.Double, height: kotlin.Double, orientation: Int) =
            printer.startJob(width, height, orientation)

    @JavascriptInterface
    fun abortJob() { printer.abortJob() }

    @JavascriptInterface
    fun endJob() { printer.endJob() }

    /**
     * Returns LPAPI's Boolean as is. Unlike abortJob and endJob just above, which return nothing
     * to script.
     */
    @JavascriptInterface
    fun commitJob(): Boolean = printer.commitJob()

    @JavascriptInterface
    fun startPage(): Boolean = printer.startPage()

    @JavascriptInterface
    fun endPage() { printer.endPage() }

    /**
     * The orientation integer is forwarded unchanged; its allowed values are defined by LPAPI, not
     * checked here.
     */
    @JavascriptInterface
    fun setItemOrientation(orientation: Int) { printer.setItemOrientation(orientation) }

    @JavascriptInterface
    fun getItemOrientation(): Int = printer.itemOrientation

    /**
     * Horizontal and vertical alignment each have their own setter and getter pair, and each value
     * is forwarded as a raw integer.
     */
    @JavascriptInterface
    fun setItemHorizontalAlignment(alignment: Int) { printer.setItemHorizontalAlignment(alignment) }

    @JavascriptInterface
    fun getItemHorizontalAlignment(): Int = printer.itemHorizontalAlignment

    @JavascriptInterface
    fun setItemVerticalAlignment(alignment: Int) { printer.setItemVerticalAlignment(alignment) }

    @JavascriptInterface
    fun getItemVerticalAlignment(): Int = printer.itemVerticalAlignment

    @JavascriptInterface
    fun setItemPenAlignment(penAlignment: Int) { printer.setItemPenAlignment(penAlignment) }

    @JavascriptInterface
    fun getItemPenAlignment(): Int = printer.itemPenAlignment

    /**
     * Position, box size and font height are passed in the same order LPAPI takes them. The
     * Boolean result comes back unchanged.
     */
    @JavascriptInterface
    fun drawText(text: String, x: kotlin.Double, y: kotlin.Double,
                 width: kotlin.Double, height: kotlin.Double, fontHeight: kotlin.Double): Boolean =
            printer.drawText(text, x, y, width, height, fontHeight)

    /**
     * Script must call this method by the name drw1Dbarcode, even though it forwards to LPAPI's
     * draw1DBarcode. The integer type argument is forwarded without checking.
     */
    @JavascriptInterface
    fun drw1Dbarcode(text: String, type: Int, x: kotlin.Double, y: kotlin.Double,
                          width: kotlin.Double, height: kotlin.Double, textHeight: kotlin.Double): Boolean =
            printer.draw1DBarcode(text, type, x, y, width, height, textHeight)

    /**
     * Takes a single width and no height, matching the LPAPI call it forwards to.
     */
    @JavascriptInterface
    fun draw2DQRCode(text: String, x: kotlin.Double, y: kotlin.Double, width: kotlin.Double): Boolean =
            printer.draw2DQRCode(text, x, y, width)

    @JavascriptInterface
    fun draw2DPdf417(text: String,
                          x: kotlin.Double, y: kotlin.Double, width: kotlin.Double, height: kotlin.Double): Boolean =
            printer.draw2DPdf417(text, x, y, width, height)

    //******************** 绘印图形指令 ********************//
    /**
     * 绘印[矩形框][drawRectangle]
     *
     * 绘印[填充矩形][fillRectangle]
     *
     * 绘印[圆角矩形框][drawRoundRectangle]
     *
     * 绘印[填充圆角矩形][fillRoundRectangle]
     *
     * 绘印[椭圆框][drawEllipse]
     *
     * 绘印[填充椭圆][fillEllipse]
     *
     * 绘印[正圆框][drawCircle]
     *
     * 绘印[填充正圆][fillCircle]
     *
     * 绘印[直线][drawLine]
     *
     * 绘印[不等长虚线][drawDashLine]
     *
     * 绘印[双等长虚线][drawDashLine2]
     *
     * 绘印[双不等长虚线][drawDashLine4]
     */
    @JavascriptInterface
    fun drawRectangle(x: kotlin.Double, y: kotlin.Double, width: kotlin.Double,
                      height: kotlin.Double, lineWidth: kotlin.Double): Boolean =
            printer.drawRectangle(x, y, width, height, lineWidth)

    /**
     * The fill variants take the same geometry as their outline counterparts, minus the lineWidth
     * argument.
     */
    @JavascriptInterface
    fun fillRectangle(x: kotlin.Double, y: kotlin.Double, width: kotlin.Double,
                           height: kotlin.Double): Boolean =
            printer.fillRectangle(x, y, width, height)

    @JavascriptInterface
    fun drawRoundRectangle(x: kotlin.Double, y: kotlin.Double, width: kotlin.Double, height: kotlin.Double,
                           cornerWidth: kotlin.Double, cornerHeight: kotlin.Double, lineWidth: kotlin.Double): Boolean =
            printer.drawRoundRectangle(x, y, width, height, cornerWidth, cornerHeight, lineWidth)

    @JavascriptInterface
    fun fillRoundRectangle(x: kotlin.Double, y: kotlin.Double, width: kotlin.Double, height: kotlin.Double,
                           cornerWidth: kotlin.Double, cornerHeight: kotlin.Double): Boolean =
            printer.fillRoundRectangle(x, y, width, height, cornerWidth, cornerHeight)

    @JavascriptInterface
    fun drawEllipse(x: kotlin.Double, y: kotlin.Double,
                    width: kotlin.Double, height: kotlin.Double,
                    lineWidth: kotlin.Double): Boolean =
            printer.drawEllipse(x, y, width, height, lineWidth)

    @JavascriptInterface
    fun fillEllipse(x: kotlin.Double, y: kotlin.Double,
                         width: kotlin.Double, height: kotlin.Double): Boolean =
            printer.fillEllipse(x, y, width, height)

    @JavascriptInterface
    fun drawCircle(x: kotlin.Double, y: kotlin.Double, radius: kotlin.Double, lineWidth: kotlin.Double): Boolean =
            printer.drawCircle(x, y, radius, lineWidth)

    @JavascriptInterface
    fun fillCircle(x: kotlin.Double, y: kotlin.Double, radius: kotlin.Double): Boolean =
            printer.fillCircle(x, y, radius)

    @JavascriptInterface
    fun drawLine(x1: kotlin.Double, y1: kotlin.Double, x2: kotlin.Double, y2: kotlin.Double,
                 lineWidth: kotlin.Double): Boolean =
            printer.drawLine(x1, y1, x2, y2, lineWidth)

    /**
     * The dash-length array and dashCount are forwarded as a pair. No check is made here that
     * dashCount matches the array's size.
     */
    @JavascriptInterface
    fun drawDashLine(x1: kotlin.Double, y1: kotlin.Double, x2: kotlin.Double, y2: kotlin.Double,
                     lineWidth: kotlin.Double, dashLen: kotlin.DoubleArray, dashCount: Int): Boolean =
            printer.drawDashLine(x1, y1, x2, y2, lineWidth, dashLen, dashCount)

    /**
     * Takes two explicit dash lengths in place of an array; drawDashLine4 below takes four.
     */
    @JavascriptInterface
    fun drawDashLine2(x1: kotlin.Double, y1: kotlin.Double, x2: kotlin.Double, y2: kotlin.Double,
                           lineWidth: kotlin.Double, dashLen1: kotlin.Double, dashLen2: kotlin.Double): Boolean =
            printer.drawDashLine2(x1, y1, x2, y2, lineWidth, dashLen1, dashLen2)

    @JavascriptInterface
    fun drawDashLine4(x1: kotlin.Double, y1: kotlin.Double, x2: kotlin.Double, y2: kotlin.Double, lineWidth: kotlin.Double,
                      dashLen1: kotlin.Double, dashLen2: kotlin.Double, dashLen3: kotlin.Double, dashLen4: kotlin.Double): Boolean =
            printer.drawDashLine4(x1, y1, x2, y2, lineWidth, dashLen1, dashLen2, dashLen3, dashLen4)

    //******************** 绘印图像指令 ********************//
    /**
     * 绘印[图像文件][drawImage]
     *
     * 根据指定的图像大小绘制
     *
     */
    @JavascriptInterface
    fun drawImage(imageFile: String, x: kotlin.Double, y: kotlin.Double, width: kotlin.Double, height: kotlin.Double): Boolean {
        // Logs the file path and geometry at debug level before drawing, so each request appears
        // in logcat even if LPAPI then returns false.
        Log.d(TAG, "1.9.1 drawImage ($imageFile, $x, $y, $width, $height)")
        // Returns LPAPI's Boolean without inspecting it; a failed draw reaches script only as
        // false.
        return printer.drawImage(imageFile, x, y, width, height)
    }

    /**
     * 绘印[图像文件][drawImageWithActualSize]
     *
     * 根据图像原始大小绘制
     *
     */
    @JavascriptInterface
    fun drawImageWithActualSize(imageFile: String, x: kotlin.Double, y: kotlin.Double): Boolean =
            printer.drawImageWithActualSize(imageFile, x, y)

    /**
     * 绘印[图像文件][drawImageWithThreshold]
     *
     * 根据指定的图像二值化阈值以及指定的图像绘制大小绘制
     *
     * @param imageFile     图像文件
     * @param x             x位置
     * @param y             y位置
     * @param width         宽
     * @param height        高
     * @param threshold     二值化阈值
     */
    @JavascriptInterface
    fun drawImageWithThreshold(imageFile: String, x: kotlin.Double, y: kotlin.Double, width: kotlin.Double,
                               height: kotlin.Double, threshold: Int): Boolean =
            printer.drawImageWithThreshold(imageFile, x, y, width, height, threshold)
}
