/*
 * Stand-in for the machine service, a host program of the machine that these machines lack; not a
 * rebuild of it. It keeps the machine in memory: signals, a loopback CAN bus, ECUs as data and
 * sound sessions, and answers the library's four binder interfaces, chosen by bind action, with
 * the plain work that their calls expect. MachineHosts registers it with Robolectric.
 */
package se.zalredex.cbu.machineservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import se.zalredex.cbu.machinelibrary.communication.GslManager
import se.zalredex.cbu.machinelibrary.communication.IGsl
import se.zalredex.cbu.machinelibrary.communication.ISignalListener
import se.zalredex.cbu.machinelibrary.communication.ISignalReceivedListener
import se.zalredex.cbu.machinelibrary.communication.ISignals
import se.zalredex.cbu.machinelibrary.communication.ISoundController
import se.zalredex.cbu.machinelibrary.communication.IUdsApi
import se.zalredex.cbu.machinelibrary.communication.IUdsResponsesReceivedCallback
import se.zalredex.cbu.machinelibrary.communication.MachineSignalsHandler
import se.zalredex.cbu.machinelibrary.communication.UdsManager
import se.zalredex.cbu.machinelibrary.communication.parcels.ByteArrayWrapper
import se.zalredex.cbu.machinelibrary.communication.parcels.CanBus
import se.zalredex.cbu.machinelibrary.communication.parcels.GflHandler
import se.zalredex.cbu.machinelibrary.communication.parcels.GflMsg
import se.zalredex.cbu.machinelibrary.communication.parcels.UdsResponse
import se.zalredex.cbu.machinelibrary.sound.SoundControllerHandler

class MachineService : Service() {
    val machineSignals = SignalStore()
    val events = SignalStore()
    val virtualSignals = SignalStore()
    val gslSignals = SignalStore()
    val rawSignals = ConcurrentHashMap<Int, ByteArray>()

    /** ECUs by source address, in the order they were added. */
    val ecus: MutableMap<Byte, Ecu> = Collections.synchronizedMap(LinkedHashMap())
    val parameters = ConcurrentHashMap<String, ByteArray>()
    val dtcStatusFlags = ConcurrentHashMap<String, Boolean>()

    /** The bytes of each playing sound, by soundId. */
    val sounds = ConcurrentHashMap<Int, ByteArray>()

    private class FrameQueue(val handler: GflHandler, val maxSize: Int) {
        val messages = ArrayDeque<GflMsg>()
    }
    private val frameQueues = ConcurrentHashMap<Int, FrameQueue>()
    private val nextInstance = AtomicInteger()

    fun ecu(address: Int): Ecu = ecus.getOrPut(address.toByte()) { Ecu(address.toByte()) }

    override fun onBind(intent: Intent): IBinder? = when (intent.action) {
        MachineSignalsHandler.MACHINE_SIGNALS_BIND_ACTION -> signals
        GslManager.GSL_MANAGER_BIND_ACTION -> gsl
        UdsManager.UDS_MANAGER_BIND_ACTION -> uds
        SoundControllerHandler.SOUND_CONTROLLER_BIND_ACTION -> sound
        else -> null
    }

    private val signals = object : ISignals.Stub() {
        override fun readSignal(signalId: Int) = machineSignals.read(signalId)
        override fun readEvent(eventId: Int) = events.read(eventId)
        override fun readVirtualSignal(virtualId: Int) = virtualSignals.read(virtualId)
        override fun writeSignal(signalId: Int, value: Double) = machineSignals.write(signalId, value)
        override fun writeSignalInt(signalId: Int, value: Int) = machineSignals.write(signalId, value)
        override fun writeSignalFloat(signalId: Int, value: Float) = machineSignals.write(signalId, value)
        override fun writeSignalLong(signalId: Int, value: Long) = machineSignals.write(signalId, value)
        override fun writeSignalBool(signalId: Int, value: Boolean) = machineSignals.write(signalId, value)
        override fun writeVirtualSignal(virtualId: Int, value: Double, reset: Boolean) =
            virtualSignals.write(virtualId, value)

        override fun registerMachineSignalListener(listener: ISignalListener, signalIds: IntArray) =
            machineSignals.listen(listener, signalIds)
        override fun unregisterMachineSignalListener(listener: ISignalListener) = machineSignals.unlisten(listener)
        override fun registerEventListener(listener: ISignalListener, eventIds: IntArray) =
            events.listen(listener, eventIds)
        override fun unregisterEventListener(listener: ISignalListener) = events.unlisten(listener)
        override fun registerVirtualSignalListener(listener: ISignalListener, virtualIds: IntArray) =
            virtualSignals.listen(listener, virtualIds)
        override fun unregisterVirtualSignalListener(listener: ISignalListener) = virtualSignals.unlisten(listener)
        override fun registerSignalReceivedListener(listener: ISignalReceivedListener, signalIds: IntArray) =
            machineSignals.listenReceived(listener, signalIds)
        override fun unregisterSignalReceivedListener(listener: ISignalReceivedListener) =
            machineSignals.unlistenReceived(listener)
    }

