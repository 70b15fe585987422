/*
 * Stand-in for the PDS instrument (the DSP measurer with its generator and commutator) on the far
 * end of the Bluetooth link; the machines the app is built on have no such device. It answers the
 * link's wire format from one thread of its own and works every answer out from the words the app
 * wrote into its data memory and from a small ground model that its user sets.
 */
package instrument

import com.ellenia.measpds.E_ERROR3
import com.ellenia.measpds.ElgeoConnector.Companion.OP_CALL
import com.ellenia.measpds.ElgeoConnector.Companion.OP_LOAD
import com.ellenia.measpds.ElgeoConnector.Companion.OP_READ
import com.ellenia.measpds.ElgeoConnector.Companion.OP_WRITE
import com.ellenia.measpds.E_OK
import com.ellenia.measpds.StepADC
import com.ellenia.measpds.adr_BufMeas
import com.ellenia.measpds.adr_CurrentIndex
import com.ellenia.measpds.adr_GenStatus
import com.ellenia.measpds.adr_LinkStatus
import com.ellenia.measpds.adr_Nac
import com.ellenia.measpds.adr_NmeasArray
import com.ellenia.measpds.adr_NpointP
import com.ellenia.measpds.adr_Nground
import com.ellenia.measpds.adr_RealCurrent
import com.ellenia.measpds.adr_Uaccum
import com.ellenia.measpds.adr_Ucomp
import com.ellenia.measpds.adr_Ucur
import com.ellenia.measpds.adr_Upmax
import com.ellenia.measpds.adr_array
import com.ellenia.measpds.adr_auto
import com.ellenia.measpds.adr_range
import com.ellenia.measpds.adr_rangeC
import com.ellenia.measpds.adr_rangeP
import com.ellenia.measpds.call_gen_start
import com.ellenia.measpds.call_gen_stop
import com.ellenia.measpds.call_meas_accum
import com.ellenia.measpds.call_meas_array_umn
import com.ellenia.measpds.call_meas_period
import com.ellenia.measpds.call_meas_ucur
import com.ellenia.measpds.call_set_cur_ngr_check_stab
import com.ellenia.measpds.call_set_ext_control_mode
import com.ellenia.measpds.call_set_rpi1_mode
import com.ellenia.measpds.call_set_rpi2_mode
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

class PdsInstrument(private val fromApp: InputStream, private val toApp: OutputStream) {
    // The ground model
    @Volatile var batteryVolts = 12.4
    /** Self-potential between M and N, volts. */
    @Volatile var selfPotential = 0.005
    /** Voltage between M and N per ampere of generator current, ohms. */
    @Volatile var transferResistance = 0.1
    /** Chargeability, percent: the pause holds this share of the pulse. */
    @Volatile var chargeability = 4.0
    /** Contact resistance of each ground, ohms; ground 0 is the line with none attached. */
    @Volatile var contactResistance = DoubleArray(12) { if (it == 0) 100000.0 else 100.0 }
    /** Resistance of each adjacent pair of string electrodes, ohms. */
    @Volatile var electrodePairResistance = 2000.0
    /** Highest voltage the generator gives, volts; 0 is a generator that does not answer. */
    @Volatile var voltageLimit = 250.0
    /** Whether the pulses reach M and N; without them the period routine waits for one. */
    @Volatile var pulsesArrive = true
    /** Generator current steps, mA, indexed by the word at adr_CurrentIndex. */
    @Volatile var currentSteps = intArrayOf(10, 20, 50, 100, 200, 500, 1000, 2000)

    private val memory = IntArray(0x10000)
    @Volatile private var running = false
    private var autoMode = false
    private var generatorOn = false
    private var countdown = 0
    private var current = 0

    fun start() {
        running = true
        val thread = Thread({ serve() }, "PdsInstrument")
        thread.isDaemon = true
        thread.start()
    }

    /** Switches the instrument off: the app reads the end of its stream. */
    fun stop() {
        running = false
        toApp.close()
    }

    private fun serve() {
        while (running) {
            try {
                val op = word()
                val address = word()
                val count = word()
                when (op) {
                    OP_LOAD -> {
                        // Program memory is not modelled
                        repeat(count) { word() }
                        reply(E_OK)
                    }
                    OP_WRITE -> {
                        for (i in 0 until count) memory[(address + i) and 0xFFFF] = word()
                        // Word 55 of the parameter block shares adr_auto; the mode is taken from a
                        // write of that word alone
                        if (address == adr_auto && count == 1) autoMode = memory[adr_auto] == 1
                        reply(E_OK)
                    }
                    OP_READ -> {
                        if (adr_Ucomp in address until address + count) compensate()
                        reply(*IntArray(count) { memory[(address + it) and 0xFFFF] })
                    }
                    OP_CALL -> {
                        run(address)
                        reply(E_OK)
                    }
                }
            } catch (e: IOException) {
                // The app's link thread has ended; a new one may write again
                if (running) Thread.sleep(50)
            }
        }
    }

