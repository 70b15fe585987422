package com.ellenia.measpds

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import kotlin.math.exp
import kotlin.math.ln

// Constants
const val E_ERROR_LINK = 1   // Ошибка при передачи данных от комика к ноуту
/**
 * Each generator error code is 0xF0 plus one bit: 241 = 0xF1, 242 = 0xF2, 244 = 0xF4 and 248 =
 * 0xF8.
 */
const val E_ERROR1 = 241    // Ошибка от генератора (ошибка 1-го канала)
const val E_ERROR2 = 242    // Ошибка внутри генератора (ошибка 2-го канала)
const val E_ERROR3	= 244    // Ошибка от генератора (нет связи с ПГК)
const val E_ERROR4	= 248    // Ошибка при передачи данных от ПГК к комику
const val E_OK	     = 253    // всё ок

/**
 * This equals begin_prog + 1.
 */
const val call_init = 513
const val call_set_ext_control_mode = 545
const val call_gen_start = 563
/**
 * 16273 equals adr_array, so the accumulation count is index 0 of the parameter block.
 */
const val adr_Nac = 16273   // число накоплений
const val adr_NintrI = 16289 // - интервал интегрирования I в мкс
const val adr_NintrP = 16290 // - интервал интеграрирования P в мкс
const val adr_NintrSync = 16332

const val adr_NidleI = 16279 // - время неактивноти I
const val adr_NidleP = 16280 // - время неактивноти P
const val adr_NmeasC = 16304

const val adr_TimpIndex = 16335
const val adr_Unull = 16323  // код, соответствующий нулевому напряжению
const val adr_BufUmax = 16294  // массив размером 4 для хранения Umax для режима перенастройки тока
const val adr_Channel_M = 16337  // номер канала M (питающий) - 2.3.4...
const val adr_Channel_N = 16338  // номер канала N (приёмный) - 1.2.3...
const val adr_Ne = 16277
const val adr_KshiftC = 16300  // поправка для тока
const val adr_Kcomp = 16295  // массив размером 4 для хранения Ucomp для режима перенастройки тока
const val adr_NmeasArray = 16345
const val adr_Nground = 16336  // тип заземления
const val adr_CurrentIndex = 16334  // индекс текущего тока

const val adr_GenStatus = 16339  // Статус генератора
const val adr_LinkStatus = 16340  // Статус обмена между ПК и комиком
const val adr_RealCurrent = 16341  // Реальный ток генератора в мА

/**
 * The block runs from adr_array (0x3F91 = 16273) to adr_array + 78. The decimal adr_* values fall
 * inside it, so adr_NintrSync 16332 is index 59.
 */
const val prm_array_length = 79

const val adr_KshiftI = 16298   // поправки на другие каналы для I и P
const val adr_Timp = 16292
const val adr_NpointP = 16275
const val adr_Tscale = 16302 // Делитель Timp, задающий мин. интервал между зондирующими импульсами в периодах генератора
const val adr_vsync = 16311  // 1 - синхро от перехода ч/з 0
const val adr_Tperiod = 16301  // Период генератора
const val adr_KshiftP = 16299   // поправки на другие каналы для I и P
const val adr_filtr = 16319

const val call_meas_period = 0x20B
const val call_meas_ucur = 0x205

const val adr_BufASCII = 0x3FD5  // буфер ASCII кодов
const val adr_BufMeas = 0x3FE0  // буфер результатов измерения (накопление, тест косы)

const val adr_U1sign = 0x3FB9 // знак первого полупериода измеренного напряжения
const val adr_Umax = 0x3FB4  // константа чувствительности - измеренное напряжение при максимальном коде АЦП.

const val adr_SignComp = 0x3FB3  // знак ненулевой компоненты напряжения
const val adr_Ucomp = 0x3FB2   // ненулевая мгновенная компонента напряжения

const val adr_NpointI = 0x3F92 // Число точек интегрирования I и P
const val adr_Nse = 0x3F9A // число пар полупериодов для зачистки интегратора
const val adr_Ns = 0x3F96 // Время неактивности после искры при зачистке интегратора.

const val adr_Uaccum = 0x3F94  // Наколленное напряжение
const val adr_N2Timp = 0x3FC5   // константа 2^(vTimpindex) - используется для перегрузок

const val adr_array = 0x3F91  // адрес, с которого хранятся настроечная информация
const val adr_Upmax = 0x3FA5
const val adr_shorting = 0x3FC0  // 0 - без зачистки, 1 - с зачисткой интегратора
const val adr_temregim = 0x3FC1  // 1 - через regime

