/*
 * Stand-in for Dothan's label-printer SDK (com.dothantech.lpapi.LPAPI), which drives a device and is
 * served by no registry here. It has only the members SLPrinter calls and prints nothing: it keeps the
 * printer's state and records each item drawn, so that every call's effect can be read back.
 * The printers it can reach are named, comma-separated, by the system property "lpapi.printers".
 */
package com.dothantech.lpapi

import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

class LPAPI private constructor() {
    object Factory {
        fun createInstance() = LPAPI()
    }

    /**
     * One item drawn: the call's name, its arguments and the item layout it was drawn with.
     */
    data class Item(val name: String, val args: List<Any>, val orientation: Int,
                    val horizontalAlignment: Int, val verticalAlignment: Int, val penAlignment: Int)

    /**
     * A print job: its label size and orientation, and its ended pages, each a list of items.
     */
    class Job(val width: Double, val height: Double, val orientation: Int) {
        val pages = ArrayList<List<Item>>()
    }

    private var opened: String? = null
    private var lastOpened: String? = null
    private var orientation = 0
    private var horizontalAlignment = 0
    private var verticalAlignment = 0
    private var penAlignment = 0

    /** The job in progress, null when none. */
    var job: Job? = null
        private set

    /** The items of the page in progress, null when none. */
    var page: ArrayList<Item>? = null
        private set

    /** The jobs committed to a printer, in order. */
    val printed = ArrayList<Job>()

