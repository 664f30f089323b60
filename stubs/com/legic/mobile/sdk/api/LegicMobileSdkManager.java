// Stand-in for the LEGIC mobile SDK (a vendor's, not to be had here): the manager's members the app calls.
package com.legic.mobile.sdk.api;

import com.legic.mobile.sdk.api.exception.LegicMobileSdkException;
import com.legic.mobile.sdk.api.listener.*;
import com.legic.mobile.sdk.api.types.*;
import java.util.List;

public interface LegicMobileSdkManager {
    boolean isStarted();
    void start(long mobileAppId, String techUser, String techPassword, String serverUrl) throws LegicMobileSdkException;
    boolean isRegisteredToBackend();
    String getVersion();
    String getCurrentBleRole();
    boolean isRfInterfaceSupported(RfInterface rf);
    boolean isRfInterfaceHardwareEnabled(RfInterface rf);
    boolean isRfInterfaceActive(RfInterface rf);
    void activateRfInterface(RfInterface rf);
    boolean getLcProjectAddressingMode();
    void setLcProjectAddressingMode(boolean on);
    void initiateRegistration(String deviceId, List<RfInterface> rfs, LcConfirmationMethod method, String phone, LegicMobileSdkPushType push);
    void register(String token);
    void unregister();
    void synchronizeWithBackend();
    List<LegicNeonFile> getAllFiles();
    List<LegicNeonFile> getAllFilesWithState(LegicNeonFileState state);
    void activateFile(LegicNeonFile file);
    void deactivateFile(LegicNeonFile file);
    void setDefault(LegicNeonFile file, LegicNeonFileDefaultMode mode, boolean on);
    void sendLcMessage(byte[] data, LcMessageMode mode, RfInterface rf);
    void registerForSynchronizeEvents(LegicMobileSdkSynchronizeEventListener l);
    void registerForRegistrationEvents(LegicMobileSdkRegistrationEventListener l);
    void registerForReaderEvents(LegicReaderEventListener l);
    void registerForFileEvents(LegicNeonFileEventListener l);
    void registerForPasswordEvents(LegicMobileSdkPasswordEventListener l);
    void registerForSdkEvents(LegicMobileSdkEventListener l);
}
