/*
 * Drives a Bixolon receipt printer over Bluetooth: building the class creates a BixolonPrinter,
 * starts Bluetooth and begins a repeating search loop, while printText wraps long text and the
 * companion's printQueue lays out a whole queue ticket. All printing goes through the companion's
 * single bixolonPrinterApi field. Each new instance or setBixolonPrinterApi call therefore
 * replaces the printer that every other instance and printQueue use. printQueue does nothing until
 * that field is set, whereas printText requires it to be non-null. The padding helpers size
 * columns with getLength so Thai marks do not widen a column.
 */
package com.mivovel.self.inside.printer

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bixolon.printer.BixolonPrinter
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.ImageFile
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import timber.log.Timber

class BixolonPrinterApi(handler: Handler, context: Context) {
    private val TAG = "BixolonPrinterApi"

    /**
     * Maximum characters per printed line when printText wraps text; the companion's LINE_CHARS is
     * not consulted here.
     */
    private val lineCharLimit = 42

    val PRINTING_SLEEP_TIME: Long = 300
    val PRINTING_TIME: Long = 2200
    var isConnectedPrinter: Boolean? = false

    var pairedPrinters: ArrayList<String> = ArrayList()
    /**
     * Handler that rConnect reposts itself on after its first run.
     */
    private var handlerFindBluetooth: Handler? = Handler()
    /**
     * Count of search rounds in the current cycle; rConnect increments it and resets it to 0 on
     * each disconnect.
     */
    internal var action = 0

    /**
     * Searches for bluetooth printers every second; after 20 searches the printer is
     * disconnected and the count starts over.
     */
    private val rConnect = object : Runnable {
        override fun run() {
            if (bixolonPrinterApi != null) {

                if (action < 20) {
                    bixolonPrinterApi!!.findBluetoothPrinters()
                    action++
                } else {
                    bixolonPrinterApi!!.disconnect()
                    action = 0
                }

                // Reposting keeps the loop alive: ticks with action 0 through 19 search, and the
                // next tick disconnects and resets, so every 21st tick drops the printer.
                handlerFindBluetooth!!.postDelayed(this, 1000)
            } else {
                if (bixolonPrinterApi != null) bixolonPrinterApi!!.disconnect()
                action = 0
                handlerFindBluetooth!!.removeCallbacks(this)
            }
        }
    }

    init {
        // Overwrites the shared companion field, so any printer from an earlier instance is no
        // longer used by printQueue or printText.
        bixolonPrinterApi = BixolonPrinter(context, handler, Looper.getMainLooper())

        handlerFindBluetooth?.removeCallbacks(rConnect)
        // A Handler built with no arguments binds to the looper of the constructing thread, so the
        // loop's later rounds run there.
        handlerFindBluetooth = Handler()
        // Initialize the bluetooth service.
        BluetoothUtil.startBluetooth()
        handler.removeCallbacks(rConnect)
        // The first run goes on the caller's handler; from then on rConnect reposts itself on
        // handlerFindBluetooth.
        handler.postAtTime(rConnect, 10000) // Start scanning
        Log.e(TAG, "BixolonPrinterApi() returned: new")
    }

    fun resume() {
        // Reconnects the shared printer; does nothing when none has been set.
        bixolonPrinterApi?.connect()
    }


    /**
     * Disconnect printer bluetooth
     */
    fun disconnect() {
        bixolonPrinterApi?.disconnect()
    }

    fun getBixolonPrinterApi(): BixolonPrinter? {
        return bixolonPrinterApi
    }

    /**
     * Replaces the printer shared by all instances and by printQueue.
     */
    fun setBixolonPrinterApi(bixolonPrinterAPI: BixolonPrinter) {
        bixolonPrinterApi = bixolonPrinterAPI
    }

    /**
     * Step call bluetooth to printer
     *
     * @param textToPrint    text to print
     * @param alignment      alignment = 0(Left), 1(Center), 2(Right)
     * @param attribute      attribute = 0(Normal), 1(Reverse), 2(Underline)
     */

