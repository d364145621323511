package com.rallevo.callyzerbiz.Exception;

/** Thrown by the SIM check when the device's SIMs and the stored ones don't fit together. */
public class SimStateException extends Exception {

    public enum SimStateReason {
        NO_SIM_FOUND,
        CONNECTED_SIM_NOT_EXIST_ON_DEVICE,
        NO_CONNECTED_SIM_FOUND,
        NO_AVAILABLE_SIM_IN_DB
    }

    private final SimStateReason reason;
    private final String detail;

    public SimStateException(SimStateReason reason, String detail) {
        super(reason + " >>> " + detail);
        this.reason = reason;
        this.detail = detail;
    }

    public SimStateReason getReason() {
        return reason;
    }

    public String getDetail() {
        return detail;
    }
}
