package se.zalredex.cbu.machinelibrary.communication.obd

import android.annotation.SuppressLint
import android.util.Log
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.roundToInt
import se.zalredex.cbu.machinelibrary.communication.UdsManager
import se.zalredex.cbu.machinelibrary.communication.obd.models.DidResult
import se.zalredex.cbu.machinelibrary.communication.obd.models.DtcData
import se.zalredex.cbu.machinelibrary.communication.obd.models.ECU
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponent
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType
import se.zalredex.cbu.machinelibrary.communication.parcels.UdsResponse

class ObdManager(private val udsManager: UdsManager) {

    /**
     * This order sets the order of components within each ECU.
     */
    private val networkMapDids = arrayOf(
        DID.vehicleManufacturerECUHardwareNumber,
        DID.vehicleManufacturerECUSoftwareNumber,
        DID.vehicleManufacturerDST
    )

    /**
     * @param addresses listing all sourceAddresses interest for which we would like ecudata for
     * @return list of ECUs and it's applicable software
     */
    suspend fun readEcuData(addresses: ByteArray): List<ECU> {
        Log.i(TAG, "readEcuData SA: ${addresses.toHexString()}")
        val result = mutableListOf<Pair<Byte, EcuComponent>>()

        // For each source address every DID in networkMapDids is requested and its components are collected.
        // If a DID is not present, or the request throws an error, it returns an empty list and continues.
        addresses.forEach { sa ->
            val saResult = mutableListOf<Pair<Byte, EcuComponent>>()
            networkMapDids.forEach { did ->
                val didResult = udsManager.requestDid(sa, did.DID)
                    .fold(
                        onSuccess = { responses ->
                            responses.flatMap { response ->
                                processEcuData(response, did).map { component ->
                                    response.sourceAddress to component
                                }
                            }
                        },
                        onFailure = { e ->
                            Log.e(
                                TAG,
                                "Error reading DID ${did.name} from source address ${sa.toHexString()}: ${e.message}",
                                e
                            )
                            emptyList()
                        }
                    )
                saResult.addAll(didResult)
            }
            result.addAll(saResult)
        }
        // Components are grouped by the address in each response rather than the requested one.
        // groupBy keeps the first-seen order of addresses and the order of components. Addresses
        // with no valid component produce no ECU.
        return result
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
            .map { (sourceAddress, components) -> ECU(sourceAddress, components) }
    }

    fun processEcuData(
        response: UdsResponse?,
        did: DID
    ): List<EcuComponent> {
        // A null response or null data yields no components without a warning. Parsing consumes a
        // copy, so response.data is left intact.
        val data = response?.data?.toMutableList() ?: return emptyList()
        if (data.isEmpty()) {
            Log.w(TAG, "Empty data received for DID ${did.name}")
            return emptyList()
        }
        // Take and remove the first byte from the data array, assuming it's the response code
        val responseCode = data.takeAndRemove(RESPONSE_CODE_SIZE).firstOrNull()


        if (responseCode != SID.READ_DATA_BY_IDENTIFIER.response) {
            Log.w(TAG, "Negative response for DID ${did.name}")
            return emptyList()
        }

        // Take and remove the next two bytes to determine the DID of the response
        val didResponse = DID.fromDID(data.takeAndRemove(DID_SIZE).toByteArray())
        // The handler is chosen by the DID echoed in the reply, not the requested one. F181 and
        // F182 share one layout. fromDID may return null, which ends in the else branch.
        return when (didResponse) {
            DID.vehicleManufacturerECUSoftwareNumber,
            DID.vehicleManufacturerDST
                -> processF181F182(data)

            DID.vehicleManufacturerECUHardwareNumber
                -> processF191(data)

            else -> {
                Log.w(TAG, "Unexpected DID in response: ${didResponse?.name}")
                emptyList()
            }
        }
    }

