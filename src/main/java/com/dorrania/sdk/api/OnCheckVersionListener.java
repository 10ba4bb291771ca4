/*
 * Callbacks for a version check: no version, a new FPGA version, or an error.
 */
package com.dorrania.sdk.api;

import com.dorrania.sdk.data.VersionCheckResponse;

public interface OnCheckVersionListener {
    void onNoVersion();

    void onNewVersion(VersionCheckResponse.FpgaVersion version);

    void onError(String err);
}
