/*
 * Robolectric tests that call SLPrinter and read back what reached the LPAPI object behind it,
 * pulled from SLPrinter's private printer field by reflection. That object keeps the open printer,
 * the job and page in progress, the item layout, and a record of each item drawn, so tests check
 * both return values and recorded names and arguments. Drawing needs startJob and then startPage
 * first.
 */
package com.lormevio.android.devices.printer

import android.webkit.WebView
import com.dothantech.lpapi.LPAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SLPrinterTest {
    private val printer = SLPrinter()

    /**
     * The stand-in behind the bridge, whose record shows what each call did.
     */
    private val lpapi = SLPrinter::class.java.getDeclaredField("printer").apply { isAccessible = true }.get(printer) as LPAPI

    @Before
    fun reachablePrinters() {
        // The LPAPI object splits this list on commas and trims each name, so the spaces after the
        // commas do not matter.
        System.setProperty("lpapi.printers", "DT-100, DT-200, B50")
    }

    private fun startLabel() {
        printer.startJob(40.0, 30.0, 0)
        printer.startPage()
    }

    /**
     * The page in progress as name and argument pairs; the !! fails when no page is open.
     */
    private fun drawn() = lpapi.page!!.map { it.name to it.args }

    @Test
    fun printersOpenCloseAndReopen() {
        // DT is a name prefix, so only DT-100 and DT-200 match; the result is joined without
        // spaces, and an empty filter returns all three.
        assertEquals("DT-100,DT-200", printer.getAllPrinters("DT"))
        assertEquals("DT-100,DT-200,B50", printer.getAllPrinters(""))
        assertTrue(printer.openPrinter("DT-200"))
        assertEquals("DT-200" to true, printer.getPrinterName() to printer.isPrinterOpened())
        printer.closePrinter()
        assertEquals("" to false, printer.getPrinterName() to printer.isPrinterOpened())
        // Reopening uses the last printer opened, DT-200, even though closePrinter cleared the
        // current one.
        assertTrue(printer.reopenPrinter())
        assertEquals("DT-200", printer.getPrinterName())
        assertTrue(printer.openPrinterSync("B50"))
        printer.closePrinter()
        // openPrinterSync replaced the last opened name with B50.
        assertTrue(printer.reopenPrinterSync())
        assertEquals("B50", printer.getPrinterName())
        startLabel()
        printer.cancel()
        // B50 is open again here, so commit fails only because cancel dropped the job.
        assertFalse(printer.commitJob())
    }

    @Test
    fun jobCommitsItsPagesOrAborts() {
        printer.openPrinter("B50")
        assertTrue(printer.startJob(40.0, 30.0, 90))
        assertTrue(printer.startPage())
        printer.drawText("one", 1.0, 2.0, 30.0, 5.0, 3.0)
        printer.endPage()
        printer.startPage()
        printer.drawText("two", 1.0, 2.0, 30.0, 5.0, 3.0)
        // endJob ends page two, so the job holds two pages, each with the single text item drawn
        // on it.
        printer.endJob()
        assertTrue(printer.commitJob())
        val job = lpapi.printed.single()
        assertEquals(listOf(40.0, 30.0, 90), listOf(job.width, job.height, job.orientation))
        assertEquals(listOf("one", "two"), job.pages.map { it.single().args[0] })

        startLabel()
        printer.drawText("three", 1.0, 2.0, 30.0, 5.0, 3.0)
        printer.abortJob()
        // The printer is still open after the first commit; abortJob dropped the job, so nothing
        // new is printed.
        assertFalse(printer.commitJob())
        assertEquals(1, lpapi.printed.size)
    }

    @Test
    fun itemLayoutIsKeptAndDrawnWith() {
        printer.setItemOrientation(180)
        printer.setItemHorizontalAlignment(1)
        printer.setItemVerticalAlignment(2)
        printer.setItemPenAlignment(1)
        assertEquals(listOf(180, 1, 2, 1), listOf(printer.getItemOrientation(), printer.getItemHorizontalAlignment(),
                printer.getItemVerticalAlignment(), printer.getItemPenAlignment()))
        startLabel()
        printer.fillCircle(5.0, 5.0, 2.0)
        val item = lpapi.page!!.single()
        // The layout set before the job is stamped onto each item as it is drawn, so this item
        // carries 180, 1, 2, 1.
        assertEquals(listOf(180, 1, 2, 1), listOf(item.orientation, item.horizontalAlignment, item.verticalAlignment, item.penAlignment))
    }

    @Test
    fun textAndCodes() {
        startLabel()
        assertTrue(printer.drawText("Tea", 1.0, 2.0, 30.0, 5.0, 4.0))
        assertTrue(printer.drw1Dbarcode("123456", 60, 1.0, 8.0, 30.0, 10.0, 3.0))
        assertTrue(printer.draw2DQRCode("https://example.org", 1.0, 20.0, 8.0))
        assertTrue(printer.draw2DPdf417("pdf", 10.0, 20.0, 20.0, 6.0))
        // drw1Dbarcode is recorded as draw1DBarcode with its arguments unchanged.
        assertEquals(listOf("drawText" to listOf("Tea", 1.0, 2.0, 30.0, 5.0, 4.0),
                "draw1DBarcode" to listOf("123456", 60, 1.0, 8.0, 30.0, 10.0, 3.0),
                "draw2DQRCode" to listOf("https://example.org", 1.0, 20.0, 8.0),
                "draw2DPdf417" to listOf("pdf", 10.0, 20.0, 20.0, 6.0)), drawn())
    }

    @Test
    fun shapes() {
        startLabel()
        val results = listOf(printer.drawRectangle(1.0, 1.0, 10.0, 5.0, 0.5), printer.fillRectangle(1.0, 1.0, 10.0, 5.0),
                printer.drawRoundRectangle(1.0, 1.0, 10.0, 5.0, 1.0, 1.0, 0.5), printer.fillRoundRectangle(1.0, 1.0, 10.0, 5.0, 1.0, 1.0),
                printer.drawEllipse(1.0, 1.0, 10.0, 5.0, 0.5), printer.fillEllipse(1.0, 1.0, 10.0, 5.0),
                printer.drawCircle(5.0, 5.0, 2.0, 0.5), printer.fillCircle(5.0, 5.0, 2.0), printer.drawLine(0.0, 0.0, 10.0, 0.0, 0.5),
                printer.drawDashLine(0.0, 1.0, 10.0, 1.0, 0.5, doubleArrayOf(1.0, 0.5, 2.0), 3),
                printer.drawDashLine2(0.0, 2.0, 10.0, 2.0, 0.5, 1.0, 0.5),
                printer.drawDashLine4(0.0, 3.0, 10.0, 3.0, 0.5, 1.0, 0.5, 2.0, 0.5))
        assertEquals(List(12) { true }, results)
        assertEquals(listOf("drawRectangle", "fillRectangle", "drawRoundRectangle", "fillRoundRectangle", "drawEllipse",
                "fillEllipse", "drawCircle", "fillCircle", "drawLine", "drawDashLine", "drawDashLine2", "drawDashLine4"),
                drawn().map { it.first })
        // Index 9 is drawDashLine: its dash array is recorded as a list, followed by the dash
        // count 3.
        assertEquals(listOf(0.0, 1.0, 10.0, 1.0, 0.5, listOf(1.0, 0.5, 2.0), 3), drawn()[9].second)
        assertEquals(listOf(0.0, 3.0, 10.0, 3.0, 0.5, 1.0, 0.5, 2.0, 0.5), drawn()[11].second)
    }

    @Test
    fun imagesFromAFile() {
        val file = File.createTempFile("label", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(12, 7, BufferedImage.TYPE_INT_RGB), "png", file)
        startLabel()
        assertTrue(printer.drawImage(file.path, 1.0, 2.0, 20.0, 10.0))
        assertTrue(printer.drawImageWithActualSize(file.path, 3.0, 4.0))
        assertTrue(printer.drawImageWithThreshold(file.path, 1.0, 2.0, 20.0, 10.0, 128))
        // drawImageWithActualSize records the image's own 12 by 7 pixels as its width and height.
        assertEquals(listOf("drawImage" to listOf(file.path, 1.0, 2.0, 20.0, 10.0),
                "drawImageWithActualSize" to listOf(file.path, 3.0, 4.0, 12.0, 7.0),
                "drawImageWithThreshold" to listOf(file.path, 1.0, 2.0, 20.0, 10.0, 128)), drawn())
        // A missing file makes ImageIO throw an IOException and an empty .png file makes it return
        // null; both give false.
        assertFalse(printer.drawImage(file.path + ".missing", 1.0, 2.0, 20.0, 10.0))
        assertFalse(printer.drawImageWithActualSize(File.createTempFile("text", ".png").path, 3.0, 4.0))
    }

    @Test
    fun callsOutOfOrderFail() {
        // X1 is not reachable; nothing was opened before, so reopen has no name; startPage needs a
        // job; drawText needs a page; and commit, though a job exists, needs an open printer.
        assertFalse(printer.openPrinter("X1"))
        assertFalse(printer.reopenPrinter())
        assertFalse(printer.startPage())
        printer.startJob(40.0, 30.0, 0)
        assertFalse(printer.drawText("no page", 1.0, 2.0, 30.0, 5.0, 4.0))
        assertFalse(printer.commitJob())
    }

    @Test
    fun scriptReachesTheBridgeAddedToTheWebView() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        webView.addJavascriptInterface(printer, "printer")
        // Robolectric's WebView shadow keeps each added interface, so the same SLPrinter object is
        // found under the name printer.
        assertSame(printer, shadowOf(webView).getJavascriptInterface("printer"))
    }
}
