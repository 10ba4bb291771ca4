/*
 * Callback that receives a Results value when an asynchronous task fails.
 */
package com.velvotro.paperscan.interfaces;

import com.velvotro.paperscan.model.Results;

public interface AsyncTaskFailCallback {
    void failCallback(Results results);
}
