/*
 * Prints queue tickets on a Bluetooth receipt printer and keeps a loop running that searches for
 * printers. One printer object lives in the companion and is shared by every instance and by the
 * static printQueue. Each constructor replaces that object, building it with the caller's handler
 * and the main looper. The constructor also schedules rConnect, which reposts itself each second
 * on handlerFindBluetooth until disconnect removes it. printQueue does nothing while the shared
 * printer is null, but printText dereferences it with !!, so it must be set before printText runs.
 */
package com.mivovel.counter.selfservice.printer

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout

import com.bixolon.printer.BixolonPrinter
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.self.inside.printer.BluetoothUtil

import java.io.File
import java.io.IOException
import java.util.Locale

import timber.log.Timber

/**
 * Construction has side effects: it replaces the shared printer, which redirects all later
 * printing, and it schedules this instance's own search loop.
 */
class BixolonPrinterApi(handler: Handler, context: Context) {
    private val TAG = "BixolonPrinterApi"
    /**
     * Wrap width used by printText. Longer strings are split into lines of at most 42 chars.
     */
    private val lineChars = 42
    val PRINTING_SLEEP_TIME: Long = 300
    val PRINTING_TIME: Long = 2200

    /**
     * A no-argument Handler binds to the constructing thread's looper and throws if that thread
     * has none. init then swaps it for a fresh Handler on the same thread.
     */
    private var handlerFindBluetooth: Handler? = Handler()
    /**
     * Counts the searches in the current cycle, from 0 to 20. One cycle is 21 ticks: 20 searches,
     * then one disconnect that resets the count.
     */
    internal var action: Int  = 0
    var isConnectedPrinter: Boolean? = false
    var pairedPrinters: ArrayList<String> = arrayListOf()

    // Searches for Bluetooth printers every second; after 20 searches it disconnects and starts over
    private val rConnect: Runnable = object : Runnable {
        override fun run() {
            if (bixolonPrinterApi != null) {
                // Example: ticks run with action at 0 through 19, each searching and raising it by
                // one. The tick that finds 20 disconnects and sets it back to 0.
                if (action < 20) {
                    bixolonPrinterApi!!.findBluetoothPrinters()
                    action += 1
                } else {
                    bixolonPrinterApi!!.disconnect()
                    action = 0
                }

                // The loop reposts itself on handlerFindBluetooth, not on the handler given to the
                // constructor, so after its first run only
                // handlerFindBluetooth.removeCallbacks(rConnect), as disconnect does, stops it.
                handlerFindBluetooth!!.postDelayed(this, 1000)
            } else {
                // Reached only when no printer object is set. The counter is reset and the
                // runnable is not reposted, so the loop ends.
                if (bixolonPrinterApi != null) {
                    bixolonPrinterApi!!.disconnect()
                }
                action = 0
                handlerFindBluetooth!!.removeCallbacks(this)
            }
        }
    }

