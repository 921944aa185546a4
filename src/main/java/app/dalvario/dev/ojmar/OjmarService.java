/*
 * Connects Flutter method-channel calls to an OcsSmartManager so the app can scan for lockers,
 * lock or unlock them, claim them, free them and read their status, and it keeps the user and
 * admin licences in shared preferences. init must run first because it builds the channel factory
 * and applies the config, and setOjmarConfig creates the manager and loads the licences only when
 * the config passes its checks. Most lock actions go through reconnectOrScan. It reconnects
 * straight to a lock already held in the static scannedLocksMap, and otherwise it scans and lets a
 * ScanToConnectCallback connect once the wanted number appears. Replies arrive in a shared
 * GenericProcessCallback, which uses the shared fields lockToConnect and checkingLockStatus to
 * choose how to read the frame. Results go back to Flutter through InvokeCallback.
 */
package app.dalvario.dev.ojmar;

import android.content.Context;
import android.os.Handler;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.flutter.NativeConfig.OjmarConfig;
import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.interfaces.FlutterMethodChannel;
import app.dalvario.dev.interfaces.FlutterThirdPartyIntegration;
import app.dalvario.dev.services.BaseMethodChannelService;
import app.dalvario.dev.services.SharedPreferencesService;
import app.dalvario.dev.utils.Utilities;

