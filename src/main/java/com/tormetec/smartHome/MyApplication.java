/*
 * Application subclass built on TelinkApplication. onCreate enables Stetho and Bugly crash
 * reporting. doInit either loads the Mesh stored under "light.meshs" or creates and saves a new
 * one, and in both cases sets fixed name and password values before starting BLELightService. The
 * Mesh is held in a field that other code reads and replaces through the getter and setter.
 */
package com.tormetec.smartHome;

import com.facebook.stetho.Stetho;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Model.Mesh;
import com.tormetec.smartHome.Util.FileSystem;
import com.tormetec.smartHome.Util.LogUtil;
import com.telink.TelinkApplication;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

public class MyApplication extends TelinkApplication{

    private Mesh mesh;

    @Override
    public void onCreate() {
        super.onCreate();
        Stetho.initializeWithDefaults(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    public void doInit(){
        super.doInit();

        // A loaded mesh gets the fixed name and passwords in memory only and is not saved again; a
        // new mesh also gets an empty address list before saveOrUpdate stores it.
        if (FileSystem.exists("light.meshs"))
        {
            this.mesh = (Mesh) FileSystem.readAsObject("light.meshs");
            this.mesh.name = "smart_light";
            this.mesh.password = "321";
            this.mesh.factoryName = "smart_light";
            this.mesh.factoryPassword = "321";
            LogUtil.d(mesh.toString());
        }else {
            this.mesh = new Mesh();
            this.mesh.name = "smart_light";
            this.mesh.password = "321";
            this.mesh.factoryName = "smart_light";
            this.mesh.factoryPassword = "321";
            this.mesh.allocDeviceAddress = new ArrayList<>();
            this.mesh.saveOrUpdate();
        }

        // The light service starts only after the mesh field is set on both branches.
        this.startLightService(BLELightService.class);

    }

    @Override
    public void doDestroy(){
        super.doDestroy();
    }


    public Mesh getMesh() {
        return mesh;
    }

    public void setMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    /**
     * True before doInit has run, or after setMesh(null).
     */
    public boolean isEmptyMesh(){
        return this.mesh == null;
    }
}
