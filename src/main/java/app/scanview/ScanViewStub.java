package app.scanview;

import app.EngineCallback;

/* package */class ScanViewStub implements EngineCallback {

}