    companion object {


        private const val LINE_CHARS: Int = 48
        private const val  LINE_COLUMN_1: Int  = 38
        private const val LINE_COLUMN_2: Int  = 10
        private const val LINE_COLUMN_3: Int  = 10


        /**
         * These are Int.MAX_VALUE minus 2 and minus 3, that is 2147483645 and 2147483644.
         */
        val MESSAGE_START_WORK: Int = 0x7fffffff - 2
        val MESSAGE_END_WORK: Int = 0x7fffffff - 3

        val STATUS_LOADING: Int = 1000
        val STATUS_THEREARENTPAIREDPRINTERS: Int = 1100
        val STATUS_PRINTERREADY: Int = 1200
        /**
         * Shared by all instances. It is set by init and setBixolonPrinterApi and read by
         * printQueue, printText, resume and disconnect.
         */
        private var bixolonPrinterApi: BixolonPrinter? = null

        /**
         * Prints one whole ticket, and the order of the calls is the ticket's top-to-bottom
         * layout. Nothing is printed while the shared printer is null.
         */
        fun printQueue(context: Context, item: SubmitQueueResponse,
                       logoBitmap: Bitmap) {
            if (bixolonPrinterApi != null) {
                val barcodeEncoder = BarcodeEncoder()
                // Encodes item.qr_code, appended to a fixed prefix, as a 200×200 QR bitmap. It is
                // printed further down, after the first message.
                val  bitmap: Bitmap? = barcodeEncoder.encodeBitmap("https://www.portal.example/QRPortal?type=counter&id=" + item.qr_code, BarcodeFormat.QR_CODE, 200, 200)
                Timber.d(Locale.getDefault().toString())
                // Printer fonts depend on the ticket language
                when (item.printer_language_code) {
                    "th" -> {
                        bixolonPrinterApi!!.setSingleByteFont(35)
                        bixolonPrinterApi!!.setDoubleByteFont(35)
                    }
                    "ja" -> {
                        bixolonPrinterApi!!.setSingleByteFont(127)
                        bixolonPrinterApi!!.setDoubleByteFont(127)
                    }
                    "en" -> {
                        bixolonPrinterApi!!.setSingleByteFont(35)
                        bixolonPrinterApi!!.setDoubleByteFont(35)
                    }
                    "zh-Hant" -> {
                        bixolonPrinterApi!!.setSingleByteFont(125)
                        bixolonPrinterApi!!.setDoubleByteFont(125)
                    }
                    else -> {
                        bixolonPrinterApi!!.setSingleByteFont(35)
                        bixolonPrinterApi!!.setDoubleByteFont(35)
                    }
                }
                // Header image, skipped when it is only 1 pixel high or wide
                if (logoBitmap.height != 1 && logoBitmap.width != 1) {
                    bixolonPrinterApi!!.printBitmap(logoBitmap, BixolonPrinter.ALIGNMENT_CENTER, 235, 20, false)
                    bixolonPrinterApi!!.lineFeed(1, false)
                }

                bixolonPrinterApi!!.printText(item.board_name,
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0,
                        0,
                        false)
                bixolonPrinterApi!!.lineFeed(1, false)

                bixolonPrinterApi!!.printText(
                        item.board_location,
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0,
                        0,
                        false)
                bixolonPrinterApi!!.lineFeed(2, false)

                bixolonPrinterApi!!.printText(item.queue_no,
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0,
                        34,
                        false)
                bixolonPrinterApi!!.lineFeed(1, false)

                bixolonPrinterApi!!.printText(
                        "(" + item.service_name + ")",
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0,
                        0,
                        false)

                // The phone line is printed only when show_privacy_data is true and data_value is
                // not empty.
                if (item.show_privacy_data && item.data_value != "") {
                    bixolonPrinterApi!!.lineFeed(1, false)
                    bixolonPrinterApi!!.printText(
                        context.getString(R.string.input_phone_no_tel) + " " + item.data_value,
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0,
                        0,
                        false)
                }

                bixolonPrinterApi!!.lineFeed(2, false)
                var queueBefore = ""
                // The title is used when it is non-null and non-empty. Otherwise every "%s" is
                // removed from the resource string. For example, a resource of "Before you %s"
                // gives "Before you " plus a space and waiting_queue.
                if (item.waiting_queue_title != null && item.waiting_queue_title != "") {
                    Timber.d("waiting_queue_title : 1")
                    queueBefore = item.waiting_queue_title + " " + item.waiting_queue
                } else {
                    Timber.d("waiting_queue_title : 2 , " + context.getString(R.string.print_queue_before_you))
                    queueBefore = context.getString(R.string.print_queue_before_you).replace("%s", "") + " " + item.waiting_queue
                }

                bixolonPrinterApi!!.printText(
                    queueBefore,
                    BixolonPrinter.ALIGNMENT_CENTER,
                    0,
                    0,
                    false
                )
                if (!item.print_msg_1.isNullOrEmpty()) {
                    bixolonPrinterApi!!.lineFeed(2, false)
                    bixolonPrinterApi!!.printText(
                        item.print_msg_1,
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0,
                        0,
                        false
                    )
                }

                bixolonPrinterApi!!.lineFeed(1, false)

                bixolonPrinterApi!!.printBitmap(bitmap, BixolonPrinter.ALIGNMENT_CENTER, 235, 20, false)

                // With print_msg_2 the message is followed by two feeds; without it there is one
                // feed. Either way the date line comes after the QR code.
                if (!item.print_msg_2.isNullOrEmpty()) {
                    bixolonPrinterApi!!.printText(
                        item.print_msg_2,
                        BixolonPrinter.ALIGNMENT_CENTER,
                        0,
                        0,
                        false
                    )
                    bixolonPrinterApi!!.lineFeed(2, false)
                } else {
                    bixolonPrinterApi!!.lineFeed(1, false)
                }

                bixolonPrinterApi!!.printText(
                    item.transaction_date + "\t" + item.transaction_time,
                    BixolonPrinter.ALIGNMENT_CENTER,
                    0,
                    0,
                    false
                )
                // Every printed ticket ends with six feeds, the cut and kickOutDrawer(1), in that
                // order.
                bixolonPrinterApi!!.lineFeed(6, false)
                bixolonPrinterApi!!.cutPaper(true)
                bixolonPrinterApi!!.kickOutDrawer(1)

                // Requests a garbage collection once both bitmaps have been sent.
                System.gc()
            }
        }

        /**
         * Copies the named asset into the cache directory under the same name, overwriting any
         * earlier copy, and returns that File. Both streams are closed by use. A missing asset
         * makes open throw IOException.
         */
        @Throws(IOException::class)
        fun getFileFromAssets(context: Context, fileName: String) = File(context.cacheDir, fileName)
                .also {
                    it.outputStream().use { cache -> context.assets.open(fileName).use { asset -> asset.copyTo(cache) } }
                }

        /**
         * measure(0, 0) passes UNSPECIFIED specs, so the layout takes its own wanted size. It is
         * then laid out at that size and its drawing cache is built.
         */
        private fun setRenderXML(mContImage: LinearLayout) {
            mContImage.isDrawingCacheEnabled = true
            mContImage.measure(0, 0)
            mContImage.layout(0, 0, mContImage.measuredWidth, mContImage.measuredHeight)
            mContImage.buildDrawingCache(true)
        }

        /**
         * Pads on the right with spaces up to spec columns, as counted by getLength. Text that is
         * already that wide or wider comes back unchanged. Example: "ab" with spec 5 gives "ab
         * ".
         */
        private fun printTextLeft(text: String, spec: Int): String {
            var textResult = text
            // Thai marks shrink the count. "กิ" is two chars, but getLength gives 1, so with spec
            // 4 three spaces are added.
            val space = spec - getLength(text)
            var spaceLeft = ""

            if (space > 0) {
                for (i in 0 until space) {
                    spaceLeft += " "
                }
                textResult += spaceLeft
            }

            return textResult
        }

        /**
         * Pads on the left instead, right-aligning the text in spec columns: "ab" with spec 5
         * gives "   ab".
         */
        private fun printTextRight(text: String, spec: Int): String {
            var textResult = text
            val space = spec - getLength(text)
            var spaceRight = ""

            if (space > 0) {
                for (i in 0 until space) {
                    spaceRight += " "
                }
                textResult = spaceRight + textResult
            }

            return textResult
        }

        /**
         * Pads like printTextLeft but with underscores: "ab" with spec 5 gives "ab___".
         */
        private fun printTextMatch(text: String, spec: Int): String {
            var textResult = text
            val space = spec - getLength(text)
            var spaceRight = ""

            if (space > 0) {
                for (i in 0 until space) {
                    spaceRight += "_"
                }
                textResult += spaceRight
            }

            return textResult
        }

        // Printed width of the text: Thai combining marks take no column of their own
        private fun getLength(text: String): Int {
            // Only the listed marks are skipped: U+0E31, U+0E34–U+0E3A and U+0E47–U+0E4D. Every
            // other char counts as one column. The split starts with "", so char i is characters[i + 1].
            val characters = text.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var totalLength = 0
            // Iterates over the indices of text, not of the split array, because the array holds
            // one extra leading "".
            for (i in text.indices) {
                if (!listOf("\u0e38", "\u0e39", "\u0e34", "\u0e35", "\u0e37", "\u0e36", "\u0e31", "\u0e4d", "\u0e48", "\u0e49", "\u0e4a", "\u0e4b", "\u0e4c", "\u0e3a", "\u0e47").contains(characters[i + 1])) {
                    totalLength += 1
                }
            }

            return totalLength
        }
    }

