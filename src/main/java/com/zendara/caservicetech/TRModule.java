package com.zendara.caservicetech;

import android.location.Location;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.brivono.fs.trframework.AccessDevice;
import com.brivono.fs.trframework.BeaconDevice;
import com.brivono.fs.trframework.Owner;
import com.brivono.fs.trframework.FrameworkController;
import com.brivono.fs.trframework.FrameworkError;
import com.brivono.fs.trframework.HostSession;
import com.brivono.fs.trframework.InstallSession;
import com.brivono.fs.trframework.RowIdentified;
import com.brivono.fs.trframework.ScanConfig;
import com.brivono.fs.trframework.SyncJob;
import com.brivono.fs.trframework.SyncType;

import java.util.ArrayList;

/**
 * Bridges the TR framework to JavaScript. It keeps the latest location fix and the latest scan
 * results between calls.
 */
public class TRModule extends ReactContextBaseJavaModule {
  TRModule(ReactApplicationContext context) {
    super(context);

    // Location updates use high accuracy and are delivered only after the device moves at least
    // 500 metres.
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
      .setSmallestDisplacement(500.f);
    this.context = context;

    // Location tracking starts as soon as the module is constructed.
    this.syncGeoLocation();
  }

  private LocationRequest locationRequest = new LocationRequest();
  private FusedLocationProviderClient fusedLocationClient;
  private LocationCallback registeredLocationCallback;
  private Location currentLocation;
  private ArrayList<AccessDevice> scannedDevices = new ArrayList<>();
  private ReactApplicationContext context;