    private fun processF181F182(data: MutableList<Byte>): List<EcuComponent> {
        if (data.isEmpty()) {
            Log.w(TAG, "No data to process in F181/F182 response")
            return emptyList()
        }

        // Take and remove the first byte from the data array, assuming it's the number of modules
        val nModules = data.takeAndRemove(1).firstOrNull()?.toInt() ?: 0

        Log.i(TAG, "Number of modules: $nModules")

        val result = mutableListOf<EcuComponent>()

        // nModules comes from a signed byte, so 0x80 to 0xFF give a negative count and repeat runs
        // zero times. With fewer bytes left than the count announces, extractSoftwareModule adds
        // nothing for the missing modules.
        repeat(nModules) {
            extractSoftwareModule(data, result)
        }
        return result
    }

    private fun processF191(data: MutableList<Byte>): List<EcuComponent> {
        if (data.isEmpty()) {
            Log.w(TAG, "No data to process in F191 response")
            return emptyList()
        }
        // The first five bytes hold the make, which is only logged
        val make = data.takeAndRemove(5)
        Log.i(TAG, "Make is: ${make.toAsciiString()}")
        val nModules = data.takeAndRemove(1).firstOrNull()?.toInt() ?: 0
        return if (nModules < 1) {
            Log.w(TAG, "No modules reported in F191 response")
            emptyList()
        } else {
            // Skip one byte before the hardware module data
            data.takeAndRemove(1)
            // Only one hardware module is read, whatever count above 0 is reported. The layout is
            // 8 hardware bytes, 3 revision bytes, then 8 serial bytes.
            extractHardwareModule(data)
        }
    }

    private fun extractSoftwareModule(
        data: MutableList<Byte>,
        result: MutableList<EcuComponent>
    ) {
        // No byte left means the reply announced more modules than it holds.
        val moduleType = data.takeAndRemove(1).firstOrNull()?.toInt() ?: return
        Log.i(TAG, "Module type: $moduleType")
        val swNumber = data.takeAndRemove(HW_SW_LENGTH).toAsciiString()
        val swRevision = data.takeAndRemove(REV_LENGTH).toAsciiString()
        Log.i(TAG, "Software: $swNumber, Revision: $swRevision")
        // Check if the software number is valid (alphanumeric and uppercase) and if the software
        // revision follows a specific pattern (one letter followed by two digits)
        if (swNumber.isValidHwSwNumber() && swRevision.isValidRevision()) {
            // Must run before add(), because the CSW1/DST1 check looks only at modules added
            // earlier in this response.
            val componentType = determineModuleType(moduleType, result)
            result.add(EcuComponent(componentType, "$swNumber$swRevision"))
            Log.i(TAG, "Added software: $swNumber$swRevision of type: $componentType")
        }
    }

    private fun extractHardwareModule(data: MutableList<Byte>): List<EcuComponent> {
        val hwNumber = data.takeAndRemove(HW_SW_LENGTH).toAsciiString()
        val hwRevision = data.takeAndRemove(REV_LENGTH).toAsciiString()
        val serialNumber = data.takeAndRemove(HW_SW_LENGTH).toAsciiString()
        Log.i(TAG, "Hardware: $hwNumber, Revision: $hwRevision, Serial: $serialNumber")
        val result = mutableListOf<EcuComponent>()
        if (serialNumber.isValidSerialNumber()) {
            result.add(EcuComponent(EcuComponentType.SERIAL_NUMBER, serialNumber))
        }
        if (hwNumber.isValidHwSwNumber() && hwRevision.isValidRevision()) {
            result.add(EcuComponent(EcuComponentType.HARDWARE, "$hwNumber$hwRevision"))
        }
        return result
    }