    fun getBixolonPrinterApi(): BixolonPrinter? {
        return Companion.bixolonPrinterApi
    }

    /**
     * Replaces the shared printer for every instance and for the static printQueue.
     */
    fun setBixolonPrinterApi(bixolonPrinterAPI: BixolonPrinter) {
        Companion.bixolonPrinterApi = bixolonPrinterAPI
    }

    init {
        // Replaces the shared printer with one built on the caller's handler and the main looper.
        bixolonPrinterApi = BixolonPrinter(context, handler, Looper.getMainLooper())

        // The field initializer has just run, so nothing from this instance is queued here yet.
        // The handler is then replaced.
        handlerFindBluetooth?.removeCallbacks(rConnect)
        handlerFindBluetooth = Handler()
        BluetoothUtil.startBluetooth()

        handler.removeCallbacks(rConnect)
        // The first run goes on the caller's handler. postAtTime takes an absolute
        // SystemClock.uptimeMillis time, so the run comes once uptime reaches 10000 ms, which is
        // at once on a device that has been up longer. Later runs go through handlerFindBluetooth.
        handler.postAtTime(rConnect, 10000)


    }

    fun resume() {
        if (bixolonPrinterApi != null) {
            // Connects to a Bluetooth printer.
            bixolonPrinterApi!!.connect()
        }
    }