/**
 * adr_rangeP and adr_rangeC sit at block indices 49 and 51, which makePrmArray fills with 3 minus
 * the app's range index.
 */
const val adr_rangeC = 0x3FC4  // 0 - 100мВ, 1 - 300, 2 - 1В
const val adr_rangeP = 0x3FC2 // 0 - 100мВ, 1 - 300, 2 - 1В - пределы напряжения

const val adr_Ucur = 0x3FAF

const val adr_method = 0x3FBC
const val adr_range = 0x3FBD
const val adr_auto = 0x3FC8   // автоматический режим измерений

const val adr_subr_measucur = 0x3FCA // номер подпрограммы, которая вызывается подпрограммой adr_auto
const val adr_subr_compcommand = 0x3FCB // номер подпрограммы,  которая вызывается подпрограммой adr_subr_measucur

const val call_gen_stop = 0x235
const val call_meas_accum = 0x209
/**
 * This uses the same routine number as call_meas_accum.
 */
const val call_meas_uaccum = 0x209
const val call_meas_array_umn = 0x241
const val call_set_rpi1_mode = 0x21d
const val call_set_rpi2_mode = 0x21f
const val call_set_channels_mn = 0x239
const val call_set_cur_ngr_check_stab = 0x23b
const val call_resistor_on = 0x23D
const val call_resistor_off = 0x23F
const val begin_prog = 0x200

const val StepADC = 0.005

