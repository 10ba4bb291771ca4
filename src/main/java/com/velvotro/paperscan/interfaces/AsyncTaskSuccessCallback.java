/*
 * Callback that receives a Results value when an asynchronous task succeeds.
 */
package com.velvotro.paperscan.interfaces;

import com.velvotro.paperscan.model.Results;

public interface AsyncTaskSuccessCallback {
    void successCallback(Results results);
}
