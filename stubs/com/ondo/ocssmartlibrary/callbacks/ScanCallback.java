// Stand-in for the Ojmar OCS library (not served by any registry here): what a scan reports.
package com.ondo.ocssmartlibrary.callbacks;

import com.ondo.ocssmartlibrary.OcsLock;
import com.ondo.ocssmartlibrary.OcsSmartManager;

public interface ScanCallback {
    void onSearchResult(OcsLock ocsLock);

    void onCompletion();

    void onError(OcsSmartManager.OcsSmartManagerError ocsSmartManagerError);
}