    fun printText(textToPrint: String, alignment: Int, attribute: Int) {
        // Splits at the last space within each 42-character window, or at the window's end when
        // it has no space.
        if(textToPrint.length > lineCharLimit) {
            var str = textToPrint

            while (str.length > lineCharLimit) {
                var textToPrintInNextLine = str.substring(0, lineCharLimit)
                // lastIndexOf gives -1 when the window has no space, which is mapped to a hard
                // break at 42; a space at index 0 yields an empty line and the rest then starts at
                // index 1.
                val breakAt = textToPrintInNextLine.lastIndexOf(" ").let { if (it < 0) lineCharLimit else it }
                // Trimming drops leading spaces and any run of spaces just before the break.
                textToPrintInNextLine = str.substring(0, breakAt).trim()
                textToPrintInNextLine = (
                        StringBuilder().append(textToPrintInNextLine)
                            .append("\n"))
                            .toString()
                bixolonPrinterApi!!.printText(textToPrintInNextLine, alignment, attribute, 0, false)
                // The space at the break is dropped. Example: with the last space at index 40, the
                // line is 40 chars plus "\n", and the rest starts at 41.
                str =
                    str.substring(if (breakAt < lineCharLimit) breakAt + 1 else breakAt, str.length)
            }
            // The final piece, 42 characters or fewer, is sent without a trailing newline, as is
            // short text below. Example: 50 characters whose last space in the first window is at
            // 30 print as 30 characters plus a newline, then the remaining 19.
            bixolonPrinterApi!!.printText(str, alignment, attribute, 0, false)
        } else {
            bixolonPrinterApi!!.printText(textToPrint, alignment, attribute, 0, false)
        }
    }