class ElgeoUtils {
    companion object {
        val kdac = 32
        val NacMIN = 4
        val Tperiod = 51199
        var Tscale = 9

        var kcomp: Short = 0

        var NacMAX = 0

        var timp = 0
        var npointP = 0
        var nintrP = 0
        var nintrI = 0
        var NintrSync = 0

        var ngroundCUR = 0
        var TimpIndex = 0
        var currentIndex = 0
        val v_filtr = 1
        var v_sync = 0
        var v_measType = 0
        var v_rangeP: Int = 0
        var v_rangeI: Int = 0
        var curRange: Int = 0

        var nchanM = 0
        var nchanN = 0
        var nmeasArray = 0

        var kshiftIP = arrayOf(-400, -50, -14, -10)
        var knormIP = arrayOf(1.26, 1.2596, 1.259, 1.254)
        var NullDAC = 2046
        var lastFileName = ""
        var lastFilePath = ""

        var UComp = 2046

        var timer: Timer? = null

        /**
         * Reads two bytes little-endian and sign-extends them, so 0xFFFF reads as -1. readFully
         * throws EOFException if the file ends early.
         */
        private fun readShort(s: DataInputStream) : Int {
            val b = ByteArray(2)
            s.readFully(b)
            val bb = ByteBuffer.wrap(b)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getShort(0).toInt()
        }

        private fun readFloat(s: DataInputStream) : Double {
            val b = ByteArray(4)
            s.readFully(b)
            val bb = ByteBuffer.wrap(b)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getFloat(0).toDouble()
        }

        // Calibration file (little-endian): 4 skipped floats, 4 KnormIP floats, 4 KshiftIP shorts, NullDAC short
        fun readNormPRM(path: String) {
            val file = File(path)
            val fi = FileInputStream(file)
            val ds = DataInputStream(fi)
            // The stream is closed whether or not the file is long enough
            ds.use {
                // The layout takes 16 + 16 + 8 + 2 = 42 bytes. A shorter file throws partway through
                // and leaves the earlier values already overwritten.
                for (i in 0 until 4)
                {
                    readFloat(ds)
                }
                for (i in 0 until 4)
                {
                    knormIP[i] = readFloat(ds)
                    Log.d("MEAS_PDS", "read KnormIP[$i] = ${knormIP[i]}")
                }
                for (i in 0 until 4)
                {
                    kshiftIP[i] = readShort(ds)
                    Log.d("MEAS_PDS", "read KshiftP[$i] = ${kshiftIP[i]}")
                }
                NullDAC = readShort(ds)
                // Loading calibration also resets UComp to the new zero code, so any earlier UComp is
                // lost.
                UComp = NullDAC
                Log.d("MEAS_PDS", "read NullDAC = $NullDAC")
            }
        }

        fun UnormIP(i: Int): Double {
            // maxV = 100 / 10^CurRange, which is 100, 10, 1 and 0.1 for ranges 0..3.
            val maxV = 100.0/exp(curRange.toDouble() * ln(10.0))
            // Scales a signed 16-bit code to full scale. With CurRange 0 and KnormIP 1.26, a code
            // of 32768 gives 1.26/100 = 0.0126. CurRange must be 0..3.
            val k = knormIP[curRange] / (maxV * 32768.0)
            return k * i
        }

        /**
         * Accepts only powers of two from 1 to 64 and returns NpointP, NintrP and NintrI in that
         * order. Any other value throws.
         */
        fun measParamsByTimp(timp: Int): Triple<Int, Int, Int> {
            return when (timp) {
                1 -> Triple(14, 1, 40)
                2 -> Triple(17, 4, 90)
                4 -> Triple(20, 14, 190)
                8 -> Triple(23, 36, 390)
                16 -> Triple(26, 83, 787)
                32 -> Triple(29, 191, 1587)
                64 -> Triple(32, 428, 3187)
                else -> throw IllegalArgumentException("measParamsByTimp: wrong timp")
            }
        }

        /**
         * size must be at least 3, because the first three points are written unconditionally.
         */
        fun calcTimePoints(size: Int): Pair<DoubleArray, DoubleArray> {
            val T0 = DoubleArray(size)
            val dT = DoubleArray(size)
            T0[0] = 30.0
            T0[1] = 50.0
            T0[2] = 70.0
            dT[0] = 20.0
            dT[1] = 20.0
            dT[2] = 20.0
            var tn = 80
            var tn1 = 4
            for (i in 3 until size) {
                // each step grows the time by 1.254, rounded to a whole 20-unit window
                tn = (tn * 1.254).toInt()
                // Adding half a window before dividing rounds tn to the nearest multiple of 20:
                // tn=125 gives 6 and tn=130 gives 7.
                val tn1_new = tn / 20 + ((tn % 20.0).toInt() + 10)/20
                // T0 is the midpoint of the window from tn1*20 to tn1_new*20, and dT is its width.
                // For i=3, tn=100 gives T0=90 and dT=20, which continues the fixed windows from 20
                // to 80 above.
                T0[i] = tn1 * 20 + 10 * (tn1_new - tn1).toDouble()
                dT[i] = 20.0 * (tn1_new - tn1)
                tn1 = tn1_new
            }
            return Pair(T0, dT)
        }

        fun readPreferences(application: Application) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(application)
            NacMAX = prefs.getInt("naccummax", NacMIN)
            // Timp is stored as a string, so a non-numeric value throws NumberFormatException. A
            // Timp outside the set accepted by measParamsByTimp throws on the next line.
            timp = prefs.getString("Timp", "1")!!.toInt()
            val NMoth = measParamsByTimp(timp)

            val Arr_Timp = application.resources.getStringArray(R.array.Timp_values)
            // TimpIndex is -1 when Timp is absent from R.array.Timp_values, and that value is then
            // sent as prm[62].
            TimpIndex = Arr_Timp.indexOf(timp.toString())

            npointP = NMoth.first
            nintrP = NMoth.second
            nintrI = NMoth.third
            // For example, Timp 4 gives 210.
            NintrSync = 10 + timp*50
            Tscale = 9

            v_measType = when (prefs.getString("measurement_type", "")) {
                "string" -> 1
                "full" -> 2
                else -> 0
            }

            // komik_auto forces front sync (2) regardless of sync_type.
            v_sync = if (prefs.getBoolean("komik_auto", false)) {
                2
            } else {
                val sync_type = prefs.getString("sync_type", "")
                when (sync_type) {
                    "front" -> 2
                    else -> 0
                }
            }


            nchanM = prefs.getString("electrode_m_", "1")!!.toInt()
            nchanN = prefs.getString("electrode_n_", "2")!!.toInt()
            nmeasArray = prefs.getString("n_electrodes", "2")!!.toInt()

        }