    private fun determineModuleType(
        moduleType: Int,
        existingModules: List<EcuComponent>
    ): EcuComponentType {
        return when (moduleType) {
            // A third or later CSW is also reported as CSW2. DST2 behaves the same way, and
            // DATA_PATCH counts as a DATA module. HW, SUB_HW and the reserved codes fall through
            // to UNKNOWN.
            ModuleType.CSW.code -> {
                // A second CSW in the same response is reported as CSW2
                if (existingModules.any { it.type == EcuComponentType.CSW1 }) EcuComponentType.CSW2 else EcuComponentType.CSW1
            }

            ModuleType.MSW.code -> EcuComponentType.MSW
            // A second DATA module in the same response is reported as DST2
            ModuleType.DATA.code, ModuleType.DATA_PATCH.code ->
                if (existingModules.any { it.type == EcuComponentType.DST1 }) EcuComponentType.DST2 else EcuComponentType.DST1

            else -> {
                Log.i(TAG, " Unknown module type encountered: $moduleType")
                EcuComponentType.UNKNOWN
            }
        }
    }

    private fun String.isValidRevision(): Boolean {
        val pattern = "^[A-Z][0-9]{2}$".toRegex()
        return pattern.matches(this)
    }

    private fun String.isValidSerialNumber(): Boolean {
        val pattern = "^[0-9]{8}$".toRegex()
        return pattern.matches(this)
    }

    private fun String.isValidHwSwNumber(): Boolean {
        val pattern = "^[A-Z0-9]{8}$".toRegex()
        return pattern.matches(this)
    }

    suspend fun readDids(mid: Byte, dids: List<ByteArray>): List<DidResult> {
        return udsManager.requestDids(mid, dids)
            .fold(
                onSuccess = { responses -> handleDidResponse(responses) },
                onFailure = { e ->
                    Log.e(
                        TAG,
                        "Error reading dids for MID ${mid.toHexString()}: ${e.message}",
                        e
                    )
                    emptyList()
                }
            )
    }

    private fun handleDidResponse(responses: List<UdsResponse>): List<DidResult> {
        // Responses without data are dropped, as are negative ones below.
        return responses.mapNotNull { udsResponse ->
            udsResponse.data?.let { bytes ->
                val data = bytes.toMutableList()
                // Take and remove the first byte from the data array, assuming it's the response code
                val responseCode = data.takeAndRemove(RESPONSE_CODE_SIZE).firstOrNull()
                if (responseCode != SID.READ_DATA_BY_IDENTIFIER.response) {
                    Log.w(
                        TAG,
                        "Negative response when reading did from SA: ${udsResponse.sourceAddress.toHexString()}, " +
                                "total result was : ${bytes.toHexString()}"
                    )
                    return@mapNotNull null
                }

                // Take and remove the next two bytes to determine the response DID
                val did = data.takeAndRemove(DID_SIZE).toByteArray()

                // The payload is whatever follows the three header bytes. If fewer than two bytes
                // follow the response code, did is empty and those bytes stay in the payload.
                DidResult(udsResponse.sourceAddress, did, data.toByteArray())
            }
        }
    }

    suspend fun readDtcs(
        receivers: ByteArray,
        includeInactive: Boolean,
        mask: Byte
    ): List<DtcData> {
        val result = mutableListOf<DtcData>()
        // Receivers are queried one after another, and a failing receiver contributes nothing.
        // Each decoded DTC then triggers its own extended-data request in readExtendedDtc.
        receivers.forEach { receiver ->
            val dtcsResult = udsManager.requestDtcs(receiver, mask)
                .fold(
                    onSuccess = { responses ->
                        val data = responses.flatMap { response ->
                            decodeDTCs(
                                response.data,
                                response.sourceAddress,
                                includeInactive
                            )
                        }
                        readExtendedDtc(data)
                    },
                    onFailure = { e ->
                        Log.e(
                            TAG,
                            "Error reading DTCs from receiver ${receiver.toHexString()}: ${e.message}",
                            e
                        )
                        emptyList()
                    }
                )
            result.addAll(dtcsResult)

        }
        return result
    }

