package com.ellenia.measpds

import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Bluetooth (SPP) link to the measurer. All socket work runs on one HandlerThread that connect
 * starts; every screen sends its requests to connHandlerGlobal, the Handler of that thread, and
 * the callback in msg.obj is called on that thread too.
 *
 * Every number on the wire is a 16-bit little-endian word. A request is op, address, count, then
 * count data words for LOAD and WRITE; READ answers count words, the other three answer E_OK.
 */
class ElgeoConnector(val data: DeviceData, val program: ByteArray) {

    /**
     * Result of a generator step: code is the exchange status (E_OK when all went well), where the
     * step that gave it (2001..2007, as putErrorMessage names them).
     */
    class ErrorDesc(val code: Int, val where: Int, val genStatus: Int, val realCurrent: Int)

    @Volatile var state = STATE_NONE
    private var thread: HandlerThread? = null
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var owner: Handler? = null
    // The step being run, so that a broken link is reported where it happened
    private var where = 0

    /**
     * Opens the link, loads the DSP program and initialises it. The result goes to handler as
     * MSG_CONNECTED or MSG_CONNECTION_ERROR.
     */
    fun connect(handler: Handler) {
        owner = handler
        state = STATE_CONNECTING
        val linkThread = HandlerThread("ElgeoConnector")
        linkThread.start()
        thread = linkThread
        val linkHandler = LinkHandler(linkThread.looper)
        linkHandler.post {
            try {
                Log.d("MEAS_PDS", "connecting to ${data.name}")
                val s = data.device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket = s
                s.connect()
                input = s.inputStream
                output = s.outputStream
                load(begin_prog, program)
                call(call_init)
                // Cancelled by stop() meanwhile
                if (state != STATE_CONNECTING) return@post
                state = STATE_CONNECTED
                connHandlerGlobal = linkHandler
                handler.obtainMessage(MSG_CONNECTED).sendToTarget()
            } catch (e: IOException) {
                Log.d("MEAS_PDS", "connection failed: " + e.message)
                if (state == STATE_CONNECTING) {
                    state = STATE_NONE
                    handler.obtainMessage(MSG_CONNECTION_ERROR).sendToTarget()
                }
            }
        }
    }

    fun stop() {
        state = STATE_NONE
        try {
            socket?.close()
        } catch (e: IOException) {
            Log.d("MEAS_PDS", "close failed: " + e.message)
        }
        thread?.quit()
        // A read that waits for an answer is woken as well
        thread?.interrupt()
    }

