// Stand-in for the Ojmar OCS library (not served by any registry here): a lock's answer to a frame.
package com.ondo.ocssmartlibrary.callbacks;

import com.ondo.ocssmartlibrary.OcsSmartManager;

public interface ProcessCallback {
    void onSuccess(String frame);

    void onError(OcsSmartManager.OcsSmartManagerError ocsSmartManagerError);
}
