package se.zalredex.cbu.machinelibrary.communication;

import se.zalredex.cbu.machinelibrary.communication.IUdsResponsesReceivedCallback;
import se.zalredex.cbu.machinelibrary.communication.parcels.ByteArrayWrapper;

/** The machine service's UDS diagnostics, bound with BIND_UDS_MANAGER. */
interface IUdsApi {
    boolean readParamData(String parameterName, boolean isRamParameter, inout ByteArrayWrapper paramData, int parameterSize);
    boolean readParamDataWithoutSize(String parameterName, boolean isRamParameter, inout ByteArrayWrapper paramData);
    boolean setDtcStatus(String dtcName, boolean status);

    void requestDid(byte mid, in byte[] did, IUdsResponsesReceivedCallback callback);
    void requestDids(byte mid, in List<ByteArrayWrapper> dids, IUdsResponsesReceivedCallback callback);
    void requestDtcs(byte mid, byte statusMask, IUdsResponsesReceivedCallback callback);
    void requestDTCExtendedDataRecordByDTCNumber(byte mid, in byte[] dtc, IUdsResponsesReceivedCallback callback);
}