    private inner class LinkHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            where = 0
            try {
                if (state != STATE_CONNECTED) throw IOException("not connected")
                serve(msg)
            } catch (e: IOException) {
                Log.d("MEAS_PDS", "link error: " + e.message)
                if (state == STATE_CONNECTED) {
                    state = STATE_NONE
                    owner?.obtainMessage(MSG_DISCONNECTED)?.sendToTarget()
                }
                answerLinkError(msg)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun serve(msg: Message) {
        when (msg.what) {
            WRITE_WORD -> write(msg.arg1, intArrayOf(msg.arg2))
            WRITE_PARAMETERS -> write(adr_array, msg.obj as IntArray)
            MEASURE_UACCUM -> {
                call(call_meas_uaccum)
                (msg.obj as (Double) -> Unit)(read(adr_Uaccum, 1)[0] * StepADC)
            }
            READ_UCUR -> {
                call(call_meas_ucur)
                (msg.obj as (Int) -> Unit)(signed(read(adr_Ucur, 1)[0]))
            }
            READ_UCOMP -> (msg.obj as (Int) -> Unit)(read(adr_Ucomp, 1)[0])
            CALC_PERIOD -> {
                call(call_meas_period)
                val w = read(adr_Upmax, 2)
                val bufUmax = signed(w[1])
                (msg.obj as (Int, Double, Double) -> Unit)(
                    bufUmax, ElgeoUtils.UnormIP(bufUmax), ElgeoUtils.UnormIP(signed(w[0])))
            }
            READ_MEASUREMENT -> {
                // Buffer: countdown of the accumulation, then the amplitude and npointP pause
                // samples of the pulse
                val npointP = msg.arg1
                val callback = msg.obj as (Int, DoubleArray) -> Int
                do {
                    call(call_meas_accum)
                    val w = read(adr_BufMeas, npointP + 2)
                    val samples = DoubleArray(npointP + 1) { signed(w[it + 1]).toDouble() }
                } while (callback(signed(w[0]), samples) == 1)
            }
            RESISTOR_OFF -> answer(msg, steps(call_resistor_off to 2002))
            GEN_START -> answer(msg, steps(call_gen_start to 2006))
            GEN_STOP -> answer(msg, steps(call_gen_stop to 2007))
            SET_MEAS_CHANNELS -> answer(msg, steps(call_set_channels_mn to 2004))
            CHECK_STABILITY -> {
                write(adr_Nground, intArrayOf(msg.arg1))
                write(adr_CurrentIndex, intArrayOf(msg.arg2 - 1))
                answer(msg, steps(call_set_cur_ngr_check_stab to 2001))
            }
            PREPARE_SINGLE_MEASUREMENT -> answer(msg, steps(mode(msg.arg1) to 2003,
                call_set_channels_mn to 2004, call_set_cur_ngr_check_stab to 2001))
            PREPARE_STRING_MEASUREMENT -> answer(msg, steps(mode(msg.arg1) to 2003,
                call_set_cur_ngr_check_stab to 2001))
            PREPARE_FULL_MEASUREMENT -> answer(msg, steps(call_set_rpi2_mode to 2003))
            PREPARE_SINGLE_MEASUREMENT_2 -> call(call_set_rpi1_mode)
            MEASURE_LEAKAGE -> {
                // No ground attached: what flows is the leakage
                write(adr_Nground, intArrayOf(0))
                val err = steps(call_set_cur_ngr_check_stab to 2001)
                (msg.obj as (ErrorDesc, Int) -> Unit)(err, err.realCurrent)
            }
            AUTOCHOICE_CURRENTS -> {
                val callback = msg.obj as (Int, ErrorDesc, Int) -> Boolean
                for (ground in 1..msg.arg1) {
                    write(adr_Nground, intArrayOf(ground))
                    write(adr_auto, intArrayOf(1))
                    val err = steps(call_set_cur_ngr_check_stab to 2001)
                    write(adr_auto, intArrayOf(0))
                    if (!callback(ground, err, err.realCurrent)) break
                }
            }
            TEST_ARRAY -> {
                val err = steps(call_meas_array_umn to 2005)
                val npairs = if (err.code == E_OK) ElgeoUtils.nmeasArray - 1 else 0
                // Per adjacent pair: U, SP and contact resistance (hundredths of kOhm, negative
                // above 100 kOhm)
                val w = read(adr_BufMeas, 3 * npairs)
                val u = DoubleArray(npairs) { ElgeoUtils.UnormIP(signed(w[3 * it])) * 1000 }
                val sp = DoubleArray(npairs) { ElgeoUtils.UnormIP(signed(w[3 * it + 1])) * 1000 }
                val r = DoubleArray(npairs) { signed(w[3 * it + 2]) / 100.0 }
                (msg.obj as (ErrorDesc, Triple<DoubleArray, DoubleArray, DoubleArray>) -> Unit)(
                    err, Triple(u, sp, r))
            }
        }
    }

    /**
     * A message whose callback takes an ErrorDesc learns that the link failed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun answerLinkError(msg: Message) {
        val err = ErrorDesc(E_ERROR_LINK, where, 0, 0)
        when (msg.what) {
            RESISTOR_OFF, GEN_START, GEN_STOP, SET_MEAS_CHANNELS, CHECK_STABILITY,
            PREPARE_SINGLE_MEASUREMENT, PREPARE_STRING_MEASUREMENT, PREPARE_FULL_MEASUREMENT ->
                answer(msg, err)
            MEASURE_LEAKAGE -> (msg.obj as (ErrorDesc, Int) -> Unit)(err, 0)
            AUTOCHOICE_CURRENTS -> (msg.obj as (Int, ErrorDesc, Int) -> Boolean)(1, err, 0)
            TEST_ARRAY -> (msg.obj as (ErrorDesc, Triple<DoubleArray, DoubleArray, DoubleArray>) -> Unit)(
                err, Triple(DoubleArray(0), DoubleArray(0), DoubleArray(0)))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun answer(msg: Message, err: ErrorDesc) {
        (msg.obj as? (ErrorDesc) -> Unit)?.invoke(err)
    }

    private fun mode(komik: Int) = if (komik == 1) call_set_ext_control_mode else call_set_rpi1_mode

    /**
     * Runs the routines in order; the first whose status is not E_OK ends the row. The result is
     * that of the last routine run.
     */
    private fun steps(vararg routines: Pair<Int, Int>): ErrorDesc {
        var err = ErrorDesc(E_OK, 0, 0, 0)
        for ((routine, stepWhere) in routines) {
            where = stepWhere
            call(routine)
            val w = read(adr_GenStatus, 3)
            err = ErrorDesc(w[1], stepWhere, w[0], signed(w[2]))
            if (err.code != E_OK) break
        }
        return err
    }

    private fun load(address: Int, program: ByteArray) {
        val words = IntArray((program.size + 1) / 2) {
            (program[2 * it].toInt() and 0xFF) or
                    ((program.getOrElse(2 * it + 1) { 0 }.toInt() and 0xFF) shl 8)
        }
        request(OP_LOAD, address, words)
        expectOk()
    }

    private fun write(address: Int, words: IntArray) {
        request(OP_WRITE, address, words)
        expectOk()
    }

    private fun read(address: Int, count: Int): IntArray {
        request(OP_READ, address, IntArray(0), count)
        return readWords(count)
    }

    private fun call(routine: Int) {
        request(OP_CALL, routine, IntArray(0))
        expectOk()
    }

    private fun request(op: Int, address: Int, words: IntArray, count: Int = words.size) {
        val buf = ByteBuffer.allocate(2 * (3 + words.size)).order(ByteOrder.LITTLE_ENDIAN)
        for (w in intArrayOf(op, address, count) + words) {
            buf.putShort(w.toShort())
        }
        output!!.write(buf.array())
        output!!.flush()
    }

    private fun readWords(count: Int): IntArray = IntArray(count) {
        val lo = input!!.read()
        val hi = input!!.read()
        if (lo < 0 || hi < 0) throw EOFException("link closed")
        lo or (hi shl 8)
    }

    // Anything but E_OK after LOAD, WRITE or CALL means the two ends are out of step
    private fun expectOk() {
        val answer = readWords(1)[0]
        if (answer != E_OK) throw IOException("unexpected answer $answer")
    }

    private fun signed(word: Int) = word.toShort().toInt()

    companion object {
        var connGlobal: ElgeoConnector? = null
        @Volatile var connHandlerGlobal: Handler? = null
        var connectedDeviceName = ""

        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        const val STATE_NONE = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 2

        // Sent to the handler given to connect
        const val MSG_CONNECTED = 1
        const val MSG_DISCONNECTED = 2
        const val MSG_CONNECTION_ERROR = 3

        // Countdown of READ_MEASUREMENT when the measurer lost the generator's sync
        const val SYNC_ERROR = -1

        // Requests to connHandlerGlobal
        const val WRITE_WORD = 101
        const val WRITE_PARAMETERS = 102
        const val MEASURE_UACCUM = 103
        const val READ_UCUR = 104
        const val READ_UCOMP = 105
        const val CALC_PERIOD = 106
        const val READ_MEASUREMENT = 107
        const val RESISTOR_OFF = 108
        const val GEN_START = 109
        const val GEN_STOP = 110
        const val SET_MEAS_CHANNELS = 111
        const val CHECK_STABILITY = 112
        const val PREPARE_SINGLE_MEASUREMENT = 113
        const val PREPARE_STRING_MEASUREMENT = 114
        const val PREPARE_FULL_MEASUREMENT = 115
        const val PREPARE_SINGLE_MEASUREMENT_2 = 116
        const val MEASURE_LEAKAGE = 117
        const val AUTOCHOICE_CURRENTS = 118
        const val TEST_ARRAY = 119

        // Wire operations
        const val OP_LOAD = 1
        const val OP_WRITE = 2
        const val OP_READ = 3
        const val OP_CALL = 4
    }
}