  private void sendEvent(ReactContext reactContext, String eventName, Object params) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  private void syncGeoLocation() {
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    LocationCallback locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
          return;
        }
        // Only the newest fix in a batch is kept.
        currentLocation = locationResult.getLocations().get(locationResult.getLocations().size() - 1);
      }
    };

    if (registeredLocationCallback == null) {
      fusedLocationClient.requestLocationUpdates(locationRequest,
        locationCallback,
        Looper.getMainLooper());
      registeredLocationCallback = locationCallback;
    }

    // The framework reads its row id and location through this listener, and the location is null
    // until the first fix arrives.
    RowIdentified rowIdentified = new RowIdentified() {
      @Override
      public Integer getRowId() {
        return 321869;
      }

      @Override
      public Location getLocation() {
        return currentLocation;
      }
    };

    // The location callback is registered once; each call sets the framework listener again.
    FrameworkController.getInstance().setLocationSource(rowIdentified);
  }

  @ReactMethod
  public void authorize(String username, Promise promise) {
    // Success leads straight into a full sync, so the promise settles with the sync's outcome.
    FrameworkController.getInstance().setAuthorizationCode(username, "auth-host.example", "1234", (error) -> {
      if (error != null) {
        promise.reject(error.getErrorCode().toString(), error.getMessage());
        return;
      }

      this.requestSync(promise);
    });
  }

  @Override
  public String getName() {
    return "TRModule";
  }

  @ReactMethod
  public void install(String serviceNumber, String serialNumber, Promise promise) {
    String ownerNumberString = "816";
    // Get a list of owners and find the designated owner 
    FrameworkController.getInstance().getOwners((owners, ownersError) -> {
      if (ownersError != null) {
        promise.reject(String.valueOf(ownersError.getErrorCode().getValue()), ownersError.getMessage());
        return;
      }

      if (owners.size() == 0) {
        promise.reject(null, "The current user is not associated with any Acme Owners");
        return;
      }

      Owner owner = null;
      for (Owner obj : owners) {
          // Owners are matched by the numeric id parsed from ownerNumberString.
          int ownerNumber = Integer.parseInt(ownerNumberString);
          if (obj.getId() == ownerNumber) {
              owner = obj;
              break;
          }
      }

      if (owner == null) {
        promise.reject(null, "Could not find a owner with ID: " + ownerNumberString);
        return;
      }

      // Now that we have the owner object, lets get the device names
      FrameworkController.getInstance().getDeviceNames(owner, (devices) -> {
        if (devices.size() == 0) {
          promise.reject(null, "No devices found for this owner");
          return;
        }

        BeaconDevice device = null;
        for (BeaconDevice obj : devices) {
          if (obj.getDeviceName().equals(serviceNumber)) {
            device = obj;
            break;
          }
        }

        if (device == null) {
          promise.reject(null, "Could not find a device with name: " + serviceNumber);
          return;
        }

        // scannedDevices is set only by onDevicesFound; before a discovery has reported devices it
        // is empty, so no device is found.
        AccessDevice accessDevice = null;
        for (AccessDevice scannedDevice : scannedDevices) {
          if (scannedDevice.getSerialNumber().equals(serialNumber)) {
            accessDevice = scannedDevice;
            break;
          }
        }

        if (accessDevice == null) {
          promise.reject(null, "A device with serial number: " + serialNumber + " could not be found");
          return;
        }

        InstallSession session = InstallSession.create(device, accessDevice);
        FrameworkController.getInstance().installDevice(
          session,
          "1234",
          (updatedSession) -> {
            // Install states map to 1–8 in step order, and any other state is sent as 0. An event
            // is emitted on every progress update.
            int state = 0;
            switch (updatedSession.getState()) {
              case NotStarted:
                state = 1;
                break;
              case ProgramBroker:
                state = 2;
                break;
              case TransferInventory:
                state = 3;
                break;
              case AssignRoomOnServer:
                state = 4;
                break;
              case AssignModuleToProperty:
                state = 5;
                break;
              case ConfirmAssignmentOnServer:
                state = 6;
                break;
              case OpenLock:
                state = 7;
                break;
              case FinalizeInstall:
                state = 8;
                break;
              default:
                break;
            }

            WritableMap params = Arguments.createMap();
            params.putInt("state", state);
            this.sendEvent(this.context, "installProgressStateChanged", params);
          }, (finishedSession, error) -> {
            if (error != null) {
              // The error code is sent as its numeric value, whereas authorize and requestSync
              // send the code's string form.
              promise.reject(String.valueOf(error.getErrorCode().getValue()), error.getMessage());
              return;
            }

            promise.resolve(null);
          }
        );
      });
    });
  }
  
  @ReactMethod 
  public void isAuthorized(Promise promise) {
    promise.resolve(FrameworkController.getInstance() != null && FrameworkController.getInstance().isAuthorized());
  }
  
  @ReactMethod
  public void logout(Promise promise) {
    FrameworkController.getInstance().clearAllData((error) -> {
      if (error != null) {
        promise.reject(String.valueOf(error.getErrorCode().getValue()), error.getMessage());
        return;
      }

      promise.resolve(null);
    });
  }

  @ReactMethod
  public void requestGeolocationSync(Promise promise) {
    this.syncGeoLocation();
    promise.resolve(null);
  }

  @ReactMethod
  public void requestSync(Promise promise) {
    // A manual full sync whose listener settles the promise.
    SyncJob job = SyncJob.createManual(SyncType.TRSyncTypeFull);
    job.setListener((error) -> {
      if (error != null) {
        promise.reject(error.getErrorCode().toString(), error.getMessage());
        return;
      }

      promise.resolve(null);
    });

    FrameworkController.getInstance().startSync(job);
  }

  @ReactMethod
  public void sendCommand(ReadableArray arr, String serialNumber, Promise promise) {
    // Each call has its own flag, so overlapping calls settle their own promises once.
    final boolean[] hasResolved = {false};
    HostSession session = null;
    for (HostSession device : FrameworkController.getInstance().getAvailableDevices()) {
      if (device.getHost().getSerialNumber().equals(serialNumber)) {
        session = device;
        break;
      }
    }

    if (session == null) {
      promise.reject(null, "No connected device found with this serial number");
      return;
    }

    // Each number is narrowed to its low 8 bits, e.g. 255 becomes -1 and 256 becomes 0.
    byte[] command = new byte[arr.size()];
    for (int i=0; i<arr.size(); i++) {
      command[i] = (byte) arr.getInt(i);
    }


    // This replaces the session's listener, including one set by startSession.
    session.setListener(new HostSession.SessionListener() {
      @Override
      public void onSessionStarted(HostSession hostSession) {}

      @Override
      public void onSessionEnded(HostSession hostSession, FrameworkError error) {
        // Once either callback has settled the promise, both do nothing, so it is not settled
        // twice.
        if (hasResolved[0]) return;

        hasResolved[0] = true;
        if (error == null) {
          promise.reject(null, "The session ended before the command was answered");
          return;
        }
        promise.reject(String.valueOf(error.getErrorCode().getValue()), error.getMessage());
        return;
      }
    });
    session.sendHostCommand(command, (error, bytes) -> {
      if (hasResolved[0]) return;

      hasResolved[0] = true;
      if (error != null) {
        promise.reject(String.valueOf(error.getErrorCode().getValue()), error.getMessage());
        return;
      }

      WritableArray reply = Arguments.createArray();
      for (byte e : bytes) {
          // The mask restores the unsigned range 0–255, e.g. -1 becomes 255.
          reply.pushInt(e & 0xFF);
      }

      promise.resolve(reply);
    });
  }

  @ReactMethod
  public void startDiscovery() {
    ScanConfig config = ScanConfig.create();
    config.setListener(new ScanConfig.ScanListener() {
      @Override
      public void onStarted() {}

      @Override
      public void onComplete(boolean stopped, FrameworkError error) {
        TRModule.this.sendEvent(TRModule.this.context, "deviceDiscoveryErrorEncountered", error.getMessage());
      }

      @Override
      public void onDevicesFound(ArrayList<AccessDevice> arrayList) {
        WritableArray updatedDevices = Arguments.createArray();
        for (AccessDevice aDevice : arrayList) {
          WritableMap device = Arguments.createMap();
          device.putString("serialNumber", aDevice.getSerialNumber());
          device.putString("deviceName", aDevice.getDeviceName());
          device.putString("model", aDevice.getDeviceDescription());
          updatedDevices.pushMap(device);
        }

        // This list is what install and startSession search by serial number.
        scannedDevices = arrayList;
        TRModule.this.sendEvent(TRModule.this.context, "deviceDiscoveryNearbyDevicesChanged", updatedDevices);
      }

      @Override
      public void onFailure() {
        TRModule.this.sendEvent(TRModule.this.context, "deviceDiscoveryEnded", null);
      }
    });
    FrameworkController.getInstance().startScanning(config);
  }

  @ReactMethod
  public void startSession(String serialNumber, Promise promise) {
    HostSession session = null;
    for (HostSession connectedDevice : FrameworkController.getInstance().getAvailableDevices()) {
      if (connectedDevice.getHost().getSerialNumber().equals(serialNumber)) {
        session = connectedDevice;
        break;
      }
    }

    // If we already have an open session, resolve and return.
    if (session != null) {
      promise.resolve(null);
      return;
    }

    AccessDevice aDevice = null;
    for (AccessDevice dev : this.scannedDevices) {
      if (dev.getSerialNumber().equals(serialNumber)) {
        aDevice = dev;
        break;
      }
    }

    if (aDevice == null) {
      promise.reject(null, "A device with this serial number could not be found");
      return;
    }

    // An active session could not be found, so we need to start up the session and resolve if it is successful
    session = new HostSession(aDevice);
    final HostSession finalSession = session;
    session.setListener(new HostSession.SessionListener() {
      @Override
      public void onSessionStarted(HostSession hostSession) {
        finalSession.setListener(null);
        promise.resolve(null);
      }

      @Override
      public void onSessionEnded(HostSession hostSession, FrameworkError error) {
        finalSession.setListener(null);
        if (error != null) {
          promise.reject(String.valueOf(error.getErrorCode().getValue()), error.getMessage());
          return;
        }
        promise.reject(null, "The session ended before it started");
      }
    });
    session.startSession("1234");
  }

  @ReactMethod
  public void stopDiscovery() {
    // Discovery is stopped through the controller.
    FrameworkController.getInstance().stopScanning();
  }

  @ReactMethod
  public void stopSession(String serialNumber, Promise promise) {
    // Gets an existing session based on the serial number
    HostSession session = null;
    for (HostSession connectedDevice : FrameworkController.getInstance().getAvailableDevices()) {
      if (connectedDevice.getHost().getSerialNumber().equals(serialNumber)) {
        session = connectedDevice;
        break;
      }
    }

    if (session == null) {
      promise.reject(null, "No connected device found with this serial number");
      return;
    }

    // The promise settles when the end callback arrives after the disconnect.
    session.setListener(new HostSession.SessionListener() {
      @Override
      public void onSessionStarted(HostSession hostSession) {}

      @Override
      public void onSessionEnded(HostSession hostSession, FrameworkError error) {
        if (error != null) {
          promise.reject(String.valueOf(error.getErrorCode().getValue()), error.getMessage());
          return;
        } 

        promise.resolve(null);
      }
    });

    session.disconnect();
  }
}
