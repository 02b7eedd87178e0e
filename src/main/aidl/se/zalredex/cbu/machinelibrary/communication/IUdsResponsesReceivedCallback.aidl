package se.zalredex.cbu.machinelibrary.communication;

import se.zalredex.cbu.machinelibrary.communication.parcels.UdsResponse;

/** Answers one UDS request: the responses of the ECUs asked, or why there are none. */
oneway interface IUdsResponsesReceivedCallback {
    void onUdsResponseReceived(in UdsResponse[] responses);
    void onUdsResponseError(String errorMessage);
}