        /**
         * Builds the parameter block for the device. Each index is the target address minus
         * adr_array, so prm[16] goes to adr_NintrI (16289 - 16273). Slots not set here stay 0.
         */
        fun makePrmArray(): IntArray {
            val prm = IntArray(prm_array_length)
            prm[43] = 1 // tempredimit
            // Range indices are sent reversed (3 - index), so v_rangeI and v_rangeP must be 0..3.
            // That also keeps the KshiftIP lookups in bounds.
            prm[44] = 3 - v_rangeI // vrangeI
            prm[49] = 3 - v_rangeP // vrangeP
            prm[25] = kshiftIP[v_rangeI]
            prm[26] = kshiftIP[v_rangeP]

            prm[0] = NacMAX
            prm[2] = npointP
            prm[16] = nintrI
            prm[17] = nintrP
            prm[28] = Tperiod
            prm[29] = Tscale
            // Full measurement (type 2) always sends sync 0.
            prm[38] = if (v_measType < 2) v_sync else 0

            prm[46] = v_filtr // filtr
            prm[19] = timp * 1 // Tim_imp5usN =
            prm[52] = timp * 100
            prm[55] = 1 //NpointUaccum =

            prm[51] = 3 - curRange  // vCrange =
            prm[27] = kshiftIP[curRange] // KshiftC =
            prm[31] = 16000 // Max_UdeviationN =
            prm[22] = kcomp.toInt()
            prm[33] = UComp
            prm[59] = NintrSync
            // CurrentIndex, NchanM and NchanN are 1-based here and are sent 0-based.
            prm[61] = currentIndex - 1
            prm[62] = TimpIndex // vTimindex

            prm[63] = ngroundCUR
            prm[64] = nchanM - 1
            prm[65] = nchanN - 1
            prm[72] = nmeasArray

            Log.d("MEAS_PDS", "Sending parameters: NgroundCUR = $ngroundCUR, NchanM = $nchanM, NchanN = $nchanN, CurrentIndex = $currentIndex, Timp = $timp, TImpIndex = $TimpIndex")

            return prm
        }

        fun putErrorMessage_getStatus(dialog: AlertDialog, err: ElgeoConnector.ErrorDesc, context: Context, current: Boolean) {
            // 0x3c covers bits 0x04 to 0x20. No stabilisation (0x01) or power overload (0x02) on
            // its own keeps the plain status title.
            val ST_EM = 0x3c
            if (err.genStatus and ST_EM != 0) {
                dialog.setTitle(context.getString(R.string.error_generator_emergency))
            } else {
                dialog.setTitle(context.getString(R.string.generator_status))
            }

            var reason = when {(err.genStatus and 0x01) != 0 -> context.getString(R.string.error_no_stab)
                else -> ""
            }
            // Checks run in rising bit order and each one overwrites the last, so the highest set
            // bit from 0x01 to 0x20 supplies the reason.
            if ((err.genStatus and 0x02) != 0) reason = context.getString(R.string.error_overload_power)
            if ((err.genStatus and 0x04) != 0) reason = context.getString(R.string.error_overload_ab)
            if ((err.genStatus and 0x08) != 0) reason = context.getString(R.string.error_overheat_generator)
            if ((err.genStatus and 0x10) != 0) reason = context.getString(R.string.error_uinp_below_norm)
            if ((err.genStatus and 0x20) != 0) reason = context.getString(R.string.error_uinp_above_norm)
            var text = if (reason == "")
                String.format("GenStatus = 0x%02X", err.genStatus)
            else
                String.format("%s. GenStatus = 0x%02X", reason, err.genStatus)
            if (current) text += String.format(". Реальный ток - %d мА", err.realCurrent)
            dialog.setMessage(text)
        }

        fun putErrorMessage(dialog: AlertDialog, err: ElgeoConnector.ErrorDesc, context: Context) {
            // Generator failures are reported from the status bits, without the real current.
            if (err.code == E_ERROR1) return putErrorMessage_getStatus(dialog, err, context, false)

            // Codes 2001 to 2007 name the step that failed. Any other value of where gets the
            // generic title.
            val place = when (err.where) {
                2001 -> context.getString(R.string.error_in_set_current_check_stab)
                2002 -> context.getString(R.string.error_in_resistor_off)
                2003 -> context.getString(R.string.error_in_set_generator_mode)
                2004 -> context.getString(R.string.error_in_set_channels)
                2005 -> context.getString(R.string.error_in_test_array)
                2006 -> context.getString(R.string.error_in_gen_start)
                2007 -> context.getString(R.string.error_in_gen_stop)
                else -> context.getString(R.string.error)
            }
            dialog.setTitle(place)
            val codeStr = ". " + context.getString(R.string.error_code) + String.format(" = 0x%02X", err.code)
            val reason = when (err.code) {
                E_ERROR_LINK -> context.getString(R.string.error_link_measurer_komik)
                E_ERROR2 -> context.getString(R.string.error_inside_generator)
                E_ERROR3 -> context.getString(R.string.error_link_pgk_generator)
                E_ERROR4 -> context.getString(R.string.error_link_komik_pgk)
                else -> context.getString(R.string.error_unknown)
            }
            dialog.setMessage(reason + codeStr)
        }


    }
}