    private fun reachable() = System.getProperty("lpapi.printers", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * The reachable printers whose names start with one of the comma-separated names, or all of them
     * when none is given, joined with commas.
     */
    fun getAllPrinters(names: String): String {
        val prefixes = names.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return reachable().filter { printer -> prefixes.isEmpty() || prefixes.any { printer.startsWith(it) } }.joinToString(",")
    }

    fun openPrinter(printerName: String): Boolean {
        if (printerName !in reachable()) {
            return false
        }
        opened = printerName
        lastOpened = printerName
        return true
    }

    fun openPrinterSync(printerName: String) = openPrinter(printerName)

    val printerName get() = opened ?: ""

    val isPrinterOpened get() = opened != null

    fun cancel() = abortJob()

    fun closePrinter() {
        opened = null
    }

    fun reopenPrinter() = lastOpened?.let { openPrinter(it) } ?: false

    fun reopenPrinterSync() = reopenPrinter()

    fun startJob(width: Double, height: Double, orientation: Int): Boolean {
        job = Job(width, height, orientation)
        page = null
        return true
    }

    fun abortJob() {
        job = null
        page = null
    }

    fun endJob() = endPage()

    /**
     * Sends the job in progress to the open printer.
     */
    fun commitJob(): Boolean {
        val done = job ?: return false
        if (opened == null) {
            return false
        }
        endPage()
        printed.add(done)
        job = null
        return true
    }

    fun startPage(): Boolean {
        if (job == null) {
            return false
        }
        page = ArrayList()
        return true
    }

    fun endPage() {
        page?.let { job?.pages?.add(it) }
        page = null
    }

    val itemOrientation get() = orientation

    fun setItemOrientation(orientation: Int) {
        this.orientation = orientation
    }

    val itemHorizontalAlignment get() = horizontalAlignment

    fun setItemHorizontalAlignment(alignment: Int) {
        horizontalAlignment = alignment
    }

    val itemVerticalAlignment get() = verticalAlignment

    fun setItemVerticalAlignment(alignment: Int) {
        verticalAlignment = alignment
    }

    val itemPenAlignment get() = penAlignment

    fun setItemPenAlignment(penAlignment: Int) {
        this.penAlignment = penAlignment
    }

    private fun draw(name: String, vararg args: Any): Boolean {
        val current = page ?: return false
        current.add(Item(name, args.toList(), orientation, horizontalAlignment, verticalAlignment, penAlignment))
        return true
    }

    fun drawText(text: String, x: Double, y: Double, width: Double, height: Double, fontHeight: Double) =
            draw("drawText", text, x, y, width, height, fontHeight)

    fun draw1DBarcode(text: String, type: Int, x: Double, y: Double, width: Double, height: Double, textHeight: Double) =
            draw("draw1DBarcode", text, type, x, y, width, height, textHeight)

    fun draw2DQRCode(text: String, x: Double, y: Double, width: Double) = draw("draw2DQRCode", text, x, y, width)

    fun draw2DPdf417(text: String, x: Double, y: Double, width: Double, height: Double) =
            draw("draw2DPdf417", text, x, y, width, height)

    fun drawRectangle(x: Double, y: Double, width: Double, height: Double, lineWidth: Double) =
            draw("drawRectangle", x, y, width, height, lineWidth)

    fun fillRectangle(x: Double, y: Double, width: Double, height: Double) = draw("fillRectangle", x, y, width, height)

    fun drawRoundRectangle(x: Double, y: Double, width: Double, height: Double,
                           cornerWidth: Double, cornerHeight: Double, lineWidth: Double) =
            draw("drawRoundRectangle", x, y, width, height, cornerWidth, cornerHeight, lineWidth)

    fun fillRoundRectangle(x: Double, y: Double, width: Double, height: Double, cornerWidth: Double, cornerHeight: Double) =
            draw("fillRoundRectangle", x, y, width, height, cornerWidth, cornerHeight)

    fun drawEllipse(x: Double, y: Double, width: Double, height: Double, lineWidth: Double) =
            draw("drawEllipse", x, y, width, height, lineWidth)

    fun fillEllipse(x: Double, y: Double, width: Double, height: Double) = draw("fillEllipse", x, y, width, height)

    fun drawCircle(x: Double, y: Double, radius: Double, lineWidth: Double) = draw("drawCircle", x, y, radius, lineWidth)

    fun fillCircle(x: Double, y: Double, radius: Double) = draw("fillCircle", x, y, radius)

    fun drawLine(x1: Double, y1: Double, x2: Double, y2: Double, lineWidth: Double) = draw("drawLine", x1, y1, x2, y2, lineWidth)

    fun drawDashLine(x1: Double, y1: Double, x2: Double, y2: Double, lineWidth: Double, dashLen: DoubleArray, dashCount: Int) =
            draw("drawDashLine", x1, y1, x2, y2, lineWidth, dashLen.toList(), dashCount)

    fun drawDashLine2(x1: Double, y1: Double, x2: Double, y2: Double, lineWidth: Double, dashLen1: Double, dashLen2: Double) =
            draw("drawDashLine2", x1, y1, x2, y2, lineWidth, dashLen1, dashLen2)

    fun drawDashLine4(x1: Double, y1: Double, x2: Double, y2: Double, lineWidth: Double,
                      dashLen1: Double, dashLen2: Double, dashLen3: Double, dashLen4: Double) =
            draw("drawDashLine4", x1, y1, x2, y2, lineWidth, dashLen1, dashLen2, dashLen3, dashLen4)

    private fun readImage(imageFile: String) = try {
        ImageIO.read(File(imageFile))
    } catch (e: IOException) {
        null
    }

    fun drawImage(imageFile: String, x: Double, y: Double, width: Double, height: Double) =
            readImage(imageFile) != null && draw("drawImage", imageFile, x, y, width, height)

    /**
     * Draws the image at its own size in pixels, which the record keeps as its width and height.
     */
    fun drawImageWithActualSize(imageFile: String, x: Double, y: Double): Boolean {
        val image = readImage(imageFile) ?: return false
        return draw("drawImageWithActualSize", imageFile, x, y, image.width.toDouble(), image.height.toDouble())
    }

    fun drawImageWithThreshold(imageFile: String, x: Double, y: Double, width: Double, height: Double, threshold: Int) =
            readImage(imageFile) != null && draw("drawImageWithThreshold", imageFile, x, y, width, height, threshold)
}