    /**
     * Acts on the shared printer, which may have been set by a newer instance or by
     * setBixolonPrinterApi.
     */
    fun disconnect() {
        // Ends this instance's search loop; a new instance starts its own.
        handlerFindBluetooth?.removeCallbacks(rConnect)
        if (bixolonPrinterApi != null) {
            // Disconnects a printer.
            bixolonPrinterApi!!.disconnect()
        }
    }

    /**
     * Wraps text wider than lineChars at the last space inside each 42-char window, ending each
     * piece with "\n". Example: 90 chars with no spaces print as 42, 42, then 6 chars.
     */
    fun printText(textToPrint: String, alignment: Int, attribute: Int) {
        if (textToPrint.length > lineChars) {
            var text = textToPrint
            while (text.length > lineChars) {
                val value = text.substring(0, lineChars)
                val lastSpace = value.lastIndexOf(" ")
                if (lastSpace < 0) {
                    // No space to break at: cut the line at full width
                    bixolonPrinterApi!!.printText(value + "\n", alignment, attribute, 0, false)
                    text = text.substring(lineChars, text.length)
                    continue
                }
                // trim also removes spaces at the start of the piece. When the last space is at
                // index 0, an empty line "\n" is printed and only that space is consumed.
                var stringTemp = value.substring(0, lastSpace).trim()
                stringTemp += "\n"
                bixolonPrinterApi!!.printText(stringTemp, alignment, attribute, 0, false)
                // The space broken at is dropped too. For example, with the last space at index
                // 30, chars 0–29 are printed and 31 are removed.
                text = text.substring(lastSpace + 1, text.length)
            }
            // The remainder is at most 42 chars and is printed with no trailing newline.
            bixolonPrinterApi!!.printText(text, alignment, attribute, 0, false)
        } else {
            bixolonPrinterApi!!.printText(textToPrint, alignment, attribute, 0, false)
        }
    }
}
