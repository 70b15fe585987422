package com.ellenia.measpds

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