import com.ondo.ocssmartlibrary.OcsLock;
import com.ondo.ocssmartlibrary.OcsSmartManager;
import com.ondo.ocssmartlibrary.callbacks.ProcessCallback;
import com.ondo.ocssmartlibrary.callbacks.ScanCallback;
import com.ondo.ocssmartlibrary.datamodel.Event;
import com.ondo.ocssmartlibrary.datamodel.PublicConfiguration;
import com.ondo.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.ondo.ocssmartlibrary.exceptions.LicenseException;
import com.ondo.ocssmartlibrary.license.ExtendedLicense;
import com.ondo.ocssmartlibrary.license.License;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class OjmarService extends BaseMethodChannelService implements OjmarInterface, FlutterThirdPartyIntegration, FlutterMethodChannel {

    /**
     * The delay is 16 seconds. It is armed only when reconnectOrScan reconnects to a cached lock
     * for LOCK_OR_UNLOCK, and scan-based connections never start it.
     */
    public static final int TIMEOUT_MILLIS = 16000;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     * Because the field is static, every instance shares it, along with the single pending
     * timeoutRunnable.
     */
    private final static Handler timeoutHandler = new Handler();
    /**
     * Key for the persisted user licence. resetLockerSettings removes it together with the admin
     * key.
     */
    private static final String LICENSE_PREF_KEY = "ojmarLicense";
    private static final String ADMIN_LICENSE_PREF_KEY = "ojmarAdminLicense";
    /**
     * Set only by setOjmarConfig, and only after its checks pass. initLicenses and
     * resetLockerSettings later rebuild licences from these static values.
     */
    private static String OJMAR_ADMIN_LICENSE;
    private static String MASTER_CODE_OVERRIDE;
    /**
     * Keyed by lock tag and static, so cached locks outlive one service instance. addLockToMap
     * only replaces entries, and reconnectOrScan, checkIfLockIsFree and isCachedLockLocked search
     * it by lock number.
     */
    private static HashMap<String, OcsLock> scannedLocksMap = new HashMap<>();
    private final Context context;
    // Cancels a pending lock operation that did not answer in time
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancelling before reporting stops a late reply from also producing a success
            // callback after the error has been sent.
            ocsSmartManager.cancelAllProcesses();
            InvokeCallback("onLockError", false, "Error connecting to locker");
        }
    };
    /**
     * Null until startScanning, startScanningMaintenance, startScanningForLocker or
     * getLockerStatus creates it. The three scan-only callbacks that call addLockerToList need one
     * of these to have run first.
     */
    ArrayList<OcsLock> lockersFound;
    private OjmarMethodChannelFactory methodChannelFactory;
    private OcsSmartManager ocsSmartManager;
    private License license;
    private ExtendedLicense extendedLicense;
    private SharedPreferencesService sharedPreferencesService;
    /**
     * Set by init. configured tracks separately whether the licences loaded.
     */
    private boolean initialised = false;
    private boolean configured = false;
    /**
     * Target lock number shared by scans, frames and replies. A value of 0 means none has been
     * chosen, and unlockReader then falls back to the licence.
     */
    private int lockToConnect = 0;
    private boolean checkingLockStatus = false;
    /**
     * Passed into the dedicated-lock config that generateLicence builds for CLAIM_LOCKER.
     */
    private Date expirationDateTime = null;
    /**
     * Each field holds one callback instance that is reused for every operation of its kind. Only
     * the success handler differs, and it runs only after a successful event reply.
     */
    private final ProcessCallback lockOperationCallback = new GenericProcessCallback(this::onLockOperationSuccess);
    private final ProcessCallback claimLockerProcessCallback = new GenericProcessCallback(this::onLockerClaimed);
    private final ProcessCallback checkClaimProcessCallback = new GenericProcessCallback(this::onCheckClaimed);
    private final ProcessCallback freeLockerProcessCallback = new GenericProcessCallback(this::onLockerFreed);

    /**
     * Reports every lock it sees and never connects, so a null connect method is never called.
     * Since lockFound stays false here, onCompletion always stops the scan and reports
     * onScanStopped.
     */
    private final ScanCallback scanForLockersCallback = new ScanToConnectCallback(null, true) {
        @Override
        public void onSearchResult(OcsLock ocsLock) {
            addLockerToList(ocsLock);
            if (ocsLock.getLockType() == 2) {
                LogInformation("Dedicated lock found, this should only be found on a device that has claimed the lock");
            }
            InvokeCallback("onLockFound", true, Integer.toString(ocsLock.getLockNumber()));
        }
    };

    /**
     * Caches every lock but reports only the one matching lockToConnect, and it stops the scan as
     * soon as that lock appears.
     */
    private final ScanCallback scanForIndividualLockerCallback = new ScanToConnectCallback(null, true) {
        @Override
        public void onSearchResult(OcsLock ocsLock) {
            addLockerToList(ocsLock);
            if (lockToConnect == ocsLock.getLockNumber()) {
                InvokeCallback("onLockFound", true, Integer.toString(ocsLock.getLockNumber()));
                ocsSmartManager.stopScan();
                InvokeCallback("onScanStopped", true, "Scanning completed");
            }
        }
    };

    private final ScanCallback scanToGetLockerStatusCallback = new ScanToConnectCallback(null, true) {
        @Override
        public void onSearchResult(OcsLock ocsLock) {
            addLockerToList(ocsLock);
            if (lockToConnect == ocsLock.getLockNumber()) {
                // The advertised lock status 1 is reported as locked. For example, a matching lock
                // with status 1 sends "true", and any other status sends "false".
                boolean isLocked = ocsLock.getLockStatus() == 1;
                InvokeCallback("onLockerStatusRetrieved", true, isLocked ? "true" : "false");
                ocsSmartManager.stopScan();
                InvokeCallback("onScanStopped", true, "Scanning completed");
            }
        }
    };

    /**
     * These four connect as soon as the target appears. Because they pass false, onCompletion and
     * onError leave the scan running.
     */
    private final ScanCallback scanToConnectToLockerCallback = new ScanToConnectCallback(this::connectToLocker, false);
    private final ScanCallback scanToClaimLockerCallback = new ScanToConnectCallback(this::connectToClaimLocker, false);
    private final ScanCallback scanToForceUnlockCallback = new ScanToConnectCallback(this::connectToForceUnlockLocker, false);
    private final ScanCallback scanToFreeLockerCallback = new ScanToConnectCallback(this::connectToUnclaimLocker, false);

    /**
     * Only the context and the preferences wrapper are set up here. The manager, licences and
     * channels wait for init.
     */
    public OjmarService(NativeService nativeService) {
        super("OjmarService", nativeService);
        context = MainActivity.getStaticContext();
        sharedPreferencesService = new SharedPreferencesService(context);
    }

    //region INITIALISATION
    private void setMasterCode(ExtendedLicense extendedLicense) {
        try {
            if (!MASTER_CODE_OVERRIDE.isEmpty()) {
                extendedLicense.setMasterCode(MASTER_CODE_OVERRIDE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void init() {
        // registerMethodChannels reads this factory, so init has to run before it.
        methodChannelFactory = new OjmarMethodChannelFactory(this);
        initialised = true;
        setOjmarConfig();
    }

    @Override
    public void setOjmarConfig() {
        OjmarConfig config = nativeService.getConfig().ojmar;
        // The config is accepted only when masterCode is non-null and passes
        // Utilities.canParseInt, and licenseKey is non-null and non-empty.
        Boolean hasValidMasterCode = config.masterCode != null && Utilities.canParseInt(config.masterCode);
        Boolean hasValidLicenceKey = config.licenseKey != null && !config.licenseKey.isEmpty();
        Boolean configIsValid = hasValidMasterCode && hasValidLicenceKey;
        if (configIsValid) {
            OJMAR_ADMIN_LICENSE = config.licenseKey;
            MASTER_CODE_OVERRIDE = config.masterCode;
            // The manager exists only after a valid config, and every scan and lock method calls
            // it.
            ocsSmartManager = new OcsSmartManager(context);
            initLicenses();
        } else {
            // The master code is checked first, so when both values are bad only the master-code
            // warning is logged.
            if (!hasValidMasterCode) {
                Log.w(TAG, "Ojmar Service - setOjmarConfig - provided config is not valid - " +
                        "master code cannot be parsed as Int");
            } else {
                Log.w(TAG, "Ojmar Service - setOjmarConfig - provided config is not valid - " +
                        "licence key is null");
            }
        }
    }
    //endregion

    @Override
    public void masterFreeLock(String lockNumber) {
        // Non-numeric input throws NumberFormatException here uncaught. This always runs a
        // maintenance scan and never uses the cache, and the match then sends the UNCLAIM_LOCKER
        // frame through connectToUnclaimLocker.
        lockToConnect = Integer.parseInt(lockNumber);

        ocsSmartManager.startScanMaintenance(
                8,
                scanToFreeLockerCallback,
                OcsSmartManager.ScanType.MAINTENANCE
        );

    }

    @Override
    public void masterUnlock(String lockNumber) {
        // Always scans in maintenance mode. The match goes to connectToForceUnlockLocker, which
        // sends the master frame, and the reply is read as a lock or unlock event.
        lockToConnect = Integer.parseInt(lockNumber);

        ocsSmartManager.startScanMaintenance(
                8,
                scanToForceUnlockCallback,
                OcsSmartManager.ScanType.MAINTENANCE
        );

    }

    //region LICENSING METHODS
    private void initLicenses() {
        // configured is set to true before loading, so a LicenseException in either step clears it
        // again. The user licence is loaded before the admin licence.
        configured = true;
        setGenericLicence();
        setAdminLicence();
    }

    private void setGenericLicence() {
        try {
            String licenseString = getLicenseString();
            // On first run nothing is stored, so a free-lock user licence is derived from the
            // admin licence key and persisted. Later runs reload the stored string.
            if (licenseString.isEmpty()) {
                ExtendedLicense extendedLicense = ExtendedLicense.getLicense(OJMAR_ADMIN_LICENSE);
                setMasterCode(extendedLicense);
                license = License.getLicense(extendedLicense.getUserFrameFreeLocksString(1));
                saveLicenseString();
            } else {
                license = License.getLicense(licenseString);
            }
        } catch (LicenseException e) {
            handleLicenceException(e);
        }
    }

    private void setAdminLicence() {
        try {
            String adminLicenseString = getAdminLicenseString();
            // Same first-run rule as the user licence, with the admin licence kept in
            // extendedLicense.
            if (adminLicenseString.isEmpty()) {
                setDefaultExtendedLicense();
                saveAdminLicenseString();
            } else {
                extendedLicense = ExtendedLicense.getLicense(adminLicenseString);
            }
        } catch (LicenseException e) {
            handleLicenceException(e);
        }
    }

    /**
     * Only configured is cleared, and initialised keeps its value whatever the log text says.
     */
    private void handleLicenceException(LicenseException e) {
        e.printStackTrace();
        LogError("Could not initialise Ojmar License so the plugin will not work. Setting initialised to false.");
        configured = false;
    }

    /**
     * A failure here is only printed, so extendedLicense keeps its previous value, null on first
     * run, and configured stays true.
     */
    private void setDefaultExtendedLicense() {
        try {
            ExtendedLicense extendedLicense = ExtendedLicense.getLicense(OJMAR_ADMIN_LICENSE);
            setMasterCode(extendedLicense);
            this.extendedLicense = extendedLicense;
        } catch (LicenseException e) {
            e.printStackTrace();
        }
    }
    //endregion

    @Override
    public Boolean integrationIsLoaded() {
        // Reports only that init ran. Whether the licences loaded comes from getConfiguredStatus.
        return this.initialised;
    }

    @Override
    public void registerMethodChannels(FlutterEngine engine) {
        // Registers the channels first, then hands the factory's channel to the base class.
        methodChannelFactory.RegisterMethodChannels(engine);
        super.init(methodChannelFactory.channel);
    }

    @Override
    public void runLogoutProcess() {

    }

    //region LOCK INTERACTION METHODS

    @Override
    public void claimLocker(String lockNumber, Date expDateTime) {
        // Clearing the flag makes a cached lock's first reply go to attemptClaim. When the lock is
        // not cached, the scan callback connects with the CLAIM_LOCKER frame at once and skips the
        // status read. getStatusCallback's success function is never reached because its reply is
        // not read as an event.
        checkingLockStatus = false;
        expirationDateTime = expDateTime;
        GenericProcessCallback getStatusCallback = new GenericProcessCallback(
                (Event event) -> null);
        reconnectOrScan(lockNumber, LicenceType.LOCK_STATUS_CHECK,
                getStatusCallback, scanToClaimLockerCallback);
    }

    @Override
    public void unclaimLocker(String lockNumber) {
        // The reply is read as an event because generateLicence sets the flag for UNCLAIM_LOCKER,
        // and on success onLockerFreed installs a free licence.
        reconnectOrScan(lockNumber, LicenceType.UNCLAIM_LOCKER,
                freeLockerProcessCallback, scanToFreeLockerCallback);
    }

    @Override
    public void lockReader(String lockNumber) {
        // Parsing first rejects bad input before any work starts. The catch also covers anything
        // reconnectOrScan throws, which is logged with the same parse message.
        try {
            this.lockToConnect = Integer.parseInt(lockNumber);
            Log.d("OJMAR", "About to start scanning...");
            reconnectOrScan(lockNumber, LicenceType.LOCK_OR_UNLOCK,
                    lockOperationCallback, scanToConnectToLockerCallback);
        } catch (Exception e) {
            LogError("Couldn't parse integer for locker number when trying to unlock locker.");
        }
    }

    @Override
    public void unlockReader() {
        // With no argument, the last target is reused. For example, if none is set and the
        // licence's first free lock is 0 but its first dedicated lock is 5, this works on lock
        // "5".
        if (lockToConnect == 0)
            lockToConnect = getLockerNumberInLicense();
        reconnectOrScan(String.valueOf(lockToConnect), LicenceType.LOCK_OR_UNLOCK,
                lockOperationCallback, scanToConnectToLockerCallback);
    }

    /**
     * The pending process is cancelled first so only one operation is in flight. The cache is
     * matched by comparing number strings, so "7" matches lock 7 but "07" does not and falls back
     * to a scan, where parseInt still gives 7.
     */
    private void reconnectOrScan(String lockNumber, LicenceType licenceType,
                                 ProcessCallback callback, ScanCallback scanCb) {
        ocsSmartManager.cancelAllProcesses();
        boolean lockFound = false;
        for (Map.Entry<String, OcsLock> entry : scannedLocksMap.entrySet()) {
            OcsLock lock = entry.getValue();
            Log.d(TAG, "Lock found in map: " + lock.getLockNumber() + "with tag: " + lock.getTag());
            if (String.valueOf(lock.getLockNumber()).equals(lockNumber)) {
                lockFound = true;
                lockToConnect = Integer.parseInt(lockNumber);
                // The frame is built here, so generateLicence updates checkingLockStatus before
                // the reply can arrive.
                ocsSmartManager.reconnectAndSendToNode(
                        lock.getTag(),
                        12,
                        12,
                        generateLicence(licenceType),
                        callback
                );
                // removeCallbacks runs before postDelayed so only one timeout is pending.
                // onSuccess and onError remove it when the lock answers.
                if (licenceType == LicenceType.LOCK_OR_UNLOCK) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
                }
                // The first entry with the wanted number wins. The map is keyed by tag, so two
                // tags could share one number.
                break;
            }
        }
        if (!lockFound) {
            scanAndConnect(lockNumber, scanCb, callback);
        }
    }

    /**
     * The parse sits inside the try. A bad number is logged only for the lock-operation callback,
     * and for claim and free it fails silently with no scan.
     */
    private void scanAndConnect(String lockNumber, ScanCallback scanCb,
                                ProcessCallback callback) {
        try {
            lockToConnect = Integer.parseInt(lockNumber);
            Log.d("OJMAR", "About to start scanning...");
            // The scan carries the user licence. Its numeric arguments match the other scan calls.
            ocsSmartManager.startScan(license, 8, scanCb, -92);
        } catch (Exception e) {
            if (callback.equals(lockOperationCallback))
                LogError("Couldn't parse integer for locker number when trying to free locker.");
        }
    }

    @Override
    public void startScanning() {
        // Each call starts a fresh list while the tag map keeps earlier locks.
        lockersFound = new ArrayList<>();
        Log.d("OJMAR", "About to start scanning...");
        ocsSmartManager.startScan(license, 8, scanForLockersCallback, -92);

    }

    @Override
    public void startScanningMaintenance() {
        // The maintenance scan takes no licence, unlike startScanning.
        lockersFound = new ArrayList<>();
        Log.d("OJMAR", "About to start scanningMaintenance.");
        ocsSmartManager.startScanMaintenance(8, scanForLockersCallback,
                OcsSmartManager.ScanType.MAINTENANCE, -92);
    }

    @Override
    public void stopScanning() {
        ocsSmartManager.stopScan();
    }

    @Override
    public void startScanningForLocker(String lockNumber) {
        lockToConnect = Integer.parseInt(lockNumber);
        lockersFound = new ArrayList<>();
        Log.d("OJMAR", "About to start scanning...");
        ocsSmartManager.startScan(license, 8, scanForIndividualLockerCallback, -92);
    }

    @Override
    public void getLockerStatus(String lockNumber) {
        // Always scans instead of using the cache, so the reported status comes from the latest
        // advertisement.
        lockToConnect = Integer.parseInt(lockNumber);
        lockersFound = new ArrayList<>();
        Log.d("OJMARCheckgetStatus", "getLockerStatus...mymethod");
        ocsSmartManager.startScan(license, 8, scanToGetLockerStatusCallback, -92);
    }
    //endregion

    //region LICENSE GETTERS AND SETTERS
    @Override
    public void changePin(String pin) {
        // Only the free user code changes. The licence is persisted at once so a restart keeps the
        // new PIN.
        license.updateUserFreeCode(pin);
        saveLicenseString();
    }

    @Override
    public String getPin() {
        // Dedicated mode takes priority, so a licence with a non-zero first dedicated lock returns
        // the dedicated code.
        if (getIsInDedicatedMode()) {
            return license.getUserCodeDedicated();
        } else {
            return license.getUserCodeFree();
        }
    }

    @Override
    public String getLockerNumber() {
        int lockerNumber = getLockerNumberInLicense();
        if (lockerNumber > 0) {
            return Integer.toString(lockerNumber);
        } else {
            return "No Locker Set";
        }
    }

    /**
     * Checks the first free lock, then the first dedicated lock. An empty array or other exception
     * counts as absent, and 0 means neither is set.
     */
    private int getLockerNumberInLicense() {
        try {
            if (license.getFreeLocks()[0] != 0) {
                return license.getFreeLocks()[0];
            }
        } catch (Exception ignored) {
        }
        try {
            if (license.getDedicatedLocks()[0] != 0) {
                return license.getDedicatedLocks()[0];
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * If the licence library throws, an empty string is returned, and callers pass it to the
     * manager without checking it.
     */
    private String generateLicence(LicenceType licenceType) {
        String licence = "";
        try {
            switch (licenceType) {
                case LOCK_OR_UNLOCK: {
                    // Sets the flag only after getFrame returns, so a failure leaves it unchanged.
                    licence = license.getFrame();
                    checkingLockStatus = true;
                    break;
                }
                case CLAIM_LOCKER: {
                    // Builds the dedicated config for lockToConnect. It uses the admin master
                    // code, the current free user code and the expiry stored by claimLocker.
                    licence = extendedLicense.generateConfigForDedicatedLock(
                            lockToConnect,
                            extendedLicense.getMasterCode(),
                            license.getUserCodeFree(),
                            false,
                            true,
                            0,
                            expirationDateTime,
                            false);
                    checkingLockStatus = true;
                    break;
                }
                case UNCLAIM_LOCKER: {
                    licence = extendedLicense.generateConfigForFreeLock(
                            lockToConnect,
                            extendedLicense.getMasterCode(),
                            false,
                            0,
                            null,
                            true,
                            0,
                            true
                    );
                    checkingLockStatus = true;
                    break;
                }
                case LOCK_STATUS_CHECK: {
                    // The flag is left alone here, so the status reply still goes to attemptClaim.
                    licence = extendedLicense.generateReadConfigRequestFrame();
                    break;
                }
            }

        } catch (LicenseException e) {
            Log.e(TAG, "Ojmar Licence Exception occurred: " + e.getLocalizedMessage());
        }
        return licence;
    }

    @Override
    public Boolean getIsInLockedMode() {
        // Locked mode means the licence's first free lock is non-zero. Any exception counts as
        // false.
        try {
            return license.getFreeLocks()[0] != 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Boolean getIsInDedicatedMode() {
        try {
            return license.getDedicatedLocks()[0] != 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void resetLockerSettings() {
        // Both stored licences are removed, then initLicenses rebuilds them from the static admin
        // key and master code. This relies on setOjmarConfig having set those values already.
        String[] keysToRemove = new String[]{LICENSE_PREF_KEY, ADMIN_LICENSE_PREF_KEY};
        sharedPreferencesService.resetSettings(keysToRemove);
        initLicenses();
    }

    @Override
    public Boolean getConfiguredStatus() {
        return this.configured;
    }

    //endregion

    //region SAVING LICENCE AND ADMIN LICENCE
    private String getLicenseString() {
        return sharedPreferencesService.getStoredValue(LICENSE_PREF_KEY);
    }

    private String getAdminLicenseString() {
        return sharedPreferencesService.getStoredValue(ADMIN_LICENSE_PREF_KEY);
    }

    private void saveLicenseString() {
        try {
            // Returns early without a licence. A licence-library failure is only logged, and the
            // previous stored value stays.
            if (license == null)
                return;
            String licenseString = license.getLicenseToStore();
            sharedPreferencesService.saveStoredValue(LICENSE_PREF_KEY, licenseString);
        } catch (LicenseException e) {
            LogError("Couldn't persist license to shared preferences - error getting license information");
        }
    }

    private void addLockerToList(OcsLock ocsLock) {
        // Both collections are updated. The list serves the current scan, and the map serves later
        // reconnects.
        lockersFound.add(ocsLock);
        addLockToMap(ocsLock);
    }

    private void saveAdminLicenseString() {
        try {
            if (extendedLicense == null)
                return;
            String licenseString = extendedLicense.getLicenseToStore();
            sharedPreferencesService.saveStoredValue(ADMIN_LICENSE_PREF_KEY, licenseString);
        } catch (LicenseException e) {
            LogError("Couldn't persist license to shared preferences - error getting license information");
        }
    }
    //endregion

    private enum LicenceType {
        LOCK_OR_UNLOCK("Licence for locking/unlocking an Ojmar OCS lock"),
        CLAIM_LOCKER("Licence for claiming a locker"),
        UNCLAIM_LOCKER("Licence for unclaiming a locker"),
        LOCK_STATUS_CHECK("Licence for checking locker status");

        private final String label;

        LicenceType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    //region PROCESS CALLBACKS
    public class GenericProcessCallback implements ProcessCallback {
        Function<Event, Void> onEventSuccess;
        private Date expirationDateTime;

        public GenericProcessCallback(Function<Event, Void> onSuccess) {
            this.onEventSuccess = onSuccess;
        }

        public void setExpirationDateTime(Date date) {
            this.expirationDateTime = date;
        }

        @Override
        public void onError(OcsSmartManager.OcsSmartManagerError ocsSmartManagerError) {
            // The timeout is removed first so it cannot report a second onLockError.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            ocsSmartManager.cancelAllProcesses();
            LogError("There was an error trying to connect to the locker - " + ocsSmartManagerError.toString());
            InvokeCallback("onLockError", false, "Error connecting to locker");
        }

        @Override
        public void onSuccess(String frame) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            ocsSmartManager.cancelAllProcesses();
            // checkingLockStatus decides how the reply is read. When it is true the reply is
            // parsed as an event. When it is false the reply is taken as a configuration frame and
            // goes to the claim check. claimLocker clears the flag, and generateLicence sets it
            // again for LOCK_OR_UNLOCK, CLAIM_LOCKER and UNCLAIM_LOCKER, as connectToForceUnlockLocker
            // does for the master frame. It leaves the flag
            // unchanged for LOCK_STATUS_CHECK, so a claim makes two round trips: a status read,
            // then the claim frame.
            if (checkingLockStatus)
                registerSuccessEvent(frame);
            else
                attemptClaim(frame);
        }

        /**
         * A free lock triggers a second round trip with CLAIM_LOCKER to the same lockToConnect.
         * Otherwise "Already Claimed" is reported.
         */
        private void attemptClaim(String frame) {
            if (checkIfLockIsFree(frame)) {
                reconnectOrScan(String.valueOf(lockToConnect),
                        LicenceType.CLAIM_LOCKER,
                        claimLockerProcessCallback,
                        scanToClaimLockerCallback
                );
            } else {
                InvokeCallback("onLockError", false, "Already Claimed");
            }
        }

        /**
         * Parses the reply against the cached lock using the admin licence and treats lock type 1
         * as free. It returns false when no cached lock matches or when the frame cannot be
         * parsed.
         */
        private boolean checkIfLockIsFree(String frame) {
            try {
                for (Map.Entry<String, OcsLock> entry : scannedLocksMap.entrySet()) {
                    OcsLock lock = entry.getValue();

                    Log.d(TAG, "Lock found in map: " + lock.getLockNumber() + "with tag: " + lock.getTag());
                    if (lock.getLockNumber() == lockToConnect) {
                        PublicConfiguration configuration = PublicConfiguration.getPublicConfiguration(lock, frame, extendedLicense);
                        return (configuration.getLockType() == 1);
                    }
                }
            } catch (IncorrectFrameException e) {
                LogError("We connected to the locker, but couldn't process the event - " + frame);
                InvokeCallback("onLockError", false, "Error connecting to locker");
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The event is applied to the licence before its success is checked. A failed event sends
         * its numeric code to Flutter as text.
         */
        private void registerSuccessEvent(String frame) {
            try {
                Event event = Event.getEventFromFrame(frame);
                license.processEvent(event);
                if (event.isSuccessEvent()) {
                    handleEventSuccess(event);
                } else {
                    LogWarning("We connected to the locker, but event was not successful - " + event.getEventCode());
                    InvokeCallback("onLockError", false, Integer.toString(event.getEventCode()));
                }
            } catch (IncorrectFrameException e) {
                LogError("We connected to the locker, but couldn't process the event - " + frame);
                InvokeCallback("onLockError", false, "Error connecting to locker");
                e.printStackTrace();
            }
        }

        /**
         * Saving after the handler persists any licence the handler installed, such as the
         * dedicated licence from onLockerClaimed.
         */
        private void handleEventSuccess(Event event) {
            onEventSuccess.apply(event);
            saveLicenseString();
        }
    }

    /**
     * lockFound is per instance and is set only by this class's onSearchResult. The scan-only
     * subclasses override that method, so for them it stays false.
     */
    public class ScanToConnectCallback implements ScanCallback {
        Function<OcsLock, Void> connectMethod;
        Boolean scanningFunction;
        Boolean lockFound = false;

        public ScanToConnectCallback(Function<OcsLock, Void> connectMethod, Boolean scanningFunction) {
            this.connectMethod = connectMethod;
            this.scanningFunction = scanningFunction;
        }

        @Override
        public void onCompletion() {
            if (!lockFound && scanningFunction) {
                InvokeCallback("onScanStopped", true, "Scanning completed");
                ocsSmartManager.stopScan();
            }
        }

        @Override
        public void onError(OcsSmartManager.OcsSmartManagerError ocsSmartManagerError) {
            // onScanError is always reported, but only scan-only instances stop the scan here.
            LogError("There was an error trying to connect to a locker - " + ocsSmartManagerError.toString());
            InvokeCallback("onScanError", false, "Scanning failed");
            if (scanningFunction)
                ocsSmartManager.stopScan();
        }

        @Override
        public void onSearchResult(OcsLock ocsLock) {
            // The scan stops before connecting, so no further results reach this callback during
            // the connection. Every result is cached whether it matches or not.
            if (lockToConnect == ocsLock.getLockNumber()) {
                Log.d("CONNECTION TEST", "connection launched!");
                lockFound = true;
                ocsSmartManager.stopScan();
                connectMethod.apply(ocsLock);
            }
            addLockToMap(ocsLock);
        }
    }

    private Void onLockOperationSuccess(Event event) {
        // Code 16 is reported as unlocked and 18 as locked. Any other success code sends nothing
        // to Flutter.
        if (event.getEventCode() == 16) {
            LogDebug("locker successfully opened");
            InvokeCallback("onLockToggled", true, "unlocked");
        } else if (event.getEventCode() == 18) {
            LogDebug("locker successfully closed");
            InvokeCallback("onLockToggled", true, "locked");
        }
        return null;
    }

    private Void onLockerClaimed(Event event) {
        // The status comes from the cached scan result, read before the new licence is made, so it
        // reflects the lock as last advertised.
        boolean isLocked = isCachedLockLocked(scannedLocksMap);
        LogDebug("Claiming locker...Event code = " + event.getEventCode());
        // Replaces the user licence with one for the claimed lock and keeps the existing free user
        // code. handleEventSuccess saves it after this returns. The claim is reported only once
        // that licence exists.
        try {
            license = License.getLicense(extendedLicense.getUserFrameDedicatedLocksString(
                            new int[]{lockToConnect},
                            license.getUserCodeFree()
                    )
            );
            InvokeCallback("onLockClaimed", true, isLocked ? "locked" : "unlocked");
        } catch (LicenseException e) {
            LogError("We connected to the locker, but there was an error generating a license - " + e.toString());
            InvokeCallback("onLockError", false, "Error connecting to locker");
        }
        return null;
    }

    /**
     * Uses the first cached entry with the target number. Status 1 means locked, and no match
     * gives false.
     */
    private boolean isCachedLockLocked(Map<String, OcsLock> map) {
        for (Map.Entry<String, OcsLock> entry : map.entrySet()) {
            OcsLock lock = entry.getValue();
            if (lock.getLockNumber() != lockToConnect)
                continue;
            return lock.getLockStatus() == 1;
        }
        return false;
    }

    private Void onLockerFreed(Event event) {
        LogDebug("Freeing locker...Event code = " + event.getEventCode());
        try {
            // Rebuilds a one-lock free licence the same way as on first run. It is saved here and
            // again by handleEventSuccess.
            license = License.getLicense(extendedLicense.getUserFrameFreeLocksString(1));
            saveLicenseString();
            InvokeCallback("onLockFreed", true, "Successfully freed");
        } catch (LicenseException e) {
            LogError("We connected to the locker, but there was an error generating a license - " + e.toString());
            InvokeCallback("onLockError", false, "Error connecting to locker");
        }
        return null;
    }

    /**
     * The frame is generated at connect time, which sets checkingLockStatus. No timeout is armed
     * on this scan path.
     */
    private Void connectToLocker(OcsLock ocsLock) {
        connectAndSend(
                ocsLock,
                generateLicence(LicenceType.LOCK_OR_UNLOCK),
                lockOperationCallback
        );
        return null;
    }

    private void connectAndSend(OcsLock ocsLock, String frame, ProcessCallback callBack) {
        // Uses the same numeric arguments as the reconnect in reconnectOrScan.
        ocsSmartManager.connectAndSend(
                ocsLock,
                12,
                12,
                frame,
                callBack);
    }

    private Void connectToClaimLocker(OcsLock ocsLock) {
        connectAndSend(
                ocsLock,
                generateLicence(LicenceType.CLAIM_LOCKER),
                claimLockerProcessCallback
        );
        return null;
    }

    private Void connectToForceUnlockLocker(OcsLock ocsLock) {
        // The master frame does not go through generateLicence, so the flag is set here to have
        // the reply read as an event by onLockOperationSuccess.
        checkingLockStatus = true;
        connectAndSend(
                ocsLock,
                extendedLicense.generateMasterFrame(),
                lockOperationCallback
        );
        return null;
    }

    private Void connectToUnclaimLocker(OcsLock ocsLock) {
        connectAndSend(
                ocsLock,
                generateLicence(LicenceType.UNCLAIM_LOCKER),
                freeLockerProcessCallback
        );
        return null;
    }

    private void addLockToMap(OcsLock ocsLock) {
        // Replacing by tag keeps only the latest scan result for each lock. reconnectOrScan and
        // isCachedLockLocked therefore always see the newest status.
        if (scannedLocksMap.containsKey(ocsLock.getTag())) {
            scannedLocksMap.remove(ocsLock.getTag());
            scannedLocksMap.put(ocsLock.getTag(), ocsLock);
        } else
            scannedLocksMap.put(ocsLock.getTag(), ocsLock);
    }

    private Void onCheckClaimed(Event event) {
        // No action beyond returning. handleEventSuccess still saves the licence after it.
        return null;
    }

    //endregion

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }
}