    private fun run(routine: Int) {
        when (routine) {
            // call_meas_uaccum is the same routine: it also measures the battery
            call_meas_accum -> {
                memory[adr_Uaccum] = (batteryVolts / StepADC).roundToInt()
                accumulatePulse()
            }
            call_meas_ucur -> memory[adr_Ucur] = code(inputVolts(), memory[adr_rangeC])
            call_meas_period -> {
                while (!pulsesArrive && running) Thread.sleep(5)
                val u = if (generatorOn) pulseVolts() else 0.0
                memory[adr_Upmax] = code(u * chargeability / 100, memory[adr_rangeC])
                memory[adr_Upmax + 1] = code(u, memory[adr_rangeC])
            }
            call_set_cur_ngr_check_stab -> generatorStep {
                val wanted = if (autoMode) currentSteps.last()
                    else currentSteps.getOrElse(signed(memory[adr_CurrentIndex])) { 0 }
                current = min(wanted, groundLimit(memory[adr_Nground]))
                // 0x01: the generator cannot hold the wanted current
                if (current < wanted) 0x01 else 0
            }
            call_set_ext_control_mode, call_set_rpi1_mode, call_set_rpi2_mode -> generatorStep { 0 }
            call_gen_start -> generatorStep {
                generatorOn = true
                countdown = memory[adr_Nac]
                0
            }
            call_gen_stop -> generatorStep {
                generatorOn = false
                0
            }
            call_meas_array_umn -> generatorStep {
                current = min(currentSteps.getOrElse(signed(memory[adr_CurrentIndex])) { 0 },
                    groundLimit(memory[adr_Nground]))
                val rangeWord = memory[adr_rangeC]
                // Contact resistance in hundredths of kOhm, -1 above 100 kOhm
                val r = if (electrodePairResistance > 100000.0) -1 else (electrodePairResistance / 10).roundToInt()
                for (pair in 0 until memory[adr_NmeasArray] - 1) {
                    memory[adr_BufMeas + 3 * pair] = code(pulseVolts(), rangeWord)
                    memory[adr_BufMeas + 3 * pair + 1] = code(selfPotential, rangeWord)
                    memory[adr_BufMeas + 3 * pair + 2] = r and 0xFFFF
                }
                0
            }
            // Other routines (init, resistor, channels) are not modelled and answer E_OK
            else -> status(E_OK, 0)
        }
    }

    /**
     * A routine that drives the generator: without one answering, it fails with E_ERROR3.
     */
    private fun generatorStep(body: () -> Int) {
        if (voltageLimit <= 0.0) status(E_ERROR3, 0) else status(E_OK, body())
    }

    private fun status(code: Int, genStatus: Int) {
        memory[adr_GenStatus] = genStatus
        memory[adr_LinkStatus] = code
        memory[adr_RealCurrent] = current
    }

    /**
     * The next pulse of an accumulation: countdown, amplitude and npointP pause samples. Pulses
     * alternate in sign; without the generator running there is no sync, and the countdown reads
     * -1.
     */
    private fun accumulatePulse() {
        if (!generatorOn) {
            memory[adr_BufMeas] = 0xFFFF
            return
        }
        val sign = if ((memory[adr_Nac] - countdown) % 2 == 0) 1 else -1
        val u = sign * pulseVolts()
        memory[adr_BufMeas] = countdown.coerceAtLeast(0)
        memory[adr_BufMeas + 1] = code(u, memory[adr_range])
        for (i in 0 until memory[adr_NpointP]) {
            memory[adr_BufMeas + 2 + i] = code(u * chargeability / 100, memory[adr_rangeP])
        }
        countdown--
    }

    /**
     * Latches the compensation DAC to null the present input, as reading adr_Ucomp does; the app
     * sends the word back in its parameter block.
     */
    private fun compensate() {
        val dac = (NULL_DAC + selfPotential / DAC_STEP).roundToInt().coerceIn(0, 4095)
        memory[adr_Ucomp] = dac
        memory[ADR_UCOMP_DAC] = dac
    }

    /** What reaches the ADC between pulses: the self-potential less the compensation. */
    private fun inputVolts(): Double {
        val dac = memory[ADR_UCOMP_DAC].takeIf { it != 0 } ?: NULL_DAC
        return selfPotential - (dac - NULL_DAC) * DAC_STEP
    }

    private fun pulseVolts() = current / 1000.0 * transferResistance

    /** The most current the ground takes at the voltage limit, mA. */
    private fun groundLimit(ground: Int): Int {
        val r = contactResistance.getOrElse(ground) { Double.POSITIVE_INFINITY }
        return (voltageLimit / r * 1000).toInt()
    }

    /**
     * ADC code of volts on the range the app wrote (3 - range index), with the scale UnormIP
     * reads it back with.
     */
    private fun code(volts: Double, rangeWord: Int): Int {
        val range = (3 - signed(rangeWord)).coerceIn(0, 3)
        val scale = KNORM[range] / (100.0 / 10.0.pow(range) * 32768.0)
        return (volts / scale).roundToInt().coerceIn(-32768, 32767) and 0xFFFF
    }

    private fun signed(word: Int) = word.toShort().toInt()

    private fun word(): Int {
        val lo = fromApp.read()
        val hi = fromApp.read()
        if (lo < 0 || hi < 0) throw IOException("link closed")
        return lo or (hi shl 8)
    }

    private fun reply(vararg words: Int) {
        val bytes = ByteArray(2 * words.size)
        for (i in words.indices) {
            bytes[2 * i] = words[i].toByte()
            bytes[2 * i + 1] = (words[i] shr 8).toByte()
        }
        toApp.write(bytes)
        toApp.flush()
    }

    companion object {
        // Where the app's parameter block puts its UComp
        private const val ADR_UCOMP_DAC = adr_array + 33
        private const val NULL_DAC = 2046
        private const val DAC_STEP = 0.0001
        // The instrument's calibration, as its PRM file gives it
        private val KNORM = doubleArrayOf(1.26, 1.2596, 1.259, 1.254)
    }
}