    companion object {

        private const val LINE_CHARS = 48
        private const val LINE_COLUMN_1 = 38
        private const val LINE_COLUMN_2 = 10
        private const val LINE_COLUMN_3 = 10

        /**
         * Shared by every instance; null until the first instance is built or setBixolonPrinterApi
         * is called.
         */
        private var bixolonPrinterApi: BixolonPrinter? = null
        val MESSAGE_START_WORK = 2147483645
        val MESSAGE_END_WORK = 2147483644

        val STATUS_LOADING = 1000
        val STATUS_THEREARENTPAIREDPRINTERS = 1100
        val STATUS_PRINTERREADY = 1200

        /**
         * @param context = context
         * @param item = SubmitQueueResponse
         */
        @Throws(InterruptedException::class, WriterException::class)
        fun printQueue(context: Context, item: SubmitQueueResponse) {

            Timber.d(item.toString())
            // With no printer set, the ticket is skipped without any error.
            if (bixolonPrinterApi != null) {
                val imageFile = ImageFile()
                val logoShop: Bitmap = imageFile.LogoPrinterBitmap()
                val barcodeEncoder: BarcodeEncoder? = BarcodeEncoder()
                // Encodes a 200 by 200 pixel QR code of a link carrying item.qr_code; encodeBitmap
                // throws WriterException if encoding fails, which this method declares.
                val qrCode: Bitmap = barcodeEncoder?.encodeBitmap(
                    "https://qr-portal.example/Portal?type=counter&id=${item?.qr_code}", BarcodeFormat.QR_CODE, 200, 200)!!

                bixolonPrinterApi!!.setSingleByteFont(35)
                bixolonPrinterApi!!.printBitmap(logoShop, BixolonPrinter.ALIGNMENT_CENTER, 235, 20, false)
                bixolonPrinterApi!!.lineFeed(1, false)
                bixolonPrinterApi!!.printText(item.board_name, BixolonPrinter.ALIGNMENT_CENTER, 0, 0, false)
                bixolonPrinterApi!!.lineFeed(1, false)
                bixolonPrinterApi!!.printText(item.board_location, BixolonPrinter.ALIGNMENT_CENTER, 0, 0, false)
                bixolonPrinterApi!!.lineFeed(2, false)

                bixolonPrinterApi!!.printText(item.queue_no, BixolonPrinter.ALIGNMENT_CENTER, 0, 34, false)
                bixolonPrinterApi!!.lineFeed(1, false)
                bixolonPrinterApi!!.printText("(" + item.service_name + ")", BixolonPrinter.ALIGNMENT_CENTER, 0, 0, false)
                bixolonPrinterApi!!.lineFeed(2, false)
                val str = context.getString(R.string.print_queue_before_you)
                // The string resource is a format pattern that receives the waiting count, already
                // turned into a string, as its argument.
                val txt = String.format(str, item.waiting_queue.toString())
                bixolonPrinterApi!!.printText(txt, BixolonPrinter.ALIGNMENT_CENTER, 0, 0, false)
                bixolonPrinterApi!!.lineFeed(2, false)
                bixolonPrinterApi!!.printText(item.print_msg_1, BixolonPrinter.ALIGNMENT_CENTER, 0, 0, false)
                bixolonPrinterApi!!.lineFeed(1, false)
                bixolonPrinterApi!!.printBitmap(qrCode, BixolonPrinter.ALIGNMENT_CENTER, 235, 20, false)
                bixolonPrinterApi!!.printText(item.print_msg_2, BixolonPrinter.ALIGNMENT_CENTER, 0, 0, false)
                bixolonPrinterApi!!.lineFeed(2, false)
                bixolonPrinterApi!!.printText("${item.transaction_date}   ${item.transaction_time}", BixolonPrinter.ALIGNMENT_CENTER, 0, 0, false)
                // Six blank lines are fed before the paper is cut, and the drawer kick is sent
                // after the cut.
                bixolonPrinterApi!!.lineFeed(6, false)
                bixolonPrinterApi!!.cutPaper(true)
                bixolonPrinterApi!!.kickOutDrawer(1)

                System.gc()
            }

        }

        private fun printTextLeft(text: String, LINE_COLUMN: Int): String {
            // When the text is wider than the column, the padding is negative, the loop runs zero
            // times and the text comes back unchanged rather than cut. Example: a column of 10
            // with getLength 3 appends 7 spaces.
            val padding = LINE_COLUMN - getLength(text)
            var paddingChar = ""
            for (i in 0 until padding) {
                paddingChar = paddingChar + " "
            }
            return text + paddingChar
        }

        private fun printTextRight(text: String, LINE_COLUMN: Int): String {
            // Same width rule as printTextLeft, but the spaces go before the text, aligning it to
            // the right.
            val padding = LINE_COLUMN - getLength(text)
            var paddingChar = ""
            for (i in 0 until padding) {
                paddingChar = paddingChar + " "
            }
            return paddingChar + text
        }

        private fun printTextMatch(text: String, LINE_COLUMN: Int): String {
            // Fills with underscores instead of spaces, giving the text followed by a rule up to
            // the column width.
            val padding = LINE_COLUMN - getLength(text)
            var paddingChar = ""
            for (i in 0 until padding) {
                paddingChar = paddingChar + "_"
            }
            return text + paddingChar
        }

        /**
         * Printed width of the text: Thai combining vowels and tone marks take no column of their own.
         */
        private fun getLength(text: String): Int {
            val textSplit = text.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var length = 0
            for (i in 0 until text.length) {
                // A position matching none of these marks counts as one column, so base letters
                // widen the text and marks stacked above or below them do not.
                if (textSplit[i] != "\u0e38" && textSplit[i] != "\u0e39"
                    && textSplit[i] != "\u0e34" && textSplit[i] != "\u0e35"
                    && textSplit[i] != "\u0e37" && textSplit[i] != "\u0e36"
                    && textSplit[i] != "\u0e31" && textSplit[i] != "\u0e4d"
                    && textSplit[i] != "\u0e48" && textSplit[i] != "\u0e49"
                    && textSplit[i] != "\u0e4a" && textSplit[i] != "\u0e4b"
                    && textSplit[i] != "\u0e4c" && textSplit[i] != "\u0e3a"
                    && textSplit[i] != "\u0e47"
                ) {
                    length++
                }
            }
            return length
        }
    }
}