    private suspend fun readExtendedDtc(list: List<DtcData>): List<DtcData> {
        val result = mutableListOf<DtcData>()
        list.forEach { dtcData ->
            val sa = dtcData.sourceAddress
            val dtc = dtcData.dtc
            // map decodes every response into the same dtcData object, so a later response
            // overwrites fields set by an earlier one. firstOrNull then only decides between that
            // object and the untouched dtcData when there are no responses.
            val extendedDtcResult = udsManager.readDTCExtendedDataRecordByDTCNumber(sa, dtc)
                .fold(
                    onSuccess = { responses ->
                        responses.map { response ->
                            decodeExtendedDTCResponse(response, dtcData)
                        }.firstOrNull() ?: dtcData
                    },
                    onFailure = { e ->
                        Log.e(
                            TAG,
                            "Error reading extended DTC data for source address: ${dtcData.sourceAddress.toHexString()}, " +
                                    "DTC: $dtcData : ${e.message}",
                            e
                        )
                        dtcData
                    }
                )
            result.add(extendedDtcResult)
        }
        return result
    }

    private fun decodeExtendedDTCResponse(
        udsResponse: UdsResponse?,
        dtcData: DtcData
    ): DtcData {
        // decodeDtcDetails fills dtcData in place and its Boolean result is ignored. Fields set
        // before a truncated or failing record stay set.
        udsResponse?.data?.let { data ->
            decodeDtcDetails(data, dtcData)
            Log.i(
                TAG,
                "Decoded extended DTC data for source address: ${dtcData.sourceAddress.toHexString()}, " +
                        "DTC: $dtcData"
            )
        }

        return dtcData
    }