    private val gsl = object : IGsl.Stub() {
        override fun readSignal(signalId: Int) = gslSignals.read(signalId)
        override fun writeSignal(signalId: Int, value: Double) = gslSignals.write(signalId, value)
        override fun readMachineSignal(signalId: Int) = machineSignals.read(signalId)
        override fun writeMachineSignal(signalId: Int, value: Double) = machineSignals.write(signalId, value)
        override fun writeMachineSignalInt(signalId: Int, value: Int) = machineSignals.write(signalId, value)
        override fun writeMachineSignalFloat(signalId: Int, value: Float) = machineSignals.write(signalId, value)
        override fun writeMachineSignalLong(signalId: Int, value: Long) = machineSignals.write(signalId, value)
        override fun writeMachineSignalBool(signalId: Int, value: Boolean) = machineSignals.write(signalId, value)
        override fun readRawSignal(signalId: Int) = rawSignals[signalId] ?: ByteArray(0)
        override fun writeRawSignal(signalId: Int, value: ByteArray?): Boolean {
            rawSignals[signalId] = value ?: ByteArray(0)
            return true
        }

        override fun registerFrame(canBus: CanBus, frameId: Int, extended: Boolean, maxQueueSize: Byte): GflHandler {
            val handler = GflHandler(nextInstance.incrementAndGet(), canBus, frameId, if (extended) 1 else 0)
            frameQueues[handler.instance] = FrameQueue(handler, maxQueueSize.toInt() and 0xFF)
            return handler
        }

        override fun writeFrame(canBus: CanBus, frameId: Int, extended: Boolean, data: ByteArray?): Boolean {
            val type = if (extended) 1 else 0
            frameQueues.values.filter { it.handler.bus == canBus && it.handler.id == frameId && it.handler.type == type }
                .forEach { queue ->
                    synchronized(queue) {
                        queue.messages.addLast(GflMsg(System.currentTimeMillis(), data?.copyOf() ?: ByteArray(0)))
                        while (queue.messages.size > queue.maxSize) queue.messages.removeFirst()
                    }
                }
            return true
        }

        /** The oldest queued frame, or the empty GflMsg when none is queued. */
        override fun readGflMsg(handler: GflHandler): GflMsg =
            frameQueues[handler.instance]?.let { synchronized(it) { it.messages.removeFirstOrNull() } } ?: GflMsg()

        override fun readFrame(handler: GflHandler): ByteArray = readGflMsg(handler).msg

        override fun unregisterFrame(handler: GflHandler) = frameQueues.remove(handler.instance) != null

        override fun registerGSLListener(listener: ISignalListener, signalIds: IntArray) =
            gslSignals.listen(listener, signalIds)
        override fun unregisterGSLListener(listener: ISignalListener) = gslSignals.unlisten(listener)
        override fun registerMachineSignalListener(listener: ISignalListener, signalIds: IntArray) =
            machineSignals.listen(listener, signalIds)
        override fun unregisterMachineSignalListener(listener: ISignalListener) = machineSignals.unlisten(listener)
        override fun registerSignalReceivedListener(listener: ISignalReceivedListener, signalIds: IntArray) =
            machineSignals.listenReceived(listener, signalIds)
        override fun unregisterSignalReceivedListener(listener: ISignalReceivedListener) =
            machineSignals.unlistenReceived(listener)
    }

    private val uds = object : IUdsApi.Stub() {
        override fun readParamData(
            parameterName: String, isRamParameter: Boolean, paramData: ByteArrayWrapper, parameterSize: Int,
        ): Boolean {
            paramData.data = parameters[parameterName]?.copyOf(parameterSize) ?: return false
            return true
        }

        override fun readParamDataWithoutSize(
            parameterName: String, isRamParameter: Boolean, paramData: ByteArrayWrapper,
        ): Boolean {
            paramData.data = parameters[parameterName]?.copyOf() ?: return false
            return true
        }

        override fun setDtcStatus(dtcName: String, status: Boolean): Boolean {
            dtcStatusFlags[dtcName] = status
            return true
        }

        override fun requestDid(mid: Byte, did: ByteArray, callback: IUdsResponsesReceivedCallback) =
            answer(mid, callback) { ecu -> listOf(ecu.readDid(did)) }

        override fun requestDids(mid: Byte, dids: List<ByteArrayWrapper>, callback: IUdsResponsesReceivedCallback) =
            answer(mid, callback) { ecu -> dids.map { ecu.readDid(it.data) } }

        override fun requestDtcs(mid: Byte, statusMask: Byte, callback: IUdsResponsesReceivedCallback) =
            answer(mid, callback) { ecu -> listOf(ecu.readDtcs(statusMask)) }

        override fun requestDTCExtendedDataRecordByDTCNumber(
            mid: Byte, dtc: ByteArray, callback: IUdsResponsesReceivedCallback,
        ) = answer(mid, callback) { ecu -> listOf(ecu.readExtendedData(dtc)) }
    }

    /** Asks the ECU at mid, or every ECU for 0xFF, and answers with each one's frames. */
    private fun answer(mid: Byte, callback: IUdsResponsesReceivedCallback, request: (Ecu) -> List<ByteArray>) {
        val asked = synchronized(ecus) { if (mid == FUNCTIONAL) ecus.values.toList() else listOfNotNull(ecus[mid]) }
        if (asked.isEmpty()) {
            callback.onUdsResponseError("No ECU at address 0x%02X".format(mid))
        } else {
            callback.onUdsResponseReceived(
                asked.flatMap { ecu -> request(ecu).map { UdsResponse(ecu.address, it) } }.toTypedArray()
            )
        }
    }

    private val sound = object : ISoundController.Stub() {
        /** Reads length bytes at offset of the descriptor, which the caller closes afterwards. */
        override fun startAudio(
            soundId: Int, pfd: ParcelFileDescriptor, offset: Long, length: Long, loop: Boolean, usage: Int,
        ): Boolean {
            val buffer = ByteBuffer.allocate(length.toInt())
            val channel = FileInputStream(pfd.fileDescriptor).channel
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) >= 0) {}
            sounds[soundId] = buffer.array().copyOf(buffer.position())
            return true
        }

        override fun stopAudio(soundId: Int) {
            sounds.remove(soundId)
        }

        override fun stopAllAudio() = sounds.clear()
    }

    private companion object {
        const val FUNCTIONAL: Byte = 0xFF.toByte()
    }
}