    /**
     *  Parses the extended data records of a DTC response and stores the values in [dtcData].
     *  Returns false if the response is negative, too short or a record is truncated.
     */
    private fun decodeDtcDetails(
        data: ByteArray,
        dtcData: DtcData
    ): Boolean {
        try {
            // The extended data records start after a header of six bytes
            val headerSize = 6
            // At least one byte must follow the header for a record to be present.
            if (data.size <= headerSize) {
                return false
            }

            if (data[0] != SID.READ_DTC_INFORMATION.response) {
                Log.w(TAG, "Negative response for extended DTC data")
                return false
            }

            val dataBytes = data.copyOfRange(headerSize, data.size)
            var offset = 0
            val recordIdSize = 1

            while (offset < dataBytes.size) {

                val responseId =
                    dataBytes[offset].toInt() and 0xFF// bit and to get rid of the sign bit

                val extDataRecord = ExtendedDataContent.fromCode(responseId)
                // Unknown ids are skipped one byte at a time until a known id is found.
                if (extDataRecord == null) {
                    offset++
                    continue
                }

                // Only records with a positive size can fail as truncated. A record whose size is
                // 0 passes this check even at the end of the buffer.
                if (offset + recordIdSize + extDataRecord.responseSize > dataBytes.size) {
                    if (extDataRecord.responseSize > 0) {
                        return false
                    }
                }

                // Known records outside these branches advance by the record-id byte only, so their
                // payload bytes are scanned as record ids in turn.
                when (extDataRecord) {
                    ExtendedDataContent.DTC_EXT_DATA_RECORD_FIRST_OCCURRENCE_TIMESTAMP,
                    ExtendedDataContent.DTC_EXT_DATA_RECORD_LAST_OCCURRENCE_TIMESTAMP -> {
                        // parse UTC [y, m, d, h, m, s] in epoch time
                        val bcdBytes = dataBytes.copyOfRange(
                            offset + recordIdSize,
                            offset + recordIdSize + extDataRecord.responseSize
                        )
                        val time = parseUtcTimestamp(bcdBytes)
                        if (extDataRecord == ExtendedDataContent.DTC_EXT_DATA_RECORD_FIRST_OCCURRENCE_TIMESTAMP) dtcData.firstOccurrence =
                            time else dtcData.lastOccurrence = time
                        offset += recordIdSize + extDataRecord.responseSize
                    }

                    ExtendedDataContent.DTC_EXT_DATA_RECORD_FIRST_OCCURRENCE_MH -> {
                        Log.e(
                            TAG,
                            "Parsing first occurrence MH not implemented, only kept for completeness"
                        )
                        offset += recordIdSize + extDataRecord.responseSize
                    }

                    ExtendedDataContent.DTC_EXT_DATA_RECORD_LAST_OCCURRENCE_MH -> {
                        val bytes = dataBytes.copyOfRange(
                            offset + recordIdSize,
                            offset + recordIdSize + extDataRecord.responseSize
                        )
                        val mh = parseEngineHours(bytes)
                        dtcData.machineHours = mh.toDouble()
                        offset += recordIdSize + extDataRecord.responseSize
                    }

                    ExtendedDataContent.DTC_EXT_DATA_RECORD_OCCURRENCE_COUNTER -> {
                        val counterValue = dataBytes.copyOfRange(
                            offset + recordIdSize,
                            offset + recordIdSize + extDataRecord.responseSize
                        )
                        // The first two record bytes are read big-endian. For example 0x01 0x2C
                        // gives 300. A record shorter than two bytes throws, and the catch below
                        // turns that into false.
                        dtcData.occurrenceCounter =
                            (counterValue[0].toInt() and 0xFF) shl 8 or (counterValue[1].toInt() and 0xFF)
                        offset += recordIdSize + extDataRecord.responseSize
                    }

                    ExtendedDataContent.DTC_EXT_DATA_RECORD_FAULT_DETECTION_COUNTER -> {
                        offset += recordIdSize + extDataRecord.responseSize
                    }

                    ExtendedDataContent.DTC_EXT_DATA_RECORD_HIGHEST_FAULT_DETECTION_COUNTER_VALUE -> {
                        offset += recordIdSize + extDataRecord.responseSize
                    }
                    // We only focus on these individual details
                    else -> offset += recordIdSize
                }
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding details: ${e.message}", e)
            return false
        }
    }

    @SuppressLint("NewApi")
    private fun parseUtcTimestamp(bytes: ByteArray): Long? {
        if (bytes.size != 6) {
            Log.w(TAG, "Invalid timestamp length: ${bytes.size}, setting to NA")
            return null
        }

        // Check if all bytes are 0xFF
        if (bytes.all { it.toInt() and 0xFF == 0xFF }) {
            // All 0xFF marks a timestamp that is not available.
            Log.w(TAG, "Timestamp is all 0xFF, setting to NA")
            return null
        }
        val year = (bytes[0].toInt() and 0xFF) + DTC_START_YEAR
        val month = bytes[1].toInt() and 0xFF
        // The day and second bytes count quarters and are rounded half up. A day byte of 0x3C (60)
        // gives 15 and a second byte of 0x50 (80) gives 20. The year byte is added to
        // DTC_START_YEAR.
        val day = ((bytes[2].toInt() and 0xFF) * 0.25).roundToInt()
        val hour = bytes[3].toInt() and 0xFF
        val minute = bytes[4].toInt() and 0xFF
        val second = ((bytes[5].toInt() and 0xFF) * 0.25).roundToInt().toLong()

        return try {
            // LocalDateTime.of throws on out-of-range fields, such as day byte 0 giving day 0.
            // Those timestamps become null. A second byte of 238 rounds to 60 and carries into the
            // next minute. Valid ones are returned as epoch milliseconds in UTC.
            val time = LocalDateTime.of(year, month, day, hour, minute).plusSeconds(second)
            val epochSeconds = time.toEpochSecond(ZoneOffset.UTC)
            epochSeconds * 1000
        } catch (e: Exception) {
            Log.d(TAG, "Error parsing timestamp: ${e.message}", e)
            null
        }
    }

    private fun parseEngineHours(bytes: ByteArray): Int {
        if (bytes.size != 4) return 0
        // This is a big-endian unsigned read into a signed Int, so 0x00 0x00 0x01 0x2C gives 300.
        // Values from 0x80000000 up come out negative. Any length other than four gives 0.
        return (bytes[0].toInt() and 0xFF shl 24) or
                (bytes[1].toInt() and 0xFF shl 16) or
                (bytes[2].toInt() and 0xFF shl 8) or
                (bytes[3].toInt() and 0xFF)
    }

    private fun decodeDTCs(
        data: ByteArray?,
        sourceAddress: Byte,
        includeInactive: Boolean
    ): List<DtcData> {
        // dtc info => DTC (3 bytes) | DTC status (1 byte)
        val dtcInfoSize = DTC_LENGTH + STATUS_OF_DTC_LENGTH
        val data = data?.toMutableList() ?: return emptyList()
        val faults = mutableListOf<DtcData>()

        // Take the first byte from the data array, assuming it's the response code
        val responseCode = data.takeAndRemove(RESPONSE_CODE_SIZE).firstOrNull()

        if (responseCode != SID.READ_DTC_INFORMATION.response) {
            Log.w(TAG, "Negative response for readDTC")
            return faults
        }

        // Skip the two bytes following the response code
        data.takeAndRemove(2)

        // dtc info has size of 4 bytes = 3 bytes for DTC + 1 byte for status
        for (dtcInfo in data.chunked(dtcInfoSize)) {
            // A trailing chunk shorter than four bytes is ignored. For example 10 bytes after the
            // header give two DTCs and drop the last two bytes.
            if (dtcInfo.size == dtcInfoSize) {
                val status = dtcInfo[dtcInfoSize - STATUS_OF_DTC_LENGTH]
                // Only the exact status 0x50 is filtered. Every other status is kept even when
                // includeInactive is false.
                if (status == DTC_INVALID_STATUS_BYTE && !includeInactive) continue // Skip inactive DTCs

                val dtc = dtcInfo.take(DTC_LENGTH).toByteArray()
                faults.add(DtcData(sourceAddress = sourceAddress, dtc = dtc, status = status))
            }
        }

        return faults
    }

    fun close() {
        udsManager.close()
    }

    private fun List<Byte>.toAsciiString(): String {
        // Each byte is read as one character, so the ASCII bytes 0x41 0x30 0x31 give "A01", the
        // form the regex checks expect. A single byte becomes two hex digits instead. An empty
        // list gives "", which fails every check.
        return if (this.size == 1) joinToString(separator = "") { it.toHexString() }
        else joinToString(separator = "") { it.toInt().toChar().toString() }
    }

    private fun <T> MutableList<T>.takeAndRemove(count: Int): List<T> {
        val initialSize = this.size

        if (count <= 0) {
            return emptyList()
        }

        // On a short list nothing is removed, so the caller's later reads start at the same bytes.
        // In each extract function the missing field becomes "" and fails validation.
        if (initialSize < count) {
            Log.w(TAG, "Not enough elements to take $count, available: $initialSize")
            return emptyList()
        }

        // The sublist is only a view, so it is copied with toList() before clear(). Clearing first
        // would empty the returned list.
        return this.subList(0, count).toList().also { this.subList(0, count).clear() }
    }

    enum class ModuleType(val code: Int) {
        HW(0x01),
        SUB_HW(0x02),
        RESERVED1(0x03),
        RESERVED2(0x04),
        MSW(0x05),
        CSW(0x06),
        DATA(0x07),
        DATA_PATCH(0x08)
    }

    companion object {

        const val TAG = "ObdManager"
        const val DTC_INVALID_STATUS_BYTE: Byte = 0x50
        const val DTC_START_YEAR: Int = 1985
        const val HW_SW_LENGTH = 8
        const val REV_LENGTH = 3

        const val STATUS_MASK_ALL: Byte = 0xFF.toByte()
        const val STATUS_MASK_ACTIVE: Byte = 0x01.toByte()
        const val STATUS_OF_DTC_LENGTH = 1

        private const val DTC_LENGTH = 3
        private const val RESPONSE_CODE_SIZE = 1
        private const val DID_SIZE = 2

    }

}
